/*
 * Listens to the device orientation sensor while the view is shown and works out the angle between
 * the device heading and a compass direction for a route step. onShown registers the listener and
 * onHidden removes it, so sensor events arrive only while the view is visible. Each orientation
 * event reads the heading, builds a step direction and passes both to getRotation, which turns the
 * direction into degrees and takes the difference modulo 360.
 */
package no.fenreza.tracker.nav;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.tracker.route.Step;

public class NavArrowView extends ViewController implements SensorEventListener {
 
  /**
   * The declaration order matters: each constant's position times 45 gives its bearing in degrees
   * clockwise from north, so NORTH is 0, EAST is 90 and NORTHWEST is 315.
   */
  protected enum OTPDirection {
    NORTH,
    NORTHEAST,
    EAST,
    SOUTHEAST,
    SOUTH,
    SOUTHWEST,
    WEST,
    NORTHWEST
  }

  /**
   * Field initializers run after super(mc, id), so getApp() is already usable when the sensor
   * manager is looked up.
   */
  final SensorManager sensorManager = (SensorManager) getApp().getSystemService(Context.SENSOR_SERVICE);
  final Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
  final Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  final Sensor magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

  
  public NavArrowView(ModuleController mc, String id) {
    super(mc, id);
  }
  
  @Override
  public void onShown(View view, String paramStr) {
    sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
  }
  
  @Override
  public void onHidden() {
    // Removes this listener from every sensor it was registered for.
    sensorManager.unregisterListener(this);
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {

    if (sensorEvent.sensor.equals(orientationSensor)) {
      // values[0] of an orientation event is the azimuth in degrees; the cast drops the fraction.
      int ao = (int) (sensorEvent.values[0]); // Absolute heading of the device in degrees

      Step step = new Step();
      step.setAbsoluteDir("EAST");
      // valueOf throws IllegalArgumentException if the string is not one of the eight constant
      // names.
      OTPDirection otpDireciton = OTPDirection.valueOf(step.getAbsoluteDir());

      getRotation(otpDireciton, ao);

      int sd = 0;
      OTPDirection[] directions = OTPDirection.values();
      for (OTPDirection direction : directions) {
        if (direction.equals(otpDireciton))
          return;
        sd+=45;
      }
    }
  }
  
  /**
   * Counts 45 degrees for each constant before the wanted one to get the step bearing, then
   * returns (360 - bearing + orientation) % 360. For EAST (90) and a heading of 30 this gives 300;
   * for a heading of 100 it gives 370 % 360 = 10. With a heading from 0 to 359 the result stays
   * from 0 to 359.
   */
  private int getRotation(OTPDirection _direction, int orientation) {
    int stepDirection = 0;
    OTPDirection[] directions = OTPDirection.values();
    for (OTPDirection direction : directions) {
      if (direction.equals(_direction))
        break;
      stepDirection+=45;
    }

    // angle between the device heading and the step direction
    return (360-stepDirection+orientation) % 360;
  }
}

/*
 * Shows live device orientation from the rotation-vector sensor as three lines of degrees in a
 * text field. The listener is registered in onShown and removed in onHidden, so updates arrive
 * only while the view is shown.
 */
package no.fenreza.poseidon.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;

public class TestView extends ViewController implements SensorEventListener {
    TextView tv;
    StringBuilder sb = new StringBuilder();
    SensorManager mSensorManager;
    Sensor mSensor;
    float[] sensorValues;
    public TestView(ModuleController mc, String id) {
        super(mc, id);
    }

    @Override
    public void onShown(View viewObj, String paramString) {
        // The text field must be found before the listener is registered, since onSensorChanged
        // writes to it.
        tv = (TextView) findViewById(R.id.xyz);
        mSensorManager = (SensorManager) getApp().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onHidden() {
        // Undoes the registration made in onShown; the same manager object is used for both calls.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        this.sensorValues = sensorEvent.values;
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorValues);
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix,orientation);
        // The builder is reused and emptied on each sample.
        sb.setLength(0);
        // Azimuth, pitch and roll come from getOrientation in radians and are shown in degrees,
        // one per line.
        sb.append(Math.toDegrees(orientation[0])).append('\n');
        sb.append(Math.toDegrees(orientation[1])).append('\n');
        sb.append(Math.toDegrees(orientation[2]));
        tv.setText(sb.toString());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}

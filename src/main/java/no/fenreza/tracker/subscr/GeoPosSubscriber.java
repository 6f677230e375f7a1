/*
 * Filters incoming position fixes and forwards the survivors as NEWPOS events, with a watchdog
 * timer that raises POS_TIMEOUT when no accurate fix arrives in time. startListening reads the
 * thresholds and arms the timer; onPosition drops fixes by accuracy, interval and distance,
 * re-arming the timer on each accurate fix; onStopping cancels it. Positions arrive through the
 * PositionProvider callback rather than the subscriber's data path, which is why dataToEvent
 * yields nothing.
 */
package no.fenreza.tracker.subscr;

import android.location.Location;
import android.os.Handler;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.tracker.EventType;
import no.fenreza.tracker.PositionProvider;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.TrackerPos;
import no.fenreza.tracker.TrackerSubscriber;

public class GeoPosSubscriber extends TrackerSubscriber implements PositionProvider.PositionListener {

  private TrackerPos lastPos;
  private int minDist, minAcc;
  private long minTime, timeout;

  Runnable timer = new Runnable() {
    @Override public void run() {
      onTimeout();
    }
  };

  /**
   * Created during field initialisation, so the timer runs on the Looper of the thread that
   * constructs the subscriber.
   */
  private Handler handler = new Handler();


  public GeoPosSubscriber(String configPath) {
    super("geoPos", configPath);
  }

  @Override
  protected boolean startListening(DataNode config) {
    if (config.getBoolean("on", true)) {
      minTime = config.getLong("int", 10000);
      timeout = 1000L * config.getInt("timeout", 0);
      if (timeout > 0) {
        log.debug("TIMER set to # sec.", null, (int) timeout / 1000);
        handler.postDelayed(timer, timeout);
        // The first wait is the configured timeout alone; later re-arms add the interval, e.g. int
        // 10000 and timeout 30 give 30000 ms, then 40000 ms.
        timeout += minTime;
      }
      // Lets fixes arrive up to 10% early, e.g. 10000 becomes 9000, so a fix slightly ahead of the
      // interval is not dropped.
      minTime = (minTime * 9) / 10;
      minDist = config.getInt("minDist", 0);
      minAcc = config.getInt("minAcc", 0);
      lastPos = null;
      return true;
    }
    else
      return false;
  }


  @Override
  protected void onStopping() {
    handler.removeCallbacks(timer);
  }

  @Override
  public void onDataValueUpdate(DataHandle data, DataNode node) {
  }


  @Override
  protected TrackerEvent dataToEvent(DataNode data) {
    return null;
  }


  @Override
  public void onPosition(TrackerPos pos) {
    // Accuracy is checked before the timer reset, so inaccurate fixes do not hold off the timeout.
    if (minAcc > 0 && pos.getMargin() > minAcc) {
      log.debug("FILTER pos. dropped on accuracy #", null, (int)pos.getMargin());
      return;
    }

    if (timeout > 0) {
      log.debug("TIMER reset to # sec.", null, (int)timeout / 1000);
      handler.removeCallbacks(timer);
      handler.postDelayed(timer, timeout);
    }
    if (minTime > 0 && lastPos != null) {
      long interval = pos.getTimestamp() - lastPos.getTimestamp();
      if (interval < minTime) {
        log.debug("FILTER pos. dropped on interval # sec", null, (int)interval / 1000);
        return;
      }
    }
    if (minDist > 0 && lastPos != null) {
      float[] dist = new float[1];
      Location.distanceBetween(lastPos.getLatitude(), lastPos.getLongitude(), pos.getLatitude(), pos.getLongitude(), dist);
      if (dist[0] < minDist) {
        log.debug("FILTER pos. dropped on distance # m", null, (int)dist[0]);
        return;
      }
    }
    // Only accepted fixes become the reference for the next interval and distance checks.
    lastPos = pos;
    if (isLog()) {
      String posStr = "lat:" + pos.getLatitude() + " lon:" + pos.getLongitude() + " acc:" + pos.getMargin() + " sat:" + pos.getProvider();
      log("GEOPOS", posStr);
    }
    TrackerEvent te = new TrackerEvent(EventType.NEWPOS.ordinal(), 3, 5);
    te.setPosition(pos);
    gateway.addEvent(te);
  }

  void onTimeout() {
    if (isLog())
      log("TIMEOUT", null);
    gateway.addEvent(new TrackerEvent(EventType.POS_TIMEOUT.ordinal(), 3, 3));
  }


}

/*
 * Turns battery data into power-connect and power-disconnect events, firing only when the plugged
 * flag changes. onStarted seeds the flag from the source, and dataToEvent compares each update
 * against it and stores the new value.
 */
package no.fenreza.tracker.subscr;

import no.fenreza.lib.dm.DataNode;
import no.fenreza.tracker.EventType;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.TrackerSubscriber;

public class BatterySubscriber extends TrackerSubscriber {

  private boolean plugged;


  public BatterySubscriber(String configPath) {
    super("battery", configPath);
  }

  @Override
  protected boolean startListening(DataNode config) {
    return config.getBoolean("powercon", false);
  }


  @Override
  protected void onStarted() {
    plugged = sourceHandle.getBoolean("battery/plugged", false);
  }

  @Override
  protected TrackerEvent dataToEvent(DataNode data) {
    TrackerEvent event = null;
    boolean pl = data.getBoolean("plugged", false);
    // Example: stored false and an update of true give POWER_CON and store true; a second true
    // update returns null.
    if (pl != plugged) {
      plugged = pl;
      if (plugged) {
        log("POWER_CON", null);
        event = new TrackerEvent(EventType.POWER_CON.ordinal(), 3);
      }
      else {
        log("POWER_DECON", null);
        event = new TrackerEvent(EventType.POWER_DECON.ordinal(), 3);
      }
    }
    return event;
  }

}

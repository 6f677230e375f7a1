/*
 * Emits a LOWBAT event whenever battery data reports state 1, provided the lowbat config flag is
 * set.
 */
package no.fenreza.tracker.subscr;

import no.fenreza.lib.dm.DataNode;
import no.fenreza.tracker.EventType;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.TrackerSubscriber;

public class LowBattSubscriber extends TrackerSubscriber {

  public LowBattSubscriber(String configPath) {
    super("lowBattery", configPath);
  }

  @Override
  protected boolean startListening(DataNode config) {
    return config.getBoolean("lowbat", false);
  }

  @Override
  protected TrackerEvent dataToEvent(DataNode data) {
    TrackerEvent event = null;
    // There is no change tracking: every update with state 1 yields a new event, and any other or
    // missing state yields null.
    if (data.getInt("state", 0) == 1) {
      log("LOWBAT", null);
      event = new TrackerEvent(EventType.LOWBAT.ordinal(), 11);
    }
    return event;
  }
}

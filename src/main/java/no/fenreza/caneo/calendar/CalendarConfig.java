/*
 * Holds the calendar's edit permission and its named periods of the day. Offline setup fills in
 * four default periods, while setConfig reads only the "edit" flag from a session config node.
 */
package no.fenreza.caneo.calendar;

import android.content.Context;

import no.fenreza.caneo.R;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.log.Logger;

/**
 * Helper class to construct and store calendar configuration spec.
 */
public class CalendarConfig {

	private final Logger log;
	private final Context context;
	private boolean canEdit = true;
	/**
	 * Stays null until setOfflineConfig runs.
	 */
	private TimeOfDay[] dayPeriods = null;
	
	public CalendarConfig(Context context, Logger log) {
		this.context = context;
		this.log = log;
	}
	
	public boolean canEdit() {
		return canEdit;
	}
	
	public TimeOfDay[] getDayPeriods() {
		return dayPeriods;
	}
	
	public void setOfflineConfig() {
		createDefaultPeriods();
		canEdit = true;
	}
	
	public void setConfig(DataGroupNode config) {
		if (config != null) {
			// A missing "edit" value means editing is allowed; a null config leaves the current
			// value unchanged.
			canEdit = config.getBoolean("edit", true);
			config.getChildNodes("parts", null);
		}
	}
	
	private void createDefaultPeriods() {
		// Night wraps past midnight (23 to 7). Because TimeOfDay includes the start hour and
		// excludes the end hour, these four periods cover every hour of the day exactly once.
		this.dayPeriods = new TimeOfDay[4];
		this.dayPeriods[0] = new TimeOfDay(23,  7, context.getString(R.string.ccal_period_night));
		this.dayPeriods[1] = new TimeOfDay( 7, 11, context.getString(R.string.ccal_period_morning));
		this.dayPeriods[2] = new TimeOfDay(11, 18, context.getString(R.string.ccal_period_day));
		this.dayPeriods[3] = new TimeOfDay(18, 23, context.getString(R.string.ccal_period_evening));
	}
}

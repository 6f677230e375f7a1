/*
 * Writes log calls to the Android system log. It drops calls below this output's level or outside
 * its category, and maps the library's levels 0 to 7 onto Android priorities.
 */
package no.fenreza.lib.log;

import android.util.Log;

public class Alog extends LogOutput {
	
	/**
	 * Indexed by library level, so a level outside 0 to 7 fails in log. Levels 1 and 2 both map to
	 * DEBUG, 3 and 4 to INFO, and 6 and 7 to ERROR.
	 */
	protected static final int[] aLevels = {
		Log.VERBOSE,           // 0
		Log.DEBUG,             // 1
		Log.DEBUG,             // 2
		Log.INFO,              // 3
		Log.INFO,              // 4
		Log.WARN,              // 5
		Log.ERROR,             // 6
		Log.ERROR };           // 7
	
	public static int CAT_LIFECYCLE = 1;
	public static int CAT_UI = 2;
	
	public Alog() {
		super();
	}
	
	@Override
	public void log(String module, int level, boolean error, int category, String event, String content, int code, Exception ex) {
		if (this.level > level) { return; }
		if (category < 0) { category = 0; }
		if (this.category > -1 && this.category != category) { return; }
		// Content is appended only for a positive category, so category 0 prints the event text
		// alone.
		if (category > 0 && content != null) { event = event + " - " + content; }
		if (ex != null) { event = event + "\n" + Log.getStackTraceString(ex); }
		Log.println(aLevels[level], module, event);
	}
}

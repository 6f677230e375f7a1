/*
 * Fans each logged event out to every registered channel, held in static state shared by the whole
 * process.
 */
package no.fenreza.android.data.mesbox;

import no.fenreza.lib.log.LogEvent;

public class MesBox {
	private static MesChannel[] channels;
	private static int chCount = 0;
	public static void addChannel(MesChannel mc) {
		if (channels == null) {
			channels = new MesChannel[8];
		}
		// Channels past the eighth are dropped silently.
		if (chCount < 8) {
			channels[chCount] = mc;
			chCount++;
		}
	}
	public static void addMessage(LogEvent le) {
		for (int i = 0; i < chCount; i++) {
			channels[i].addMessage(le);
		}
	}
}

/*
 * Receiver that MesBox calls once for each logged event.
 */
package no.fenreza.android.data.mesbox;

import no.fenreza.lib.log.LogEvent;

public interface MesChannel {
	public void addMessage(LogEvent le);
}

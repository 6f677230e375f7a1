/*
 * A log event that also carries an optional set of responses, kept as a paired array of label ids
 * and message ids.
 */
package no.fenreza.android.data.mesbox;

import no.fenreza.lib.log.LogEvent;

public class MessageDef extends LogEvent {
	int title = 0;
	int[] respLabels = null;
	int[] respIds = null;

	public MessageDef(int priority, String message, int code) {
		// No module and category 0 are used.
		super(null, priority, 0, message, null, code);
	}

	public MessageDef(String message) {
		// Defaults to priority 3, category 0 and code 0, with no module.
		super(null, 3, 0, message, null, 0);
	}

	public MessageDef(String module, int priority, int category,
			String message, int code) {
		super(module, priority, category, message, null, code);
	}

	public String getMessage() {
		return event;
	}

	public void setResponses(int[] labels, int[] messageIds) {
		respLabels = labels;
		respIds = messageIds;
	}

	public int[] getResponseLabels() {
		return respLabels;
	}

	public int[] getResponseIds() {
		return respIds;
	}

	/**
	 * True only when both arrays were set; their lengths are not compared.
	 */
	public boolean hasResponses() {
		return respLabels != null && respIds != null;
	}
}

/*
 * Command that, when executed, sends one fixed DataMessage through the app; toString shows the
 * message id and address.
 */
package no.fenreza.android.app.command;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.lib.dm.DataMessage;

public class MessageCommand extends AppCommand {
	private final DataMessage message;

	public MessageCommand(String id, int label, int icon, DataMessage mes) {
		super(id,label,icon);
		this.message=mes;
	}
	
	@Override
	public void execute(FenrezaApp app) {
		app.sendMessage(message);
	}
	

	@Override
	public String toString() {
		return "message "+message.id +" to "+message.address;
	}
	
	
}

/*
 * Prompt strategy that shows a MessageDef as a toast, as a dialog, or as a dialog plus a system
 * notification, chosen by priority, whether the message expects responses and whether the app has
 * a GUI. Priorities index eight-slot sound and notification tables, with values above 7 clamped to
 * 7. Sounds start at 0, meaning none, and only priorities 5 and 7 get a notification by default.
 */
package no.fenreza.android.app.system;

import android.widget.Toast;

import no.fenreza.android.R;
import no.fenreza.android.app.view.DialogInstance;
import no.fenreza.android.app.view.DialogParams;
import no.fenreza.android.app.view.PromptDialogView;
import no.fenreza.android.data.mesbox.MessageDef;

public class ConfPromptStrategy extends FenrezaApp.PromptStrategy {
	protected int[] sounds=new int[8];
	protected NotificationDef[] notifConf=new NotificationDef[8];
	protected int notifIcon=android.R.drawable.stat_notify_error;	
	protected int errorIcon=android.R.drawable.stat_notify_error;	
	
	
	
	public ConfPromptStrategy(FenrezaApp app) {
		super(app);
		for(int i=0; i<sounds.length; i++) {
			sounds[i]=0;
		}
		notifConf[5]=new NotificationDef(0);
		notifConf[5].setLed(0xffff0000, 300, 1000);
		notifConf[5].setSound("default");
		notifConf[7]=new NotificationDef(0);
		notifConf[7].setLed(0xffff0000, 300, 1000);
		notifConf[7].setSound("default");
		notifConf[7].setVibrate(new long[] {-1});
	}

	@Override
	public void requestPrompt(MessageDef md, boolean hasGUI) {
		// Priority 0 or 1 is dropped without a GUI and shown as a toast when no response is
		// expected; those expecting responses continue to the dialog.
		if(md.getPriority()<=1) {
			if(!hasGUI) {
				return;
			} else if(!md.hasResponses()){
				showToast(md);
				return;
			}
		}
		
		
		DialogParams params=new DialogParams();
		if(md.hasResponses()) {
			// Low-priority questions get a 15-second timeout and the first cancel flag, higher
			// ones no timeout and no cancel flags.
			if(md.getPriority()<=1) {
				params.setPriority(md.getPriority(), 15*1000L);
				params.setCancelable(true, false, false);
			} else {
				params.setPriority(md.getPriority());			
				params.setCancelable(false, false, false);	
			}
		} else {
			// Plain messages up to priority 3 time out after 15 seconds, and every plain message
			// gets all three cancel flags.
			if(md.getPriority()<=3) {
				params.setPriority(md.getPriority(), 15*1000L);		// TODO: hardcoded prompt timeout
			} else {
				params.setPriority(md.getPriority());			
			}
			params.setCancelable(true, true, true);	
		}
		int snd=sounds[md.getPriority()>7 ? 7 : md.getPriority()];
		params.setSound(snd);
		params.setFlags(true, false, false);

		DialogInstance dialog = new DialogInstance("_promptView", PromptDialogView.class, R.layout.dialog_prompt, params);
		dialog.setObject(md);
		app.getViewManager().getDialogManager().addDialog(dialog);
		
		// If app doesn't have foreground - or no GUI - create notification too
		if(!hasGUI) {
			// With the default table, priority 6 falls back to slot 5, priority 9 clamps to 7, and
			// priority 3 finds nothing, so no notification is shown.
			int i=md.getPriority()>7 ? 7 : md.getPriority();
			NotificationDef nd=notifConf[i];
			// Fall back to the nearest lower priority that has a notification configured
			for(; nd==null && i>0; ) {
				i--;
				nd=notifConf[i];
			}
			
			if(nd!=null) {
				String mes=md.getMessage();
				// Falls back to the string resource named by the message code.
				if(mes==null)
					mes=app.getString(md.getCode());
				int ic= md.isError() ? errorIcon : notifIcon;
				app.showPromptNotification(nd, ic, mes, 0);
			}
		}
	}


	/**
	 * A sound plays through the app's sound manager only when the clamped priority has a nonzero
	 * sound configured.
	 */
	protected void showToast(MessageDef md) {
		int snd=sounds[md.getPriority()<=7 ? md.getPriority() : 7];
		Toast toast;
		if(md.getMessage()!=null)
			toast=Toast.makeText(app, md.getMessage(), Toast.LENGTH_SHORT);
		else // TODO: this makes a toast with only a string code, constraint to string with args?
			toast=Toast.makeText(app, md.getCode(), Toast.LENGTH_SHORT);
		if(snd!=0)
			app.getSoundManager().playSound(snd, md.getPriority());
		toast.show();
	}
}

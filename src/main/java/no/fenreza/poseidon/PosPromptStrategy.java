/*
 * Decides, for each prompt message, whether a prompt dialog is shown and how, and adds a system
 * notification when no GUI is up. Priority drives every choice: it picks the dialog timeout and
 * cancel settings, the sound from the inherited sounds table, and the notification definition from
 * notifConf. Messages of priority 1 or lower are shown only while a GUI exists.
 */
package no.fenreza.poseidon;

import no.fenreza.android.app.system.ConfPromptStrategy;
import no.fenreza.android.app.system.NotificationDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.DialogInstance;
import no.fenreza.android.app.view.DialogParams;
import no.fenreza.android.app.view.PromptDialogView;
import no.fenreza.android.data.mesbox.MessageDef;

/**
 * Override the default prompt dialog behavior, to always activate the dialog
 * except for low priority messages.
 */
public class PosPromptStrategy extends ConfPromptStrategy {

    public PosPromptStrategy(FenrezaApp app) {
        super(app);
    }

    @Override
    public void requestPrompt(MessageDef md, boolean hasGUI) {
        // show dialog always activated for priority > 1
        if( md.getPriority()>1 || hasGUI ) {
            DialogParams params = new DialogParams();
            if( md.hasResponses() ) {
                if( md.getPriority() <= 1 ) {
                    // auto-disable dialog after 15 sec.
                    params.setPriority(md.getPriority(),15000L);
                    params.setCancelable(true,false,false);
                }
                else {
                    // require a response
                    params.setPriority(md.getPriority());
                    params.setCancelable(false,false,false);
                }
            }
            else {
                // Example: priority 2 without responses gets the 15000 ms timeout, while priority
                // 4 gets no timeout. All dialogs without responses get the same cancel settings.
                if( md.getPriority() <= 1 ) {
                    // auto-disable dialog after 3 sec.
                    params.setPriority(md.getPriority(),3000L);
                }
                else if( md.getPriority() <= 3 ) {
                    // auto-disable dialog after 15 sec.
                    params.setPriority(md.getPriority(),15000L);
                }
                else {
                    params.setPriority(md.getPriority());
                }
                params.setCancelable(true,true,true);
            }
            // Priorities above 7 are clamped to 7, so the sounds table is read at index 7 at most.
            int snd = sounds[md.getPriority() > 7 ? 7 : md.getPriority()];
            params.setSound(snd);

            params.setFlags(true,false,false);

            DialogInstance dialog = new DialogInstance("_promptView", PromptDialogView.class,
                    R.layout.dialog_prompt, params);
            dialog.setObject(md);
            app.getViewManager().getDialogManager().addDialog(dialog);

            if( !hasGUI ) {
                // Show notification
                int i = md.getPriority() > 7 ? 7 : md.getPriority();
                // Falls back to the nearest lower priority that has a notification definition. For
                // example, priority 5 with notifConf[5] and notifConf[4] null uses notifConf[3];
                // if every entry down to index 0 is null, no notification is posted.
                NotificationDef nd = notifConf[i];
                while( nd==null && i>0 ) {
                    i--;
                    nd = notifConf[i];
                }
                if( nd != null ) {
                    String mes = md.getMessage();
                    // A message without text uses the string resource whose id is the message
                    // code.
                    if( mes == null ) mes = app.getString(md.getCode());
                    int iconRes = md.isError() ? errorIcon : notifIcon;
                    app.showPromptNotification(nd,iconRes,mes,0);
                }
            }
        }
    }
}

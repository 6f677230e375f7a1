package no.fenreza.android.app.view;

import android.view.View;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.mesbox.MessageDef;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.log.Alog;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;

/**
 * Dialog that shows a MessageDef's text and, if it has any, its response buttons. The id of the
 * pressed button's view is sent back as the response.
 */
public class PromptDialogView extends BasicDialogView implements View.OnClickListener {
    FenrezaApp app;
    String module;

    public PromptDialogView(ModuleController controller, String viewId) {
        super(controller, viewId);
    }

    public FenrezaApp getApp() { return app; }

    public Logger getLogger() { return Flog.getDefaultLogger(); }
    public void logUI(String action, String args) { Flog.getDefaultLogger().log(viewId, 3, Alog.CAT_UI, action, args, 0); }

    public void onShown(View layout, String params) {
        super.onShown(layout, params);
        // app is only set here. remove() and onClick() therefore need the view to have been shown
        // first.
        app = (FenrezaApp)getLayout().getContext().getApplicationContext();
    }

    /**
     * Request that the view be removed from the view manager.
     */
    public void remove() {
        // Remove from the view stack, or from the dialog manager if shown as a dialog
        if (frame == null) app.getViewManager().removeView(viewId);
        else if (frame.equals("_dialog_")) app.getViewManager().getDialogManager().removeDialog(viewId);
    }

    /** Initializes the view with object data.
     * @param obj Data object, must be a MessageDef.
     */
    public void setObject(Object obj) {
        // obj must be a MessageDef, or the cast throws ClassCastException. The message text is
        // used when present, and the code otherwise.
        MessageDef mdef = (MessageDef)obj;
        if (mdef.getMessage() != null) setMessage(mdef.getMessage());
        else setMessage(mdef.getCode());
        if (mdef.hasResponses()) {
            // module is null when there are no responses, so no buttons send a message.
            module = mdef.getModule();
            setChoices(mdef.getResponseLabels(), mdef.getResponseIds(), this);
        }
        else module = null;
    }

    public void onClick(View v) {
        logUI("buttonPressed", "response " + v.getId());

        remove();
        // Send the chosen response id back to the module of the message
        app.sendMessage(new DataMessage(module, v.getId()));
    }
}

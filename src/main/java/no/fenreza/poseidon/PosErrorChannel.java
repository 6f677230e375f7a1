package no.fenreza.poseidon;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.mesbox.MesChannel;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.log.LogEvent;

/**
 * MesChannel that stores error LogEvents as the module's last error in the
 * state model, prompting the user for coded errors of priority 3 or higher.
 */
public class PosErrorChannel implements MesChannel {

    FenrezaApp app;

    public PosErrorChannel(FenrezaApp app) {
        this.app = app;
    }

    @Override
    public void addMessage(LogEvent le) {
        if( le.isError() ) {
            // Only coded errors of priority 3 or above prompt the user, but every error, coded or
            // not, still becomes the module's lastError.
            if( le.getCode() > 0 && le.getPriority() >= 3 ) {
                app.showPrompt(le.getCode(), le.getPriority());
            }
            // The key is "<module>/lastError" in the root state, set in its own transaction.
            DataHandle dh = app.getStateManager().getRootHandle();
            dh.startTransaction();
            dh.setData(le.getModule()+"/lastError",le.getEvent());
            dh.commitTransaction();
        }
    }

}

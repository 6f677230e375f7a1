/*
 * Declares the contract an activity offers: an identifying string, a command menu and a switch
 * that locks its interface.
 */
package no.fenreza.android.app.system;

import no.fenreza.android.app.command.AppCommand;

public interface FenrezaActivity {

    /**
     *
     * @return Activity ID string
     */
    public abstract String getActivityId();

    public abstract void setMenu(AppCommand[] menuDef);

    public abstract void lockInterface(boolean lock);

}

package no.fenreza.android.app;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.util.State;

/** Module controller with a state machine. States are defined by ID and
 * the current state is published in the state data handle.
 */
public class ModuleControllerSM extends ModuleController
{
    // State machine core variables
    protected int currentStateId = -1;
    protected State currentState = null;
    /**
     * Indexed by state ID. Slots for IDs that were never defined stay null.
     */
    private State[] states;
    /**
     * True while doExit and doEnter run. It blocks nested setState calls.
     */
    private boolean stateChanging = false;

    /** Sets up the controller with room for state IDs below stateLimit
     */
    public ModuleControllerSM( FenrezaApp app, ModuleDef def, int stateLimit )
    {
        super(app,def);
        // States can have non-sequential IDs
        states = new State[stateLimit];
    }

    protected void defineState( State state )
    {
        // The ID must lie from 0 to stateLimit - 1. Defining a second state with the same ID
        // replaces the first.
        states[state.getId()] = state;
    }

    protected boolean hasState( int stateId )
    {
        return(stateId < states.length && states[stateId] != null);
    }

    /** Used to check if the controller is in the specified state, or any state
     * contained within it.
     * @param stateId code to check
     * @return true if the state is the current state or the current state is
     * contained within it
     */
    public boolean isInState( int stateId )
    {
        boolean inState = false;
        if( stateId == currentStateId )
            inState = true;
        else
        {
            // Containment is checked only when both states are defined. Otherwise only an exact ID
            // match counts.
            if( stateId < states.length && currentState != null && states[stateId] != null )
                inState = currentState.containedIn(states[stateId]);
        }

        return(inState);
    }

    /** Changes to the state with the given ID, -1 for no state
     *
     * @param newStateId State ID as per control module's description
     */
    protected void setState( int newStateId )
    {
        // A nested request made from doExit or doEnter is logged and dropped, not queued.
        if( stateChanging )
        {
            log.error("Attempt to start new state transition during a transition");
        }
        else
        {
            // We're changing state - fetch state
            State newState = null;
            if( newStateId > -1 )
            {
                newState = states[newStateId];
                if( newState == null )
                {
                    log.error("No State defined for ID #", null, newStateId);
                }
            }

            // Requesting the current state does nothing: no exit, no enter, no publish.
            if( newState != currentState )
            {
                stateChanging = true;
                if( log.isInfo() )
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("STATE ");
                    if( currentState == null )
                        sb.append("[null]");
                    else
                        sb.append(currentState.getName());
                    sb.append(" -> ");
                    if( newState == null )
                        sb.append("[null]");
                    else
                        sb.append(newState.getName());
                    log.info(sb.toString());
                }

                // Cause Handler execution
                State prevState = currentState;
                if( currentState != null )
                    currentState.doExit(newState);
                currentState = null;

                // Entering a state may redirect to an alternative state
                while( newState != null )
                {
                    try
                    {
                        // doEnter always receives the state that was active before this change.
                        // currentState is updated only after doEnter returns without throwing.
                        newState.doEnter(prevState);
                        currentState = newState;
                        newState = null;
                    }
                    catch (State.StateChangeException e)
                    {
                        // Redirects are followed until a doEnter completes. An alternative ID of
                        // -1 ends with no state.
                        log.info("StateChangeException on entering $ - switch to STATE with ID #",newState.getName(),e.getAlternativeState());
                        if(e.getAlternativeState()>-1)
                        {
                            newStateId = e.getAlternativeState();
                            // An alternative ID with no defined state yields null, which also ends
                            // the loop.
                            newState = states[e.getAlternativeState()];
                        }
                        else
                        {
                            newStateId = -1;
                            newState = null;
                        }
                    }
                }

                if(currentState == null)
                    currentStateId = -1;
                else
                    currentStateId =  newStateId;

                // Cleared before publishing, so the guard covers only doExit and doEnter.
                stateChanging = false;

                DataHandle dm = getStateReg();
                // Publishes stateId and stateName in one transaction so readers see them change
                // together.
                dm.startTransaction();
                dm.setValue("stateId",currentStateId);
                if(currentState == null)
                    dm.setValue("stateName",null);
                else
                    dm.setValue("stateName",currentState.getName());
                dm.commitTransaction();
            }
        }
    }

}

/*
 * Keeps states by id in a fixed-size array and switches between them. It runs exit and enter hooks
 * across the state hierarchy and tells a listener when the current id changes. An enter hook can
 * redirect by throwing StateChangeException. setState ignores calls made while a transition is
 * underway, such as from inside a hook. setState and the queries synchronize on the machine.
 */
package no.fenreza.lib.util;

public class StateMachine {

	protected int currentStateId;
	protected State currentState;
	protected StateListener listener;

	private boolean stateChanging;
	private State[] states;
	
	public StateMachine(int stateLimit) {
		this.currentStateId = -1;
		this.currentState = null;
		this.listener = null;
		this.stateChanging = false;
		// stateLimit bounds the ids, so defineState with an id at or above it throws.
		states = new State[stateLimit];
	}
	
	protected void defineState(State state) {
		states[state.getId()] = state;
	}
	
	protected synchronized void setState(int newStateId) {
		if (stateChanging) { return; }
		int oldState = currentStateId;
		setStateImpl(newStateId);
		// No notification when the id is unchanged, including when a redirect lands back on the
		// old state.
		if (currentStateId == oldState) { return; }
		if (listener != null) {
			listener.onStateChange(oldState, currentStateId);
		}
	}

	protected void setStateImpl(int newStateId) {
		State newState = null;
		if (newStateId > -1) { newState = states[newStateId]; }
		// Moving to the current state runs no hooks.
		if (newState == currentState) { return; }
		
		stateChanging = true;
		State previousState = currentState;
		if (currentState != null) { currentState.doExit(newState); }
		// Cleared so that if redirects end at -1, the machine is left with no state.
		currentState = null;
		while (newState != null) {
			try {
				// previousState stays the state that was exited, so each redirect target is
				// entered relative to it, not to the state that threw.
				newState.doEnter(previousState);
				currentState = newState;
				newState = null;
			} catch (State.StateChangeException e) {
				newState = e.getAlternativeState() > -1 ? states[e.getAlternativeState()] : null;
				continue;
			}
		}
		if (currentState == null) { currentStateId = -1; }
		else { currentStateId = currentState.getId(); }
		stateChanging = false;
	}

	public void setStateListener(StateListener sl) {
		listener = sl;
	}

	public synchronized int getCurrentState() {
		return currentStateId;
	}
	
	public String getStateName(int stateId) {
		// Unknown or undefined ids give the text "null".
		return (stateId < 0 || stateId >= states.length || states[stateId] == null) ? "null" : states[stateId].getName();
	}

	public synchronized boolean isInState(int stateId) {
		// Ancestors count too: with current state B whose parent is A, isInState for A is true.
		if (stateId == currentStateId) { return true; }
		if (stateId < 0 || stateId >= states.length || currentState == null || states[stateId] == null) { return false; }
		return currentState.containedIn(states[stateId]);
	}
	
	
	public interface StateListener {
		void onStateChange(int oldStateId, int newStateId);
	}

}

/*
 * Compound command that cycles through an array of state commands and shows the label and icon of
 * the current one and executes only that one. When states is null or the index is out of range,
 * the getters fall back to this command's own fields and execute does nothing.
 */
package no.fenreza.android.app.command;

import no.fenreza.android.app.system.FenrezaApp;

public class StateSetCommand extends AppCommand {
	private AppCommand[] states;
	private int currentState;

	@Override
	public String getLabelString() {
		if(states==null || currentState>=states.length)
			return label;
		else return states[currentState].label;
	}

	@Override
	public int getLabel() {
		if(states==null || currentState>=states.length)
			return labelResource;
		else return states[currentState].labelResource;
	}
	
	@Override
	public int getIcon() {
		if(states==null || currentState>=states.length)
			return iconResource;
		else return states[currentState].iconResource;
	}
	
	/**
	 * Wraps after the last state, e.g. with 3 states index 2 becomes 0.
	 */
	public void nextState() {
		if(states!=null) {
			currentState++;
			if(currentState>=states.length)
				currentState=0;
		}
	}
	
	@Override
	public boolean isCompound() {
		return true;
	}

	@Override
	public void execute(FenrezaApp app) {
		if(states!=null && currentState<states.length)
			states[currentState].execute(app);
	}
	
	@Override
	public String toString() {
		return "stateSet";
	}

	protected StateSetCommand() {
		super(null,0,0);
	}
}

/*
 * Models a state that may be nested in a parent, with empty enter and exit hooks for subclasses to
 * override. On a transition, doEnter and doExit walk the parent chain so only states not shared by
 * the old and new state run their hooks. Exits run innermost first and entries outermost first. An
 * enter hook may throw StateChangeException, which StateMachine catches to redirect to another
 * state.
 */
package no.fenreza.lib.util;

public class State {
	
	private final int id;
	private final String name;
	private final int value;
	protected final State parent;
	
	public State(int id, String name) {
		this(id, name, 0);
	}
	
	public State(int id, String name, int value) {
		this(id, name, value, null);
	}
	
	public State(int id, String name, int value, State parent) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.parent = parent;
	}
	
	public void enter(State previous) {}
	public void exit(State next) {}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Return true if this State is outerState, or its parent is
	 * contained in outerState. */
	public boolean containedIn(State outerState) {
		// True for this state itself or any ancestor.
		return outerState == this ? true :
			parent == null ? false :
				parent.containedIn(outerState);
	}
	
	public void doEnter(State previous) {
		// With A the parent of both B and C, moving from C to B leaves A alone, because C is
		// contained in A; only B's enter runs.
		if (parent != null && (previous == null || previous.containedIn(parent) == false)) {
			parent.doEnter(previous);
		}
		if (previous == null || previous.containedIn(this) == false) {
			enter(previous);
		}
	}
	
	public void doExit(State next) {
		if (next == null || next.containedIn(this) == false) {
			exit(next);
		}
		if (parent != null && (next == null || next.containedIn(parent) == false)) {
			parent.doExit(next);
		}
	}
	
	public static class StateChangeException extends RuntimeException {

		/**
		 * -1 means no alternative, and StateMachine then ends with no current state.
		 */
		private int alternativeState;
		
		public StateChangeException() {
			this(-1);
		}
		
		public StateChangeException(int alternativeState) {
			this.alternativeState = alternativeState;
		}
		
		public int getAlternativeState() {
			return alternativeState;
		}
		
		
	}

}

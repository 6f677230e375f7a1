/*
 * Base menu command that carries a label resource, an optional label string, an icon and an event
 * id, and runs itself against the app in execute. Plain commands take one event id, compound
 * subclasses also number their children, and the activity reads label, icon and event id when
 * building menus. execute and toString switch on the private type code, which starts at 0 and so
 * matches none of the back, close or exit cases.
 */
package no.fenreza.android.app.command;

import no.fenreza.android.app.system.FenrezaApp;

public class AppCommand {
	public final String id;
	final int labelResource;
	/**
	 * When null, menu building falls back to labelResource.
	 */
	String label=null;
	final int iconResource;
	int eventId;
	int color=0;
	
	public String getCommandId() {
		return id;
	}

	protected AppCommand(String id, int label, int icon) {
		this.id=id;
		this.labelResource=label;
		this.iconResource=icon;
	}
	
	public String getLabelString() {
		return label;
	}

	public int getLabel() {
		return labelResource;
	}
	
	public int getIcon() {
		return iconResource;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setEventId(int id) {
		eventId=id;
	}
	
	/**
	 * Gives this command nextId and returns the next free id, e.g. 5 in gives id 5 and returns 6.
	 */
	public int generateEventIds(int nextId) {
		eventId=nextId;
		return nextId+1;
	}
	
	public int getEventId() {
		return eventId;
	}
	
	public boolean isCompound() {
		return false;
	}

	// Command types:
	static final int VIEW_MANAGER_BACK=1;
	static final int CLOSE=2;
	static final int EXIT=3;
	private int type=0;
	
	
	public int getType() {
		return type;
	}
	
	
	public boolean hasViewId(String id, boolean recursive) {
		return false;
	}

	public void execute(FenrezaApp app) {
		switch(type){
			case VIEW_MANAGER_BACK:
				app.getViewManager().removeView();
				break;
			case CLOSE:
				app.closeGui();
				break;
			case EXIT:
				app.exitApp();
				break;
		}
	}

	@Override
	public String toString() {
		switch(type){
		case VIEW_MANAGER_BACK:
			return "back";
		case CLOSE:
			return "close";
		case EXIT:
			return "exit";
		default:
			return super.toString();
		}
	}
	
	
	
}

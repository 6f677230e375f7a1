/*
 * Compound command that runs each child command in array order and numbers them after itself. A
 * null list makes execute, numbering and view lookup do nothing beyond this command.
 */
package no.fenreza.android.app.command;

import no.fenreza.android.app.system.FenrezaApp;

public class CommandList extends AppCommand {
	AppCommand[] list;
	
	public AppCommand[] getList() {
		return list;
	}
	
	@Override
	public int generateEventIds(int nextId) {
		eventId=nextId;
		nextId++;
		if(list!=null) {
			for(int i=0; i<list.length; i++) {
				nextId=list[i].generateEventIds(nextId);
			}
		}
		return nextId;
	}
	
	@Override
	public boolean isCompound() {
		return true;
	}
	
	@Override
	public void execute(FenrezaApp app) {
		if(list!=null){
			for(int i=0; i<list.length; i++) {
				list[i].execute(app);
			}
		}
	}
	
	@Override
	public boolean hasViewId(String id, boolean recursive) {
		// Without recursive the answer is false even if a child holds the id.
		if(recursive && list!=null) {
			for(int i=0; i<list.length; i++) {
				if(list[i].hasViewId(id, true))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "commandList";
	}

	protected CommandList() {
		super(null,0,0);
	}
}

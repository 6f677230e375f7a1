/*
 * Command that asks the view manager to show a view: in an auxiliary frame when frame is set,
 * otherwise as a main view with the stack mode and parameter string.
 */
package no.fenreza.android.app.command;

import no.fenreza.android.app.system.FenrezaApp;

public class ViewCommand extends AppCommand {
	private final String[] viewIds;
	private final String layout;
	private final String frame;
	private final int stackMode;
	private final String paramString;

	public ViewCommand(String id, int label, int icon, String[] viewIds, String layout, String frame, int stackMode, String paramStr) {
		super(id,label,icon);
		this.viewIds=viewIds;
		this.layout=layout;
		this.frame=frame;
		this.stackMode=stackMode;
		this.paramString=paramStr;
	}
	
	@Override
	public void execute(FenrezaApp app) {
		// Only viewIds[0] is requested; later ids only matter to hasViewId.
		if(frame!=null)
			app.getViewManager().requestViewAux(viewIds[0], layout, frame);
		else app.getViewManager().requestViewMain(viewIds[0], layout, stackMode, paramString);
	}
	
	@Override
	public boolean hasViewId(String id, boolean recursive) {
		// Matches any listed id; the recursive flag is not used here.
		if(viewIds!=null) {
			for(int i=0; i<viewIds.length; i++) {
				if(viewIds[i].equals(id))
					return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "view "+viewIds[0];
	}
}

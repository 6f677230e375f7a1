/*
 * Activity base that ties the Android lifecycle to the app's view manager: onCreate applies
 * orientation and theme before super.onCreate, passes the intent to the app and registers with the
 * manager, and later resume, pause and destroy calls report back with the activity id and hash
 * code. Menu items come from the AppCommand array given to setMenu. Each non-compound entry gets
 * its array index plus one as item id, and onOptionsItemSelected subtracts one to find the command
 * to run.
 */
package no.fenreza.android.app.system;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.command.AppCommand;
import no.fenreza.android.app.view.ViewManagerImpl;
import no.fenreza.lib.log.Alog;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;

/**
 * Base activity for Fenreza applications.
 * 
 * The activity contains an options menu, which is set by the app as an AppCommand array
 * at creation, and again if changed during the session.
 * Interface handling may lock or unlock the interface, and disable menus accordingly.
 * All such functions are in the base activity, so most applications may use
 * this directly.
 */
public class BasicFenrezaActivity extends Activity implements FenrezaActivity {
	protected ViewManagerImpl manager;
	protected ModuleController controller;
	protected boolean interfaceLocked=false;
	protected boolean menuChanged;
	protected AppCommand[] menuDef;
	protected String activityId;
	protected FenrezaApp app;
	protected Logger log;

	public void setActivityId(String id) {
		activityId=id;
	}
	
	@Override
	public String getActivityId() {
		return activityId;
	}
	
	/**
	 * The activity can be locked. When this happens, onPrepareOptionsMenu
	 * reports that no options menu is to be shown.
	 * @param lock
	 */
	@Override
	public void lockInterface(boolean lock) {
		interfaceLocked=lock;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The cast requires the Application object to be a FenrezaApp.
		app=(FenrezaApp)getApplication();
		manager=app.getViewManagerImpl();
		// Orientation and theme are set before super.onCreate so they are in place when the window
		// is created.
		int or=manager.getRequestedOrientation();
		if(or!=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			setRequestedOrientation(or);
		int tr=manager.getThemeResource();
		if(tr!=0) {
			setTheme(tr);
		} else Flog.warn("No theme defined");
		
		super.onCreate(savedInstanceState);
		
		// activityId must be set before onCreate, or the logger name ends in "null".
		log=Flog.getLogger("fenrezaApp."+activityId);
		if(log.isLevel(3)) 
			log.log(3, Alog.CAT_LIFECYCLE, "ACTIVITY CREATED ["+hashCode()+"]", "Activity", android.os.Process.myPid());
		app.onIntent(getIntent());
		
		// The manager returns the controller for this activity.
		controller=manager.activityCreated(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		log.log(1, Alog.CAT_LIFECYCLE, "Activity onStart", "Activity", android.os.Process.myPid());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		log.log(3, Alog.CAT_LIFECYCLE, "ACTIVITY RESUMED", "Activity", android.os.Process.myPid());
		// getStringExtra returns null when the intent carries no paramStr.
		String paramStr=getIntent().getStringExtra("paramStr");
		manager.activityResumed(this, paramStr);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent in onResume still returns the intent the activity
		// was started with.
		log.log(3, Alog.CAT_LIFECYCLE, "ACTIVITY NEWINTENT", "Activity", android.os.Process.myPid());
		app.onIntent(intent);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		log.log(1, Alog.CAT_LIFECYCLE, "Activity onUserLeaveHint", "Activity", android.os.Process.myPid());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		log.log(3, Alog.CAT_LIFECYCLE, "ACTIVITY PAUSED", "Activity", android.os.Process.myPid());
		manager.activityPaused(activityId, hashCode());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		log.log(1, Alog.CAT_LIFECYCLE, "Activity onStop", "Activity", android.os.Process.myPid());
	}
	
	@Override
	protected void onDestroy() {
		if(log.isLevel(3)) 
			log.log(3, Alog.CAT_LIFECYCLE, "ACTIVITY DESTROYED ["+hashCode()+"] - confChanges="+Integer.toString(getChangingConfigurations(),16), "Activity", android.os.Process.myPid());
		// getChangingConfigurations is nonzero when the destroy is part of a configuration change,
		// so the manager learns the activity will be recreated.
		manager.activityDestroyed(activityId, hashCode(), getChangingConfigurations()!=0);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 999 is handled: a cancel forwards null to the app, any other result
		// code forwards the returned intent.
		if(requestCode==999 ) {
			if(resultCode==RESULT_CANCELED) {
				Flog.info("Activity result CANCELED");
				app.onActivityResult(null);
			} else {
				Flog.info("Activity returned result, code "+resultCode);
				app.onActivityResult(data);
			}			
		}
	}
	
	@Override
	public void setMenu(AppCommand[] items) {
		menuDef=items;
		// The flag makes the next onPrepareOptionsMenu clear and rebuild the menu.
		menuChanged=true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when no item was added keeps the menu from showing.
        int i=optionsMenuImpl(menu);
        return i>0;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean b=false;
		// A locked interface returns false so no menu is shown, while the built items stay in
		// place.
		if(!interfaceLocked) {
			// Starts at 1 so an unchanged menu is shown as it is.
			int i=1;
			if(menuChanged) {
				menu.clear();
				i=optionsMenuImpl(menu);
			}
			if(i>0)
				b=true;
		}
		return b;
	}
	
	private int optionsMenuImpl(Menu menu) {
		int c=0;
		MenuItem mi;
    	if(menuDef!=null) {
	        for(int i=0; i<menuDef.length; i++) {
	        	// Compound entries are skipped but still use an index, so ids can have gaps, e.g.
	        	// plain, list, plain gives ids 1 and 3.
	        	if(!menuDef[i].isCompound()){
	        		menuDef[i].setEventId(i+1);
	        		// An explicit label string wins over the label resource.
	        		if(menuDef[i].getLabelString()==null)
	        			mi=menu.add(0,menuDef[i].getEventId(), i, menuDef[i].getLabel());
	        		else mi=menu.add(0,menuDef[i].getEventId(), i, menuDef[i].getLabelString());
	        		if(menuDef[i].getIcon()!=0)
	        	        mi.setIcon(menuDef[i].getIcon());
	        		c++;
	        	}
	        }
    	}
    	menuChanged=false;
        return c;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Undoes the plus-one offset, e.g. item id 3 runs menuDef[2].
        int cid=item.getItemId()-1;
        if(cid>=0 && cid<menuDef.length) {
        	log.log(3, Alog.CAT_UI, "menuSelection", menuDef[cid].toString(), 0);
        	menuDef[cid].execute(app);
        	return true;
        } else return false;
	}
}

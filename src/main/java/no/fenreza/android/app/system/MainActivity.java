/*
 * Hosts module views in one of two modes: a single view set as the whole content, or a LayoutDef
 * whose frames each hold a small stack of views. displayView finds or reflectively creates a
 * view–controller pair, picks cached animations and hands the pair to showView, telling manager
 * which views leave and which are shown. removeView and setLayout tear frames down again. The
 * views list tracks every pair in use, and persistent pairs survive layout changes and frame
 * compaction. A Handler can reapply a system UI visibility value periodically while the activity
 * is resumed.
 */
package no.fenreza.android.app.system;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.command.AppCommand;
import no.fenreza.android.app.view.LayoutDef;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.lib.log.Alog;

public class MainActivity extends BasicFenrezaActivity {
	
	
	// Inner class for view-controller pairing
	
	public static class VCPair {
		/**
		 * Shared by all pairs, so each new pair gets a number one above the last one created;
		 * showView prints it in its debug log.
		 */
		private static int count = 0;
		public final int number;
		public final View view;
		public final ViewController controller;
		public final boolean persistent;
		
		public VCPair(View view, ViewController cntr, boolean persistent) {
			// Pre-increment makes the first pair number 1.
			this.number = ++count;
			this.view = view;
			this.controller = cntr;
			this.persistent = persistent;
		}
		
	}
	
	// Class fields
	
	protected LayoutDef currentLayoutDef = null;
	protected AppCommand[] contextMenuDef;
	protected String currentSingleView = null;
	
	/**
	 * Pairs created by displayView and not yet dropped; displayView creates a pair only when no
	 * pair has that view id, so each id appears once.
	 */
	protected List<VCPair> views = new ArrayList<>();
	/**
	 * Inflated layout roots keyed by layout resource id, so returning to a layout reuses its views
	 * instead of inflating again.
	 */
	protected Map<Integer, ViewGroup> layouts = new HashMap<>();
	/**
	 * Loaded animations keyed by resource id; displayView and removeView fill it on first use.
	 */
	protected Map<Integer, Animation> animations = new HashMap<>();
	
	private Handler handler = null;
	/**
	 * -1 means no value set; setSystemUiVisibility applies it at once only when it is above -1.
	 */
	private int systemUiVisibility = -1;
	/**
	 * Repeat period in milliseconds; 0 or less means the value is applied once and not repeated.
	 */
	private long systemUiVisInterval = 0;
	
	/**
	 * Reposts itself after each run, so the value is reapplied until the callbacks are removed or
	 * the handler is dropped.
	 */
	Runnable applyUiVis = new Runnable() {
		@Override
		public void run() {
			implSystemUiVis(systemUiVisibility);
			if(handler != null && systemUiVisInterval > 0) {
				handler.postDelayed(applyUiVis, systemUiVisInterval);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityId("mainAct");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the callback and nulling the handler ends the repeat loop; onResume only builds
		// a new handler when this one is null, so the reset is what lets the loop restart.
		if(handler != null) {
			handler.removeCallbacks(applyUiVis);
			handler = null;
		}
		// With false, frames keep their children, and manager gets true as the second viewRemoved
		// argument for the main view and frame 0.
		allFramesHidden(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(systemUiVisInterval > 0 && handler == null) {
			handler = new Handler();
			handler.postDelayed(applyUiVis, systemUiVisInterval);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns the first pair whose controller reports viewId, or null; a null viewId never
	 * matches, so it also yields null.
	 */
	protected VCPair getViewPair(String viewId) {
		for(VCPair pair : views) {
			if(pair.controller.getViewId().equals(viewId))
				return pair;
		}
		return null;
	}
	
	/**
	 * Compares by identity and returns -1 for a View not tracked in views.
	 */
	protected int getViewIndex(View view) {
		for(int i=0; i<views.size(); i++) {
			if(views.get(i).view == view)
				return i;
		}
		return -1;
	}
	
	/**
	 * Each pass scans to the first non-persistent pair and removes it, stopping once a scan
	 * reaches the end; order is kept. Example: [P, N1, P, N2] becomes [P, P, N2], then [P, P].
	 */
	protected void delAllNonPersistentViews() {
		boolean cont = true;
		while(cont) {
			int i;
			// Empty loop body: it only advances i past persistent pairs.
			for(i=0; i<views.size() && views.get(i).persistent; i++);
			if(i<views.size()) {
				views.remove(i);
			}
			else {
				cont=false;
			}
		}
	}
	
	/**
	 * Reports the main view and each frame's current view to manager as removed; with layoutChange
	 * true it also empties every frame of the current layout.
	 */
	protected void allFramesHidden(boolean layoutChange) {
		ViewController main = getCurrentView(null);
		if(main != null)
			manager.viewRemoved(main, !layoutChange);
		
		if(currentLayoutDef != null) {
			for(int i=0; i<currentLayoutDef.numberOfFrames(); i++) {
				String viewId = currentLayoutDef.getCurrentView(i);
				if(viewId != null)
					manager.viewRemoved(getViewPair(viewId).controller, !layoutChange && i==0);
				if(layoutChange) {
					FrameLayout frame = (FrameLayout) findViewById(currentLayoutDef.getFrame(i));
					if(frame != null && frame.getChildCount()>0)
						frame.removeAllViews();
				}
			}
		}
		
	}
	
	
	/**
	 * Cancels any pending reapply, stores the values, applies now if the value is 0 or more, then
	 * reschedules. Example: (value, 3000) applies now and again every 3000 ms; an interval of 0
	 * drops the handler.
	 */
	public void setSystemUiVisibility(int visibility, long resetInterval) {
		if(handler != null) {
			handler.removeCallbacks(applyUiVis);
		}
		systemUiVisibility = visibility;
		systemUiVisInterval = resetInterval;
		if(systemUiVisibility > -1) {
			implSystemUiVis(systemUiVisibility);
		}
		if(systemUiVisInterval > 0) {
			if(handler == null) {
				handler = new Handler();
			}
			handler.postDelayed(applyUiVis, systemUiVisInterval);
		}
		else {
			handler = null;
		}
	}

	
	private void implSystemUiVis(int visibility) {
		
		String id;
		// The target is the single view, or frame 0's current view in layout mode; nothing happens
		// when no tracked view matches.
		if(currentLayoutDef == null) {
			id = currentSingleView;
		}
		else {
			id = currentLayoutDef.getCurrentView(0);
		}
		
		VCPair pair = getViewPair(id);
		View view = (pair == null) ? null : pair.view;
		if(view != null) {
			// Invoked by reflection so older platforms without the method are tolerated
			Class<?> viewClass = View.class;
			try {
				Method m = viewClass.getMethod("setSystemUiVisibility", int.class);
				m.invoke(view, visibility);
			} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) { }
		}
	}
	
	
	/**
	 * Does nothing when the new layout equals the current one or both are null. Otherwise it
	 * empties the old frames, drops non-persistent pairs and shows the new layout root. Passing
	 * null clears the layout but leaves the old content until a single view is shown.
	 */
	public void setLayout(LayoutDef layout) {
		
		boolean change = true;
		if(currentLayoutDef != null && layout != null && currentLayoutDef.equals(layout))
			change = false;
		else if(currentLayoutDef == null && layout == null)
			change = false;
		
		if(change) {
			allFramesHidden(true);
			delAllNonPersistentViews();
			if(layout != null) {
				// For multiple view frames, a layout object is needed
				ViewGroup vg = layouts.get(layout.layoutId);
				if(vg == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					vg = (ViewGroup) inflater.inflate(layout.layoutId, null);
					layouts.put(layout.layoutId, vg);
				}
				// The cached root's frames were emptied when that layout was last left, so it
				// starts with no views.
				setContentView(vg);
			}
			currentLayoutDef = layout;
			currentSingleView = null;
		}
		
	}
	
	/**
	 * Returns false only when no pair exists and none can be created. The frame's view is swapped
	 * only when another view is current. viewShown is called either way, so redisplaying the
	 * current view still passes the new paramStr to manager.
	 */
	public boolean displayView(ViewDef def, ModuleController controller, String paramStr, String frame, int inAnim, int outAnim) {
		boolean z;
		
		VCPair vc = getViewPair(def.viewId);
		if(vc == null) {
			vc = createView(def, controller);
			if(vc != null)
				views.add(vc);
		}
		if(vc == null)
			z = false;
		else {
			ViewController old = getCurrentView(frame);
			if(old == null || !def.viewId.equals(old.getViewId())) {
				if(old != null)
					manager.viewRemoved(old, false);
				Animation in = null;
				Animation out = null;
				// An animation id of -1 means none; otherwise it is loaded once and cached, and a
				// failed load is logged and the view is shown without it.
				if(inAnim > -1) {
					in = animations.get(inAnim);
					if(in == null) {
						in = AnimationUtils.loadAnimation(this, inAnim);
						if(in != null)
							animations.put(inAnim, in);
						else
							log.error("Can't load animation with id " + inAnim);
					}
				}
				if(outAnim > -1) {
					out = animations.get(outAnim);
					if(out == null) {
						out = AnimationUtils.loadAnimation(this, outAnim);
						if(out != null)
							animations.put(outAnim, out);
						else
							log.error("Can't load animation with id " + outAnim);
					}
				}
				
				showView(vc, frame, in, out);
			}
			manager.viewShown(vc.controller, vc.view, paramStr, def, frame);
			z = true;
		}
		
		return z;
	}

	/**
	 * In single mode the content becomes an empty FrameLayout. In layout mode all but the top
	 * child are dropped, and the top child is hidden and removed; the pair of that last view stays
	 * in views.
	 */
	public void removeView(String frameName, int outAnim) {
		
		log.debug("Removing view in frame $", frameName, 0);
		
		ViewController old = getCurrentView(frameName);
		if(old != null)
			manager.viewRemoved(old, false);
		
		// If an exit animation is specified, prepare it
		Animation out = null;
		if(outAnim > -1) {
			out = animations.get(outAnim);
			if(out == null) {
				out = AnimationUtils.loadAnimation(this, outAnim);
				if(out != null)
					animations.put(outAnim, out);
				else
					log.error("Can't load animation with id #", null, outAnim);
			}
		}
		
		// Remove last view in frame
		if(currentLayoutDef == null) {
			setContentView(new FrameLayout(this));
			currentSingleView = null;
		}
		else {
			int frameId = currentLayoutDef.getFrame(frameName);
			FrameLayout frame = (FrameLayout) findViewById(frameId);
			// Remove all except topmost view and compact views list
			while(frame.getChildCount() > 1) {
				View oldView = frame.getChildAt(0);
				oldView.clearAnimation();
				int i = getViewIndex(oldView);
				if(!views.get(i).persistent)
					views.remove(i);
				frame.removeViewAt(0);
			}
			if(frame.getChildCount() == 1) {
				View oldView = frame.getChildAt(0);
				oldView.clearAnimation();
				if(out != null)
					oldView.startAnimation(out);
				oldView.setVisibility(View.GONE);
				frame.removeViewAt(0);
			}
		}
	}
	
	/**
	 * Needs a controller class with a (ModuleController, String) constructor and a nonzero layout
	 * resource. Any reflection failure is logged and yields null, as does a missing view. The
	 * context-menu view is registered as soon as the controller exists, even if inflation then
	 * fails.
	 */
	protected VCPair createView(ViewDef def, ModuleController controller) {
		VCPair pair;
		
		if(def == null || def.ctrClass == null)
			pair = null;
		else {
			ViewController cntr = null;
			// Create the view controller by invoking its class constructor
			log.debug("MainActivity creating ViewController for $", def.viewId, 0);
			try {
				Constructor<? extends ViewController> cons = def.ctrClass.getConstructor(ModuleController.class, String.class);
				cntr = cons.newInstance(controller, def.viewId);
				// Register the controller's context menu trigger, if any
				View menuTrigger = cntr.getContextMenuView();
				if(menuTrigger != null)
					registerForContextMenu(menuTrigger);
			} catch (NoSuchMethodException e) {
				if(log.isError())
					log.error("ModuleView constructor not found for " + def.viewId, e);
			} catch (InvocationTargetException e) {
				if(log.isError())
					log.error("Failed to invoke constructor for " + def.viewId, e);
			} catch (IllegalArgumentException e) {
				if(log.isError())
					log.error("Failed to invoke constructor for " + def.viewId, e);
			} catch (InstantiationException e) {
					if(log.isError())
						log.error("Failed to invoke constructor for " + def.viewId, e);
			} catch (IllegalAccessException e) {
				if(log.isError())
					log.error("Failed to invoke constructor for " + def.viewId, e);
			}
			
			if(cntr == null)
				pair = null;
			else {
			
				View view = null;
				if(def.resourceId != 0) {
					log.debug("MainActivity inflating view object for $", def.viewId, 0);
					// Inflated without a parent; showView attaches it later as content or as a
					// frame child.
					view = getLayoutInflater().inflate(def.resourceId, null, false);
				}
				if(view == null) {
					log.error("Failed to inflate view object for $", def.viewId, 0);
					pair = null;
				}
				else {
					pair = new VCPair(view, cntr, def.persistent);
				}
			}
			
		}
		return pair;
	}

	
	/**
	 * Single mode makes the view the whole content. Layout mode leaves the frame's old top view
	 * hidden under the new one. The context menu definition is replaced only when the new
	 * controller supplies one; otherwise the previous menu stays in force.
	 */
	protected void showView(VCPair vc, String frameName, Animation in, Animation out) {
		
		log.debug("MainActivity showing view $ - #", vc.controller.getViewId(), vc.number);
		
		View view = vc.view;
		if(currentLayoutDef == null) {
			setContentView(view);
			currentSingleView = vc.controller.getViewId();
		}
		else {
			int frameId = currentLayoutDef.getFrame(frameName);
			FrameLayout frame = (FrameLayout) findViewById(frameId);
			// Remember whether the frame had focus, to restore it after the swap
			boolean hasFocus;
			if(frame.getFocusedChild() != null) 
				hasFocus = true;
			else
				hasFocus = false;
			// Remove all except topmost view and compact views list
			while(frame.getChildCount() > 1) {
				// The view being shown may be this detached child, so its pair is kept below.
				// Example: frame [A, B] showing A drops A, keeps A's pair, then adds A back,
				// giving [B, A].
				View oldView = frame.getChildAt(0);
				oldView.clearAnimation();
				int i = getViewIndex(oldView);
				String oldViewId = views.get(i).controller.getViewId();
				// Keep the pair of the view being shown and persistent pairs
				if(!oldViewId.equals(vc.controller.getViewId()) && !views.get(i).persistent)
					views.remove(i);
				// After the loop and addView the frame holds at most two children: the previous
				// top view at index 0 and the new view at index 1.
				frame.removeViewAt(0);
			}
			// Add the new view
			frame.addView(view);
			if(in != null)
				view.startAnimation(in);
			view.setVisibility(View.VISIBLE);
			// Hide the previous view
			if(frame.getChildCount() > 1) {
				// The previous view is kept but set GONE, so removeView or the next showView can
				// drop it.
				View oldView = frame.getChildAt(0);
				oldView.clearAnimation();
				if(out != null)
					oldView.startAnimation(out);
				oldView.setVisibility(View.GONE);
			}
			// Focus is requested again only when a child of the frame held it before the swap.
			if(hasFocus)
				frame.requestFocus();
		}
		
		AppCommand[] contextMenu = vc.controller.getContextMenuDef();
		if(contextMenu != null)
			contextMenuDef = contextMenu;

	}
	
	
	public String getCurrentLayout() {
		return (currentLayoutDef == null) ? null : currentLayoutDef.getName();
	}
	
	/**
	 * The current view of a frame is its last, topmost child. Returns null when there is no layout
	 * frame for the name, the frame is empty or its view isn't in views.
	 */
	public ViewController getCurrentView(String frame) {
		ViewController z = null;
		
		if(currentLayoutDef == null) {
			if(currentSingleView != null)
				z = getViewPair(currentSingleView).controller;
		}
		else {
			View view = null;
			int frameId = currentLayoutDef.getFrame(frame);
			if(frameId > -1) {
				ViewGroup vg = (ViewGroup) findViewById(frameId);
				if(vg != null && vg.getChildCount()>0)
					view = vg.getChildAt(vg.getChildCount()-1);
			}
			if(view != null) {
				int i = getViewIndex(view);
				if(i >= 0)
					z = views.get(i).controller;
			}
		}
		return z;
	}
	
	
	// ------------------
	// Context menu
	// ------------------
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each non-compound command gets event id index+1, and onContextItemSelected subtracts 1
		// to find it again. Example: the third entry gets id 3 and maps back to index 2. Compound
		// commands are left out.
		super.onCreateContextMenu(menu, v, menuInfo);
		if(contextMenuDef != null) {
			menu.setHeaderTitle(R.string.tlib_contextmenu);
			menu.setHeaderIcon(android.R.drawable.ic_menu_preferences);
			int items = 0;
			for(int i=0; i<contextMenuDef.length; i++) {
				if(!contextMenuDef[i].isCompound()) {
					contextMenuDef[i].setEventId(i+1);
					if(contextMenuDef[i].getLabelString() == null) {
						menu.add(0, contextMenuDef[i].getEventId(), i, contextMenuDef[i].getLabel());
					}
					else {
						menu.add(0, contextMenuDef[i].getEventId(), i, contextMenuDef[i].getLabelString());
					}
					items++;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean z = false;
		// Ids outside 1..length fall outside the range check, and the method returns false.
		int i = item.getItemId()-1;
		if(i >= 0 && i < contextMenuDef.length) {
			log.log(3, Alog.CAT_UI, "contextMenu", contextMenuDef[i].toString(), 0);
			contextMenuDef[i].execute(app);
			z = true;
		}
		return z;
	}

	
	//------------------
	// KeyDown
	//------------------
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean z;
		
		// While the interface is locked, every key is consumed and nothing else happens.
		if(interfaceLocked) {
			
			z = true;
			
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			log.log(3, Alog.CAT_UI, "input", "BackButton", 0);
			if(manager != null) {
				ViewController main = getCurrentView(null);
				// With no current view, or when the controller's onBackButton returns true,
				// manager removes the view; back is always consumed.
				if(main == null || main.onBackButton())
					manager.removeView();
			}
			else
				finish();
			z = true;
		}
		else {
			z = super.onKeyDown(keyCode, event);
		}
		
		return z;
	}

	
}

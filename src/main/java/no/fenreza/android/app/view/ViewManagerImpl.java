/*
 * Keeps track of the app's activities and decides which module view the main container shows,
 * which views sit in the auxiliary frames of a layout, and which views open as dialogs. The
 * lifecycle callbacks activityCreated, activityResumed, activityPaused and activityDestroyed keep
 * mainActivity and currentActivity up to date. They also publish a container state from 0 to 3 on
 * the "view" data handle, next to the current main view id and the stack depth. Each view request
 * first resolves its id through the owning module's controller. It may then push the current main
 * view onto a back stack as a "view#layout$params" string, place a view in a frame, or queue a
 * dialog. Views are drawn only while the main activity is resumed; otherwise the choice is
 * recorded and drawn on the next resume.
 */
package no.fenreza.android.app.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.command.AppCommand;
import no.fenreza.android.app.system.FunctionManager;
import no.fenreza.android.app.system.MainActivity;
import no.fenreza.android.app.system.FenrezaActivity;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.monitors.ScreenStateProvider;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataNotFoundException;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.log.Alog;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.ResizeableStack;

/**
 * Serves at once as the app's view manager, a function manager with start and exit hooks, and a
 * subscriber to the persisted theme property.
 */
public class ViewManagerImpl implements FunctionManager, ViewManager, DataHandle.DataUpdateSubscriber
{
/**
 * Each entry is "view#layout" or "view#layout$params", parsed back by the parse*FromStacked
 * helpers; the top entry is the most recently replaced view.
 */
private ResizeableStack<String> mainViewStack;
/**
 * Stays null until the first addThemeMapping call, and onStart subscribes to theme changes only if
 * it is non-null, so mappings must be added before onStart.
 */
protected HashMap<String, Integer> themeMappings;

protected final FenrezaApp app;
protected Logger log;
protected final Class <? extends MainActivity> activityClass;
/**
 * Set when the "mainAct" activity is created and cleared when that same instance (matched by
 * hashCode) is destroyed, so it may be non-null while the activity is paused.
 */
protected MainActivity mainActivity;
/**
 * Set on every resume and cleared on the matching pause, so it is non-null only while some
 * activity is in the foreground.
 */
protected FenrezaActivity currentActivity;
private List<LayoutDef> layoutList;
private DialogManagerImpl dialogManager;

/**
 * The "container" value is 0 at start and after a final destroy, 1 while the main activity is
 * being recreated, 2 after creation or pause, and 3 while resumed.
 */
protected final DataHandle states;

protected int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
protected int themeResource = 0;

private int systemUiVisibility = -1;
private long systemUiVisInterval = 0;
private boolean keepScreenOn = false;
private boolean keepActivityForeground = false;
/**
 * Milliseconds, as postDelayed expects, so a hidden main activity is relaunched after 10 seconds.
 */
private long activityRestartTime = 10 * 1000;
private boolean monitorScreenState = false;
private AppCommand[] androidMenu;
private BroadcastReceiver shutdownReceiver;
private boolean interfaceLocked = false;
protected boolean mainActive = false;
/**
 * Set by restartGui and consumed by activityDestroyed, which relaunches the main activity instead
 * of reporting the GUI as removed.
 */
private boolean restartingGui = false;

private String currentLayout = "";
private String currentView = "";
private String currentParamStr = null;
/**
 * Whether the current main view is pushed onto the stack when another view replaces it; set from
 * the stack mode of the request that showed it.
 */
private boolean stackCurrentView = false;
private boolean androidMenuForAll = false;

/**
 * Registers the screen-state provider and seeds the "view" handle with its three defaults inside a
 * single transaction, so subscribers see one combined update.
 */
public ViewManagerImpl(FenrezaApp app, Class<? extends MainActivity> mainActivity)
{
  this.app = app;
  DataModel stateModel = app.getStateManager();
  stateModel.addDataProvider(new ScreenStateProvider(app), null);
  
  activityClass = mainActivity;
  log = Flog.getLogger("fenrezaApp.view");
  layoutList = new ArrayList<LayoutDef>();
  mainViewStack = new ResizeableStack<String>();
  dialogManager = new DialogManagerImpl(app, this);
  
  states = stateModel.getDataHandle("view");
  states.startTransaction();
  states.addNode(new DataValueNode("container", 0));
  states.addNode(new DataValueNode("main", ""));
  states.addNode(new DataValueNode("stack", 0));
  states.commitTransaction();
}

@Override
public DialogManager getDialogManager()
{
  return dialogManager;
}

public void addLayout(LayoutDef layout, boolean defaultAnimations)
{
  if (defaultAnimations)
  {
    // animation type 1: new view, 2: stacked view, 3: removed view; direction 1: in, 0: out
    layout.setAnimation(null, 1, 1, R.anim.fenreza_replace_in);
    layout.setAnimation(null, 1, 0, R.anim.fenreza_replace_out);
    
    layout.setAnimation(null, 2, 1, R.anim.fenreza_stack_in);
    layout.setAnimation(null, 2, 0, R.anim.fenreza_stack_out);
    
    layout.setAnimation(null, 3, 1, R.anim.fenreza_remove_in);
    layout.setAnimation(null, 3, 0, R.anim.fenreza_remove_out);
    
    // Frame 0 is skipped because the main view uses the null-frame entries set above; auxiliary
    // frames get only type 1 animations, the only type requestViewAux reads.
    for (int i = 1; i < layout.numberOfFrames(); i++)
    {
      String frame = layout.getFrameName(i);
      layout.setAnimation(frame, 1, 1, R.anim.fenreza_replace_in);
      layout.setAnimation(frame, 1, 0, R.anim.fenreza_replace_out);
    }
  }
  
  layoutList.add(layout);
}

/**
 * Linear search returning the first layout whose name matches, or null when none does.
 */
public LayoutDef getLayout(String layoutName)
{
  LayoutDef result = null;
  for (LayoutDef def : layoutList)
  {
    if (def.getName().equals(layoutName))
    {
      result = def;
      break;
    }
  }
  return result;
}

@Override
public boolean hasGUI()
{
  return currentActivity != null;
}

public Activity getCurrentActivity()
{
  return (Activity)currentActivity;
}

public boolean hasViewContainer()
{
  return mainActivity != null;
}

public void onStart()
{
  // On device shutdown the main activity is finished, if one exists; the receiver stays registered
  // until onExit.
  shutdownReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (mainActivity != null)
        mainActivity.finish();
    }
  };
  app.registerReceiver(shutdownReceiver, new IntentFilter(
      Intent.ACTION_SHUTDOWN));
  
  // Theme changes are followed only if a mapping was added before this call.
  if (themeMappings != null)
  {
    app.getPersistentProperties().addDataSubscriber("appPropTheme", this);
  }

}

@Override
public void onExit()
{
  // unregisterReceiver fails for a receiver that was never registered, so onStart must have run
  // before onExit.
  app.unregisterReceiver(shutdownReceiver);
  shutdownReceiver = null;
  
  currentLayout = "";
  currentView = "";
  currentParamStr = null;
  clearViewStack();
  
  dialogManager.clearDialogs(Integer.MAX_VALUE);
}

public void setRequestedOrientation(int mode)
{
  requestedOrientation = mode;
}

public void setInitialTheme(int resourceId)
{
  themeResource = resourceId;
}

/**
 * The first mapping also registers the theme property's meta node, using this first theme name as
 * its value. Each mapping is applied at once if it matches the persisted theme, so a saved theme
 * takes effect as soon as its mapping exists.
 */
public void addThemeMapping(String themeName, int resourceId)
{
  if (themeMappings == null)
  {
    themeMappings = new HashMap<String, Integer>();
    MetaItemNode min = new MetaItemNode("appPropTheme", themeName);
    app.getPropertyManager().addMetaNode(null, min);
  }
  themeMappings.put(themeName, resourceId);
  String themeId = app.getPersistentProperties().getString("appPropTheme", null);
  if (themeId != null && themeId.equals(themeName))
  {
    implAppTheme(themeId);
  }
}

@Override
public void onDataValueUpdate(DataHandle data, DataNode node)
{
  // A node without a readable "appPropTheme" value is ignored, and the current theme stays in
  // place.
  if (node.getName().equals("appPropTheme"))
  {
    String themeId;
    try
    {
      themeId = node.getString("appPropTheme");
      implAppTheme(themeId);
    }
    catch (DataNotFoundException e)
    {
    }
  }
}

/**
 * Returns true only when the mapped resource differs from the active one; in that case the new
 * resource is stored before restartGui so the recreated activity reads it through
 * getThemeResource. Re-selecting the active theme logs but does not restart, and an unmapped id
 * only logs an error.
 */
private boolean implAppTheme(String themeId)
{
  boolean result = false;
  if (themeMappings != null && themeMappings.containsKey(themeId))
  {
    log.debug("Application theme set to $", themeId, 0);
    int theme = themeMappings.get(themeId);
    if (theme != themeResource) // then something changed!
    {
      themeResource = theme;
      result = true;
      restartGui();
    }
  }
  else
  {
    log.error("No theme defined for ID $", themeId, 0);
  }
  return result;
}

@Override
public void setInterfaceLocked(boolean lock)
{
  interfaceLocked = lock;
  // With no activity in the foreground the flag is only stored; activityResumed applies it to the
  // next activity.
  if (currentActivity != null)
    currentActivity.lockInterface(interfaceLocked);
}

public Class<? extends MainActivity> getActivityClass()
{
  return activityClass;
}

public void launchMainActivity()
{
  Intent intent = new Intent(app, activityClass);
  // The intent is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  app.startActivity(intent);
}

public void restartGui()
{
  // The flag is set only when there is an instance to finish, so activityDestroyed is the step
  // that relaunches; without an instance nothing happens.
  if (mainActivity != null)
  {
    mainActivity.finish();
    restartingGui = true;
  }
}

public void removeActivity() {
  if (mainActivity != null) {
    mainActivity.finish();
  }
}

public int getRequestedOrientation()
{
  return requestedOrientation;
}

public int getThemeResource()
{
  return themeResource;
}

/**
 * Returns the module controller for a non-main activity, or null for the main activity and for ids
 * with no view module. The stored menu goes to non-main activities only when androidMenuForAll is
 * set.
 */
public ModuleController activityCreated(FenrezaActivity activity)
{
  log.debug("FenrezaApp got reference to activity $", activity.getActivityId(), 0);
  ModuleController mc = null;
  if (activity.getActivityId().equals("mainAct"))
  {
    mainActivity = (MainActivity) activity;

    if (androidMenu != null)
    {
      activity.setMenu(androidMenu);
    }
    mainActivity.setSystemUiVisibility(systemUiVisibility, systemUiVisInterval);
    states.startTransaction();
    states.setValue("container", 2);
    states.commitTransaction();
  }
  else
  {
    ModuleDef def = app.getViewModule(activity.getActivityId());
    if (def != null)
      mc = def.getController();
    if (androidMenu != null && androidMenuForAll)
    {
      activity.setMenu(androidMenu);
    }
  }
  return mc;
}

public void activityResumed(FenrezaActivity activity, String paramStr)
{
  currentActivity = activity;
  Window win = ((Activity)activity).getWindow();
  
  // Applied on every resume, because the flag belongs to each activity's window and a new activity
  // would not inherit it.
  if (keepScreenOn)
    win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  else
    win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  activity.lockInterface(interfaceLocked);
  
  if (activity.getActivityId().equals("mainAct"))
  {
    mainActive = true;
    states.startTransaction();
    states.setValue("container", 3);
    states.commitTransaction();
    // Passing resumed=true also redraws every auxiliary frame view, because a freshly resumed
    // activity may have lost them.
    if (! currentView.equals(""))
      displayCurrentView(0, true);
  }
  else
  {
    String viewId = activity.getActivityId();
    ModuleDef def = app.getViewModule(viewId);
    if (def != null)
    {
      log.log(3, Alog.CAT_UI, "showActivity", viewId, 0);
      
    }
  }
  
  dialogManager.setCurrentActivity((Activity)activity);
}

/**
 * Both the id and the hashCode must match, so a late pause from an older instance cannot clear an
 * activity that has already resumed.
 */
public void activityPaused(String activityId, int hashCode)
{
  if (currentActivity == null)
  {
    log.error("activityPaused - currentActivity not known");
  }
  else if (activityId.equals(currentActivity.getActivityId()) && hashCode == currentActivity.hashCode())
  {
    currentActivity = null;
    dialogManager.removeCurrentActivity();
    
    if (activityId.equals("mainAct"))
    {
      mainActive = false;
      states.startTransaction();
      states.setValue("container", 2);
      states.commitTransaction();
      
      // Relaunch is scheduled only in background mode 2, with keepActivityForeground set, a
      // positive delay, and the display reported on.
      if (app.getBackgroundMode() == 2 && keepActivityForeground && activityRestartTime > 0)
      {
        boolean on = states.getBoolean("/display/on", false); 
        if (on)
        {
          log.info("Activity hidden - relaunch in #", null,
            (int) activityRestartTime);
          // A Handler without arguments binds to the calling thread's looper; activity callbacks
          // arrive on the main thread.
          Handler handler = new Handler();
          handler.postDelayed(activityRestart, activityRestartTime);
        }
      }
    }
    else
    {
      ModuleDef def = app.getViewModule(activityId);
      if (def != null)
      {
        log.log(3, Alog.CAT_UI, "hideActivity", activityId, 0);
        def.getController().onViewRemoved(activityId, true);
      }
    }
  }
}

/**
 * Checks mainActive when it runs rather than when posted, so a main activity resumed during the
 * delay cancels the relaunch.
 */
Runnable activityRestart = new Runnable()
{
  @Override
  public void run()
  {
    if (! mainActive)
    {
      log.info("Relaunch hidden activity");
      launchMainActivity();
    }
  }
};

/**
 * Only the main activity is handled: a GUI restart relaunches it, a configuration change only
 * marks it as recreating, and anything else sets state 0 and tells the app the GUI is gone.
 */
public void activityDestroyed(String activityId, int hashCode, boolean confChange)
{
  if (activityId.equals("mainAct"))
  {
    if (mainActivity == null)
    {
      log.error("activityDestroyed - mainActivity not known");
    }
    else if (mainActivity.hashCode() == hashCode)
    {
      mainActivity = null;
      if (restartingGui)
      {
        // State 1 is published before the launch, so observers never see 0 between the old and the
        // new instance.
        states.startTransaction();
        states.setValue("container", 1);
        states.commitTransaction();
        launchMainActivity();
        restartingGui = false;
      }
      else if (confChange)
      {
        states.startTransaction();
        states.setValue("container", 1);
        states.commitTransaction();
      }
      else
      {
        states.startTransaction();
        states.setValue("container", 0);
        states.commitTransaction();
        app.guiRemoved();
      }
    }
  }
}

/*
 * Controller entry point. Show a different top view in the main container,
 * stacking the current one.
 */
@Override
public boolean requestView(String viewId)
{
  return requestViewMain(viewId, null, 2, null);
}

/**
 * The view is shown only if the module's controller resolves viewId to a concrete id; a null
 * layout keeps the current layout, and the stack modes are applied in showStackView.
 */
@Override
public boolean requestViewMain(String viewId, String layout, int stackMode, String paramStr)
{
  boolean result = false;
  ModuleDef module = app.getViewModule(viewId);
  if (module != null)
  {
    String newId = null;
    if (module.getController() != null)
      newId = module.getController().resolveViewId(viewId, paramStr);
    if (newId == null)
    {
     if (log.isInfo()) log.info("Module " + module.moduleId + " can't show view $", viewId, 0);
    }
    else
    {
      showStackView(newId, (layout == null ? currentLayout: layout), stackMode, paramStr);
      result = true;
    }
  }
  else
  {
    log.error("Invalid viewId $", viewId, 0);
  }

  return result;
}

/**
 * A null viewId clears the frame, which counts as success only if the frame held a view.
 * Requesting the view the frame already shows returns false. The frame's view is recorded even
 * while the main activity is not resumed, and displayCurrentView draws it on the next resume.
 */
@Override
public boolean requestViewAux(String viewId, String layout, String frame)
{
  boolean result = false;
  LayoutDef ld = getLayout(layout);
  if (ld == null)
  {
    log.warn("Invalid layoutDef $", layout, 0);
  }
  else
  {
    String oldView = ld.getCurrentView(frame);
    if (viewId == null && oldView != null)
    {
      ld.setCurrentView(frame, null);
      if (mainActive && currentLayout.equals(layout))
      {
        int outAnim = ld.getAnimation(frame, 1, 0);
        mainActivity.removeView(frame, outAnim);
      }
      result = true;
    }
    else
    {
      if (viewId != null)
      {
        ModuleDef md = app.getViewModule(viewId);
        String newId = null; 
        if ((md != null) && (md.getController() != null))
          newId = md.getController().resolveViewId(viewId, null);
        if (md == null)
        {
          log.error("Invalid viewId $", viewId, 0);
        }
        else if (newId == null)
        {
          if (log.isInfo()) log.info("Module " + md.moduleId + " can't show view $", viewId, 0);
        }
        else if (oldView == null || ! newId.equals(oldView))
        {
          ld.setCurrentView(frame, newId);
          if (mainActive && currentLayout.equals(layout))
          {
            int inAnim = ld.getAnimation(frame, 1, 1);
            int outAnim = ld.getAnimation(frame, 1, 0);
            mainActivity.displayView(md.getView(newId), md.getController(), null, frame, inAnim, outAnim);
          }
          result = true;
        }
      }
    }
  }
  return result;
}

@Override
public boolean requestViewDialog(String viewId, DialogParams dialogDef, String paramStr)
{
  boolean result = false;
  ModuleDef module = app.getViewModule(viewId);
  if (module != null)
  {
    String newId = null;
    if (module.getController() != null)
      newId = module.getController().resolveViewId(viewId, paramStr);
    if (newId == null)
    {
      if (log.isInfo()) log.info("Module " + module.moduleId + " can't show view $", viewId, 0);
    }
    else
    {
      ViewDef vd = module.getView(newId);
      // With no parameters given, a default DialogParams is used; the resolved id, not the
      // requested one, names the dialog.
      DialogParams params = dialogDef == null ? new DialogParams() : dialogDef;
      DialogInstance dialog = new DialogInstance(newId, vd.ctrClass, vd.resourceId, params);
      dialog.setParamString(paramStr);
      dialogManager.addDialog(dialog);
      result = true;
    }
  }
  else
  {
    log.error("Invalid viewId $", viewId, 0);
  }

  return result;
}

public void clearViewStack()
{
  mainViewStack.clear();
  stackCurrentView = false;
}

/**
 * Steps back to the previous stacked view. With nothing stacked the GUI is closed, except when the
 * activity must stay in the foreground in background mode 2.
 */
@Override
public void removeView()
{
// check if backtracking is possible
  boolean backtracked = backtrackViewStack();
// then: close activity
  if (! backtracked && (! keepActivityForeground || app.getBackgroundMode() != 2))
    app.closeGui();
}

@Override
public void removeView(String viewId)
{
  if (currentView.equals(viewId))
  {
    removeView();
  }
}

/**
 * First backtracks while the view is on top, then deletes every stacked copy. For example, with
 * stack [a#L, b#L, a#L] and current a: backtracking pops a#L, making a current again, then b#L
 * makes b current; the remaining a#L at index 0 is then deleted.
 */
@Override
public void removeViewAll(String viewId)
{
  while (currentView.equals(viewId) && mainViewStack.size() > 0)
  {
    backtrackViewStack();
  }
  int i = 0;
  // After a removal at index i the next entry shifts into i, so the search restarts from the same
  // index instead of i + 1.
  while (i > -1)
  {
    i = findViewInStack(i, viewId);
    if (i > -1)
      mainViewStack.remove(i);
  }

  // Only when the view is still current with an empty stack, which happens when nothing was
  // stacked, is the GUI closed.
  if (mainViewStack.size() == 0 && currentView.equals(viewId))
  {
    if (! keepActivityForeground || app.getBackgroundMode() != 2)
      app.closeGui();
  }
}

private int findViewInStack(int startIndex, String viewId)
{
  int result = -1;
  for (int i = startIndex; i < mainViewStack.size(); i++)
  {
    String stackedString = mainViewStack.get(i);
    String parsedView = parseViewFromStacked(stackedString);
    if (parsedView.equals(viewId))
    {
      result = i;
      break;
    }
  }
  return result;
}

/**
 * @return number of stacked views in memory.
 */
@Override
public int getStackSize()
{
  return mainViewStack.size();
}

/**
 * The popped view becomes current with stackCurrentView set, so a later request pushes it again;
 * it is drawn with animation type 3 (removed view). Returns false, changing nothing, on an empty
 * stack.
 */
public boolean backtrackViewStack()
{
  boolean result = true;
  if (mainViewStack.size() > 0)
  {
    String stackedString = mainViewStack.pop();
    currentView = parseViewFromStacked(stackedString);
    currentLayout = parseLayoutFromStacked(stackedString);
    currentParamStr = parseParamFromStacked(stackedString);
    stackCurrentView = true; 
    
    states.startTransaction();
    states.setValue("main", currentView);
    states.setValue("stack", mainViewStack.size());
    states.commitTransaction();
    if (mainActive)
      displayCurrentView(3, false);
  }
  else
  {
    result = false;
  }
  
  return result;
}

/**
 * Besides the view's own controller, every module subscribed to this view or to any ancestor
 * reached through parentId is notified, walking up until a def has no parent. A def passed in
 * skips the first lookup.
 */
public void viewShown(ViewController viewCtrl, View view, String paramString, ViewDef def, String frame)
{
  viewCtrl.setFrame(frame);
  viewCtrl.setLayout(view);
  viewCtrl.onShown(view, paramString);
  log.log(3, Alog.CAT_UI, "showView", viewCtrl.viewId, 0);
  if (viewCtrl.controller != null)
  {
    viewCtrl.controller.onViewShown(viewCtrl.viewId, viewCtrl, paramString);
  }
  
  ViewDef subscrDef;
  if (def != null)
    subscrDef = def;
  else
    subscrDef = app.getViewDef(viewCtrl.viewId);
  
  while (subscrDef != null)
  {
    for (ModuleDef mod : app.getModuleList())
    {
      if (mod.getController() != null
          && mod.subscribesToView(subscrDef.viewId))
      {
        mod.getController().onSubscribedViewShown(subscrDef.viewId,
            viewCtrl);
      }
    }
    if (subscrDef.parentId != null)
      subscrDef = app.getViewDef(subscrDef.parentId);
    else
      subscrDef = null;
  }
}

/**
 * With keepState the view's parameter string is saved into currentParamStr so a later redisplay
 * restores it; subscribed modules hear the opposite flag, meaning the view is removed for good.
 */
public void viewRemoved(ViewController viewCtrl, boolean keepState)
{
  if (keepState)
    currentParamStr = viewCtrl.getParamString();
  viewCtrl.onHidden();
  viewCtrl.setLayout(null);
  log.log(3, Alog.CAT_UI, "hideView", viewCtrl.viewId, 0);
  if (viewCtrl.controller != null)
  {
    viewCtrl.controller.onViewRemoved(viewCtrl.viewId, !keepState);
  }
  
  ViewDef subscrDef = app.getViewDef(viewCtrl.viewId);
  
  while (subscrDef != null)
  {
    for (ModuleDef mod : app.getModuleList())
    {
      if (mod.getController() != null
          && mod.subscribesToView(subscrDef.viewId))
      {
        mod.getController().onViewRemoved(subscrDef.viewId, !keepState);
      }
    }
    if (subscrDef.parentId != null)
      subscrDef = app.getViewDef(subscrDef.parentId);
    else
      subscrDef = null;
  }
  
}

// ----- Private:

private void showStackView(String viewId, String layout, int stackMode, String paramStr)
{
  // A non-main activity in front is finished so the main container can come forward with the new
  // view.
  if (currentActivity != null 
      && ! currentActivity.getActivityId().equals("mainAct"))
  {
    ((Activity)currentActivity).finish();
  } 
  if (currentView.equals(viewId) && currentLayout.equals(layout))
  {
    log.warn("Request to show current view+layout ignored");
  }
  else
  {
    int animType = 1;
    // The current view is pushed only if one exists, it was marked for stacking, and the new
    // request uses mode 2 or 3; such a push also switches to the stacked-view animation.
    if (! currentView.equals("") && stackCurrentView &&
        (stackMode == 2 || stackMode == 3))
    {
      animType = 2;
      String ps = null;
      if (mainActivity != null)
      {
        ViewController vc = mainActivity.getCurrentView(null);
        if (vc != null)
        {
          ps = vc.getParamString();
        }
      }
      // Once the stack exceeds 100 entries, a push at size 101 first drops 25, leaving 76 and then
      // 77 after the push.
      if (mainViewStack.size() > 100)
      {
        mainViewStack.removeBottom(25); // drop the 25 oldest items
      }
      if (ps != null)
        mainViewStack.push(currentView + "#" + currentLayout 
            + "$" + ps);
      else
        mainViewStack.push(currentView + "#" + currentLayout);
    }

    // Mode 0 clears the stack and leaves the new view unstacked, 1 clears it but stacks the new
    // view later, 2 keeps it and stacks later, and 3 or any other value keeps it without stacking
    // later.
    if (stackMode == 0)
    {
      mainViewStack.clear();
      stackCurrentView = false;
    }
    else
    {
      if (stackMode == 1 || stackMode == 2)
      {
        stackCurrentView = true;
        if (stackMode == 1)
          mainViewStack.clear();
      }
      else
      {
        stackCurrentView = false;
      }
    }
    currentView = viewId;
    currentLayout = layout;
    currentParamStr = paramStr;
    // The new view is drawn now only if the main activity is resumed; otherwise activityResumed
    // draws it.
    if (mainActive)
    {
      displayCurrentView(animType, false);
    }

    states.startTransaction();
    states.setValue("main", currentView);
    states.setValue("stack", mainViewStack.size());
    states.commitTransaction();
  }
}

/**
 * For "home#grid$x=1" this gives "home"; an entry without '#' is returned whole.
 */
private String parseViewFromStacked(String stackedString)
{
  int i = stackedString.indexOf('#');
  return i > -1 ? stackedString.substring(0, i) : stackedString;
}

/**
 * For "home#grid$x=1" this gives "grid"; "home#$x=1", "home#" and "home" all give "", and
 * "home#grid" gives "grid".
 */
private String parseLayoutFromStacked(String stackedString)
{
  int i = stackedString.indexOf('#');
  int j = stackedString.indexOf('$');
  return (i < 0 || i == stackedString.length() - 1) ? "" 
  : (j < 0 ? stackedString.substring(i + 1) : 
              (j == i + 1 ? "" : stackedString.substring(i + 1, j)));
}

/**
 * For "home#grid$x=1" this gives "x=1"; a missing '$' or a '$' at the end gives null.
 */
private String parseParamFromStacked(String stackedString)
{
  int i = stackedString.indexOf('$');
  return (i > -1 && i < stackedString.length() - 1) ? stackedString.substring(i + 1) : null;
}


/**
 * Needs both a module for currentView and a live main activity, and does nothing otherwise. When
 * the layout changes it switches the layout first. After a layout change or a resume it redraws
 * each auxiliary frame view without animation. Finally it draws the main view.
 */
private void displayCurrentView(int animType, boolean resumed)
{
  ModuleDef md = app.getViewModule(currentView);
  if (md != null && mainActivity != null)
  {
    boolean layoutChange = false;
    
    LayoutDef layout = getLayout(currentLayout);
    String oldLayout = mainActivity.getCurrentLayout();
    if (oldLayout == null) oldLayout = "";
  
    if (! currentLayout.equals(oldLayout))
    {
      layoutChange = true;
      mainActivity.setLayout(layout);
    }
    
    // if layout has changed, also recreate all
    if ((resumed || layoutChange) && layout != null)
    {
      // all other views defined in layout have to be rebuilt wrt layout def
      for (int i = 1; i < layout.numberOfFrames(); i++)
      {
        String view = layout.getCurrentView(i);
        if (view != null)
        {
          String frame = layout.getFrameName(i);
          ModuleDef auxMode = app.getViewModule(view);
          mainActivity.displayView(auxMode.getView(view), auxMode.getController(), 
              null, frame, -1, -1);
        }
      }
    }
    
    int inAnim = -1;
    int outAnim = -1;
    // On a layout change the main view is drawn without animation (-1); otherwise the layout's
    // null-frame animations for animType are used.
    if (layout != null && ! layoutChange)
    {
      inAnim = layout.getAnimation(null, animType, 1);
      outAnim = layout.getAnimation(null, animType, 0);
    }
    mainActivity.displayView(md.getView(currentView),
        md.getController(), currentParamStr, null, inAnim, outAnim);
  }
}



}

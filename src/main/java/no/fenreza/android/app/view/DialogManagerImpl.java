package no.fenreza.android.app.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.PriorityQueue;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.system.FenrezaDialog;
import no.fenreza.lib.log.Alog;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;

/**
 * Dialog manager.
 */
public class DialogManagerImpl implements DialogInterface.OnCancelListener, DialogManager {

	private Activity currentActivity;
	protected DialogInstance currentDialog;
	protected DialogObjs currentDialogObjs;
	protected boolean currentDialogShown;
	protected long dialogShownTime = 0;

	//----------- Timeout Runnables -----------
	
	Runnable priorityTimeout = new Runnable() {
		@Override
		public void run() {
			// Each expiry lowers the current priority by one, e.g. 3 becomes 2 after one
			// priRedTime; at 0 the dialog is ended instead.
			log.log(3, Alog.CAT_UI, "priTimeout", currentDialog.viewId, currentDialog.priority);
			if (currentDialog.priority > 0) {
				currentDialog.priority--;
				DialogInstance inst = dialogQueue.peek();
				// Strictly higher priority is needed to take over; the current dialog is then
				// relegated or dropped by setCurrentDialog.
				if (inst != null && inst.priority > currentDialog.priority) {
					dialogQueue.poll();
					setCurrentDialog(inst);
				} else {
					// Restarts the interval so that elapsed time is measured from this reduction.
					dialogShownTime = SystemClock.uptimeMillis();
					handler.postDelayed(priorityTimeout, currentDialog.params.priRedTime);
				}
			} else 
				nextDialog();
		}
	};

	Runnable dialogTimeout= new Runnable() {
		@Override
		public void run() {
			log.log(3, Alog.CAT_UI, "timeout", currentDialog.viewId, currentDialog.priority);
			nextDialog();
		}
	};

	private FenrezaApp app;
	private ViewManagerImpl viewManager;
	protected Handler handler;
	protected PriorityQueue<DialogInstance> dialogQueue;
	protected Logger log;

	/** Constructor called by FenrezaApp on initialization. */
	public DialogManagerImpl(FenrezaApp app, ViewManagerImpl viewMgr) {
		this.app = app;
		this.viewManager = viewMgr;
		// Bound to the constructing thread's looper; both timeout runnables run on that thread.
		handler = new Handler();
		// Natural order from DialogInstance.compareTo, so poll() yields the highest priority
		// first.
		dialogQueue = new PriorityQueue<DialogInstance>();
		log = Flog.getLogger("fenrezaApp.view.dialog");
	}

	/**
	 * Set a new current Activity.
	 * @param newActivity New current activity; must not be null.
	 */
	public void setCurrentActivity (Activity newActivity) {
		if (currentActivity != null) {
			// The dialog of the old activity is dismissed before the reference is replaced.
			removeCurrentActivity();
		}
		this.currentActivity = newActivity;
		if (currentDialog != null) {
			// The current dialog survives an activity change and is shown again in the new one.
			deployCurrentDialog();
		}
	}
	
	/**
	 * Remove reference to the current Activity to avoid activity leaks.
	 * If a Dialog is currently shown, it is dismissed.
	 */
	public void removeCurrentActivity() {
		if (currentDialogShown) {
			currentDialogObjs.dialog.dismiss();
			// Not finished: the dialog remains current and is redeployed with the next activity.
			dialogRemoved(false,false);
		}
		this.currentActivity = null;
		// Dialog objects belong to the old activity, so a new FenrezaDialog is created later.
		this.currentDialogObjs = null;
	}
	
	//----------- Dialog Manager Interface methods -----------
	
	@Override
	public void addDialog (DialogInstance dialogDef) {
		if (dialogDef == null || dialogDef == currentDialog) {
			log.warn("Attempt to add inactive DialogInstance to DialogManager");
		} else {
			if (currentDialog == null) {
				setCurrentDialog(dialogDef);
			} else if (dialogDef.priority > currentDialog.priority) {
				setCurrentDialog(dialogDef);
			} else {
				if (dialogDef.params.queueable) {
					// The queue is capped at 50 entries; further dialogs are dropped with a
					// warning.
					if (dialogQueue.size() < 50) {
						log.debug("Dialog added to queue");
						dialogQueue.add(dialogDef);
					} else {
						if (log.isWarn()) log.warn("Dialog queue is full!");
					}
				} else {
					log.debug("Dialog rejected on priority");
				}
			}
		}
	}

	@Override
	public void removeDialog(String viewId) {
		if (currentDialog != null) {
			if (currentDialog.viewId.equals(viewId)) {
				nextDialog();
			}
		}
	}
	
	@Override
	public void removeDialogAll(String viewId) {
		DialogInstance inst;
		Iterator<DialogInstance> it = dialogQueue.iterator();
		while (it.hasNext()) {
			inst = it.next();
			if (inst.viewId.equals(viewId)) it.remove();
		}
		// The queue is purged first so that nextDialog cannot promote another instance of the same
		// view.
		removeDialog(viewId);
	}
	
	/**
	 * Clear dialogs from the queue at and below the specified priority level.
	 * If the current dialog is found with same or lower priority, it is removed.
	 * @param maxPriority Clear at and below this priority.
	 */
	public void clearDialogs (int maxPriority) {
		DialogInstance inst;
		Iterator<DialogInstance> it = dialogQueue.iterator();
		while (it.hasNext()) {
			inst = it.next();
			if (inst.priority <= maxPriority) {
				it.remove();
			}
		}
		// The queue is cleared first, so nextDialog only promotes a dialog above maxPriority.
		if (currentDialog != null) {
			if (currentDialog.priority <= maxPriority) {
				nextDialog();
			}
		}
	}
	
	/** For OnCancelListener. */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (currentDialog == null) log.debug("No dialog defined in dialog onCancel");
		else {
			// The dialog objects are kept when the next queued dialog has the same view ID, so
			// they can be reused.
			DialogInstance nextDlg = dialogQueue.peek();
			if (nextDlg == null)
				dialogRemoved(true, false);
			else dialogRemoved(true, currentDialog.viewId.equals(nextDlg.viewId));
			nextDialog();
		}
	}
	
	//----------- Internal methods -----------

	/**
	 * Replace the current dialog with a new (higher priority) one.
	 * @param dialogDef New active dialog.
	 */
	private void setCurrentDialog (DialogInstance dialogDef) {
		if (currentDialog != null) {
			boolean eq = false;
			if (currentDialog.params.queueable) {
				log.debug("Current dialog relegated to queue");
				// A relegated dialog keeps its reduced priority, elapsed time and shown flag.
				dialogQueue.add(currentDialog);
				eq = true;
			} else {
				log.debug("Current dialog dismissed on priority");
			}
			if (currentDialogShown) {
				currentDialogObjs.dialog.dismiss();
				// Finished only when the dialog was dropped rather than queued.
				dialogRemoved(!eq, currentDialog.viewId.equals(dialogDef.viewId));
			}
		}
		currentDialog = dialogDef;
		if (currentActivity != null) {
			deployCurrentDialog();
		} else {
			// At priority 7 or higher, a dialog with no activity launches the main activity; the
			// dialog is deployed once setCurrentActivity is called.
			if (currentDialog.priority >= 7) {
				viewManager.launchMainActivity();
			}
		}
	}

	/**
	 * Replace the currently shown dialog with the next one in the queue.
	 */
	private void nextDialog() {
		// Get next dialog instance from the queue
		DialogInstance nextDlg = dialogQueue.poll();
		// Dismiss current dialog if it is shown
		if (currentDialogShown) {
			currentDialogObjs.dialog.dismiss();
			if (nextDlg == null) 
				dialogRemoved(true, false);
			else
				dialogRemoved(true, currentDialog.viewId.equals(nextDlg.viewId));
		}
		// An empty queue leaves no current dialog; otherwise the next one waits for an activity if
		// there is none.
		if (nextDlg == null) 
			currentDialog = null;
		else {
			currentDialog = nextDlg;
			if (currentActivity != null) {
				deployCurrentDialog();
			}
		}
	}

	/**
	 * Deploy the current dialog in the current activity.
	 */
	private void deployCurrentDialog () {
		boolean deploy = true;
		long timeout = 0;
		long pritime = currentDialog.getTimePri();
		// The timeout is absolute epoch ms, turned into a delay, e.g. now + 30000 gives 30000. An
		// expired dialog is skipped, and locked dialogs ignore the timeout.
		if (!currentDialog.locked && currentDialog.params.timeout > 0) {
			timeout = currentDialog.params.timeout - System.currentTimeMillis();
			if (timeout <= 0) deploy = false;
		}
		if (deploy && !currentDialogShown) {
			deploy = displayCurrentDialog();
		}
		if (deploy) {
			if (timeout > 0)
				handler.postDelayed(dialogTimeout, timeout);
			// Uses the remaining interval, so a redeployed dialog resumes its reduction timer
			// rather than restarting it.
			if (pritime > 0) {
				handler.postDelayed(priorityTimeout, pritime);
				dialogShownTime = SystemClock.uptimeMillis();
			}
		} else {
			// An expired or undisplayable dialog is passed over; this can run through the whole
			// queue recursively.
			nextDialog();
		}
	}

	/**
	 * Display the current dialog in the current activity.
	 * @return Dialog displayed/not displayed.
	 */
	private boolean displayCurrentDialog() {
		boolean ret = false;
		// Existing objects are reused only for the same view ID.
		if (currentDialogObjs == null || !currentDialog.viewId.equals(currentDialogObjs.viewId)) {
			currentDialogObjs = createDialog (currentDialog);
		}
		if (currentDialogObjs != null) {
			// Cancel flags are applied again on every show, since the lock state may differ
			// between instances.
			currentDialog.implementCancelable (currentDialogObjs.dialog);
			currentDialogObjs.dialog.show();
			// Play sound if there is a sound resource associated with this dialog (should only happen once).
			if (currentDialog.params.soundResource != 0) {
				// The sound plays only on the first show; the shown flag stays set across
				// relegation.
				if (!currentDialog.shown) {
					app.getSoundManager().playSound (currentDialog.params.soundResource, currentDialog.priority);
				}
			}
			currentDialogShown = true;
			currentDialog.shown = true;
			// If this is View instance, notify Dialog handler 
			if (currentDialogObjs.view != null) {
				viewManager.viewShown(currentDialogObjs.view, currentDialogObjs.dialog.getContentView(), 
						currentDialog.paramString, null, "_dialog_");
				if (currentDialog.object != null) { 
					currentDialogObjs.view.setObject(currentDialog.object);
				}
			} else {
				log.log (3, Alog.CAT_UI, "showDialog", currentDialog.viewId, currentDialog.priority);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Create a new FenrezaDialog based on a DialogInstance.
	 * @param dialogInst Source DialogInstance.
	 * @return Dialog/null created.
	 */
	private DialogObjs createDialog (DialogInstance dialogInst) {
		DialogObjs dialogObjs = null;
		
		// Returns null without an activity or view ID; displayCurrentDialog then reports failure.
		if (dialogInst != null && dialogInst.viewId != null && currentActivity != null) {
			ModuleController module = null;
			log.debug("Creating dialog object for View $", dialogInst.viewId, 0);

			// Create a dialog instance with the dialog layout.
			dialogObjs = new DialogObjs (dialogInst.viewId);
			FenrezaDialog dialog = new FenrezaDialog(currentActivity, dialogInst.resourceId);
			dialog.setOwnerActivity (currentActivity);
			// Any user cancel reaches onCancel, which advances the queue.
			dialog.setOnCancelListener(this);
			dialogObjs.dialog = dialog;
			// Get the View's module
			ModuleDef modDef = app.getViewModule(dialogInst.viewId);
			// The controller may be built with a null module when none is registered for the view.
			if (modDef != null)
				module = modDef.getController();
			// If reflection fails, the objects are still returned with view null, and the dialog
			// is shown without a controller.
			if (dialogInst.ctrClass != null) {
				Constructor<? extends ViewController> ctr = null;
				try {
					// The View controller class must have a public constructor with signature (ModuleController, String)
					ctr = dialogInst.ctrClass.getConstructor(ModuleController.class, String.class);
					ViewController viewController = ctr.newInstance(module, dialogInst.viewId);
					dialogObjs.view = viewController;
				} catch (NoSuchMethodException e) {
					if (log.isError())
						log.error("ModuleView constructor not found for " + dialogInst.viewId, e);
				} catch (InvocationTargetException e) {
					if (log.isError())
						log.error("Failed to invoke constructor for " + dialogInst.viewId, e);
				} catch (IllegalArgumentException e) {
					if (log.isError())
						log.error("Failed to invoke constructor for " + dialogInst.viewId, e);
				} catch (InstantiationException e) {
					if (log.isError())
						log.error("Failed to invoke constructor for " + dialogInst.viewId, e);
				} catch (IllegalAccessException e) {
					if (log.isError())
						log.error("Failed to invoke constructor for " + dialogInst.viewId, e);
				}
			}
		}
		return dialogObjs ;
	}

	/**
	 * Called when the current dialog is removed (dismissed).
	 * @param finished True if the dialog has reached its end of life for any reason.
	 * @param keepObj True to keep current DialogObjs, used if same Dialog is shown again.
	 */
	private void dialogRemoved (boolean finished, boolean keepObj) {
		// Requires both currentDialog and currentDialogObjs to be non-null.
		if (log.isDebug()) {
			if (finished) {
				log.debug("Dialog $ finished", currentDialog.viewId, 0);
			} else {
				log.debug("Dialog $ removed", currentDialog.viewId, 0);				
			}
		}
		// Must run before dialogShownTime is reset below.
		currentDialog.addElapsedTime(dialogShownTime);
		// Both timers are cancelled so they cannot fire for whichever dialog becomes current next.
		handler.removeCallbacks(priorityTimeout);
		handler.removeCallbacks(dialogTimeout);
		dialogShownTime = 0;
		this.currentDialogShown = false;
		if (currentDialogObjs.view != null) {
			viewManager.viewRemoved(currentDialogObjs.view, !finished);
		} else {
			log.log (3, Alog.CAT_UI, "hideDialog", currentDialog.viewId, 0);
		}
		// The dialog objects are kept if told to, or if the dialog is persistent
		if (!keepObj && (!currentDialog.params.persistent)) {
			currentDialogObjs = null;
		}
	}
	
	//----------- Inner classes -----------

	/**
	 * Objects related to dialog.
	 */
	protected class DialogObjs {
		FenrezaDialog dialog;
		ViewController view;
		String viewId;

		DialogObjs (String viewId) {
			this.viewId = viewId;
		}
	}

}

/*
 * Holds one dialog's definition together with its runtime state in the manager's queue. The
 * priority and locked values are copied from DialogParams when constructed, and priority can later
 * be lowered. compareTo puts higher priorities first, so a PriorityQueue polls the most urgent
 * dialog first.
 */
package no.fenreza.android.app.view;

import android.os.SystemClock;

import no.fenreza.android.app.system.FenrezaDialog;

/**
 * Dialog instance object included in a modal queue.
 */
public class DialogInstance implements Comparable<DialogInstance> {
	Object object;
	String paramString;
	/**
	 * Milliseconds this dialog has been shown so far, used by getTimePri.
	 */
	long elapsedTime = 0;
	boolean locked = false;
	boolean shown = false;
	final String viewId;
	final Class<? extends ViewController> ctrClass;
	final int resourceId;
	final DialogParams params;
	int priority;
	
	public DialogInstance(String viewId, Class<? extends ViewController> ctr, int resource, DialogParams p) {
		this.viewId = viewId;
		this.ctrClass = ctr;
		this.resourceId = resource;
		this.params = p;
		this.priority = p.priority;
		this.locked = params.locked;
	}

	public void setParamString (String paramString) {
		this.paramString = paramString;
	}
	
	public void setObject(Object object) {
		this.object = object;
	}
	
	/**
	 * Example: priRedTime 5000 with 1200 ms already shown returns 3800; a locked dialog or one
	 * with no reduction time returns -1.
	 */
	long getTimePri() {
		if (locked || params.priRedTime <= 0) return -1;
		else return params.priRedTime - elapsedTime;
	}
	
	void addElapsedTime(long shownTime) {
		// A shownTime of 0 means no start was recorded, so nothing is added.
		if (params.priRedTime > 0L && shownTime > 0) {
			elapsedTime += SystemClock.uptimeMillis() - shownTime;
		}
	}
	
	/**
	 * Implement cancel behavior according to locked flag.
	 * @param dialog Applied to dialog.
	 */
	void implementCancelable(FenrezaDialog dialog) {
		if (locked) {
			dialog.setCancelable (false);
			dialog.setCanceledOnTouchInside (false);
			dialog.setCanceledOnTouchOutside (false);
		} else {
			dialog.setCancelable (params.cancelBack);
			dialog.setCanceledOnTouchInside (params.cancelInside);
			dialog.setCanceledOnTouchOutside (params.cancelOutside);
		}
	}

	/**
	 * Example: with this priority at 7 and another at 3 the result is -4, so this dialog is
	 * ordered first.
	 */
	@Override
	public int compareTo(DialogInstance another) {
		// reverse order
		return another.priority - priority;
	}

}

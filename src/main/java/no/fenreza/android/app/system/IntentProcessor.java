/*
 * Chain of intent processors: each handles the intent, then passes it on unless it handled it and
 * is exclusive. The result is the value returned by the last link that ran.
 */
package no.fenreza.android.app.system;

import android.content.Intent;

public abstract class IntentProcessor {
	private IntentProcessor next;
	
	boolean passIntent(Intent intent) {
		boolean b=processIntent(intent);
		if(next!=null && (!b || !isExclusive()))
			b=next.passIntent(intent);
		return b;
	}
	

	public boolean isExclusive() {return true;}
	public abstract boolean processIntent(Intent intent);

}

/*
 * Publishes whether the display is on as the boolean "on", driven by screen on and off broadcasts.
 * onStart assumes the screen is on, publishes true, then registers a receiver once. onStop
 * unregisters it, so a later start registers again.
 */
package no.fenreza.android.data.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataProvider;

public class ScreenStateProvider extends DataProvider {
	private BroadcastReceiver screenReceiver;
	private Context context;

	public ScreenStateProvider(Context context) {
		super("display");
		this.context = context;
	}

	@Override
	protected boolean needsConfig() {
		return false;
	}

	@Override
	protected void onStart(DataGroupNode configs) {
		// Monitor screen state
		if (screenReceiver == null) {
			// Set initial state on
			startTransaction();
			// No current state is queried; the value stays true until the first off broadcast.
			setValue("on", true);
			commitTransaction();
			// Register to monitor screen changes
			screenReceiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent intent) {
					processScreenEvent(intent);
				}
			};
			IntentFilter ifil = new IntentFilter();
			ifil.addAction(Intent.ACTION_SCREEN_ON);
			ifil.addAction(Intent.ACTION_SCREEN_OFF);
			context.registerReceiver(screenReceiver, ifil);
		}
	}

	@Override
	protected void onConfigUpdate(DataGroupNode configs) {
	}

	@Override
	protected void onStop() {
		if (screenReceiver != null) {
			context.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
	}

	private void processScreenEvent(Intent intent) {
		startTransaction();
		// Any other action leaves the value unchanged but still opens and commits an empty
		// transaction.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			setValue("on", true);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			setValue("on", false);
		}
		commitTransaction();
	}
}

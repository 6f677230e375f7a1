/*
 * Publishes the system's low-battery and battery-okay broadcasts as one "state" value: 0 after
 * start, 1 after battery low, 2 after battery okay. onStart registers a receiver for both actions
 * and onStop unregisters it, while the receiver field records whether one is registered.
 */
package no.fenreza.tracker.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataProvider;

public class LowBatteryProvider extends DataProvider {

	private BroadcastReceiver lowBatReceiver; // TODO  Add a permission for this? Really?
	private Context context;

	public LowBatteryProvider(Context context) {
		super("lowBattery");
		this.context = context;
	}

	@Override
	protected boolean needsConfig() {
		return false;
	}

	@Override
	protected void onStart(DataGroupNode configs) {
		// The null check makes a repeated onStart register only one receiver. State 0 is committed
		// before registering so that a value exists before any broadcast arrives.
		if (lowBatReceiver == null) {
			startTransaction();
			setValue("state", 0);
			commitTransaction();
			lowBatReceiver = new BroadcastReceiver() {
				public void onReceive(Context ctx, Intent intent) {
					// An action other than the two filtered ones would publish 0.
					int newState = 0;
					if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
						newState = 1;
					}
					else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
						newState = 2;
					}
					startTransaction();
					setValue("state", newState);
					commitTransaction();						
				}
			};
			IntentFilter ifil = new IntentFilter();
			ifil.addAction(Intent.ACTION_BATTERY_LOW);
			ifil.addAction(Intent.ACTION_BATTERY_OKAY);
			context.registerReceiver(lowBatReceiver, ifil);
		}
	}

	@Override
	protected void onConfigUpdate(DataGroupNode configs) {
	}

	@Override
	protected void onStop() {
		if (lowBatReceiver != null) {
			context.unregisterReceiver(lowBatReceiver);
			// Clearing the field lets a later onStart register again and makes a second onStop do
			// nothing.
			lowBatReceiver = null;
		}
	}

}

/*
 * Publishes the battery level as a percentage, whether a charger is plugged in, the status and the
 * health, and refreshes them whenever the system broadcasts a battery change. onStart registers a
 * receiver and then processes the intent returned by registration, so values exist before the
 * first change arrives. onStop unregisters the receiver. Each update writes all four values inside
 * one transaction.
 */
package no.fenreza.android.data.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataProvider;

public class BatteryStateProvider extends DataProvider {
	private BroadcastReceiver batteryReceiver;
	private Context context;

	public BatteryStateProvider(Context context) {
		super("battery");
		this.context = context;
	}

	@Override
	protected boolean needsConfig() {
		return false;
	}

	@Override
	protected void onStart(DataGroupNode configs) {
		// Monitor battery state
		if (batteryReceiver == null) {
			batteryReceiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent intent) {
					processBatteryIntent(intent);
				}
			};
			// Work not really done here, but give first intent to get values
			Intent bat = context.registerReceiver(batteryReceiver,
					new IntentFilter("android.intent.action.BATTERY_CHANGED"));
			processBatteryIntent(bat);
		}
	}

	@Override
	protected void onConfigUpdate(DataGroupNode configs) {
	}

	@Override
	protected void onStop() {
		if (batteryReceiver != null) {
			// Stop monitoring battery changes
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}

	private void processBatteryIntent(Intent bat) {
		startTransaction();
		// Get battery as percent
		int lvl = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Scaled to 0 to 100 with integer division, e.g. level 45 of scale 50 gives 90, and level
		// 1 of scale 3 gives 33.
		setValue("level", lvl * 100 / scale);
		setValue("plugged",
				bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
		setValue("status", bat.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN));
		setValue("health", bat.getIntExtra(BatteryManager.EXTRA_HEALTH,
				BatteryManager.BATTERY_HEALTH_UNKNOWN));
		commitTransaction();
	}
}

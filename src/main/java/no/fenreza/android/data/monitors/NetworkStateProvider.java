/*
 * Tracks the kind of active network connection and publishes it as the integer "current": 0 none,
 * 1 mobile, 2 WiFi, 3 Ethernet. onStart reads the state from ConnectivityManager, publishes it,
 * then registers for connectivity broadcasts. Each broadcast re-queries the active network unless
 * it reports no connectivity. onStop unregisters and clears the manager, so conManager is valid
 * only between onStart and onStop.
 */
package no.fenreza.android.data.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataProvider;

public class NetworkStateProvider extends DataProvider {
	private static final String[] CONNECTION_STATES = { "None", "Mobile",
			"WiFi", "Ethernet" };
	/**
	 * Maps a state code to its display name, and any negative code to an empty string; e.g. 2
	 * gives "WiFi".
	 */
	public static String getStateName(int conState) {
		return conState < 0 ? "" : CONNECTION_STATES[conState];
	}

	private BroadcastReceiver networkReceiver;
	private Context context;
	private ConnectivityManager conManager;

	public NetworkStateProvider(Context context) {
		super("network");
		this.context = context;
	}

	@Override
	protected boolean needsConfig() {
		return false;
	}

	@Override
	protected void onStart(DataGroupNode configs) {
		// Get connectivity manager
		conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Get current state
		int conState = stateFromNetwork(conManager.getActiveNetworkInfo());
		startTransaction();
		setValue("current", conState);
		commitTransaction();

		// Register for changes
		networkReceiver = new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				String reason = intent
						.getStringExtra(ConnectivityManager.EXTRA_REASON);
				networkEvent(noConnectivity, reason);
			}
		};
		// Registered only after the initial value is published, so broadcasts overwrite that value
		// rather than race with it.
		context.registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onConfigUpdate(DataGroupNode configs) {
	}

	@Override
	protected void onStop() {
		context.unregisterReceiver(networkReceiver);
		networkReceiver = null;
		conManager = null;
	}

	/**
	 * A connected network of any type other than WiFi or Ethernet counts as mobile.
	 */
	private int stateFromNetwork(NetworkInfo ni) {
		if (ni != null && ni.isConnected()) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				return 2; // WiFi
			else if (ni.getType() == ConnectivityManager.TYPE_ETHERNET)
				return 3; // Ethernet
			else
				return 1; // Mobile
		} else
			return 0; // No network
	}

	private void networkEvent(boolean noConnectivity, String reason) {
		int newState = 0;
		// When the broadcast reports no connectivity, the manager is not queried and state 0 is
		// published.
		if (!noConnectivity) {
			NetworkInfo ni = conManager.getActiveNetworkInfo();
			newState = stateFromNetwork(ni);
		}
		startTransaction();
		setValue("current", newState);
		commitTransaction();
	}
}

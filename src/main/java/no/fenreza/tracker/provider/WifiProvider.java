/*
 * Runs Wi-Fi scans and publishes each result as an "ap" group holding mac, ssid and rssi values.
 * onStart registers ScanReceiver for scan-results broadcasts and starts one scan. If a finite
 * "int" interval is configured, the timer repeats the scan every interval milliseconds. Each
 * broadcast reads the latest results and replaces the whole "ap" set in one transaction. onStop
 * cancels the timer and unregisters the receiver.
 */
package no.fenreza.tracker.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.List;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataProvider;
import no.fenreza.lib.dm.DataValueNode;

public class WifiProvider extends DataProvider {

	private Context context;
	private long interval;
	private ScanReceiver receiver;
	private Handler handler = new Handler();
	
	Runnable timer = new Runnable() {
		public void run() {
			WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifiMan.startScan();
			// Long.MAX_VALUE means no "int" value was configured, so only the single scan from
			// onStart runs.
			if (interval < Long.MAX_VALUE) {
				handler.postDelayed(timer, interval);
			}
		}
	};

	public WifiProvider(Context context) {
		super("wifi");
		this.context = context;
	}
	
	

	@Override
	protected boolean needsConfig() {
		return true;
	}

	void onWifiScan(List<ScanResult> scanResult) {
		startTransaction();
		// All old "ap" nodes are dropped first, so access points missing from the latest scan
		// disappear. Null or empty results leave no "ap" nodes at all.
		removeNode("ap");
		if (scanResult != null && scanResult.size() > 0) {
			for (ScanResult sr : scanResult) {
				DataGroupNode ap = new DataGroupNode("ap");
				ap.addNode(new DataValueNode("mac", sr.BSSID));
				ap.addNode(new DataValueNode("ssid", sr.SSID));
				ap.addNode(new DataValueNode("rssi", sr.level));
				addNode(ap);
			}
		}
		commitTransaction();
	}
	
	@Override
	protected void onStart(DataGroupNode configs) {
		// onStart reads only the first config child. onConfigUpdate takes the smallest interval
		// over all children; for example, children with 30000 and 10000 give 10000.
		interval = configs.getChildNode(0).getLong("int", Long.MAX_VALUE);
		
		if (receiver == null) {
			receiver = new ScanReceiver();
			context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifiMan.startScan();
			if (interval < Long.MAX_VALUE) {
				handler.postDelayed(timer, interval);
			}
		}
	}

	@Override
	protected void onConfigUpdate(DataGroupNode configs) {
		// The new interval takes effect when the pending timer next reposts itself.
		interval = Long.MAX_VALUE;
		for (int i = 0; i < configs.childNodes(); i++) {
			long childInterval = configs.getChildNode(i).getLong("int", Long.MAX_VALUE);
			if (childInterval < interval) interval = childInterval;
		}
	}

	@Override
	protected void onStop() {
		if (receiver != null) {
			handler.removeCallbacks(timer);
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	private class ScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Results are read from WifiManager rather than from the intent.
			WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			onWifiScan(wifiMan.getScanResults());
		}
		
	}

}

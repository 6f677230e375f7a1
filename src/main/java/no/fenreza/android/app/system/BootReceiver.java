package no.fenreza.android.app.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the device's boot and starts the app's service with the action "no.fenreza.boot"; the
 * service hands it to FenrezaApp.onIntent, which starts the app or removes the service.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FenrezaApp app = (FenrezaApp) context.getApplicationContext();
		if (app.serviceClass != null)
			app.startService(new Intent(app, app.serviceClass).setAction("no.fenreza.boot"));
	}
}

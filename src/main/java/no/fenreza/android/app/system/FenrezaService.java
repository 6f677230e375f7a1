package no.fenreza.android.app.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.lib.log.Alog;
import no.fenreza.lib.log.Flog;

/**
 * Custom Service class.
 * The service registers itself with the application class FenrezaApp on creation; see method
 * serviceCreated(). Received intents are forwarded to the application object.
 */
public class FenrezaService extends Service {

	protected FenrezaApp app;

	protected List<Integer> notificationIds;
	
	/** 
	 * Binding is not supported.
	 * @return Always null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding always fails; clients reach the service only through intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Flog.log("FenrezaService", 3, Alog.CAT_LIFECYCLE, "Service CREATED", "Service", android.os.Process.myPid());
		// Assumes the application class is a FenrezaApp; any other class throws ClassCastException
		// here.
		app = (FenrezaApp) getApplication();
		app.serviceCreated(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Flog.log("FenrezaService", 3, Alog.CAT_LIFECYCLE, "Service INTENT", "Service", android.os.Process.myPid());
		// With START_STICKY the system may restart the service and call this with a null intent,
		// so null is logged rather than forwarded.
		if (intent == null)
			Flog.warn("FenrezaService.onStart with null intent!");
		else
			app.onIntent(intent);
		// The system recreates the service after killing it, without redelivering the last intent.
		return START_STICKY;
	}
	
	@Override
	public void onLowMemory () {
		super.onLowMemory();
		Flog.warn("FenrezaService.onLowMemory");
	}
	
	@Override
	public void onDestroy() {
		Flog.log("FenrezaService", 3, Alog.CAT_LIFECYCLE, "Service DESTROYED", "Service", android.os.Process.myPid());
		// Notifications are cancelled and the foreground state ended before the app is told the
		// service is gone.
		stopPersistent();
		app.serviceDestroyed();
		super.onDestroy();
	}

	//---------- Service Methods ----------
	
	/**
	 * Start persistent operation by putting the service in the foreground.
	 * See startForeground() in Android API.
	 */
	void startPersistent(int notificationId, Notification notification) {
		// The IDs are tracked without duplicates so that stopPersistent cancels each notification
		// once.
		if (notificationIds == null) {
			notificationIds = new ArrayList<Integer>();
			notificationIds.add(notificationId);
		} else if (!notificationIds.contains(notificationId))
			notificationIds.add(notificationId);
		startForeground(notificationId, notification);
		Flog.log("FenrezaService", 3, Alog.CAT_LIFECYCLE, "Service FOREGROUND", "Service", android.os.Process.myPid());
	}
	
	void addNotification(int notificationId, Notification notification) {
		if (notificationIds == null) {
			notificationIds = new ArrayList<Integer>();
			notificationIds.add(notificationId);
		} else if (!notificationIds.contains(notificationId)) {
			notificationIds.add(notificationId);
		}
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, notification);
	}
	
	/**
	 * End persistent operation by removing the service from the foreground.
	 */
	void stopPersistent() {
		if (notificationIds != null) {
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			for (Integer id : notificationIds) {
				nm.cancel(id);
			}
			// Cleared so that a later start builds a fresh list.
			notificationIds = null;
		}
		// Runs even when no IDs were tracked; true also removes the foreground notification.
		stopForeground (true);
		Flog.log("FenrezaService", 3, Alog.CAT_LIFECYCLE, "Service BACKGROUND", "Service", android.os.Process.myPid());
	}
	
}

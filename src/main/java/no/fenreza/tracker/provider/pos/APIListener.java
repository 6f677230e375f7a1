/*
 * Adapts one named LocationManager provider to a SamplingStrategy. activate stores the controller,
 * sets status from whether the provider is enabled and requests updates. Every location fix is
 * passed on to controller.onLocation, and provider callbacks are mapped to ServiceStatus
 * categories and reported through controller.onStatus. deactivate removes the updates and sets
 * status back to off. The callbacks use controller, which is assigned only in activate.
 */
package no.fenreza.tracker.provider.pos;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import no.fenreza.lib.util.ServiceStatus;

public class APIListener implements LocationListener {
	
	protected LocationManager locationManager;
	protected SamplingStrategy controller;
	private String provider;
	
	/**
	 * Stays STATUS_CAT_OFF until activate runs and returns to it in deactivate.
	 */
	int status = ServiceStatus.STATUS_CAT_OFF;
	
	public APIListener(Context context, String prov) {
		super();
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.provider = prov;
	}

	void activate(SamplingStrategy controller, long minTime) {
		this.controller = controller;
		if (locationManager.isProviderEnabled(provider)) {
			// TODO This status does not take GPS availability into
			// consideration at all... 
			status = ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL;
		}
		else {
			status = ServiceStatus.STATUS_CAT_ERROR;
		}
		// Passing a minimum distance of 0 means updates are limited only by minTime.
		locationManager.requestLocationUpdates(provider, minTime, 0f, this);
	}
	
	void deactivate() {
		locationManager.removeUpdates(this);
		status = ServiceStatus.STATUS_CAT_OFF;
	}

	@Override
	public void onLocationChanged(Location location) {
		controller.onLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		status = ServiceStatus.STATUS_CAT_ERROR;
		controller.onStatus(status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		// TODO This status does not take GPS availability into
		// consideration at all...
		status = ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL;
		controller.onStatus(status);
	}

	@Override
	public void onStatusChanged(String provider, int statusCode, Bundle extras) {
		// A status code outside the three handled ones keeps the previous status, but that status
		// is still reported to the controller.
		if (statusCode == LocationProvider.OUT_OF_SERVICE) {
			status = ServiceStatus.STATUS_CAT_ERROR;
		}
		else if (statusCode == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			status = ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL;
		}
		else if (statusCode == LocationProvider.AVAILABLE) {
			status = ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL;
		}
		
		controller.onStatus(status);
	}

}

/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves:
 * follows the location fixes of the LocationManager while it is enabled.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager mLocationManager;
	private GeoPoint mMyLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : mLocationManager.getProviders(true)) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
			enabled = true;
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/** The last fix, or null before there is one. */
	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

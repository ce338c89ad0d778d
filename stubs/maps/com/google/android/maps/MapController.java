/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves:
 * moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	/** Picks the closest zoom at which the map shows both spans, in microdegrees. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}

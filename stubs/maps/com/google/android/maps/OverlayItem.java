/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves:
 * one item of an ItemizedOverlay.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}

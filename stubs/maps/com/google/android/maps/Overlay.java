/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves:
 * a layer drawn over the map that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws the layer; called once with shadow true, then once with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the layer took the tap at the given point. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

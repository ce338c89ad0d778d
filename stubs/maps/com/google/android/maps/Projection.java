/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves:
 * turns points into pixels of the MapView and back, in the Mercator projection of 256-pixel
 * tiles, the world 256 * 2^zoom pixels wide.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mMapView.getZoomLevel());
	}

	private double worldX(double lngE6) {
		return (lngE6 / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(double latE6) {
		double lat = Math.toRadians(latE6 / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mMapView.getMapCenter();
		out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(c.getLongitudeE6()) + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(c.getLatitudeE6()) + mMapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mMapView.getMapCenter();
		double wx = worldX(c.getLongitudeE6()) + x - mMapView.getWidth() / 2.0;
		double wy = worldY(c.getLatitudeE6()) + y - mMapView.getHeight() / 2.0;
		double lng = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}

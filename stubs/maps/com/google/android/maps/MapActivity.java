/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves:
 * the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Tells whether the map shows route information. */
	protected abstract boolean isRouteDisplayed();
}

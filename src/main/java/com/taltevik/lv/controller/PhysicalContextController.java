/*
 * Keeps the viewing context in shared preferences through AppPersistentStatesKeeper and applies it
 * to rows in the legend content provider. Selecting a legend stores its read key, bumps its view
 * count and then recomputes mark visibility. setGeoContext stores a bounding box around a centre
 * point and flags the geo rows the provider matches to it as visible. Both visibility methods
 * first hide every row for the stored legend and then show a subset, so they rely on
 * context_viewing_legend having been stored beforehand.
 */
package com.taltevik.lv.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.util.AppPersistentStatesKeeper;
import com.google.android.maps.GeoPoint;

/** Manager for Physical Context of the App behaviors.
 */
public class PhysicalContextController {
    private final static String TAG = "PhysicalContextController";

    private static PhysicalContextController instance = null;

    protected PhysicalContextController() { }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls get the
     * same object.
     */
    public static PhysicalContextController getInstance() {
        synchronized (PhysicalContextController.class) {
            if (instance == null) instance = new PhysicalContextController();
        }
        return instance;
    }

    public void setMarksVisibilityByCurrentContext(Context context) {
        SharedPreferences pref = AppPersistentStatesKeeper.getAppPersistentStatesKeeper(context);
        ContentResolver resolver = context.getContentResolver();
        String readkey = pref.getString("context_viewing_legend", "");
        Uri uri;
        ContentValues hiddenValues = new ContentValues(1);
        hiddenValues.put("mark_visible", false);

        uri = LegendContract.Marks.buildUriWithReadKey(readkey);
        resolver.update(uri, hiddenValues, null, null);

        ContentValues values = new ContentValues(1);
        values.put("mark_visible", true);
        boolean geoEnabled = pref.getBoolean("geo_context_enabled", false);
        boolean timeEnabled = pref.getBoolean("time_context_enabled", false);
        // Any combination with time enabled throws, after the hide update above has already run.
        // With geo on or both flags off, the final update reuses the read-key marks URI from the
        // hide step.
        if (geoEnabled && timeEnabled) {
            throw new UnsupportedOperationException("Time Context not yet supported");

        } else if (!geoEnabled) {
            if (timeEnabled) {
                throw new UnsupportedOperationException("Time Context not yet supported");

            } else {
                uri = LegendContract.Marks.buildUriWithReadKey(readkey);

            }
        }
        resolver.update(uri, values, null, null);
    }

    public void setGeoContextEnabled(Context context, boolean state) {
        AppPersistentStatesKeeper.setAppPersistentState(context,
                "geo_context_enabled", state);
    }

    /**
     * Reads false when the flag was never set; the same default applies to the time flag below.
     */
    public boolean geoContextEnabled(Context context) {
        return AppPersistentStatesKeeper.getAppPersistentStatesKeeper(context).
                getBoolean("geo_context_enabled", false);
    }

    public void setTimeContextEnabled(Context context, boolean state) {
        AppPersistentStatesKeeper.setAppPersistentState(context,
                "time_context_enabled", state);
    }

    public boolean timeContextEnabled(Context context) {
        return AppPersistentStatesKeeper.getAppPersistentStatesKeeper(context).
                getBoolean("time_context_enabled", false);
    }

    /** set geo settings for context
     *
     * @param center geo point center
     * @param latDelta latitude span in microdegrees (degrees * 1E6)
     * @param longDelta longitude span in microdegrees (degrees * 1E6)
     */
    public void setGeoContext(Context context, GeoPoint center, int latDelta, int longDelta) {
        // Spans are halved around the centre and scaled from microdegrees to degrees; for example,
        // latitude 45,000,000 with latDelta 2,000,000 gives a top of 46.0 and a bottom of 44.0.
        float latTop = (center.getLatitudeE6() + (latDelta/2f))/1e6f;
        float latBottom = (center.getLatitudeE6() - (latDelta/2f))/1e6f;
        float lngLeft = (center.getLongitudeE6() - (longDelta/2f))/1e6f;
        float lngRight = (center.getLongitudeE6() + (longDelta/2f))/1e6f;

        // Only the latitudes are clamped to the range -90 to 90; the longitudes are stored as
        // computed.
        if (latTop > 90) {
            latTop = 90;
        }
        if (latBottom < -90) {
            latBottom = -90;
        }

        AppPersistentStatesKeeper.setAppPersistentState(context,
                "geo_lat_top", latTop);
        AppPersistentStatesKeeper.setAppPersistentState(context,
                "geo_lat_bottom", latBottom);
        AppPersistentStatesKeeper.setAppPersistentState(context,
                "geo_lng_left", lngLeft);
        AppPersistentStatesKeeper.setAppPersistentState(context,
                "geo_lng_right", lngRight);

        SharedPreferences pref = AppPersistentStatesKeeper.getAppPersistentStatesKeeper(context);
        ContentResolver resolver = context.getContentResolver();
        String readkey = pref.getString("context_viewing_legend", "");
        Uri uri;
        ContentValues hiddenValues = new ContentValues(1);
        hiddenValues.put("visible", false);
        // Hides every geo row of the current legend, then the update through the bounded URI below
        // re-shows the rows the provider matches to the box.
        uri = LegendContract.Geo.buildUriWithReadKey(readkey);
        resolver.update(uri, hiddenValues, null, null);

        ContentValues values = new ContentValues(1);
        values.put("visible", true);
        uri = LegendContract.Geo.buildUriWithReadKeyAndGeo(readkey, latTop, latBottom, lngLeft, lngRight);
        resolver.update(uri, values, null, null);
    }

    public void setViewingLegendContext(Context context, String readkey) {
        // The read key must be stored before setMarksVisibilityByCurrentContext runs at the end,
        // since that method reads it back from preferences.
        AppPersistentStatesKeeper.setAppPersistentState(context, "context_viewing_legend", readkey);
        AppPersistentStatesKeeper.setLastViewedLegend(context, readkey);
        Uri uri = LegendContract.Legends.buildUriWithReadKey(readkey);
        Cursor c = context.getContentResolver().query(uri, LegendContract.Legends.VIEWCOUNT_PROJECTION, null, null, null);
        // The count is incremented by reading the current value and writing it back plus one, with
        // the current time as viewed; nothing is updated when no legend row matches.
        if (c.moveToFirst()) {
            ContentValues values = new ContentValues(2);
            values.put("view_count", c.getInt(0) + 1);
            values.put("viewed", System.currentTimeMillis());
            context.getContentResolver().update(uri, values, null, null);
        }
        c.close();

        setMarksVisibilityByCurrentContext(context);
    }
}

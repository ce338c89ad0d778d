package com.taltevik.lv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the states of the app that outlive a run, such as the context settings and what was
 * viewed last, in the app's SharedPreferences.
 */
public class AppPersistentStatesKeeper {
	private static final String TAG = "AppPersistentStatesKeeper";

	/**
	 * Gives the context settings their defaults on the first start; later starts keep them.
	 */
	public static void initAppPersistentStates(Context context) {
		SharedPreferences pref = getAppPersistentStatesKeeper(context);
		SharedPreferences.Editor editor = pref.edit();
		if (!pref.contains("geo_context_enabled")) {
			editor.putBoolean("geo_context_enabled", false);
		}
		if (!pref.contains("time_context_enabled")) {
			editor.putBoolean("time_context_enabled", false);
		}
		editor.commit();
	}

	public static SharedPreferences getAppPersistentStatesKeeper(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setAppPersistentState(Context context, String key, boolean value) {
		getAppPersistentStatesKeeper(context).edit().putBoolean(key, value).commit();
	}

	public static void setAppPersistentState(Context context, String key, float value) {
		getAppPersistentStatesKeeper(context).edit().putFloat(key, value).commit();
	}

	public static void setAppPersistentState(Context context, String key, String value) {
		getAppPersistentStatesKeeper(context).edit().putString(key, value).commit();
	}

	public static void setLastViewedLegend(Context context, String readKey) {
		getAppPersistentStatesKeeper(context).edit()
				.putString("last_viewed_legend", readKey)
				.putLong("last_viewed_legend_time", System.currentTimeMillis())
				.commit();
	}

	/**
	 * A mark is viewed within its legend, so the legend is recorded as viewed too.
	 */
	public static void setLastViewedMark(Context context, String readKey, String markKey) {
		setLastViewedLegend(context, readKey);
		getAppPersistentStatesKeeper(context).edit()
				.putString("last_viewed_mark", markKey)
				.putLong("last_viewed_mark_time", System.currentTimeMillis())
				.commit();
	}
}

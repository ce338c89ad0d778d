/*
 * Builds intents that open the app's legend picker, mark list, map and mark detail screens, or
 * start SyncService, passing read and mark keys as extras. Screen classes come from the two class
 * helpers, and most launchers set FLAG_ACTIVITY_CLEAR_TOP. Before starting, the mark list and map
 * launchers update PhysicalContextController, and the detail launcher saves the last viewed mark.
 * fetchLegendWithReadKey chooses between opening the mark list at once and asking SyncService to
 * fetch the legend first.
 */
package com.taltevik.lv.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.taltevik.lv.R;
import com.taltevik.lv.controller.PhysicalContextController;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.service.SyncService;
import com.taltevik.lv.ui.phone.LegendMapActivity;
import com.taltevik.lv.ui.phone.LegendPickerActivity;
import com.taltevik.lv.ui.phone.MarkDetailActivity;
import com.taltevik.lv.ui.phone.MarkListActivity;

public class UIUtils {
	private static final String TAG = "UIUtils";

	public static Class getLegendPickerActivityClass(Context context) {
		if (GeneralUtils.isHoneycombTablet(context)) {
			// Please Insert Tablet UI class here
		}

		return LegendPickerActivity.class;
	}

	public static Class getMarkListActivityClass(Context context) {
		if (GeneralUtils.isHoneycombTablet(context)) {
			// Please Insert Tablet UI class here
		}

		return MarkListActivity.class;
	}

	/**
	 * Opens the mark list only when both a legend row and at least one mark row exist for the read
	 * key. Otherwise it sends SyncService a GET action with both keys and the result receiver, so
	 * the outcome is reported back to the caller.
	 */
	public static void fetchLegendWithReadKey(Context context, String readkey,
			String markKey, SyncService.ServiceResultReceiver rr) {
		// Check for existing legend in database
		Cursor c = context.getContentResolver().query(
				LegendContract.Legends.buildUriWithReadKey(readkey),
				LegendContract.BASIC_PROJECTION, null, null, null);
		Cursor markCursor = context.getContentResolver().query(
				LegendContract.Marks.buildUriWithReadKey(readkey),
				LegendContract.BASIC_PROJECTION, null, null, null);
		if (c.moveToFirst() && markCursor.moveToFirst()) {
			// Legend record already existing, launch MarkListActivity
			launchMarkListActivity(context, readkey, markKey);
		} else {
			// Start sync service to fetch the legend record
			Intent serviceIntent = new Intent(context, SyncService.class);
			serviceIntent.setAction("com.taltevik.lv.intent.action.GET");
			serviceIntent.putExtra("com.taltevik.lv.extra.READKEY", readkey);
			serviceIntent.putExtra("com.taltevik.lv.extra.MARKKEY", markKey);
			serviceIntent.putExtra("com.taltevik.lv.extra.RESULT_RECEIVER", rr);
			// The receiver is prepared before startService, so this always happens before the
			// service can deliver a result.
			rr.prepareForResult();
			context.startService(serviceIntent);
		}
		// Both cursors are closed on either path, after the launch or the service start.
		c.close();
		markCursor.close();
	}

	public static void launchLegendPickerActivity(Context context, Bundle extras) {
		Intent viewIntent = new Intent(context,
				getLegendPickerActivityClass(context));
		// With CLEAR_TOP, if the picker is already in the task, the activities above it are
		// finished instead of stacking a new copy.
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) {
			viewIntent.putExtras(extras);
		}
		context.startActivity(viewIntent);
		// The custom transition is used only below Honeycomb and only when the context is an
		// Activity, because overridePendingTransition is an Activity method.
		if (!GeneralUtils.isHoneycomb()&&context instanceof Activity){
			((Activity)context).overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
		}
	}

	/**
	 * Unlike the Bundle overload, this one plays no custom transition, and it adds each key only
	 * when it is non-null.
	 */
	public static void launchLegendPickerActivity(Context context,
			String readKey, String markKey) {
		Intent viewIntent = new Intent(context,
				getLegendPickerActivityClass(context));
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (readKey != null) {
			viewIntent.putExtra("com.taltevik.lv.extra.READKEY", readKey);
		}
		if (markKey != null) {
			viewIntent.putExtra("com.taltevik.lv.extra.MARKKEY", markKey);
		}
		context.startActivity(viewIntent);
	}

	public static void launchMarkListActivity(Context context, String readkey,
			String markKey) {
		Intent viewIntent = new Intent(context,
				getMarkListActivityClass(context));
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Try to update physical context
		PhysicalContextController.getInstance().setViewingLegendContext(
				context, readkey);
		// The read key is always put, even when null; only the mark key is optional.
		viewIntent.putExtra("com.taltevik.lv.extra.READKEY", readkey);
		if (markKey != null) {
			viewIntent.putExtra("com.taltevik.lv.extra.MARKKEY", markKey);
		}
		context.startActivity(viewIntent);
	}

	public static void launchLegendMapActivity(Context context, String readkey) {
		launchLegendMapActivity(context, readkey, null);
	}

	public static void launchLegendMapActivity(Context context, String readkey,
			String markKey) {
		Intent viewIntent = new Intent(context, LegendMapActivity.class);
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Try to update physical context
		PhysicalContextController.getInstance().setViewingLegendContext(
				context, readkey);
		Cursor c = context.getContentResolver().query(
				LegendContract.Legends.buildUriWithReadKey(readkey),
				new String[] { "legend_title" }, null,
				null, null);
		// If a legend row is found, its title becomes EXTRA_TITLE; with no row, the map activity
		// gets no title extra.
		if (c.moveToFirst()) {
			String title = c.getString(c
					.getColumnIndex("legend_title"));
			viewIntent.putExtra(Intent.EXTRA_TITLE, title);
		}
		c.close();
		viewIntent.putExtra("com.taltevik.lv.extra.READKEY", readkey);
		if (markKey != null) {
			viewIntent.putExtra("com.taltevik.lv.extra.MARKKEY", markKey);
		}
		context.startActivity(viewIntent);
	}

	/**
	 * Coordinates are concatenated into the URI, so lat 1.5 and lng 2.25 give
	 * "google.navigation:q=1.5,2.25". startActivity throws ActivityNotFoundException when nothing
	 * handles it; GeneralUtils.navigationIsAvailable can be checked first.
	 */
	public static void launchNavigation(Context context, double lat, double lng) {
		Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("google.navigation:q=" + lat + "," + lng));
		context.startActivity(navIntent);
	}

	public static void launchMarkDetailActivity(Context context, String readKey, String markKey) {
		Intent viewIntent = new Intent(context, MarkDetailActivity.class);
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The last viewed mark is saved before the title lookup and the launch.
		AppPersistentStatesKeeper.setLastViewedMark(context, readKey, markKey);
		Cursor c = context.getContentResolver().query(LegendContract.Marks.buildUriWithKey(markKey), new String[]{"mark_name"}, null, null, null);
		// The mark's name becomes the title only when its row exists, while both keys are always
		// put.
		if (c.moveToFirst()){
			viewIntent.putExtra(Intent.EXTRA_TITLE, c.getString(c.getColumnIndex("mark_name")));
		}
		c.close();
		viewIntent.putExtra("com.taltevik.lv.extra.READKEY", readKey);
		viewIntent.putExtra("com.taltevik.lv.extra.MARKKEY", markKey);
		context.startActivity(viewIntent);
	}
}

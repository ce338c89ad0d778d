package com.taltevik.lv.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;

import java.util.Hashtable;
import java.util.List;

/**
 * Static helpers shared by the UI. Icon bitmaps are cached for the life of the process in one
 * table, keyed by read keys and mark keys alike.
 */
public class GeneralUtils {
	public static final String TAG = "GeneralUtils";

	public static final String BASE_URL = "http://www.vendor-site.example";

	// Loader IDs for feature legend, history legend, legend marks, map marks
	// and starred map marks.
	// This enumeration is to ensure concurrent loader uses distinct,
	// non-conflicting IDs.
	public static final int LID_FEATURED_LEGEND = 0;
	public static final int LID_HISTORY_LEGEND = 1;
	public static final int LID_MARKS = 2;
	public static final int LID_MAP_MARKS = 3;
	public static final int LID_MAP_STARRED = 4;

	// Bitmap Mapping for icon bitmaps. key is read key / mark key, respectively
	private static Hashtable<String, Bitmap> bmpMap = new Hashtable<String, Bitmap>();

	// Get Legend Icon from legend table or in-memory cache
	// - First check memory bitmap mapping,
	// - then check legend table,
	// - then return the default icon (read from resource)
	public static Bitmap getIcon(Context c, String readKey) {
		// A null readKey skips the cache but still goes to the legend table.
		Bitmap result = null;
		if (readKey != null) {
			result = bmpMap.get(readKey);
		}
		if (result == null) {
			// find from database
			Uri uri = LegendContract.Legends.buildUriWithReadKey(readKey);
			Cursor cursor = c.getContentResolver().query(uri,
					new String[] { "legend_icon" }, null,
					null, null);
			// Only the first matching row is used.
			if (cursor.moveToFirst()) {
				byte[] icon = cursor.getBlob(cursor
						.getColumnIndex("legend_icon"));
				if (icon != null) {
					result = BitmapFactory.decodeByteArray(icon, 0, icon.length);
					// Later calls for this read key are served from memory without a query.
					// Hashtable rejects null keys and values
					if (readKey != null && result != null) {
						bmpMap.put(readKey, result);
					}
				}
			}
			cursor.close();
			// The default icon is not cached, so a legend with no icon is queried again on every
			// call.
			if (result == null) {
				// icon not found
				result = BitmapFactory.decodeResource(c.getResources(),
						R.drawable.defaulticon);
			}
		}
		return result;
	}

	// Convert given icon data as bitmap
	// - First check memory bitmap mapping
	// - then convert the given byte array
	// - otherwise follow above convention to get the default icon
	public static Bitmap getIcon(Context c, String readKey, byte[] data) {
		Bitmap result = null;
		if (readKey != null) {
			result = bmpMap.get(readKey);
		}
		if (result == null) {
			// A cached bitmap wins over the given data, even if the data differs.
			if (data != null) {
				// Decode the given byte array as icon
				result = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Hashtable rejects null keys
				if (readKey != null && result != null) {
					bmpMap.put(readKey, result);
				}
			} else {
				// With no data, this uses the cache, then the legend table, then the default icon.
				result = getIcon(c, readKey);
			}
		}
		// Reached when the given data cannot be decoded as an image.
		if (result == null) {
			result = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.defaulticon);
		}
		return result;
	}

	/**
	 * markKey must be non-null because Hashtable throws on null keys. Since the table is shared,
	 * passing a read key evicts that legend's icon.
	 */
	public static void removeMarkIconCache(String markKey) {
		bmpMap.remove(markKey);
	}

	// Get Mark Icon from marks table
	// - First check memory bitmap mapping,
	// - then check mark table,
	// - then read icon from legend table
	// - and return the default icon as last option
	public static Bitmap getMarkIcon(Context c, String readKey, String markKey) {
		// markKey must be non-null because Hashtable.get throws on null.
		Bitmap result = bmpMap.get(markKey);
		if (result == null) {
			// find from database
			Uri uri = LegendContract.Marks.buildUriWithKey(markKey);
			Cursor cursor = c.getContentResolver().query(uri,
					new String[] { "mark_icon" }, null,
					null, null);
			if (cursor.moveToFirst()) {
				byte[] icon = cursor.getBlob(cursor
						.getColumnIndex("mark_icon"));
				if (icon != null) {
					result = BitmapFactory.decodeByteArray(icon, 0, icon.length);
					// An icon that does not decode falls back to the legend icon below.
					if (result != null) {
						bmpMap.put(markKey, result);
					}
				}
			}
			cursor.close();
		}
		if (result == null) {
			// The legend icon is cached under readKey, not markKey. A mark without its own icon
			// therefore queries the marks table on every call.
			result = getIcon(c, readKey);
		}
		if (result == null) {
			result = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.defaulticon);
		}
		return result;
	}

	public static Bundle extractBundleFromLaunchIntentURL(Uri launchUri) {
		Bundle launchBundle = null;
		String auth = launchUri.getAuthority();
		// contains() accepts any authority holding the site name, including subdomains. The
		// loopback address must match exactly.
		if (auth != null
				&& (auth.contains("vendor-site.example") || auth
						.equals("127.0.0.1"))) {
			List<String> segments = launchUri.getPathSegments();
			// Accepted paths are /view/item/<readKey>/<markKey>, /view/legend/<readKey> and
			// /event/<readKey>. Too few segments throws, and the exception is caught here. For
			// example, /view/item/abc returns a bundle with only READKEY, because the bundle is
			// assigned before segment 3 is read. Any other path returns null.
			try {
				if (segments.get(0).equalsIgnoreCase("view")) {
					if (segments.get(1).equalsIgnoreCase("item")) {
						launchBundle = new Bundle(2);
						launchBundle
								.putString("com.taltevik.lv.extra.READKEY", segments.get(2));
						launchBundle
								.putString("com.taltevik.lv.extra.MARKKEY", segments.get(3));
					} else if (segments.get(1).equalsIgnoreCase("legend")) {
						launchBundle = new Bundle(1);
						launchBundle
								.putString("com.taltevik.lv.extra.READKEY", segments.get(2));
					}
				} else if (segments.get(0).equalsIgnoreCase("event")) {
					launchBundle = new Bundle(1);
					launchBundle
							.putString("com.taltevik.lv.extra.READKEY", segments.get(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return launchBundle;
	}

	public static Bundle extractBundleFromLaunchIntentURL(Intent intent) {
		// toUri(0) puts the intent's data URI first, so its host and path are the ones checked.
		Uri launchUri = Uri.parse(intent.toUri(0));
		return extractBundleFromLaunchIntentURL(launchUri);
	}

	public static Bundle extractBundleFromLaunchIntentURL(String uri) {
		Uri launchUri = Uri.parse(uri);
		return extractBundleFromLaunchIntentURL(launchUri);
	}

	public static boolean intentIsAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity handles the intent with the default category.
		return list.size() > 0;
	}

	public static boolean navigationIsAvailable(Context context) {
		Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("google.navigation:q=0.0,0.0"));
		return intentIsAvailable(context, navIntent);
	}

	/**
	 * Check if the device is running on Honeycomb
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isTablet(Context context) {
		// The mask strips the other flags packed into screenLayout. Both LARGE and XLARGE count as
		// tablet.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHoneycombTablet(Context context) {
		return isHoneycomb() && isTablet(context);
	}
}

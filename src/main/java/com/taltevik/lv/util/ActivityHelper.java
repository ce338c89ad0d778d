package com.taltevik.lv.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;

import com.taltevik.lv.R;

/**
 * Sets up the action bar of an activity.
 */
public class ActivityHelper {
	private final Activity mActivity;

	public ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The home screen shows the app's name. Call it once the content view is set.
	 */
	public void setupHomeActivity() {
		mActivity.getActionBar().setTitle(R.string.app_name);
	}

	/**
	 * An empty title keeps the activity's label, a color of 0 the theme's background, and a null
	 * icon the app's icon.
	 */
	public void setupActionBar(CharSequence title, int color, Bitmap icon) {
		ActionBar actionBar = mActivity.getActionBar();
		if (!TextUtils.isEmpty(title)) {
			actionBar.setTitle(title);
		}
		if (color != 0) {
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
		}
		if (icon != null) {
			actionBar.setIcon(new BitmapDrawable(mActivity.getResources(), icon));
		}
	}
}

package com.taltevik.lv.ui;

import android.support.v4.app.FragmentActivity;

import com.taltevik.lv.util.ActivityHelper;

/**
 * Base of the app's activities: a FragmentActivity with a helper for its action bar.
 */
public abstract class BaseActivity extends FragmentActivity {
	private final ActivityHelper mActivityHelper = new ActivityHelper(this);

	protected ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}
}

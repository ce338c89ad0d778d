/*
 * Reads the legend's title from the legend provider by the intent's READKEY to title the action
 * bar. Each mark callback of ViewMarksFragment is forwarded to the matching UIUtils launcher.
 */
package com.taltevik.lv.ui.phone;

import android.database.Cursor;
import android.os.Bundle;

import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.ui.BaseActivity;
import com.taltevik.lv.ui.OnActionBarRefreshListener;
import com.taltevik.lv.ui.ViewMarksFragment;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.lv.util.UIUtils;

/**
 * The marks of one legend, titled with the legend's title.
 */
public class MarkListActivity extends BaseActivity implements
		ViewMarksFragment.OnMarkSelectedListener, OnActionBarRefreshListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mark_list);

		String readKey = getIntent().getStringExtra("com.taltevik.lv.extra.READKEY");
		String title = null;
		Cursor c = getContentResolver().query(LegendContract.Legends.buildUriWithReadKey(readKey),
				new String[] {"legend_title"}, null, null, null);
		// With no row for the key, title stays null and setupActionBar keeps the activity's label.
		if (c.moveToFirst()) {
			title = c.getString(c.getColumnIndex("legend_title"));
		}
		// The cursor is closed right after its one read, before the action bar is set up.
		c.close();
		getActivityHelper().setupActionBar(title, 0, GeneralUtils.getIcon(this, readKey));
	}

	public void onViewMark(String readKey, String markKey, String title) {
		UIUtils.launchMarkDetailActivity(this, readKey, markKey);
	}

	public void onMapMark(String readKey, String markKey) {
		UIUtils.launchLegendMapActivity(this, readKey, markKey);
	}

	public void onNavigateToMark(double geoLat, double geoLng) {
		UIUtils.launchNavigation(this, geoLat, geoLng);
	}

	public void onActionBarRefresh() {
		// invalidateOptionsMenu makes the system call onCreateOptionsMenu again, so the menu is
		// rebuilt from the current state.
		invalidateOptionsMenu();
	}
}

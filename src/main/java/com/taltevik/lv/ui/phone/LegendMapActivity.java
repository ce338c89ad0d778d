/*
 * Puts a LegendMapFragment in the single pane and takes the action bar icon from
 * GeneralUtils.getIcon for the intent's READKEY; a null icon leaves the app's own.
 */
package com.taltevik.lv.ui.phone;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.taltevik.lv.ui.BaseSinglePaneActivity;
import com.taltevik.lv.ui.LegendMapFragment;
import com.taltevik.lv.util.GeneralUtils;

/**
 * The map of a legend's marks, titled with the legend's title.
 */
public class LegendMapActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new LegendMapFragment();
	}

	@Override
	protected Bitmap getIcon() {
		return GeneralUtils.getIcon(this, getIntent().getStringExtra("com.taltevik.lv.extra.READKEY"));
	}
}

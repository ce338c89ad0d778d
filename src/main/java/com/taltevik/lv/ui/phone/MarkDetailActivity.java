/*
 * Puts a MarkDetailFragment in the single pane. The action bar icon is looked up by both the
 * READKEY and the MARKKEY of the intent, and a null result keeps the app's icon.
 */
package com.taltevik.lv.ui.phone;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.taltevik.lv.ui.BaseSinglePaneActivity;
import com.taltevik.lv.ui.MarkDetailFragment;
import com.taltevik.lv.util.GeneralUtils;

/**
 * One mark's page, titled with the mark's name.
 */
public class MarkDetailActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new MarkDetailFragment();
	}

	@Override
	protected Bitmap getIcon() {
		return GeneralUtils.getMarkIcon(this, getIntent().getStringExtra("com.taltevik.lv.extra.READKEY"),
				getIntent().getStringExtra("com.taltevik.lv.extra.MARKKEY"));
	}
}

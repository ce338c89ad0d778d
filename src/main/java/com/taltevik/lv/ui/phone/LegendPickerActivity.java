package com.taltevik.lv.ui.phone;

import android.content.Intent;
import android.os.Bundle;

import com.taltevik.lv.R;
import com.taltevik.lv.ui.BaseActivity;

/**
 * Picks a legend by typed or scanned key, or from the Featured and History lists.
 */
public class LegendPickerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legend_picker);
	}

	/**
	 * The key bar starts the scan for this activity, so the scan's result is handed on to it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(R.id.fragment_legend_key_bar)
				.onActivityResult(requestCode, resultCode, data);
	}
}

package com.taltevik.lv.ui.phone;

import android.content.Intent;
import android.os.Bundle;

import com.taltevik.lv.R;
import com.taltevik.lv.ui.BaseActivity;
import com.taltevik.lv.ui.LegendMapFragment;
import com.taltevik.lv.ui.OnActionBarRefreshListener;
import com.taltevik.lv.util.GeneralUtils;

/**
 * The map of a legend's marks, titled with the legend's title.
 */
public class LegendMapActivity extends BaseActivity implements OnActionBarRefreshListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		Intent intent = getIntent();
		getActivityHelper().setupActionBar(intent.getStringExtra(Intent.EXTRA_TITLE), 0,
				GeneralUtils.getIcon(this, intent.getStringExtra("com.taltevik.lv.extra.READKEY")));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root_container, new LegendMapFragment()).commit();
		}
	}

	public void onActionBarRefresh() {
		invalidateOptionsMenu();
	}
}

package com.taltevik.lv.ui.phone;

import android.content.Intent;
import android.os.Bundle;

import com.taltevik.lv.R;
import com.taltevik.lv.ui.BaseActivity;
import com.taltevik.lv.ui.MarkDetailFragment;
import com.taltevik.lv.ui.OnActionBarRefreshListener;
import com.taltevik.lv.util.GeneralUtils;

/**
 * One mark's page, titled with the mark's name.
 */
public class MarkDetailActivity extends BaseActivity implements OnActionBarRefreshListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		Intent intent = getIntent();
		getActivityHelper().setupActionBar(intent.getStringExtra(Intent.EXTRA_TITLE), 0,
				GeneralUtils.getMarkIcon(this, intent.getStringExtra("com.taltevik.lv.extra.READKEY"),
						intent.getStringExtra("com.taltevik.lv.extra.MARKKEY")));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root_container, new MarkDetailFragment()).commit();
		}
	}

	public void onActionBarRefresh() {
		invalidateOptionsMenu();
	}
}

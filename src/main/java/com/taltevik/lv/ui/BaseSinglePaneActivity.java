package com.taltevik.lv.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.taltevik.lv.R;

/**
 * An activity that shows one fragment, titled with the EXTRA_TITLE of its intent.
 */
public abstract class BaseSinglePaneActivity extends BaseActivity implements OnActionBarRefreshListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		getActivityHelper().setupActionBar(getIntent().getStringExtra(Intent.EXTRA_TITLE), 0, getIcon());
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.root_container, onCreatePane()).commit();
		}
	}

	protected abstract Fragment onCreatePane();

	/** The icon of the action bar, or null for the app's icon. */
	protected abstract Bitmap getIcon();

	public void onActionBarRefresh() {
		invalidateOptionsMenu();
	}
}

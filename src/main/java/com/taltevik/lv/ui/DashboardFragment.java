/*
 * Inflates the dashboard layout and makes its view-legend button open the legend picker, passing
 * null for both extra arguments.
 */
package com.taltevik.lv.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltevik.lv.R;
import com.taltevik.lv.util.UIUtils;

/**
 * The home screen's way to the legend picker.
 */
public class DashboardFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container is given only for layout parameters; the fragment manager attaches the
		// view itself.
		View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
		root.findViewById(R.id.home_btn_view_legend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UIUtils.launchLegendPickerActivity(getActivity(), null, null);
			}
		});
		return root;
	}
}

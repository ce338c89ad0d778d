package com.taltevik.lv.ui.widget.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltevik.lv.R;

/**
 * A popup under an anchor view that lists actions; a tap on one reports it and closes the popup.
 */
public class QuickAction {
	private final LayoutInflater mInflater;
	private final ViewGroup mTrack;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context) {
		mInflater = LayoutInflater.from(context);
		mTrack = (ViewGroup) mInflater.inflate(R.layout.quickaction, null);
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		addActionItem(item, false);
	}

	/**
	 * A wide item shows its title beside the icon, a plain one below it.
	 */
	public void addActionItem(final ActionItem item, boolean wide) {
		View view = mInflater.inflate(wide ? R.layout.action_item_wide : R.layout.action_item, mTrack, false);
		((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(item.getIcon());
		((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
		final int position = mTrack.getChildCount();
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, position, item.getActionId());
				}
				dismiss();
			}
		});
		mTrack.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}
}

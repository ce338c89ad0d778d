package com.taltevik.lv.ui;

/**
 * Must be implemented by any activity hosting MarkDetailFragment.
 */
public interface OnActionBarRefreshListener {
	/**
     * Reload the Action Bar
     */
	void onActionBarRefresh();
}

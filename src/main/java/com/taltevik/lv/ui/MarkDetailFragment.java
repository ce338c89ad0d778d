/*
 * Shows one mark as a web page, with its key taken from the hosting activity's intent extras, and
 * offers map, navigate and star actions through the options menu. onAttach insists the activity
 * implements OnActionBarRefreshListener, onCreateView binds the web view and its two containers,
 * and onActivityCreated either restores saved web view state or loads the mark's page. When
 * loading ends, CustomWebViewClient swaps the progress container for the page. Menu state comes
 * from the content provider: onCreateOptionsMenu caches the location and read key,
 * onPrepareOptionsMenu reads the star flag, and onOptionsItemSelected writes the flag back and
 * returns to the mark list.
 */
package com.taltevik.lv.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.lv.util.UIUtils;

public class MarkDetailFragment extends Fragment {
    private static final String TAG = "MarkDetailFragment";

    private WebView mWebView;

    private View mWebViewContainer;
    private View mProgressContainer;

    /**
     * True while the web view container is the visible one; setWebViewShown compares against it,
     * so repeated calls with the same value do nothing.
     */
    private boolean mWebViewShown;

    private String mMarkKey;
    /**
     * Read key of the legend the mark belongs to, cached by onCreateOptionsMenu; the map item and
     * both star items pass it on, so it stays null if the mark row is never found.
     */
    private String mReadKey;
    /**
     * The coordinates mean something only when haveGeo is true, and the navigate item that uses
     * them is only inflated in that case.
     */
    private double lat, lng;
    private boolean haveGeo = false;

    private OnActionBarRefreshListener mActionBarRefreshListener;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The key is read from the extras here as well as in onActivityCreated, so this method
        // does not depend on mMarkKey already being set.
        Bundle extras = getActivity().getIntent().getExtras();
        String markKey = extras.getString("com.taltevik.lv.extra.MARKKEY");

        // Columns 0 and 1 of the first geo row are taken as latitude and longitude, so they must
        // stay in that order in LAT_LNG_PROJECTION; no row means no location.
        Cursor c = getActivity().getContentResolver().query(LegendContract.Geo.buildUriWithMarkKey(markKey), LegendContract.Geo.LAT_LNG_PROJECTION, null, null, null);
        if (c.moveToFirst()) {
        	haveGeo = true;
        	lat = c.getDouble(0);
        	lng = c.getDouble(1);
        } else {
        	haveGeo = false;
        }
        c.close();

        c = getActivity().getContentResolver().query(LegendContract.Marks.buildUriWithKey(markKey), LegendContract.Marks.READKEY_PROJECTION, null, null, null);
        if (c.moveToFirst()) {
        	// If no mark row matches, mReadKey keeps whatever value it had before.
        	mReadKey = c.getString(c.getColumnIndexOrThrow("mark_readkey"));
        }
        c.close();

        // Map items appear only for marks with a location, and the navigate item also needs
        // GeneralUtils to report that navigation is available.
        if (haveGeo) {
        	inflater.inflate(R.menu.map_this_menu_items, menu);

        	if (GeneralUtils.navigationIsAvailable(getActivity())) {
        		inflater.inflate(R.menu.navigate_here_menu_items, menu);
        	}
        }

        // Both star items are always added; onPrepareOptionsMenu hides and disables whichever one
        // does not match the stored flag.
        inflater.inflate(R.menu.star_solid_menu_items, menu);
        inflater.inflate(R.menu.star_hollow_menu_items, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem starSolid = menu.findItem(R.id.menu_star_solid);
        MenuItem starHollow = menu.findItem(R.id.menu_star_hollow);

        // The flag is queried on every prepare so that a change written by onOptionsItemSelected
        // shows up after the action bar refresh; a value of 1 means starred, while any other value
        // or a missing row shows the hollow star.
        Cursor c = getActivity().getContentResolver().query(LegendContract.Marks.buildUriWithKey(mMarkKey), LegendContract.Marks.STAR_PROJECTION, null, null, null);
        boolean starred = false;
        if (c.moveToFirst()) {
        	starred = c.getInt(c.getColumnIndex("star")) == 1;
        }
        c.close();

        starSolid.setEnabled(starred);
        starSolid.setVisible(starred);

        starHollow.setEnabled(!starred);
        starHollow.setVisible(!starred);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case except default counts as handled; only unknown items go to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
	        case R.id.menu_map_this:
	        	UIUtils.launchLegendMapActivity(getActivity(), mReadKey, mMarkKey);
	            break;
	        case R.id.menu_navigate_here:
	        	UIUtils.launchNavigation(getActivity(), lat, lng);
	            break;
	        // The hollow star is visible only while unstarred, so choosing it writes star=1, then
	        // asks the activity to refresh the action bar, then opens the mark list for mReadKey,
	        // in that order.
	        case R.id.menu_star_hollow: {
	    		final ContentValues cv = new ContentValues(1);
	    		cv.put("star", 1);
	    		getActivity().getContentResolver().update(LegendContract.Marks.buildUriWithKey(mMarkKey), cv, null, null);

	    		// Update the action bar
	    		mActionBarRefreshListener.onActionBarRefresh();

	    		// Head back to the mark list
	    		UIUtils.launchMarkListActivity(getActivity(), mReadKey, null);

	    		break;
	        }
	        // The solid star is visible only while starred, so choosing it clears the flag by
	        // writing 0 and then follows the same refresh and return steps.
	        case R.id.menu_star_solid: {
	    		final ContentValues cv = new ContentValues(1);
	    		cv.put("star", 0);
	    		getActivity().getContentResolver().update(LegendContract.Marks.buildUriWithKey(mMarkKey), cv, null, null);

	    		// Update the action bar
	    		mActionBarRefreshListener.onActionBarRefresh();

	    		// Head back to the mark list
	    		UIUtils.launchMarkListActivity(getActivity(), mReadKey, null);

	    		break;
	        }
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's menu callbacks above are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casting here makes a host without the listener fail at attach time with a message naming
        // the activity, instead of later when a star item is chosen.
        try {
        	mActionBarRefreshListener = (OnActionBarRefreshListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionBarRefreshListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();
        mMarkKey = extras.getString("com.taltevik.lv.extra.MARKKEY");

        setWebViewShown(false, false);

        // After recreation the web view's page and history come from the bundle filled by
        // onSaveInstanceState instead of a fresh load; otherwise the page is requested by
        // appending the mark key to the viewer path.
        if (savedInstanceState != null) {
        	mWebView.restoreState(savedInstanceState);
        } else {
            mWebView.loadUrl("http://www.mark-viewer.example/v/i/" + mMarkKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        mWebView = (WebView) view.findViewById(R.id.webview);
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);

        mProgressContainer = view.findViewById(R.id.progress_container);
        mWebViewContainer = view.findViewById(R.id.webview_container);

        return view;
    }

	/**
	 * Swaps visibility between the progress and page containers, doing nothing when the requested
	 * state already holds. Without an attached activity the fade animations cannot be loaded, so
	 * animate is forced off; when not animating, running animations are cleared so an earlier fade
	 * does not play over the new state. Example: a second onPageFinished call with shown=true
	 * finds mWebViewShown already true and returns at once.
	 */
	private void setWebViewShown(boolean shown, boolean animate) {
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (mWebViewShown != shown) {
        	mWebViewShown = shown;
            if (getActivity() == null) {
                animate = false;
            }
            if (shown) {
                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                    mWebViewContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_in));
                } else {
                    mProgressContainer.clearAnimation();
                    mWebViewContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.GONE);
                mWebViewContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_in));
                    mWebViewContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                } else {
                    mProgressContainer.clearAnimation();
                    mWebViewContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.VISIBLE);
                mWebViewContainer.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the web view state into the same bundle that onActivityCreated later restores
		// from.
		mWebView.saveState(outState);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		super.onPause();

		// WebView.onPause and onResume exist only from Honeycomb on, so older devices skip them;
		// TargetApi covers the lint check for these calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.onPause();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		// The web view is resumed before the superclass call, the reverse of onPause, which pauses
		// it after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.onResume();

		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reveals the page with a fade once loading finishes; later finish events change nothing
	 * because setWebViewShown ignores unchanged states.
	 */
	private class CustomWebViewClient  extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setWebViewShown(true, true);
        }
    }

	/**
	 * Returns null until onCreateView has run.
	 */
	public WebView getWebView() {
        return mWebView;
    }
}

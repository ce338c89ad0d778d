/*
 * Lists legends in two sections, Featured and History, each filled by its own CursorLoader over
 * the legends table into a LegendCursorAdapter, with both adapters combined by a
 * SectionedListAdapter. The list stays behind the progress view until both loaders have delivered,
 * as tracked by featureLoaded and historyLoaded. Tapping a legend with a view count of zero
 * fetches it through UIUtils with the sync result receiver; any other legend opens its mark list.
 * Long-pressing a row past the featured section asks for confirmation and deletes that legend by
 * read key.
 */
package com.taltevik.lv.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.taltevik.lv.LegendCursorAdapter;
import com.taltevik.lv.R;
import com.taltevik.lv.SectionedListAdapter;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.service.SyncService;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.lv.util.UIUtils;

public class ViewLegendsFragment extends ListFragment {
    private static final String TAG = "ViewLegendsFragment";

    /**
     * Shared by both loaders; _id is needed by CursorAdapter, and legend_readkey and view_count
     * are read by the click handlers.
     */
    private static final String[] PROJECTION = {
            "_id",
            "legend_title",
            "legend_tagline",
            "legend_icon_path",
            "view_count",
            "legend_readkey",
    };

    /**
     * Reset in onActivityCreated and set by each loader's first result; showListIfAllLoaded needs
     * both to be true.
     */
    boolean featureLoaded;
    boolean historyLoaded;

    private SectionedListAdapter mAdapter;

    private LegendCursorAdapter mFeaturedAdapter;
    private LegendCursorAdapter mHistoryAdapter;

    private AlertDialog dialogDeleteLegend;
    private SyncService.ServiceResultReceiver resultReceiver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		// One dialog is built and reused; its positive button is replaced on each long press, and
		// the negative button only closes it.
		dialogDeleteLegend = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.legend_remove_confirm)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .create();

        // Kept in a field so onDestroy can call its dismissLoading.
        resultReceiver = new SyncService.ServiceResultReceiver(null, getActivity());

        mAdapter = new SectionedListAdapter(getActivity());
        mFeaturedAdapter = new LegendCursorAdapter(getActivity(), null, 0);
        mHistoryAdapter = new LegendCursorAdapter(getActivity(), null, 0);
        // Featured is added first, so its rows come before History; the long-press position check
        // relies on this order.
        mAdapter.addSection("Featured", mFeaturedAdapter);
        mAdapter.addSection("History", mHistoryAdapter);
        setListAdapter(mAdapter);

        // Set the empty text to be blank; the progress view is shown until the data has loaded.
        setEmptyText("");

        featureLoaded = false;
        historyLoaded = false;
        // The list starts hidden, and only showListIfAllLoaded reveals it.
        setListShown(false);

        // The two loader ids must stay distinct, or the second initLoader call would reuse the
        // first loader.
        getLoaderManager().initLoader(GeneralUtils.LID_FEATURED_LEGEND, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            private static final String selection = "featured=1";

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(), LegendContract.Legends.CONTENT_URI, PROJECTION, selection, null, "legend_title ASC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // swapCursor leaves the old cursor open, since the loader owns and closes its own
                // cursors.
                mFeaturedAdapter.swapCursor(data);
                featureLoaded = true;
                showListIfAllLoaded();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Dropping the cursor here keeps the adapter from reading one the loader is about
                // to close.
                mFeaturedAdapter.swapCursor(null);
            }
        });

        getLoaderManager().initLoader(GeneralUtils.LID_HISTORY_LEGEND, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            // History holds non-featured legends that have been viewed at least once, so every
            // history row has a view_count above 0.
            private static final String selection = "featured=0 AND view_count>0";

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(), LegendContract.Legends.CONTENT_URI, PROJECTION, selection, null, "legend_title ASC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                mHistoryAdapter.swapCursor(data);
                historyLoaded = true;
                showListIfAllLoaded();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                mHistoryAdapter.swapCursor(null);
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The combined adapter's item for a legend row is used as a Cursor positioned at
				// that row.
				Cursor c = (Cursor) mAdapter.getItem(position);

				String readkey = c.getString(c.getColumnIndex("legend_readkey"));
				int viewCount = c.getInt(c.getColumnIndex("view_count"));

				// Since every history row has a positive view count, only a featured legend can
				// take the fetch branch.
				if (viewCount == 0) {
					// Fetch legend data and load
					UIUtils.fetchLegendWithReadKey(getActivity(), readkey, null, resultReceiver);
				} else {
					UIUtils.launchMarkListActivity(getActivity(), readkey, null);
				}
			}
        });

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only rows past the featured section's count get the delete dialog; other long
				// presses return false so the press is not consumed.
				if (position > mFeaturedAdapter.getCount()) {
					Cursor c = (Cursor) mAdapter.getItem(position);
		        	final String readKey = c.getString(c.getColumnIndex("legend_readkey"));
		        	// The listener captures this row's readKey, replacing the one set by any
		        	// earlier long press.
		        	dialogDeleteLegend.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                    		getActivity().getContentResolver().delete(LegendContract.Legends.buildUriWithReadKey(readKey), null, null);
                        }
                    });

		        	dialogDeleteLegend.show();
		        	return true;
				}

				return false;
			}
        });

    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();

    	// Both fields are null-checked because they are only assigned in onActivityCreated.
    	if (resultReceiver != null)
    		resultReceiver.dismissLoading();
    	// An open delete question goes with the fragment, so its window does not outlive the activity.
    	if (dialogDeleteLegend != null)
    		dialogDeleteLegend.dismiss();
    }

    /**
     * Shows the list, only after both the featured and the history lists have loaded.
     */
    private void showListIfAllLoaded() {
        if (featureLoaded && historyLoaded) {
            // The list is animated in when the fragment is resumed; otherwise it appears without
            // animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }
}

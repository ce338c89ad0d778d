/*
 * Lists the marks of one read key, loaded from the content provider through a CursorLoader and
 * sorted with starred marks first. Whether the geo context is on decides which of two loader
 * callbacks builds the query, and the filter menu item and onResume use the same check. Tapping a
 * row looks up that mark's geo rows to pick one of two quick-action menus, and the chosen action
 * reads the saved row and reports to the host activity, which must implement both listener
 * interfaces. Setting the read key, from the host or from the launch intent, restarts the loader
 * and starts a background task that posts, in batches of ten, the keys of marks that have an icon
 * path but no icon. The callbacks and quick actions used by refreshList and the row click are
 * built in onActivityCreated.
 */
package com.taltevik.lv.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.taltevik.lv.CSPHandler;
import com.taltevik.lv.CSPMarksHandler;
import com.taltevik.lv.MarkCursorAdapter;
import com.taltevik.lv.R;
import com.taltevik.lv.RemoteExecutor;
import com.taltevik.lv.controller.PhysicalContextController;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.provider.LegendProvider;
import com.taltevik.lv.service.SyncService;
import com.taltevik.lv.ui.widget.quickaction.ActionItem;
import com.taltevik.lv.ui.widget.quickaction.QuickAction;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.lv.util.UIUtils;
import com.taltevik.proto.ClientServerProtocol;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class ViewMarksFragment extends ListFragment {
	
	private static final String TAG = "ViewMarksFragment";
	
	
	// QuickActions IDs
	private static final int ID_VIEW_ITEM = 1;
	/**
	 * These ids are matched by the switch in the quick-action listener, so each must stay
	 * distinct.
	 */
	private static final int ID_MAP_ITEM = 2;
	private static final int ID_NAV_TO_ITEM = 3;
	
	/**
	 * Both list loaders query these columns; the click handlers read mark_key and mark_name from
	 * the rows by name.
	 */
	private static final String[] PROJECTION = new String[] {
		"marks._id",
		"mark_name",
		"mark_key",
		"mark_readkey",
		"star",
		"mark_icon_path"
	};
	
	private static final String[] VIEW_COUNT_PROJ = new String[] {
		"view_count"
	};
	
	// Order all list items by the star column followed by mark name
	private static final String ORDERBY = "star DESC,mark_name ASC";
	
	/**
	 * Null until setReadKey runs; it feeds the loader URIs, the map launch and every listener
	 * call.
	 */
	private String readKey;
	
	private MarkCursorAdapter mAdapter;
	
	/**
	 * Set in onAttach from the host activity and called when the geo filter is removed.
	 */
	private OnActionBarRefreshListener mActionBarRefreshListener;
	
	private OnMarkSelectedListener mListener;
	
	
	/**
	 * Action items are shared by both quick-action menus, so each is created once and added to
	 * each menu that shows it.
	 */
	private ActionItem mViewItem;
	private ActionItem mMapItem;
	private ActionItem mNavItem;
		
	private QuickAction mQuickActionViewOnly;
	private QuickAction mQuickActionViewAndGeo;
		
	// Marks view callback
	private LoaderCallbacks<Cursor> mCallback;
	
	// Marks view callback (with geo filter)
	private LoaderCallbacks<Cursor> mCallbackGeo;
	
	/**
	 * Written by the row click before a menu is shown and read back by the quick-action listener
	 * to find the same cursor row.
	 */
	private int mSelectedRow; 
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filter_remove_menu_items, menu);
		// Both menu resources are inflated into the same menu, so the filter item and the map item
		// appear together.
		inflater.inflate(R.menu.map_menu_items, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
    	MenuItem removeFilter = menu.findItem(R.id.menu_filter_remove);    	
    	// The remove-filter item is enabled and shown only while the geo context is on.
    	boolean geoContextOn = PhysicalContextController.getInstance().geoContextEnabled(getActivity());
    	
    	removeFilter.setEnabled(geoContextOn);
    	removeFilter.setVisible(geoContextOn);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays true for the two items handled here; any other item's result comes from the
    	// superclass.
    	boolean ret = true;
    	
        // Handle item selection
        switch (item.getItemId()) {        
        case R.id.menu_filter_remove:
        {
        	// The flag must be cleared before refreshList, which reads it to pick the unfiltered
        	// loader.
        	PhysicalContextController.getInstance().setGeoContextEnabled(getActivity(), false);
        	mActionBarRefreshListener.onActionBarRefresh();
        	refreshList();
        	
        	break;
        }

        case R.id.menu_map:
        {
        	// Opens the map for the whole current read key, not for a single mark.
        	UIUtils.launchLegendMapActivity(getActivity(), readKey);
        	
        	break;
        }
        	
        default:
        	ret = super.onOptionsItemSelected(item);
        	break;
        }
        
        return ret;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement either interface fails at attach time with a message
			// naming the missing interface.
			mListener = (OnMarkSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMarkSelectedListener");
		}
		
		try {
			mActionBarRefreshListener = (OnActionBarRefreshListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActionBarRefreshListener");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If geofiltering is enabled refresh the list
		if (PhysicalContextController.getInstance().geoContextEnabled(getActivity())) {
			// Geo-filtered results depend on the current context, so they are reloaded on each
			// resume; the unfiltered list is left as it is.
			refreshList();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		return root;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Dismiss any open quick actions
		if (mQuickActionViewAndGeo != null) {
			mQuickActionViewAndGeo.dismiss();
		}
		
		if (mQuickActionViewOnly != null) {
			mQuickActionViewOnly.dismiss();
		}	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter starts without a cursor; each loader's onLoadFinished supplies one through
		// swapCursor.
		mAdapter = new MarkCursorAdapter(getActivity(), null, 0);
		setListAdapter(mAdapter);
		// Shows the progress state until a loader finishes and calls setListShown(true).
		setListShown(false);
		setEmptyText("Empty");
		getListView().setFastScrollEnabled(true);
		
		// Create all of the actions up-front to avoid having to recreate them
		mViewItem = new ActionItem(ID_VIEW_ITEM, "View", getResources().getDrawable(R.drawable.ic_view_item));
		mMapItem = new ActionItem(ID_MAP_ITEM, "Map", getResources().getDrawable(R.drawable.ic_map_item));
		mNavItem = new ActionItem(ID_NAV_TO_ITEM, "Navigate", getResources().getDrawable(R.drawable.ic_nav));
		
		QuickAction.OnActionItemClickListener quickActionListener = 
			new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The row comes from the position saved when the menu was opened, not from the
				// menu itself.
				Cursor c = (Cursor) mAdapter.getItem(mSelectedRow);
				
				// Grab fields
				String key = c.getString(c.getColumnIndex("mark_key"));				
				String title = c.getString(c.getColumnIndex("mark_name"));				
				
				// The geo lookup runs for every action, though only navigation uses the
				// coordinates.
				Uri uri = LegendContract.Geo.buildUriWithMarkKey(key);
				
				Cursor markCursor = getActivity().getContentResolver().query(
						uri, LegendContract.Geo.LAT_LNG_PROJECTION, null, null, null);
				
				// If the mark has no geo row, navigation gets 0.0, 0.0; with several rows only the
				// first is used.
				double lat = 0.0;
				double lng = 0.0;
				
				if (markCursor.moveToFirst()) {
					lat = markCursor.getDouble(markCursor.getColumnIndex("geo_lat"));
					lng = markCursor.getDouble(markCursor.getColumnIndex("geo_lng"));
				}
				
				markCursor.close();
				
				// An action id not listed here is ignored.
				switch (actionId) {
				case ID_VIEW_ITEM:
					mListener.onViewMark(readKey, key, title);
					break;
					
				case ID_MAP_ITEM:
					mListener.onMapMark(readKey, key);
					break;
					
				case ID_NAV_TO_ITEM:
					mListener.onNavigateToMark(lat, lng);
					break;					
				}
			}
		};
		
		// Create the quick actions
		// Two are needed to support geocontext awareness
		mQuickActionViewOnly = new QuickAction(getActivity());
		mQuickActionViewAndGeo = new QuickAction(getActivity());
		
		// Set the click listener on the actions
		mQuickActionViewOnly.setOnActionItemClickListener(quickActionListener);
		mQuickActionViewAndGeo.setOnActionItemClickListener(quickActionListener);
		
		// Always add view action
		mQuickActionViewOnly.addActionItem(mViewItem);
		mQuickActionViewAndGeo.addActionItem(mViewItem);
		
		// The map action appears only in the menu used for marks that have geo rows.
		mQuickActionViewAndGeo.addActionItem(mMapItem);
		
		// Navigation is added only when GeneralUtils reports it available, so this menu holds two
		// or three items.
		if (GeneralUtils.navigationIsAvailable(getActivity())) {
			mQuickActionViewAndGeo.addActionItem(mNavItem);
		}		
		
		// Get all the visible marks
		mCallback = new LoaderCallbacks<Cursor>() {
			// The unfiltered loader keeps only visible marks; the geo loader passes no selection
			// of its own.
			private static final String selection = "mark_visible=1";
			
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
				return new CursorLoader(getActivity(), LegendContract.Marks.buildUriWithReadKey(readKey),
						PROJECTION, selection, null, ORDERBY );
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// swapCursor leaves the old cursor to the loader that owns it rather than closing
				// it here.
				mAdapter.swapCursor(data);
				setListShown(true);				
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Drops the adapter's reference so it does not read a cursor the loader is about
				// to release.
				mAdapter.swapCursor(null);
			}
				
		};
		
		// Get the marks filtered by geo context
		mCallbackGeo = new LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
				return new CursorLoader(getActivity(), LegendContract.Marks.buildUriWithReadKeyAndGeo(readKey),
						PROJECTION, null, null, ORDERBY );
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				mAdapter.swapCursor(data);
				setListShown(true);				
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				mAdapter.swapCursor(null);
			}
		};
		
		// Set up item click listener
		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Cursor c  = (Cursor) mAdapter.getItem(position);
				
				// Grab the mark key
				String markKey = c.getString(c.getColumnIndex("mark_key"));
				
				// Save off position to retreive later
				mSelectedRow = position;
				
				// Query for marks that have geo-location
				Uri uri = LegendContract.Geo.buildUriWithMarkKey(markKey);
				// Only the row count is used, so the ID projection keeps the query small.
				Cursor markCursor = getActivity().getContentResolver().query(uri, LegendProvider.ID_PROJECTION, 
						null, null, null);
				
				// If the geo-count is > 0 use the default quick action
				// Otherwise use the one without the map and nav items
				if (markCursor.getCount() > 0) {
					mQuickActionViewAndGeo.show(view);
				} else {
					mQuickActionViewOnly.show(view);
				}
				
				// Closed after the menu is shown, since the menu choice needs only the count.
				markCursor.close();
			}
		});
		
		// Launched activity may contain valid read key and/or mark key
		Intent activityIntent = getActivity().getIntent();
		// The read key is applied first so that a mark key extra is viewed under it; a mark key
		// with no read key extra passes a null read key.
		if (activityIntent != null) {
			if (activityIntent.hasExtra("com.taltevik.lv.extra.READKEY")) {
				setReadKey(activityIntent.getStringExtra("com.taltevik.lv.extra.READKEY"));
			}
			
			if (activityIntent.hasExtra("com.taltevik.lv.extra.MARKKEY")) {
				// The title is null here because only the mark key comes with the intent.
				mListener.onViewMark(readKey, activityIntent.getStringExtra("com.taltevik.lv.extra.MARKKEY"), null);
			}
		}		
	}
	
	/**
	 * Package-private accessor for the current read key, null before setReadKey.
	 */
	String getReadKey() {
		return readKey;
	}
	
	/**
	 * Initiates the loader with proper filtering if filtering by geography is present
	 */
	private void refreshList() {
		// Destroying before init forces a fresh query with the current read key and filter;
		// initLoader alone would keep an existing loader's results.
		setListShown(false);
		// Restart the marks loader
		getLoaderManager().destroyLoader(GeneralUtils.LID_MARKS);
		
		if (PhysicalContextController.getInstance().geoContextEnabled(getActivity())) {
			getLoaderManager().initLoader(GeneralUtils.LID_MARKS, null, mCallbackGeo);
		} else {
			getLoaderManager().initLoader(GeneralUtils.LID_MARKS, null, mCallback);
		}
	}
	
	void setReadKey(String readKey) {
		this.readKey = readKey;
		
		// Everytime a read key change occurs refresh the list
		refreshList();
		
		LoadMarksIconTask task = new LoadMarksIconTask();		
		// The key is passed as a parameter, so a later setReadKey does not change the key of a
		// task already running.
		task.execute(new String[] { readKey });
	}
	
	/**
	 * Task to load icons in background thread
	 */
	private class LoadMarksIconTask extends AsyncTask<String, Void, Void> {
		/**
		 * This projection hides the fragment's PROJECTION inside the task; only mark_key is needed
		 * to build requests.
		 */
		private final String[] PROJECTION = new String[] {
			"mark_key"
		};
		
		/**
		 * Selects marks that have an icon path but whose icon is still empty.
		 */
		private final String SELECTION = "mark_icon_path IS NOT NULL AND mark_icon IS NULL";
		
		/**
		 * Taken on the main thread when the task is made, since the fragment may be detached by
		 * the time the task runs.
		 */
		private final Context mContext = getActivity().getApplicationContext();
		
		@Override
		protected Void doInBackground(String... params) {
			// Only the first parameter is read; setReadKey always passes exactly one.
			String readKey = params[0];
					
			ContentResolver cr = mContext.getContentResolver();
			
			// Get each mark contained in this read key that has an icon path
			// but not an actual icon (null)
			final Cursor results = cr.query(LegendContract.Marks.buildUriWithReadKey(readKey), 
					PROJECTION, 
					SELECTION, 
					null, 
					null);
			
			// With no matching marks no client, executor or request is created.
			if (results.getCount() > 0) {
				final int colIdx = results.getColumnIndex("mark_key");
				
				// Create a temporary builder to hold marks
				ClientServerProtocol.CSPMarks.Builder marksBuilder = ClientServerProtocol.CSPMarks.newBuilder();
				
				HttpClient httpClient = SyncService.getHttpClient(mContext);
				// The executor gets the content resolver along with the HTTP client, and each
				// batch is executed with a new CSPMarksHandler.
				RemoteExecutor executor = new RemoteExecutor(httpClient, cr);
				
				while (results.moveToNext()) {
					String markKey = results.getString(colIdx);
					
					ClientServerProtocol.CSPMark.Builder markBuilder = 
						ClientServerProtocol.CSPMark.newBuilder().setKey(markKey);
					
					marksBuilder.addMarks(markBuilder);
					
					// Thin out requests into chunks of 10 marks
					if (marksBuilder.getMarksCount() == 10) {
						ByteArrayEntity uploadEntity = new ByteArrayEntity(marksBuilder.build().toByteArray());
						
						// Create a new builder
						marksBuilder = ClientServerProtocol.CSPMarks.newBuilder();
						
						uploadEntity.setContentType("application/octet-stream");
						
						HttpPost post = new HttpPost("http://www.marks-server.example/m/f/mark_icons");
						post.setEntity(uploadEntity);
						
						try {
							// A failed batch is printed and the loop goes on with the remaining
							// marks.
							executor.execute(post, new CSPMarksHandler());
						} catch (CSPHandler.HandlerException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}						
					}					
				}
				
				// If the builder contains any marks send the request
				if (marksBuilder.getMarksCount() > 0) {
					ByteArrayEntity uploadEntity = new ByteArrayEntity(marksBuilder.build().toByteArray());
					
					uploadEntity.setContentType("application/octet-stream");
					
					HttpPost post = new HttpPost("http://www.marks-server.example/m/f/mark_icons");
					post.setEntity(uploadEntity);
					
					try {
						executor.execute(post, new CSPMarksHandler());
					} catch (CSPHandler.HandlerException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}						
				}					
			}
			
			// Closed whether or not any request was sent.
			results.close();	
			
			return null;
		}
	}
	
	/**
	 * The host activity must implement this; onAttach casts the activity to it.
	 */
	public interface OnMarkSelectedListener {
		public void onViewMark(String readKey, String markKey, String title);
		/**
		 * Called from the map quick action, which is offered only for marks that have geo rows.
		 */
		public void onMapMark(String readKey, String markKey);
		
		/**
		 * Navigate to a geo-lat and geo-lng.
		 */
		public void onNavigateToMark(double geoLat, double geoLng);
	}	
}

/*
 * Hosts a MapView inside a support Fragment. It runs MapViewActivity through a
 * LocalActivityManager and returns that activity's decor view as the fragment's view. onCreate
 * stacks three overlays on the map: all marks, the current mark, and the device location. It then
 * either centers on the mark named in the intent or fits the legend's bounds. Lifecycle callbacks
 * are forwarded to the local activity manager, whose state is saved and restored under one bundle
 * key. Menu items toggle geographic filtering and refresh the host's action bar, and onPause
 * stores the visible region as the geo context.
 */
package com.taltevik.lv.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.taltevik.lv.R;
import com.taltevik.lv.controller.PhysicalContextController;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.util.UIUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class LegendMapFragment extends Fragment {
	
	private static final String TAG = LegendMapFragment.class.getSimpleName();
	private LocalActivityManager mLocalActivityManager;
	private OnActionBarRefreshListener mActionBarRefreshListener;
	private MapView mMapView;
	private MyLocationOverlay mMyLocationOverlay;
	private CurrentMarkOverlay mCurrentMarkOverlay;
	private MarksOverlay mMarksOverlay;
	private View mMapViewContainer;
	private String mReadKey;
	private static final String KEY_STATE_BUNDLE = "localActivityManagerState";
	
    /**
     * All three menu resources merge into one menu; both filter items are inflated, and
     * onPrepareOptionsMenu leaves only one of them usable.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.filter_menu_items, menu);
    	inflater.inflate(R.menu.filter_remove_menu_items, menu);
    	inflater.inflate(R.menu.curr_loc_menu_items, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    public void onPrepareOptionsMenu(Menu menu) {

    	MenuItem menuItem_remove_filter = menu.findItem(R.id.menu_filter_remove);
    	MenuItem menuItem_filter = menu.findItem(R.id.menu_filter);
    	
    	// Exactly one of the two filter items is visible and enabled, depending on whether
    	// geographic filtering is on.
    	boolean geoFilterOn = PhysicalContextController.getInstance().geoContextEnabled(getActivity());
    	
    	menuItem_filter.setEnabled(!geoFilterOn);
    	menuItem_filter.setVisible(!geoFilterOn);
    	menuItem_remove_filter.setEnabled(geoFilterOn);
    	menuItem_remove_filter.setVisible(geoFilterOn);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
    	boolean res = true;
 
    	switch (item.getItemId()) {
    	
    	case R.id.menu_curr_loc:
    		// getMyLocation is null until a location fix arrives, and then the item does nothing.
    		GeoPoint currentLoc =  mMyLocationOverlay.getMyLocation();
    		if (currentLoc != null) {
    			mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());
    		}
    		break;
    		
    	case R.id.menu_filter:
    		// Both filter cases set the flag, then refresh the action bar so the menu reflects it,
    		// then reopen the mark list without a mark key.
    		PhysicalContextController.getInstance().setGeoContextEnabled(getActivity(), true);
    		mActionBarRefreshListener.onActionBarRefresh(); 
    		UIUtils.launchMarkListActivity(getActivity(), mReadKey, null);
    		break;
    		
    	case R.id.menu_filter_remove:
    		PhysicalContextController.getInstance().setGeoContextEnabled(getActivity(), false);
    		mActionBarRefreshListener.onActionBarRefresh();
    		UIUtils.launchMarkListActivity(getActivity(), mReadKey, null);
    		break;
    		
    	default:
    		res = super.onOptionsItemSelected(item);
    		break;
    	}
    
    	return res;
    }
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	   
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);

	    Bundle mapViewState = null;
	    
	    if (savedInstanceState != null) {
	    	// On first creation this stays null, and dispatchCreate starts the map activity
	    	// without saved state.
	    	mapViewState = savedInstanceState.getBundle(KEY_STATE_BUNDLE);
	    }
	 
	    // Create a local activity manager which will be used to generate the MapView
	    mLocalActivityManager = new LocalActivityManager(getActivity(), true);
	    mLocalActivityManager.dispatchCreate(mapViewState); // Restore the state of MapView

		// Create a Map View activity object and cache it so that it can be used later
		Intent i = new Intent(getActivity(), MapViewActivity.class);
		// The returned window holds MapViewActivity's content, so the MapView it built can be
		// found by R.id.map.
		Window w = mLocalActivityManager.startActivity("MapViewActivity", i);
		mMapViewContainer = w.getDecorView();
		mMapView = (MapView) mMapViewContainer.findViewById(R.id.map);
		
		// The host intent must carry extras or getExtras returns null here; MARKKEY may be absent,
		// which gives a null markKey.
		String markKey = getActivity().getIntent().getExtras().getString("com.taltevik.lv.extra.MARKKEY");
		mReadKey = getActivity().getIntent().getExtras().getString("com.taltevik.lv.extra.READKEY");
		
		mMarksOverlay = new MarksOverlay(this.getResources().getDrawable(R.drawable.ic_map_green), getActivity(), mReadKey, mMapView);
		mCurrentMarkOverlay = new CurrentMarkOverlay(this.getResources().getDrawable(R.drawable.ic_map_purple), getActivity(), mMapView, mReadKey, markKey);
		mMyLocationOverlay = new MyLocationOverlay(getActivity(), mMapView);
		
		// Overlays are drawn in list order, so the current mark is drawn over the other marks and
		// the location overlay is drawn over both.
		mMapView.getOverlays().add(mMarksOverlay);
		mMapView.getOverlays().add(mCurrentMarkOverlay);
		mMapView.getOverlays().add(mMyLocationOverlay);

		// Update view to show just the subject mark (if subject mark exist) or
		// all marks in the legend (adjust zoom level so that the view is not too small or too big)
	    if (markKey != null) {
	    	
	    	centerOnMarkWithKey(markKey);
	    	mCurrentMarkOverlay.setVisible(true);
	    } else {
	    	
	    	areaFocus();
	    	mCurrentMarkOverlay.setVisible(false);
	    }
	 }
	 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	// The same container built in onCreate is returned every time; nothing is inflated here.
    	return mMapViewContainer;
	}
   
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	   
	    super.onActivityCreated(savedInstanceState);

	}

	@Override 
	public void onAttach(Activity activity) {
	    
		super.onAttach(activity);
		try {
			// The host activity must implement OnActionBarRefreshListener; otherwise the cast
			// fails and is rethrown with a message naming the activity.
			mActionBarRefreshListener = (OnActionBarRefreshListener) activity;
		}
		catch (ClassCastException e) {
					throw new ClassCastException(activity.toString() + " must implement OnActionBarRefreshListener");
		}
	}	
	
	public void areaFocus() {
		// The bounds are applied only when the map is zoomed out below level 5. For example, a map
		// restored at zoom 12 is left unchanged.
		if (mMapView.getZoomLevel() < 5) {
			MapController mapController = mMapView.getController();

			Cursor c = getActivity().getContentResolver().query(
					LegendContract.Geo.buildUriWithReadKey(mReadKey),
					LegendContract.Geo.LAT_LNG_MAX_MIN_PROJECTION,
					null, null, null);
			
			if (c.moveToFirst()) {
				double maxLatDbl = c.getDouble(c.getColumnIndex("geo_max_lat"));
				double minLatDbl = c.getDouble(c.getColumnIndex("geo_min_lat"));
				double maxLongDbl = c.getDouble(c.getColumnIndex("geo_max_lng"));
				double minLongDbl = c.getDouble(c.getColumnIndex("geo_min_lng"));

				int maxLat, minLat, maxLong, minLong;
				int latSpan, longSpan;
				GeoPoint centerPoint;

				minLat = (int)(minLatDbl * 1E6);
				maxLat = (int)(maxLatDbl * 1E6);
				minLong = (int)(minLongDbl * 1E6);
				maxLong = (int)(maxLongDbl * 1E6);
				// Spans are in microdegrees; latitudes from 10.0 to 10.5 give a span of 500000.
				latSpan = maxLat - minLat;
				longSpan = maxLong - minLong;
				// The center is the midpoint of the bounds. Each value is at most 180,000,000 in
				// magnitude, so a sum of two values stays within int range.
				centerPoint = new GeoPoint ((maxLat + minLat)/2, (maxLong + minLong)/2);
				mapController.setCenter(centerPoint);
				// zoomToSpan picks a zoom level at which the whole bounding box fits on screen.
				mapController.zoomToSpan(latSpan, longSpan);
			}
			c.close();
		}
	}
	
    public void centerOnMarkWithKey(String markKey) { 
    	
    	Cursor c = getActivity().getContentResolver().query(
    			LegendContract.Geo.buildUriWithMarkKey(markKey), 
    			LegendContract.Geo.LAT_LNG_PROJECTION, 
    			null, null, null);
    	
    	if (c.moveToFirst()) {
    		double lat =  c.getDouble(c.getColumnIndexOrThrow("geo_lat"));
    		double lng = c.getDouble(c.getColumnIndexOrThrow("geo_lng"));

    		GeoPoint point = new GeoPoint((int)(1E6 * lat), (int)(1E6 * lng));
    		MapController mapController = mMapView.getController();
    		mapController.animateTo(point);
    		// Zoom 17 is applied only when the map is zoomed out below 5; otherwise the current
    		// zoom is kept and only the center moves.
    		if (mMapView.getZoomLevel() < 5) {
    			mapController.setZoom(17); 
    		}
    	}
    	c.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      
    	super.onSaveInstanceState(outState);
    	// The manager's state is stored under the key that onCreate reads back.
    	outState.putBundle(KEY_STATE_BUNDLE, mLocalActivityManager.saveInstanceState());
    }
    
     @Override
     public void onResume() {
       
        super.onResume();
        mMyLocationOverlay.enableMyLocation();
        mLocalActivityManager.dispatchResume();
    }
 
    @Override
    public void onPause() {
      
        super.onPause();
        
        // The center and spans of the region on screen are stored as the geo context, so filtering
        // uses the last area the user viewed.
        PhysicalContextController.getInstance().setGeoContext(
        											getActivity(),
        											mMapView.getMapCenter(),
        											mMapView.getLatitudeSpan(), 
        											mMapView.getLongitudeSpan());
        
        mMyLocationOverlay.disableMyLocation();
        // isFinishing tells the manager whether the embedded map activity is being finished for
        // good.
        mLocalActivityManager.dispatchPause(getActivity().isFinishing());
    }
    
    @Override
    public void onStop() {
    	
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }
 
    @Override
    public void onDestroy() {
     
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
    }
}

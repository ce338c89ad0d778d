/*
 * Home screen that starts the app's background work and may forward the user straight to
 * LegendPickerActivity. On creation it initializes persisted app state and the
 * PhysicalContextController singleton, then starts SyncService to fetch featured legends. A legend
 * bundle parsed from the launch intent URL takes priority. Otherwise, recent viewing times stored
 * in shared preferences decide whether to reopen the last legend, the last mark, or both. The
 * refresh menu item is consumed without further action.
 */
package com.taltevik.lv.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.taltevik.lv.R;
import com.taltevik.lv.controller.PhysicalContextController;
import com.taltevik.lv.service.SyncService;
import com.taltevik.lv.util.AppPersistentStatesKeeper;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.lv.util.UIUtils;

public class HomeActivity extends BaseActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupHomeActivity();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	} 
	
    public boolean onOptionsItemSelected(MenuItem item) {
    
    	boolean res;
 
    	// Refresh is reported as handled without doing anything; every other item goes to the base
    	// class.
    	if (item.getItemId() == R.id.menu_refresh) {
    		res = true;
    	} else {
    		res = super.onOptionsItemSelected(item);
    	}
    	return res;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_home);
		getActivityHelper().setupActionBar("", 0, null);
		
        AppPersistentStatesKeeper.initAppPersistentStates(HomeActivity.this);
		
		PhysicalContextController.getInstance(); // Initialize the PhysicalContextController singleton instance
		
		// Launch the featured legend service now
		Intent featuredIntent = new Intent(HomeActivity.this, SyncService.class);
		featuredIntent.setAction("com.taltevik.lv.intent.action.GET_FEATURED");
	    startService(featuredIntent);
		
	    // Check for a legend specified in the intent
	    Bundle bnd = GeneralUtils.extractBundleFromLaunchIntentURL(getIntent());
	    
	    if (bnd != null) {	
			
	        // Pass the data to LegendPickerActivity and start it
	        UIUtils.launchLegendPickerActivity(HomeActivity.this, bnd);
	        
	    } else {
	
	    	// Look for a legend to auto-launch
	    	
			SharedPreferences settings = AppPersistentStatesKeeper.getAppPersistentStatesKeeper(HomeActivity.this);        		
			// The bundle holds at most the two keys added below.
			Bundle data = new Bundle(2); // Initial capacity of 2
			boolean autoLaunch = false;
	    	
			long presentTime = System.currentTimeMillis();
	        // Missing times default to 0, so the elapsed time is the whole epoch offset and
	        // neither window below matches.
	        long lastTimeViewingLegend = settings.getLong("last_viewed_legend_time", 0);
	        long lastTimeViewingMark = settings.getLong("last_viewed_mark_time", 0);
	        
	        String readKey;
	        
	    	// The legend window is 3 hours, or 10,800,000 ms; a legend viewed 2 hours ago
	    	// (7,200,000 ms) passes this check.
	    	if (presentTime - lastTimeViewingLegend < 3 * 60  * 60 * 1000 ) {
	    		readKey = settings.getString("last_viewed_legend", "");
	    		// An empty stored string means no key was saved, so nothing is added.
	    		if (readKey.length() > 0) {
	    			data.putString("com.taltevik.lv.extra.READKEY", readKey);
	    			autoLaunch = true;
	    		}
	    	}
	    	
	    	// The mark window is 15 minutes, or 900,000 ms, and readKey is reused here to hold the
	    	// stored mark key. A legend viewed 1 hour ago with a mark viewed 20 minutes ago yields
	    	// only READKEY.
	    	if (presentTime - lastTimeViewingMark < 15 * 60 * 1000 ) {
	    		readKey = settings.getString("last_viewed_mark", "");
	    		if (readKey.length() > 0) {
	    			data.putString("com.taltevik.lv.extra.MARKKEY", readKey);
	    			autoLaunch = true;
	    		}
	    	}
	    	
	    	// The picker is launched when either window matched, so the bundle may hold only
	    	// MARKKEY.
	    	if (autoLaunch) {
			    // Pass the data to LegendPickerActivity and start it
			    UIUtils.launchLegendPickerActivity(HomeActivity.this, data);
	    	}
	    }
	}
}

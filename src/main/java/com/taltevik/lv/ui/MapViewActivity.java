/*
 * Minimal MapActivity that builds a clickable MapView in code and gives it the id R.id.map.
 * LegendMapFragment uses that id to find the map after starting this activity.
 */
package com.taltevik.lv.ui;

import android.os.Bundle;

import com.taltevik.lv.R;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

public class MapViewActivity extends com.google.android.maps.MapActivity {
	private static final String mapAPIKey = "YOUR_MAPS_API_KEY";
  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }
  
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    MapView mv = new MapView(this, mapAPIKey);
    mv.setClickable(true);
    mv.setId(R.id.map);
    setContentView(mv);
  }
}

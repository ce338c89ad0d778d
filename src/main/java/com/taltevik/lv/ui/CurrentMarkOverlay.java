/*
 * Draws one map pin for a single mark, at the latitude and longitude that the content provider
 * returns for the mark key. Tapping the pin opens a quick-action popup with the mark's name.
 * setMark loads the coordinates into the only item and calls populate, and the base
 * ItemizedOverlay then reads that item through createItem and size. An invisible View added to the
 * MapView anchors the popup, and onTap moves it to the pin's screen position before showing it.
 * The visibility flag gates both drawing and tap handling.
 */
package com.taltevik.lv.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.ui.widget.quickaction.ActionItem;
import com.taltevik.lv.ui.widget.quickaction.QuickAction;
import com.taltevik.lv.util.UIUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class CurrentMarkOverlay extends ItemizedOverlay<OverlayItem> {

	private MapView mMapView;
	private Context mContext;
	private String mReadKey;
	private String mMarkKey;
	private boolean mVisible;
	private View anchorView;
	private OverlayItem theItem;

	
	public CurrentMarkOverlay(Drawable marker, Context context, MapView mv, String readKey, String markKey) {
		// boundCenterBottom sets the drawable's bounds so the bottom center of the pin sits on the
		// geo point.
		super(boundCenterBottom(marker));
		mMapView = mv;
		mContext = context;
		// The anchor is created and added to the map only once, because onTap only calls
		// updateViewLayout on it, which needs a view that is already a child of the map.
		anchorView = new View(mContext);
		mMapView.addView(anchorView);
		setMark(readKey, markKey);
	}

	public void setMark(String readKey, String markKey) {

		mReadKey = readKey;
		mMarkKey = markKey;
		// With a null markKey, or with no geo row for it, the item stays at latitude 0 and
		// longitude 0.
		double lat = 0.0, lng = 0.0;

		if (markKey != null) {
			
			Cursor c = mContext.getContentResolver().query(
					LegendContract.Geo.buildUriWithMarkKey(mMarkKey), 
					LegendContract.Geo.LAT_LNG_PROJECTION, 
					null, 
					null, 
					null);
			
			if (c.moveToFirst()) {
				lat = c.getDouble(c.getColumnIndex("geo_lat"));
				lng = c.getDouble(c.getColumnIndex("geo_lng"));
			}
			c.close();
		}

		// GeoPoint takes whole microdegrees, so 59.9139 becomes 59913900; the int cast truncates
		// any finer fraction toward zero.
		theItem = new OverlayItem(new GeoPoint((int)(lat*1E6), (int)(lng*1E6)), "", "");
		// populate has to run after theItem is replaced so the base class reads the new point
		// through createItem.
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		if (mVisible) {
			super.draw(canvas, mapView, shadow);
		}
	}
 	
	@Override
	protected boolean onTap(int i) {

		// A hidden mark is not drawn, so a tap at its place is left to the overlays below.
		if (!mVisible) {
			return false;
		}
		Cursor c = mContext.getContentResolver()
				.query(LegendContract.Marks.buildUriWithKey(mMarkKey), 
						LegendContract.Marks.ESSENTIAL_PROJECTION,
						null, null, null);
		 
		if (c.moveToFirst()) {

			 GeoPoint point = theItem.getPoint();
			 String name = c.getString(c.getColumnIndexOrThrow("mark_name"));

			 // The anchor is laid out as a zero-size box at this pixel, so the popup points at the
			 // pin.
			 Point p = mMapView.getProjection().toPixels(point, null);
			 MapView.LayoutParams mapParams = new MapView.LayoutParams(
					 MapView.LayoutParams.WRAP_CONTENT,
					 MapView.LayoutParams.WRAP_CONTENT, 
					 point, 0, 0, 
					 MapView.LayoutParams.BOTTOM_CENTER);
			
			 mMapView.updateViewLayout(anchorView, mapParams);
			 anchorView.layout(p.x, p.y , p.x, p.y);
			
			QuickAction quickActionBar = new QuickAction(mMapView.getContext());
			ActionItem viewMark = new ActionItem(0, name, mContext.getResources().getDrawable(R.drawable.ic_view_item));
			quickActionBar.addActionItem(viewMark, true);
			
			quickActionBar.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				public void onItemClick(QuickAction source, int pos, int actionId) {
					// The fields are read when the item is clicked, so a setMark call made after
					// the popup opens changes which mark is launched.
					UIUtils.launchMarkDetailActivity(mContext, mReadKey, mMarkKey);
				}
			});
			 quickActionBar.show(anchorView);
		}
		c.close();
		// While the mark is shown, the tap is consumed, even when no mark row is found.
		return true;
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		// The index is ignored because size always reports a single item.
		return theItem;
	}

	@Override
	public int size() {
	    return 1;
	}
    
    public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		// postInvalidate schedules a redraw, so the new visibility shows without waiting for the
		// map to move.
		mMapView.postInvalidate();
	}

}

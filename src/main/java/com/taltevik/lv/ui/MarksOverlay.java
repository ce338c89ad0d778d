/*
 * Map overlay that places a marker for each located mark of one legend, chosen by read key.
 * loadMarks fills two parallel lists, the overlay items and their mark keys, and calls populate so
 * ItemizedOverlay reads them back through size and createItem. A tap uses the item index to find
 * the key, looks up the mark's name, moves a hidden anchor view to the tapped point and opens a
 * QuickAction whose single item launches the mark detail.
 */
package com.taltevik.lv.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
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

import java.util.ArrayList;

public class MarksOverlay extends ItemizedOverlay<OverlayItem> {
	private static final String TAG = "MarksOverlay";

	private static final String selection = "mark_visible=1";

	/**
	 * Index i of mOverlays and mMarkKeys describes the same mark, so both lists are cleared and
	 * appended together.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private ArrayList<String> mMarkKeys = new ArrayList<String>();

	private Context mContext;
	private MapView mMapView;
	private String mReadKey;
	private View anchorView;

	public MarksOverlay(Drawable defaultMarker, Context context, String readKey, MapView mv) {
		// boundCenterBottom sets the marker bounds so the bottom centre of the drawable sits on
		// the point.
		super(boundCenterBottom(defaultMarker));
		mMapView = mv;
		mContext = context;
		mReadKey = readKey;
		loadMarks(context, readKey);
		// An empty view added to the map to serve as the popup anchor; onTap moves it to each
		// tapped point.
		anchorView = new View(mContext);
		mMapView.addView(anchorView);
	}

	protected void loadMarks(Context context, String readKey) {
		mOverlays.clear();
		mMarkKeys.clear();

        Cursor c = context.getContentResolver().query(LegendContract.Geo.buildUriWithReadKey(readKey), null, null, null, null);

        final int colIdxLat = c.getColumnIndexOrThrow("geo_lat");
        final int colIdxLng = c.getColumnIndexOrThrow("geo_lng");
        final int colIdxKey = c.getColumnIndexOrThrow("geo_markkey");
        while (c.moveToNext()) {
            final double lat = c.getDouble(colIdxLat);
            final double lng = c.getDouble(colIdxLng);
            final String key = c.getString(colIdxKey);

            // Skip marks without a location
            if (lat != 0 || lng != 0) {
	            // Degrees become integer microdegrees, truncated toward zero: a latitude of
	            // 59.9123456 becomes 59912345.
	            final GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	    		mOverlays.add(new OverlayItem(point, "", ""));
	    		mMarkKeys.add(key);
            }
        }
        c.close();

		// populate must follow any change to the lists so ItemizedOverlay rebuilds its items from
		// size and createItem.
		populate();
	}

	public boolean onTap(int position) {
		// The tap position indexes both lists, as built by loadMarks.
		final String key = mMarkKeys.get(position);

        Cursor c = mContext.getContentResolver().query(LegendContract.Marks.buildUriWithKey(key), LegendContract.Marks.ESSENTIAL_PROJECTION, null, null, null);
        if (c.moveToFirst()) {
        	final GeoPoint point = mOverlays.get(position).getPoint();

        	String name = c.getString(c.getColumnIndexOrThrow("mark_name"));

            Point p = mMapView.getProjection().toPixels(point, null);
            // The layout params pin the anchor to the geo point, and the explicit layout call puts
            // its bounds at the point's screen pixel right away, before the map lays it out again.
            MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, 0, 0, Gravity.BOTTOM|Gravity.CENTER);
    		mMapView.updateViewLayout(anchorView, mapParams);
    		anchorView.layout(p.x, p.y, p.x, p.y);

        	final QuickAction quickActionBar = new QuickAction(mMapView.getContext());
    		ActionItem viewMark = new ActionItem(0, name, mContext.getResources().getDrawable(R.drawable.ic_view_item));

    		quickActionBar.addActionItem(viewMark, true);

    		quickActionBar.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {
					// key is the final copy captured for the tapped item, so each popup opens its
					// own mark.
					UIUtils.launchMarkDetailActivity(mContext, mReadKey, key);
				}
			});

			quickActionBar.show(anchorView);
        }
        c.close();

		// The tap is reported as handled even when no mark row was found and no popup appeared.
		return true;
	}

	@Override
	protected OverlayItem createItem(int index) {
		return mOverlays.get(index);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}

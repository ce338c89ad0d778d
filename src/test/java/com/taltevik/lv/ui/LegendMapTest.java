/*
 * Checks LegendMapActivity on the stored CITY legend. It covers where the map starts for one mark
 * or for the whole legend, and pin taps that open an action popup. It also covers the Filter menu
 * passing only the marks in view to the mark list, and My location waiting for a location fix.
 * Positions are compared either in GeoPoint microdegrees or in view pixels through the map's
 * projection.
 */
package com.taltevik.lv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.taltevik.lv.AppTest;
import com.taltevik.lv.Host;
import com.taltevik.lv.R;
import com.taltevik.lv.ui.phone.LegendMapActivity;
import com.taltevik.lv.ui.phone.MarkDetailActivity;
import com.taltevik.lv.ui.phone.MarkListActivity;
import com.taltevik.proto.ClientServerProtocol.CSPGeoContext;
import com.taltevik.proto.ClientServerProtocol.CSPLegend;
import com.taltevik.proto.ClientServerProtocol.CSPMark;

import org.junit.Before;
import org.junit.Test;

public class LegendMapTest extends AppTest {
	/**
	 * Town hall at 59.9127, 10.7461 and Harbour at 59.907, 10.735 in microdegrees, the same
	 * degrees the navigation URIs in MarkListTest show.
	 */
	private static final GeoPoint TOWN_HALL = new GeoPoint(59912700, 10746100);
	private static final GeoPoint HARBOUR = new GeoPoint(59907000, 10735000);

	@Before
	public void storeLegend() {
		Host.store("CITY");
	}

	/** Opens the legend's mark list, then its map through the Map menu. */
	private static Activity legendMap() {
		Activity marks = Host.open(new Intent(Host.app(), MarkListActivity.class).putExtra("com.taltevik.lv.extra.READKEY", "CITY"));
		shadowOf(marks).clickMenuItem(R.id.menu_map);
		Activity map = Host.openNext();
		assertTrue(map instanceof LegendMapActivity);
		// The map screen's title is the legend's title.
		assertEquals("City walk", map.getActionBar().getTitle());
		return map;
	}

	/** The map lives in the window of the embedded MapViewActivity, which a search from outside skips. */
	private static MapView mapView(Activity map) {
		ViewGroup embedded = (ViewGroup) ((FragmentActivity) map).getSupportFragmentManager()
				.findFragmentById(R.id.root_container).getView();
		return (MapView) embedded.getChildAt(0).findViewById(R.id.map);
	}

	private static boolean inView(MapView map, GeoPoint point) {
		// The point counts as in view when its projected pixel lies within 0 to width-1 and 0 to
		// height-1.
		Point p = map.getProjection().toPixels(point, null);
		return p.x >= 0 && p.y >= 0 && p.x < map.getWidth() && p.y < map.getHeight();
	}

	/** Taps the pin of the point, and gives the popup's action list. */
	private static ViewGroup tapPin(MapView view, GeoPoint point) {
		Point pin = view.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap, aimed 5 pixels above the point's
		// pixel; the popup it opens is the latest PopupWindow the application shadow recorded.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
		return (ViewGroup) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
	}

	private static String marksListed(Activity marks) {
		ListView list = ((ListFragment) ((FragmentActivity) marks).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_mark_list)).getListView();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(((TextView) list.getChildAt(i).findViewById(R.id.mark_name)).getText()).append(", ");
		}
		return names.toString();
	}

	@Test
	public void mapOfOneMarkIsCentredThereAtZoom17WithItsOwnPin() {
		Activity map = Host.open(new Intent(Host.app(), LegendMapActivity.class)
				.putExtra("com.taltevik.lv.extra.READKEY", "CITY").putExtra("com.taltevik.lv.extra.MARKKEY", "CITY-1"));
		MapView view = mapView(map);
		assertEquals(17, view.getZoomLevel());
		assertEquals(TOWN_HALL.getLatitudeE6(), view.getMapCenter().getLatitudeE6());
		assertEquals(TOWN_HALL.getLongitudeE6(), view.getMapCenter().getLongitudeE6());
		// Two items, as many as the CITY marks with a position, since Bakery offers only View in
		// MarkListTest; the second overlay shows the current mark.
		assertEquals(2, ((ItemizedOverlay<?>) view.getOverlays().get(0)).size());
		assertTrue(((CurrentMarkOverlay) view.getOverlays().get(1)).isVisible());
	}

	@Test
	public void legendMapShowsAllLocatedMarksAndATappedPinLeadsToTheMark() {
		MapView view = mapView(legendMap());
		assertTrue(inView(view, TOWN_HALL));
		assertTrue(inView(view, HARBOUR));
		// Both located marks fit in the view at a zoom above 5, so the map is fitted to the marks
		// rather than showing the world.
		assertTrue(view.getZoomLevel() > 5);

		// The popup's first action carries the tapped mark's name, and clicking it opens that
		// mark's detail.
		ViewGroup actions = tapPin(view, HARBOUR);
		assertEquals("Harbour", ((TextView) actions.getChildAt(0).findViewById(R.id.tv_title)).getText());
		actions.getChildAt(0).performClick();
		Activity detail = Host.openNext();
		assertTrue(detail instanceof MarkDetailActivity);
		assertEquals("CITY-2", detail.getIntent().getStringExtra("com.taltevik.lv.extra.MARKKEY"));
	}

	@Test
	public void aPinWhereTheHiddenCurrentMarkSitsStillOffersItsMark() throws Exception {
		// One mark at 1°N 1°E, opened without a MARKKEY and zoomed out to 3; the tap on its pin
		// must still offer Buoy.
		CSPLegend sea = CSPLegend.newBuilder().setReadKey("SEA").setTitle("Sea").addMarks(CSPMark.newBuilder()
				.setKey("SEA-1").setName("Buoy").addGeoContext(CSPGeoContext.newBuilder().setLat(1).setLng(1))).build();
		Host.store(sea);
		MapView view = mapView(Host.open(new Intent(Host.app(), LegendMapActivity.class).putExtra("com.taltevik.lv.extra.READKEY", "SEA")));
		view.getController().setZoom(3);
		// 1000000 microdegrees each way is Buoy's 1°, 1°.
		ViewGroup actions = tapPin(view, new GeoPoint(1000000, 1000000));
		assertEquals("Buoy", ((TextView) actions.getChildAt(0).findViewById(R.id.tv_title)).getText());
	}

	@Test
	public void filterKeepsTheMarksInViewAndRemoveFilterBringsAllBack() {
		Activity map = legendMap();
		// At zoom 18 on Town hall, Harbour, 0.0057° of latitude and 0.011° of longitude away,
		// falls outside the view, so the filter lists Town hall alone.
		mapView(map).getController().setCenter(TOWN_HALL);
		mapView(map).getController().setZoom(18);
		shadowOf(map).clickMenuItem(R.id.menu_filter);
		Activity marks = Host.openNext();
		assertEquals("Town hall, ", marksListed(marks));

		// Removing the filter lists every CITY mark by name again, Bakery included, although it
		// has no pin.
		shadowOf(marks).clickMenuItem(R.id.menu_filter_remove);
		Host.settle();
		assertEquals("Bakery, Harbour, Town hall, ", marksListed(marks));
	}

	@Test
	public void myLocationMovesToTheCurrentFixOnceThereIsOne() {
		Activity map = legendMap();
		MapView view = mapView(map);
		GeoPoint before = view.getMapCenter();
		shadowOf(map).clickMenuItem(R.id.menu_curr_loc);
		// Without a fix, My location leaves the centre where it was.
		assertEquals(before, view.getMapCenter());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.92);
		fix.setLongitude(10.76);
		// After the fix is delivered and Host.settle runs, the same menu item centres on it, with
		// 59.92 and 10.76 degrees read back as 59920000 and 10760000 microdegrees.
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.settle();
		shadowOf(map).clickMenuItem(R.id.menu_curr_loc);
		assertEquals(59920000, view.getMapCenter().getLatitudeE6());
		assertEquals(10760000, view.getMapCenter().getLongitudeE6());
	}
}

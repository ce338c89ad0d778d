/*
 * Checks the legend content provider through the ContentResolver, using legends stored by
 * Host.store from CSPLegend protobuf messages and read back column by column through
 * LegendContract URIs. A legend stored again replaces its title and marks and keeps its view
 * count. A CSPMarks message moves a stored mark. Deleting a mark removes its geo rows. The
 * geo-filtered mark query follows the area set on PhysicalContextController, including areas that
 * cross the 180° meridian.
 */
package com.taltevik.lv.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.taltevik.lv.AppTest;
import com.taltevik.lv.CSPMarksHandler;
import com.taltevik.lv.Host;
import com.taltevik.lv.controller.PhysicalContextController;
import com.taltevik.proto.ClientServerProtocol.CSPGeoContext;
import com.taltevik.proto.ClientServerProtocol.CSPLegend;
import com.taltevik.proto.ClientServerProtocol.CSPMark;
import com.taltevik.proto.ClientServerProtocol.CSPMarks;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LegendProviderTest extends AppTest {

	private static ContentResolver resolver() {
		return Host.app().getContentResolver();
	}

	/**
	 * Builds a mark with one geo context, with latitude and longitude in degrees.
	 */
	private static CSPMark mark(String key, String name, double lat, double lng) {
		return CSPMark.newBuilder().setKey(key).setName(name)
				.addGeoContext(CSPGeoContext.newBuilder().setLat(lat).setLng(lng)).build();
	}

	/** The values of one column over the rows of the uri, sorted. */
	private static String column(Uri uri, String column) {
		// Sorting by the asked column makes the text independent of insert order, so marks E and W
		// always read "E W"; no rows give "".
		Cursor c = resolver().query(uri, new String[] {column}, null, null, column);
		StringBuilder values = new StringBuilder();
		while (c.moveToNext()) {
			values.append(c.getString(0)).append(' ');
		}
		c.close();
		return values.toString().trim();
	}

	@Test
	public void legendFetchedAgainUpdatesListedMarksDropsOthersAndKeepsItsViewHistory() throws Exception {
		Host.store(CSPLegend.newBuilder().setReadKey("L").setTitle("Old")
				.addMarks(mark("A", "First", 1, 1)).addMarks(mark("B", "Second", 2, 2)).build());
		ContentValues viewed = new ContentValues();
		viewed.put("view_count", 4);
		// A view count set between the two stores, to show that the refresh keeps it.
		resolver().update(LegendContract.Legends.buildUriWithReadKey("L"), viewed, null, null);

		// The second version renames A, moves it to 3,3 and leaves out B, so the asserts expect
		// title "New", view count 4, only "Renamed" listed and latitude 3 for A.
		Host.store(CSPLegend.newBuilder().setReadKey("L").setTitle("New").addMarks(mark("A", "Renamed", 3, 3)).build());
		assertEquals("New", column(LegendContract.Legends.buildUriWithReadKey("L"), "legend_title"));
		assertEquals("4", column(LegendContract.Legends.buildUriWithReadKey("L"), "view_count"));
		assertEquals("Renamed", column(LegendContract.Marks.buildUriWithReadKey("L"), "mark_name"));
		assertEquals("3", column(LegendContract.Geo.buildUriWithMarkKey("A"), "geo_lat"));
	}

	@Test
	public void marksMessageMovesAStoredMarkWithinItsLegend() throws Exception {
		Host.store(CSPLegend.newBuilder().setReadKey("L").addMarks(mark("A", "First", 1, 1)).build());
		// The CSPMarks message carries only mark A with a new position and no legend key, yet the
		// legend's geo rows then show latitude 5.
		new CSPMarksHandler().decodeAndApply(new ByteArrayInputStream(
				CSPMarks.newBuilder().addMarks(mark("A", "First", 5, 5)).build().toByteArray()), resolver());
		assertEquals("5", column(LegendContract.Geo.buildUriWithReadKey("L"), "geo_lat"));
	}

	@Test
	public void deletingAMarkDropsItsGeoRows() throws Exception {
		Host.store(CSPLegend.newBuilder().setReadKey("L").addMarks(mark("A", "First", 1, 1)).build());
		// One row is deleted, and the empty text afterwards means no geo row of legend L remains.
		assertEquals(1, resolver().delete(LegendContract.Marks.buildUriWithKey("A"), null, null));
		assertEquals("", column(LegendContract.Geo.buildUriWithReadKey("L"), "geo_markkey"));
	}

	@Test
	public void geoContextShowsTheMarksInsideTheAreaAlsoAcrossTheDateLine() throws Exception {
		// Three marks on latitude 10: W and E sit 0.5° either side of the 180° meridian, one
		// degree apart across it, and M sits on the prime meridian.
		Host.store(CSPLegend.newBuilder().setReadKey("L").addMarks(mark("W", "West", 10, -179.5))
				.addMarks(mark("E", "East", 10, 179.5)).addMarks(mark("M", "Middle", 10, 0)).build());
		PhysicalContextController.getInstance().setViewingLegendContext(Host.app(), "L");
		Uri inView = LegendContract.Marks.buildUriWithReadKeyAndGeo("L");

		// GeoPoint and the spans are in microdegrees, so the area is centred at 10°N 0°E with 4°
		// spans, reaching 2° each way; only M at longitude 0 is inside.
		PhysicalContextController.getInstance().setGeoContext(Host.app(), new GeoPoint(10000000, 0), 4000000, 4000000);
		assertEquals("M", column(inView, "mark_key"));
		// The same box given as explicit degree bounds, latitudes 8 to 12 and longitudes -2 to 2,
		// also gives only M.
		assertEquals("M", column(LegendContract.Geo.buildUriWithReadKeyAndGeo("L", 12, 8, -2, 2), "geo_markkey"));
		// Centred at 179°W the box runs from 181°W, which is 179°E, to 177°W, so E at 179.5 and W
		// at -179.5 are both inside and M is not.
		PhysicalContextController.getInstance().setGeoContext(Host.app(), new GeoPoint(10000000, -179000000), 4000000, 4000000);
		assertEquals("E W", column(inView, "mark_key"));
		// The mirror case centred at 179°E runs from 177°E to 181°E, which is 179°W, and again
		// holds E and W.
		PhysicalContextController.getInstance().setGeoContext(Host.app(), new GeoPoint(10000000, 179000000), 4000000, 4000000);
		assertEquals("E W", column(inView, "mark_key"));
	}
}

/*
 * Drives legend fetching through the screens that start it: HomeActivity storing the featured
 * legends, and a key typed in the picker showing a progress dialog and then the mark list. It also
 * covers the error dialogs for an unknown key and for an unreachable server. Each test calls
 * Host.runServices before checking what was stored or shown.
 */
package com.taltevik.lv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.taltevik.lv.AppTest;
import com.taltevik.lv.Host;
import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.ui.HomeActivity;
import com.taltevik.lv.ui.phone.LegendPickerActivity;
import com.taltevik.lv.ui.phone.MarkListActivity;

import java.net.ServerSocket;

import org.junit.Test;

public class SyncServiceTest extends AppTest {

	/**
	 * Read keys of the legends flagged featured, sorted and joined by spaces, for example "CITY
	 * PARK".
	 */
	private static String featured() {
		Cursor c = Host.app().getContentResolver().query(LegendContract.Legends.CONTENT_URI,
				new String[] {"legend_readkey"}, "featured=1", null, "legend_readkey");
		StringBuilder keys = new StringBuilder();
		while (c.moveToNext()) {
			keys.append(c.getString(0)).append(' ');
		}
		c.close();
		return keys.toString().trim();
	}

	/**
	 * Counts the mark rows the provider gives for one legend's read key.
	 */
	private static int marks(String readKey) {
		Cursor c = Host.app().getContentResolver().query(LegendContract.Marks.buildUriWithReadKey(readKey), null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Types the key in the picker and opens it; gives the picker. */
	private static Activity typeKey(String key) {
		Activity picker = Host.open(new Intent(Host.app(), LegendPickerActivity.class));
		((EditText) picker.findViewById(R.id.et_legend_key)).setText(key);
		picker.findViewById(R.id.btn_open_legend).performClick();
		return picker;
	}

	private static String errorTitle() {
		AlertDialog dialog = (AlertDialog) Host.dialog();
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void startStoresTheFeaturedLegendsAndKeepsThemFeaturedOnTheNextStart() {
		Host.open(new Intent(Host.app(), HomeActivity.class));
		Host.runServices();
		assertEquals("CITY PARK", featured());

		// A second start must leave the featured set as it was, neither duplicated nor cleared,
		// and CITY keeps its three marks.
		Host.open(new Intent(Host.app(), HomeActivity.class));
		Host.runServices();
		assertEquals("CITY PARK", featured());
		assertEquals(3, marks("CITY"));
	}

	@Test
	public void typedKeyShowsLoadingThenTheMarkList() {
		typeKey("FEST");
		// The progress dialog shows while the fetch waits and is gone once the services have run.
		assertTrue(Host.dialog() instanceof ProgressDialog);
		Host.runServices();
		assertNull(Host.dialog());
		Activity marks = Host.openNext();
		assertTrue(marks instanceof MarkListActivity);
		assertEquals("FEST", marks.getIntent().getStringExtra("com.taltevik.lv.extra.READKEY"));
		assertEquals(2, marks("FEST"));
	}

	@Test
	public void unknownKeyShowsLegendNotFound() {
		typeKey("NOPE");
		Host.runServices();
		assertEquals("Legend not found", errorTitle());
		// After the error no mark list is opened.
		assertNull(Host.openNext());
	}

	@Test
	public void unreachableServerShowsNetworkProblem() throws Exception {
		// With the test server stopped, HTTP goes through a proxy on a port whose ServerSocket has
		// just been closed, so nothing listens there and the picker must report a network problem.
		Host.stopServer();
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		typeKey("CITY");
		Host.runServices();
		assertEquals("Network problem", errorTitle());
	}

	@Test
	public void storedLegendFetchedAgainKeepsItsMarks() {
		// Storing CITY twice must return 200 both times and leave three marks, not six and not
		// none.
		assertEquals(200, Host.store("CITY"));
		assertEquals(200, Host.store("CITY"));
		assertEquals(3, marks("CITY"));
	}
}

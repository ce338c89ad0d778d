/*
 * Checks LegendPickerActivity. An empty key does nothing, and a scan result holding a legend link
 * or an item link opens it while other text is ignored. The test also covers the featured and
 * history sections of the legend list and removing a history entry behind a confirm dialog. List
 * rows are read back as text to compare headers and titles in the order they show.
 */
package com.taltevik.lv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.lv.AppTest;
import com.taltevik.lv.Host;
import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.ui.phone.LegendPickerActivity;
import com.taltevik.lv.ui.phone.MarkListActivity;

import org.junit.Test;

public class LegendPickerTest extends AppTest {

	private static Activity picker() {
		return Host.open(new Intent(Host.app(), LegendPickerActivity.class));
	}

	private static ListView legends(Activity picker) {
		ListFragment list = (ListFragment) ((FragmentActivity) picker).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_legends);
		return list.getListView();
	}

	/** The rows as they show: headers and legend titles. */
	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Header rows are bare TextViews and get ": ", legend rows hold a legend_title and get
			// ", ", so a list reads like "Featured: City walk, Park trail, History: ".
			TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.legend_title);
			rows.append(text.getText()).append(row instanceof TextView ? ": " : ", ");
		}
		return rows.toString();
	}

	private static int count(Uri uri) {
		Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void emptyKeyDoesNothing() {
		// Without a typed key the button shows no dialog and starts no service.
		picker().findViewById(R.id.btn_open_legend).performClick();
		assertNull(Host.dialog());
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void scannedLegendLinksOpenTheirLegendAndOtherScansAreIgnored() {
		IntentFilter scanner = new IntentFilter("com.google.zxing.client.android.SCAN");
		scanner.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers a package answering the ZXing SCAN action, so the QR button has an activity to
		// start.
		Host.installApp("com.google.zxing.client.android", scanner);
		Activity picker = picker();
		picker.findViewById(R.id.btn_qr_code).performClick();
		Intent scan = Host.nextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// The text is handed back as the result of that scan; a legend link fetches CITY and then
		// opens its mark list.
		shadowOf(picker).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "http://www.vendor-site.example/view/legend/CITY"));
		Host.runServices();
		Activity marks = Host.openNext();
		assertTrue(marks instanceof MarkListActivity);
		assertEquals("CITY", marks.getIntent().getStringExtra("com.taltevik.lv.extra.READKEY"));

		shadowOf(picker).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "http://www.vendor-site.example/view/item/CITY/CITY-2"));
		// CITY is stored by now, and the item link starts the mark list with CITY-2 as MARKKEY
		// without services being run.
		Intent item = Host.nextStartedActivity();
		assertEquals(MarkListActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("CITY-2", item.getStringExtra("com.taltevik.lv.extra.MARKKEY"));

		// Text that is neither link starts no activity and no service.
		shadowOf(picker).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "just some text"));
		assertNull(Host.nextStartedActivity());
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void featuredLegendsAreListedWithTheirIcons() {
		Host.open(new Intent(Host.app(), HomeActivity.class));
		Host.runServices();
		ListView list = legends(picker());
		// HomeActivity's start has stored the featured legends CITY and PARK, which are listed by
		// title; row 1 is the first legend under the header.
		assertEquals("Featured: City walk, Park trail, History: ", rows(list));
		ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.legend_icon);
		// The icon's bitmap must have pixel 5,5 at rgb 200,40,40.
		assertEquals(Color.rgb(200, 40, 40), ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(5, 5));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Host.runServices();
		assertTrue(Host.openNext() instanceof MarkListActivity);
	}

	@Test
	public void openedLegendIsInHistoryAndALongPressRemovesItWhenConfirmed() {
		assertEquals(200, Host.store("FEST"));
		Activity picker = picker();
		// Storing FEST alone leaves history empty; opening its mark list adds it, as a new picker
		// then shows.
		assertEquals("Featured: History: ", rows(legends(picker)));
		com.taltevik.lv.util.UIUtils.launchMarkListActivity(picker, "FEST", null);

		ListView list = legends(picker());
		assertEquals("Featured: History: Summer festival, ", rows(list));
		// Row 2 is FEST, after the two headers, and clicking it opens its mark list.
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertTrue(Host.openNext() instanceof MarkListActivity);
		// The long press is answered twice: BUTTON_NEGATIVE first, then BUTTON_POSITIVE, and the
		// rows checked after the loop show the entry gone.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 0));
			AlertDialog confirm = (AlertDialog) Host.dialog();
			assertEquals("Remove this legend?", shadowOf(confirm).getTitle().toString());
			confirm.getButton(button).performClick();
			Host.settle();
		}
		assertEquals("Featured: History: ", rows(list));
		// Removal also drops FEST's marks with their geo and time rows.
		assertEquals(0, count(LegendContract.Marks.buildUriWithReadKey("FEST")));
		assertEquals(0, count(LegendContract.Geo.buildUriWithReadKey("FEST")));
		assertEquals(0, count(LegendContract.Time.buildUriWithReadKey("FEST")));
	}
}

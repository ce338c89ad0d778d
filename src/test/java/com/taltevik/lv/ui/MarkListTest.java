/*
 * Checks MarkListActivity and MarkDetailActivity on the stored CITY legend. It covers mark order
 * and icons, icon fetching that goes on after the list is closed, and the fallback icon for bytes
 * that don't decode. It also covers the actions each row offers and starring from the detail
 * screen. Rows read back as names with the colour of one icon pixel, and actions as the titles in
 * the popup the last tap opened.
 */
package com.taltevik.lv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.taltevik.lv.AppTest;
import com.taltevik.lv.Host;
import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.ui.phone.LegendMapActivity;
import com.taltevik.lv.ui.phone.MarkDetailActivity;
import com.taltevik.lv.ui.phone.MarkListActivity;
import com.taltevik.proto.ClientServerProtocol.CSPLegend;
import com.taltevik.proto.ClientServerProtocol.CSPMark;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

public class MarkListTest extends AppTest {

	@Before
	public void storeLegend() {
		Host.store("CITY");
	}

	private static Activity markList() {
		return Host.open(new Intent(Host.app(), MarkListActivity.class).putExtra("com.taltevik.lv.extra.READKEY", "CITY"));
	}

	private static ListView list(Activity marks) {
		return ((ListFragment) ((FragmentActivity) marks).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_mark_list)).getListView();
	}

	/** The names of the rows, each with the colour of its icon. */
	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.mark_icon);
			// Pixel 5,5 of the icon with alpha masked off by 0xffffff prints as six hex digits, so
			// rgb 200,40,40 reads "c82828".
			int color = ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(5, 5);
			rows.append(((TextView) list.getChildAt(i).findViewById(R.id.mark_name)).getText())
					.append(String.format(" %06x, ", color & 0xffffff));
		}
		return rows.toString();
	}

	/** Taps the row of the list, and gives the titles of the actions that it offers. */
	private static String tap(ListView list, int row) {
		// The tap opens a PopupWindow whose content view holds one child per action, each titled
		// in tv_title.
		list.performItemClick(list.getChildAt(row), row, 0);
		ViewGroup actions = (ViewGroup) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < actions.getChildCount(); i++) {
			titles.append(((TextView) actions.getChildAt(i).findViewById(R.id.tv_title)).getText()).append(' ');
		}
		return titles.toString().trim();
	}

	private static void choose(int action) {
		PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(action).performClick();
		// Choosing an action must also dismiss the popup.
		assertFalse(popup.isShowing());
	}

	private static int star(String markKey) {
		Cursor c = Host.app().getContentResolver().query(LegendContract.Marks.buildUriWithKey(markKey),
				LegendContract.Marks.STAR_PROJECTION, null, null, null);
		c.moveToFirst();
		int star = c.getInt(0);
		c.close();
		return star;
	}

	private static void installNavigation() {
		// A package with a VIEW filter for the google.navigation scheme, so the navigation intent
		// resolves to an app.
		IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
		navigation.addCategory(Intent.CATEGORY_DEFAULT);
		navigation.addDataScheme("google.navigation");
		Host.installApp("com.example.navigation", navigation);
	}

	@Test
	public void marksAreListedStarredFirstThenByNameWithTheirFetchedIcons() {
		ContentValues starred = new ContentValues();
		starred.put("star", 1);
		// CITY-2, Harbour, is starred, so it must lead the list ahead of the name order Bakery,
		// Town hall.
		Host.app().getContentResolver().update(LegendContract.Marks.buildUriWithKey("CITY-2"), starred, null, null);
		markList();
		// The icons are fetched in the background; a list opened after that shows them.
		assertEquals("Harbour c82828, Bakery 965a28, Town hall dcb414, ", rows(list(markList())));
	}

	@Test
	public void iconsAreStillFetchedWhenTheListIsLeftFirst() throws Exception {
		// This task blocks AsyncTask's serial executor until the latch opens, so anything the list
		// queues there waits until the activity has been paused, stopped and destroyed.
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		Robolectric.buildActivity(MarkListActivity.class, new Intent(Host.app(), MarkListActivity.class)
				.putExtra("com.taltevik.lv.extra.READKEY", "CITY")).setup().pause().stop().destroy();
		// Once the queued work has run, two CITY marks must have an icon stored.
		busy.countDown();
		Host.settle();
		Cursor c = Host.app().getContentResolver().query(LegendContract.Marks.buildUriWithReadKey("CITY"),
				LegendContract.BASIC_PROJECTION, "mark_icon IS NOT NULL", null, null);
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconsThatDoNotDecodeShowTheDefaultIcon() throws Exception {
		// The same non-image bytes serve as legend and mark icon; with native graphics they fail
		// to decode, and the row shows the default icon with pixel 808080.
		ByteString notAnImage = ByteString.copyFromUtf8("not an image");
		CSPLegend legend = CSPLegend.newBuilder().setReadKey("GATES").setTitle("Gates").setIcon(notAnImage)
				.addMarks(CSPMark.newBuilder().setKey("GATES-1").setName("North gate").setIcon(notAnImage)).build();
		Host.store(legend);
		Activity marks = Host.open(new Intent(Host.app(), MarkListActivity.class).putExtra("com.taltevik.lv.extra.READKEY", "GATES"));
		assertEquals("North gate 808080, ", rows(list(marks)));
	}

	@Test
	public void aLocatedMarkOffersViewMapAndNavigateAndOthersViewOnly() {
		installNavigation();
		ListView list = list(markList());
		// Row 0, Bakery, offers only View, while row 2, Town hall, has a position and also offers
		// Map and Navigate.
		assertEquals("View", tap(list, 0));
		assertEquals("View Map Navigate", tap(list, 2));
		choose(2);
		// Navigate puts the mark's degrees into a google.navigation URI, here Town hall's
		// 59.9127,10.7461.
		assertEquals("google.navigation:q=59.9127,10.7461", Host.nextStartedActivity().getDataString());
		tap(list, 2);
		// Map starts LegendMapActivity with the tapped mark's key, CITY-1.
		choose(1);
		Intent map = Host.nextStartedActivity();
		assertEquals(LegendMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("CITY-1", map.getStringExtra("com.taltevik.lv.extra.MARKKEY"));
		tap(list, 2);
		// View opens the detail, whose WebView loads the mark's page on the mark-viewer site.
		choose(0);
		Activity detail = Host.openNext();
		assertTrue(detail instanceof MarkDetailActivity);
		WebView page = (WebView) detail.findViewById(R.id.webview);
		assertEquals("http://www.mark-viewer.example/v/i/CITY-1", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void detailNavigatesToTheMarkAndStarsAndUnstarsIt() {
		installNavigation();
		Activity detail = Host.open(new Intent(Host.app(), MarkDetailActivity.class)
				.putExtra("com.taltevik.lv.extra.READKEY", "CITY").putExtra("com.taltevik.lv.extra.MARKKEY", "CITY-2"));
		Menu menu = shadowOf(detail).getOptionsMenu();
		// Harbour has a position, so Map this is visible and Navigate here gives its
		// 59.907,10.735.
		assertTrue(menu.findItem(R.id.menu_map_this).isVisible());
		assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_navigate_here));
		assertEquals("google.navigation:q=59.907,10.735", Host.nextStartedActivity().getDataString());

		// Unstarred, only the hollow star shows; clicking it sets star to 1 at once, and after
		// Host.settle the menu shows the solid star instead.
		assertTrue(menu.findItem(R.id.menu_star_hollow).isVisible());
		assertFalse(menu.findItem(R.id.menu_star_solid).isVisible());
		shadowOf(detail).clickMenuItem(R.id.menu_star_hollow);
		assertEquals(1, star("CITY-2"));
		Host.settle();
		menu = shadowOf(detail).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_star_solid).isVisible());
		assertFalse(menu.findItem(R.id.menu_star_hollow).isVisible());
		// The next started screen is a mark list, now headed by the starred Harbour.
		Activity marks = Host.openNext();
		assertEquals("Harbour", ((TextView) list(marks).getChildAt(0).findViewById(R.id.mark_name)).getText());

		// The solid star sets star back to 0.
		shadowOf(detail).clickMenuItem(R.id.menu_star_solid);
		assertEquals(0, star("CITY-2"));
	}
}

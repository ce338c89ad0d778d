/*
 * Checks where HomeActivity sends the user. A launcher start stays on home, and links to the
 * vendor site lead through the picker to a legend's mark list or to a mark's detail. A link of
 * another host starts nothing. A fresh start resumes the last viewed legend and mark while they
 * are recent enough. Each chain is followed with Host.openNext, one screen at a time.
 */
package com.taltevik.lv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.taltevik.lv.AppTest;
import com.taltevik.lv.Host;
import com.taltevik.lv.R;
import com.taltevik.lv.ui.phone.LegendPickerActivity;
import com.taltevik.lv.ui.phone.MarkDetailActivity;
import com.taltevik.lv.ui.phone.MarkListActivity;
import com.taltevik.lv.util.AppPersistentStatesKeeper;

import org.junit.Test;

public class HomeActivityTest extends AppTest {

	private static Activity openLink(String url) {
		// No class is set, so which activity takes the link is left to intent resolution, as for a
		// link from a browser.
		return Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void launcherShowsHomeWhoseButtonOpensThePicker() {
		Activity home = Host.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Host.app().getPackageName()));
		assertTrue(home instanceof HomeActivity);
		assertEquals("Legend Viewer", home.getActionBar().getTitle());
		Host.runServices();
		// Even after the services have run, home has started no other screen.
		assertNull(Host.nextStartedActivity());

		home.findViewById(R.id.home_btn_view_legend).performClick();
		assertTrue(Host.openNext() instanceof LegendPickerActivity);
	}

	@Test
	public void itemLinkEndsOnThatMarkOfALegendNotStoredBefore() {
		// CITY isn't stored beforehand, so the path runs through the picker and a fetch to the
		// mark list, then to the detail of CITY-1 titled with the mark's name.
		openLink("http://www.vendor-site.example/view/item/CITY/CITY-1");
		Activity picker = Host.openNext();
		assertTrue(picker instanceof LegendPickerActivity);
		Host.runServices();
		assertTrue(Host.openNext() instanceof MarkListActivity);
		Activity detail = Host.openNext();
		assertTrue(detail instanceof MarkDetailActivity);
		assertEquals("CITY-1", detail.getIntent().getStringExtra("com.taltevik.lv.extra.MARKKEY"));
		assertEquals("Town hall", detail.getActionBar().getTitle());
	}

	@Test
	public void legendAndEventLinksOpenTheLegend() {
		// Both the legend path and the event path must end on PARK's mark list.
		for (String url : new String[] {"http://www.vendor-site.example/view/legend/PARK", "http://www.vendor-site.example/event/PARK"}) {
			openLink(url);
			Host.openNext();
			Host.runServices();
			Activity marks = Host.openNext();
			assertTrue(marks instanceof MarkListActivity);
			assertEquals("Park trail", marks.getActionBar().getTitle());
		}
	}

	@Test
	public void linkOfAnotherHostLeavesHomeAlone() {
		// The class is set so that HomeActivity receives the link despite its foreign host; it
		// must ignore the link and start nothing.
		Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.other.example/view/legend/PARK"))
				.setClass(Host.app(), HomeActivity.class));
		assertNull(Host.nextStartedActivity());
	}

	@Test
	public void startReturnsToTheLegendWithinThreeHoursAndTheMarkWithinFifteenMinutes() {
		Host.store("CITY");
		long now = System.currentTimeMillis();
		// With the legend viewed 2 hours ago, inside three hours, and the mark 20 minutes ago,
		// past fifteen minutes, a start reopens the picker and mark list but no detail.
		AppPersistentStatesKeeper.getAppPersistentStatesKeeper(Host.app()).edit()
				.putString("last_viewed_legend", "CITY").putLong("last_viewed_legend_time", now - 2 * 3600000L)
				.putString("last_viewed_mark", "CITY-2").putLong("last_viewed_mark_time", now - 20 * 60000L).commit();
		Host.open(new Intent(Host.app(), HomeActivity.class));
		Activity picker = Host.openNext();
		assertEquals("CITY", picker.getIntent().getStringExtra("com.taltevik.lv.extra.READKEY"));
		assertTrue(Host.openNext() instanceof MarkListActivity);
		assertNull(Host.openNext());

		// Recording the mark again gives it a fresh time, so the next start goes on to the detail
		// of CITY-2.
		AppPersistentStatesKeeper.setLastViewedMark(Host.app(), "CITY", "CITY-2");
		Host.open(new Intent(Host.app(), HomeActivity.class));
		Host.openNext();
		Host.openNext();
		Activity detail = Host.openNext();
		assertEquals("CITY-2", detail.getIntent().getStringExtra("com.taltevik.lv.extra.MARKKEY"));

		// At 4 hours and 16 minutes both windows have passed, so home starts nothing.
		AppPersistentStatesKeeper.getAppPersistentStatesKeeper(Host.app()).edit()
				.putLong("last_viewed_legend_time", now - 4 * 3600000L).putLong("last_viewed_mark_time", now - 16 * 60000L).commit();
		Host.open(new Intent(Host.app(), HomeActivity.class));
		assertNull(Host.nextStartedActivity());
	}
}

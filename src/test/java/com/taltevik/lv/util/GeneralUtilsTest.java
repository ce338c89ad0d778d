/*
 * Checks that a launch URL whose path is /view/item/ followed by one or two keys gives a Bundle
 * holding those keys, whatever its host, and that any other path gives null.
 */
package com.taltevik.lv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bundle is an Android class, so the test needs Robolectric to run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralUtilsTest {

	@Test
	public void legendLinksGiveTheirKeysAndOtherLinksNothing() {
		Bundle item = GeneralUtils.extractBundleFromLaunchIntentURL("http://127.0.0.1/view/item/RK/MK");
		assertEquals("RK", item.getString("com.taltevik.lv.extra.READKEY"));
		assertEquals("MK", item.getString("com.taltevik.lv.extra.MARKKEY"));

		Bundle shortItem = GeneralUtils.extractBundleFromLaunchIntentURL("http://www.vendor-site.example/view/item/RK");
		assertEquals("RK", shortItem.getString("com.taltevik.lv.extra.READKEY"));
		// With only one key, the mark extra is absent rather than empty.
		assertFalse(shortItem.containsKey("com.taltevik.lv.extra.MARKKEY"));

		// Other paths give null, not an empty Bundle.
		assertNull(GeneralUtils.extractBundleFromLaunchIntentURL("http://www.vendor-site.example/about/RK"));
		assertNull(GeneralUtils.extractBundleFromLaunchIntentURL("http://www.vendor-site.example/"));
	}
}

/*
 * Checks DLResponseCache installed as the JVM-wide java.net ResponseCache. A page fetched once
 * comes back the same without a new request to the test server. A second cache instance answers it
 * from the row kept by the cache-entries content provider. Each test installs the cache with
 * ResponseCache.setDefault, and the @After step clears it.
 */
package com.taltevik.lv.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.taltevik.lv.AppTest;
import com.taltevik.lv.Host;
import com.taltevik.lv.provider.CacheContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

public class DLResponseCacheTest extends AppTest {
	private static final String PAGE = "http://www.mark-viewer.example/v/i/CITY-1";

	@After
	public void removeCache() {
		// ResponseCache is static state shared by every test in the run, so a cache left set would
		// answer later tests' requests from pages stored here.
		ResponseCache.setDefault(null);
	}

	/** The body and the Content-Type of a GET. */
	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		// Status, Content-Type and body are joined with spaces, so one assertEquals compares all
		// three, and a cached reply must match the network reply in each.
		return connection.getResponseCode() + " " + connection.getHeaderField("Content-Type") + " " + body;
	}

	@Test
	public void responsesAreServedFromMemoryThenFromCacheDb() throws Exception {
		ResponseCache.setDefault(new DLResponseCache(Host.app()));
		String page = get(PAGE);
		assertEquals("200 text/html; charset=utf-8 <html><body><h1>Town hall</h1></body></html>", page);
		// The server's request count before the repeat fetch; the same count afterwards shows the
		// repeat never reached the server.
		int asked = Host.server.requests();
		assertEquals(page, get(PAGE));
		assertEquals(asked, Host.server.requests());

		get("http://www.mark-viewer.example/v/i/CITY-2");
		// Exactly one row for the first URL shows the page was stored once and not once per fetch.
		Cursor c = Host.app().getContentResolver().query(CacheContract.CacheEntries.CONTENT_URI,
				new String[] {"_id"}, "entry_url=?", new String[] {PAGE}, null);
		assertEquals(1, c.getCount());
		c.close();

		// A new DLResponseCache replaces the first; the unchanged request count then shows the
		// page comes from what was stored, not from the server.
		ResponseCache.setDefault(new DLResponseCache(Host.app()));
		asked = Host.server.requests();
		assertEquals(page, get(PAGE));
		assertEquals(asked, Host.server.requests());
	}

	@Test
	public void cachedConnectionConnectsAndItsDisconnectRemovesTheCache() throws Exception {
		ResponseCache.setDefault(new DLResponseCache(Host.app()));
		DLCachedConnection connection = new DLCachedConnection(new URL(PAGE));
		connection.connect();
		assertFalse(connection.usingProxy());
		connection.disconnect();
		// Disconnecting a DLCachedConnection is expected to clear the default cache, leaving null.
		assertNull(ResponseCache.getDefault());
	}
}

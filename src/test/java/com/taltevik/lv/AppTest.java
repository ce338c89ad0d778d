package com.taltevik.lv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test under Robolectric with the stand-in server as the app's servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() throws Exception {
		Host.startServer();
	}

	@After
	public void stopServer() {
		Host.stopServer();
	}
}

package com.taltevik.lv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, from the launcher or from a link given as -Dstart.url, runs
 * what it starts and writes a picture of each screen that it reaches to target/screens/. Not part
 * of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.startServer();
		String url = System.getProperty("start.url", "");
		Intent intent = url.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		Activity activity = Host.open(intent);
		for (int step = 1; activity != null && step <= 10; step++) {
			Host.runServices();
			File png = new File("target/screens/" + step + "-" + activity.getClass().getSimpleName() + ".png");
			Host.screen(activity, png);
			System.out.println(activity.getClass().getName() + " \"" + activity.getActionBar().getTitle() + "\" -> " + png);
			activity = Host.openNext();
		}
		Host.stopServer();
	}
}

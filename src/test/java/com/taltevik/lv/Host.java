package com.taltevik.lv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.taltevik.lv.stub.StubServer;
import com.taltevik.proto.ClientServerProtocol.CSPLegend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the part of the phone for the app under Robolectric: the stand-in server as the proxy of
 * the app's hosts, the start of the activities and services that the app starts, and pictures of
 * its screens.
 */
public final class Host {
	public static StubServer server;
	private static org.robolectric.android.controller.ActivityController<? extends Activity> top;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in server and points the app's hosts at it. */
	public static StubServer startServer() throws IOException {
		server = new StubServer(StubServer.DATA, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public static void stopServer() {
		top = null;
		if (server != null) {
			server.stop();
			server = null;
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Fetches and stores a legend through SyncService, as a typed key does; gives its result code. */
	public static int store(String readKey) {
		final int[] result = {0};
		Intent intent = new Intent(app(), com.taltevik.lv.service.SyncService.class)
				.setAction("com.taltevik.lv.intent.action.GET")
				.putExtra("com.taltevik.lv.extra.READKEY", readKey)
				.putExtra("com.taltevik.lv.extra.RESULT_RECEIVER", new android.os.ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
						result[0] = resultCode;
					}
				});
		app().startService(intent);
		runServices();
		return result[0];
	}

	/** Stores a legend message through CSPLegendHandler, as the app stores a fetched legend. */
	public static void store(CSPLegend legend) throws IOException {
		new CSPLegendHandler().decodeAndApply(new ByteArrayInputStream(legend.toByteArray()), app().getContentResolver());
	}

	/** Installs another app with one activity that takes the intents of the filter. */
	public static void installApp(String packageName, android.content.IntentFilter filter) {
		android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Starts the activity that the intent resolves to, as the system would, and shows it. */
	public static Activity open(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new IllegalArgumentException("No activity of the app takes " + intent);
		}
		try {
			Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			// The activity on top pauses as the new one comes up.
			if (top != null && !top.get().isFinishing()) {
				top.pause();
			}
			top = Robolectric.buildActivity(cls, intent).setup();
			settle();
			return top.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next intent that the app started for an activity, or null. */
	public static Intent nextStartedActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Opens the next activity of the app that it started, or gives null; other apps' are left. */
	public static Activity openNext() {
		Intent intent;
		while ((intent = nextStartedActivity()) != null) {
			if (intent.getComponent() != null && app().getPackageName().equals(intent.getComponent().getPackageName())) {
				return open(intent);
			}
			System.out.println("left to another app: " + intent);
		}
		return null;
	}

	/** Runs each service that the app started, one after another, as IntentService does. */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(IntentService.class);
				IntentService service = Robolectric.buildService(cls, intent).create().get();
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
				service.onDestroy();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			settle();
		}
	}

	/** Waits until the main thread and the background tasks of the app have nothing left to do. */
	public static void settle() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(
				ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
				"THREAD_POOL_EXECUTOR");
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = tasks.getActiveCount() + tasks.getQueue().size()
					+ loaders.getActiveCount() + loaders.getQueue().size() > 0;
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The dialog on top, or null when none shows. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Writes a PNG of the activity's window, with the dialog or popup on top of it, if one shows. */
	public static void screen(Activity activity, File file) throws IOException {
		settle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = dialog();
		android.widget.PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		View top = dialog != null ? dialog.getWindow().getDecorView()
				: popup != null && popup.isShowing() ? popup.getContentView().getRootView() : null;
		if (top != null) {
			int[] at = new int[2];
			top.getLocationOnScreen(at);
			canvas.translate(dialog != null ? (decor.getWidth() - top.getWidth()) / 2f : at[0],
					dialog != null ? (decor.getHeight() - top.getHeight()) / 2f : at[1]);
			top.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

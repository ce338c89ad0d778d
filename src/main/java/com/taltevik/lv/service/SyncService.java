/*
 * Handles each intent on IntentService's worker thread with a new RemoteExecutor over a
 * proxy-aware HTTP client and the content resolver. The featured action only logs a failure. The
 * single-legend action always sends a status code and the intent's extras to the receiver that the
 * intent carries. On the calling side, ServiceResultReceiver's prepareForResult shows a progress
 * dialog, and the result dismisses it and chooses what to show.
 */
package com.taltevik.lv.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.taltevik.lv.CSPFeaturedLegendsHandler;
import com.taltevik.lv.CSPHandler;
import com.taltevik.lv.CSPLegendHandler;
import com.taltevik.lv.R;
import com.taltevik.lv.RemoteExecutor;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.lv.util.UIUtils;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * Fetches legends from the legend server in the background: the featured legends, or one legend
 * by read key, whose outcome goes to the ServiceResultReceiver of the request.
 */
public class SyncService extends IntentService {
	private static final String TAG = "SyncService";

	/** Result code of a request that could not reach the server. */
	private static final int STATUS_UNREACHABLE = -1;

	public SyncService() {
		// TAG also names the worker thread that IntentService starts.
		super(TAG);
	}

	/**
	 * Requests go through the proxy that the system's proxy settings name, if any.
	 */
	public static HttpClient getHttpClient(Context context) {
		DefaultHttpClient client = new DefaultHttpClient();
		// ProxySelector.getDefault() follows the http.proxyHost and http.proxyPort system
		// properties, so setting them redirects this client's requests.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		RemoteExecutor executor = new RemoteExecutor(getHttpClient(this), getContentResolver());
		if ("com.taltevik.lv.intent.action.GET_FEATURED".equals(intent.getAction())) {
			try {
				executor.executeGet(GeneralUtils.BASE_URL + "/l/featured", new CSPFeaturedLegendsHandler());
			} catch (IOException e) {
				Log.e(TAG, "Featured legends not fetched", e);
			}
		} else if ("com.taltevik.lv.intent.action.GET".equals(intent.getAction())) {
			String readKey = intent.getStringExtra("com.taltevik.lv.extra.READKEY");
			ResultReceiver receiver = intent.getParcelableExtra("com.taltevik.lv.extra.RESULT_RECEIVER");
			int status = HttpStatus.SC_OK;
			try {
				// Uri.encode keeps the key in one path segment: a key a b/c is sent as a%20b%2Fc.
				executor.executeGet(GeneralUtils.BASE_URL + "/l/f/" + Uri.encode(readKey), new CSPLegendHandler());
			} catch (CSPHandler.HandlerException e) {
				Log.e(TAG, "Legend " + readKey + " not fetched", e);
				status = e.getStatusCode();
			} catch (IOException e) {
				Log.e(TAG, "Legend " + readKey + " not fetched", e);
				status = STATUS_UNREACHABLE;
			}
			// The intent's own extras go back, so the receiver can read the READKEY and MARKKEY
			// that the caller put there.
			receiver.send(status, intent.getExtras());
		}
	}

	/**
	 * Shows a loading dialog over its activity while a legend is fetched, then opens the legend's
	 * mark list, or tells why it could not be fetched.
	 */
	public static class ServiceResultReceiver extends ResultReceiver {
		private final Activity mActivity;
		private ProgressDialog mLoading;

		public ServiceResultReceiver(Handler handler, Activity activity) {
			super(handler);
			mActivity = activity;
		}

		public void prepareForResult() {
			// Dismissing first keeps a second call from leaving the earlier dialog on screen.
			dismissLoading();
			mLoading = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.loading_msg), true);
		}

		public void dismissLoading() {
			if (mLoading != null && mLoading.isShowing()) {
				mLoading.dismiss();
			}
			mLoading = null;
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			// onReceiveResult runs on the handler's thread, or on the sender's when the handler is
			// null, so the dialog and activity work is posted to the UI thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					dismissLoading();
					// 200 opens the mark list, 404 a not-found dialog, -1 a network dialog, and
					// any other code a generic error.
					if (resultCode == HttpStatus.SC_OK) {
						UIUtils.launchMarkListActivity(mActivity,
								resultData.getString("com.taltevik.lv.extra.READKEY"),
								resultData.getString("com.taltevik.lv.extra.MARKKEY"));
					} else if (resultCode == HttpStatus.SC_NOT_FOUND) {
						showError(R.string.legend_not_found_title, R.string.legend_not_found_msg);
					} else if (resultCode == STATUS_UNREACHABLE) {
						showError(R.string.network_problem_title, R.string.network_problem_msg);
					} else {
						showError(R.string.generic_error_title, R.string.generic_error_msg);
					}
				}
			});
		}

		private void showError(int title, int message) {
			new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}
}

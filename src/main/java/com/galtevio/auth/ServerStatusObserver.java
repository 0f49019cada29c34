/*
 * Polls GET /api/auth with the install id and number on the main-looper handler, to learn whether
 * the server delivered the confirmation message. The first check runs after START_DELAY, and a
 * "queued" answer schedules another check. "sent" ends polling without a callback. "impossible"
 * calls onImpossible, and "failed", unknown values, bad JSON and transport errors call onFailure.
 * Any answer other than "queued" ends polling, and shutdown cancels both requests and pending
 * checks.
 */
package com.galtevio.auth;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.galtevio.CurrentInstall;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.UriHelper;
import com.galtevio.utils.CrashlyticsWrapper;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

class ServerStatusObserver {

	interface Listener {
		void onFailure();
		void onImpossible();
	}

	/**
	 * Both delays are in milliseconds.
	 */
	private static final int START_DELAY = 2000;
	private static final int RECHECK_DELAY = 2000;
	
	private static final String REQUEST_PATH = "/api/auth";

	private static final String SENT = "sent";
	private static final String QUEUED = "queued";
	private static final String FAILED = "failed";
	private static final String IMPOSSIBLE = "impossible";
	
	private static final String PARAM_INSTALL_ID = "install_id";
	private static final String PARAM_PHONE_NUMBER = "phone_number";
	private static final String PROP_STATUS = "status";

	/**
	 * A single runnable is reused, so removeCallbacksAndMessages in shutdown drops any pending
	 * recheck.
	 */
	private final Runnable checkRunnable = new Runnable(){
		@Override public void run() {
			check();
		}
	};

	private final Listener listener;
	private final String uri;
	private final HelloAsyncHttpClient client;
	private final Context context;
	private final String installId;
	private final String ownNumber;
	private final Handler mainHandler;

	private boolean isShutdown = false;

	ServerStatusObserver(Context context, HelloAsyncHttpClient client, String ownNumber, Listener listener) {
		// A private wrapper per instance, so cancelRequests in shutdown targets only this
		// observer's requests.
		this.context = new ContextWrapper(context);
		this.client = client;
		this.installId = CurrentInstall.getInstallId(context);
		this.ownNumber = ownNumber;
		this.listener = listener;

		this.uri = UriHelper.siteUrl(REQUEST_PATH);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	void start() {
		mainHandler.postDelayed(checkRunnable, START_DELAY);
	}

	void shutdown() {
		isShutdown = true;
		client.cancelRequests(context, true);
		mainHandler.removeCallbacksAndMessages(null);
	}

	private void check() {
		RequestParams params = new RequestParams();
		params.put(PARAM_INSTALL_ID, installId);
		params.put(PARAM_PHONE_NUMBER, ownNumber);
		
		client.get(context, uri, params, new HelloJsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				if (isShutdown) {
					return;
				}
				
				try {
					String serverStatus = response.getString(PROP_STATUS);
					if (SENT.equals(serverStatus)) {
						// Delivery is confirmed, so polling stops and no listener callback is
						// made.
						ServerStatusObserver.this.shutdown();
					} else if (QUEUED.equals(serverStatus)) {
						// The recheck delay counts from when the response arrives. For example,
						// first check at 2 s, answer at 2.3 s, next check at 4.3 s.
						mainHandler.postDelayed(checkRunnable, RECHECK_DELAY);
					} else if (FAILED.equals(serverStatus)) {
						listener.onFailure();
					} else if (IMPOSSIBLE.equals(serverStatus)) {
						listener.onImpossible();
					} else {
						// An unrecognized status is logged and treated like "failed".
						RuntimeException ex = new RuntimeException("Unexpected server response: " + serverStatus);
						CrashlyticsWrapper.logException(ex);
						listener.onFailure();
					}
				} catch (JSONException e) {
					CrashlyticsWrapper.logException(e);
					listener.onFailure();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				// Once shut down, a failure caused by cancelling the request is not reported.
				if (isShutdown) {
					return;
				}
				
				listener.onFailure();
			}
		});
	}
}

/*
 * Sends one POST to /api/auth with the install id, phone number and secret. The response lists the
 * allowed sender numbers and a code regex, which become a ConfirmationCodeDetector passed to the
 * listener. A partial wake lock is held from start until the response is handled or shutdown runs.
 * After shutdown, late responses are ignored.
 */
package com.galtevio.auth;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.PowerManager;

import com.galtevio.CurrentInstall;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.UriHelper;
import com.galtevio.utils.CrashlyticsWrapper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RequestConfirmation {

	private static final String JSON_FROM_NUMBERS = "from";
	private static final String JSON_CODE_REGEX = "code_regex";
	
	interface Listener {
		void onSuccess(ConfirmationCodeDetector codeDetector);
		void onError(Throwable error);
	}
	
	private static final String REQUEST_PATH = "/api/auth";
	private static final String WAKELOCK_TAG = RequestConfirmation.class.getSimpleName();

	private final Context context;
	private final Listener listener;
	private final String number;
	private final String installId;
	private final String secret;
	private final HelloAsyncHttpClient client;
	private final String authUri;
	private final PowerManager.WakeLock wakeLock;

	private boolean isShutdown = false;

	RequestConfirmation(Context context, HelloAsyncHttpClient client, String number, Listener listener) {
		// Each instance gets its own wrapper, and the same object is passed to post and to
		// cancelRequests. Cancellation is therefore keyed to this instance, not to the shared
		// service context.
		this.context = new ContextWrapper(context);
		
		this.number = number;
		this.listener = listener;
		
		installId = CurrentInstall.getInstallId(context);
		secret = CurrentInstall.getSecret(context);
		
		this.client = client;
		authUri = UriHelper.siteUrl(REQUEST_PATH);
		
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off while the request is
		// outstanding. start should be called once, since each call acquires it again.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
	}

	void start() {
		wakeLock.acquire();
		
		
		RequestParams params = new RequestParams();
		params.put("install_id", installId);
		params.put("phone_number", number);
		params.put("secret", secret);
		
		client.post(context, authUri, params, new HelloJsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				// After shutdown the wake lock has already been released, so the handler returns
				// without touching the listener.
				if (isShutdown) {
					return;
				}
				
				try {
					// A missing "from" array or "code_regex" string throws JSONException, which is
					// reported to onError.
					JSONArray fromNumbersArr = response.getJSONArray(JSON_FROM_NUMBERS);
					int numNumbers = fromNumbersArr.length();
					Collection<String> fromNumbers = new ArrayList<String>(numNumbers);
					for (int i = 0; i < numNumbers; i++) {
						fromNumbers.add(fromNumbersArr.getString(i));
					}
					String codeRegex = response.getString(JSON_CODE_REGEX);
					Pattern pattern = Pattern.compile(codeRegex);
					listener.onSuccess(new ConfirmationCodeDetector(fromNumbers, pattern));
				}	catch (JSONException e) {
					CrashlyticsWrapper.logException(e);
					listener.onError(e);
				} finally {
					// Released in finally, so the lock is freed even if the listener throws.
					releaseWakelock();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				if (isShutdown) {
					return;
				}
				
				try {
					listener.onError(e);
				} finally {
					releaseWakelock();
				}
			}
		});
	}

	void shutdown() {
		isShutdown = true;
		try {
			// Requests are cancelled with interruption allowed. The finally block frees the wake
			// lock even if cancelling throws.
			client.cancelRequests(context, true);
		} finally {
			releaseWakelock();
		}
	}

	private void releaseWakelock() {
		// The isHeld guard makes a second release harmless, for example when a response and a
		// shutdown both arrive, because releasing an unheld lock throws.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}

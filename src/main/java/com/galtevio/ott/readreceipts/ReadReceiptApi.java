/*
 * Posts the remote ids of read messages to the server, together with the install id, verified
 * number and secret. The result is reported through a three-way callback. Failures are split by
 * whether a network is currently available, so callers can choose between a timed retry and
 * waiting for connectivity.
 */
package com.galtevio.ott.readreceipts;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.mmssms.MobileNetworkHelper;
import com.galtevio.net.UriHelper;
import com.galtevio.ott.RequestUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collection;

public class ReadReceiptApi {
	private static final String PATH = "/api/ott_messages/read";
	private static final String PARAM_MESSAGE_IDS = "message_ids[]";
	private static final String PARAM_INSTALL_ID = "install_id";
	private static final String PARAM_PHONE_NUMBER = "phone_number";
	private static final String PARAM_SECRET = "secret";

	private final Context context;
	private final AsyncHttpClient client;

	public ReadReceiptApi(Context context, AsyncHttpClient client) {
		this.context = context;
		this.client = client;
	}

	public void send(Collection<String> remoteIds, final Callback callback) {
		RequestParams params = new RequestParams();
		params.put(PARAM_MESSAGE_IDS, new ArrayList<String>(remoteIds));
		params.put(PARAM_INSTALL_ID, CurrentInstall.getInstallId(context));
		params.put(PARAM_PHONE_NUMBER, CurrentInstall.getVerifiedNumber(context));
		params.put(PARAM_SECRET, CurrentInstall.getSecret(context));

		client.post(UriHelper.siteUrl(PATH), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				callback.onSuccess();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Lost verification is checked for every failure before the callback decides
				// between an ordinary failure and a network failure.
				RequestUtils.checkAndHandleLostVerification(context, error);
				if (MobileNetworkHelper.isNetworkAvailable(context)) {
					callback.onFailure();
				} else {
					callback.onNetworkFailure();
				}
			}
		});
	}

	public interface Callback {
		public void onSuccess();

		public void onFailure();

		public void onNetworkFailure();
	}
}

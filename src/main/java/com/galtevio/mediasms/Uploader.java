/*
 * Builds one multipart POST to the site's media_sms API and turns the JSON reply into a Callback.
 * The request holds the install's credentials, the optional media stream, the caption, the
 * location and the OTT recipient numbers. onSuccess receives the SMS text to send, the optional
 * in-app message id and the set of recipients the site delivered to. A request error, or a reply
 * missing the message or recipients field, ends in onFailure instead.
 */
package com.galtevio.mediasms;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.location.RawLocation;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.UriHelper;
import com.galtevio.ott.RequestUtils;
import com.galtevio.utils.CrashlyticsWrapper;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Posts a media send to the site API. The site keeps the media, answers the SMS text that holds its
 * link, and delivers the message in-app to those of the OTT numbers that are signed in. Each upload
 * ends in exactly one callback, on the calling thread's looper.
 */
class Uploader {
    interface Callback {
        /**
         * smsText is always present; ottMessageId may be null and ottRecipients may be empty.
         */
        void onSuccess(String smsText, String ottMessageId, Set<String> ottRecipients);
        void onFailure();
    }

    private static final String API_PATH = "/api/media_sms";
    private static final String PARAM_INSTALL_ID = "install_id";
    private static final String PARAM_PHONE_NUMBER = "phone_number";
    private static final String PARAM_SECRET = "secret";
    private static final String PARAM_MEDIA = "media";
    private static final String PARAM_CONTENT_TYPE = "content_type";
    private static final String PARAM_IS_TAP = "is_tap";
    private static final String PARAM_CAPTION = "caption";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_LOCATION_LABEL = "location_label";
    private static final String PARAM_RECIPIENT_NUMBERS = "recipient_phone_numbers[]";

    private static final String PROP_MESSAGE = "message";
    private static final String PROP_ID = "id";
    private static final String PROP_RECIPIENTS = "recipients";

    private final Context context;
    private final HelloAsyncHttpClient client;

    Uploader(Context context) {
        this.context = context;
        this.client = new HelloAsyncHttpClient(context);
    }

    /**
     * A null data stream sends no media, for a text with a location.
     */
    void upload(String contentType,
                InputStream data,
                boolean isTap,
                String caption,
                RawLocation location,
                String locationLabel,
                Set<String> ottNumbers,
                final Callback callback) {
        RequestParams params = new RequestParams();
        params.put(PARAM_INSTALL_ID, CurrentInstall.getInstallId(context));
        params.put(PARAM_PHONE_NUMBER, CurrentInstall.getVerifiedNumber(context));
        params.put(PARAM_SECRET, CurrentInstall.getSecret(context));
        if (data != null) {
            // The stream goes as a file part named media with the given content type, and the type
            // is also sent as a separate plain field.
            params.put(PARAM_MEDIA, data, PARAM_MEDIA, contentType);
            params.put(PARAM_CONTENT_TYPE, contentType);
        }
        // is_tap is sent on every upload, as 1 or 0.
        params.put(PARAM_IS_TAP, isTap ? "1" : "0");
        params.put(PARAM_CAPTION, caption);
        // Coordinates are sent only when a location exists, as decimal strings in degrees; for
        // example, 51.5 and -0.12 become "51.5" and "-0.12".
        if (location != null) {
            params.put(PARAM_LATITUDE, String.valueOf(location.latitude));
            params.put(PARAM_LONGITUDE, String.valueOf(location.longitude));
        }
        params.put(PARAM_LOCATION_LABEL, locationLabel);
        // add, not put, so the repeated recipient_phone_numbers[] key keeps every number instead
        // of only the last one.
        for (String number : ottNumbers) {
            params.add(PARAM_RECIPIENT_NUMBERS, number);
        }

        client.post(UriHelper.siteUrl(API_PATH), params, new HelloJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String smsText;
                String ottMessageId;
                Set<String> ottRecipients = new HashSet<String>();
                try {
                    smsText = response.getString(PROP_MESSAGE);
                    // The id is optional, and optString yields null when it is absent. message and
                    // recipients are required, and getString and getJSONArray throw JSONException
                    // when either is missing.
                    ottMessageId = response.optString(PROP_ID, null);
                    JSONArray recipients = response.getJSONArray(PROP_RECIPIENTS);
                    for (int i = 0; i < recipients.length(); i++) {
                        // A reply with recipients ["a", "b", "a"] yields the set {a, b}, because
                        // duplicates collapse.
                        ottRecipients.add(recipients.getString(i));
                    }
                } catch (JSONException e) {
                    // A malformed reply is logged and treated like a network failure, so the
                    // caller still gets exactly one callback.
                    CrashlyticsWrapper.logException(e);
                    callback.onFailure();
                    return;
                }

                callback.onSuccess(smsText, ottMessageId, ottRecipients);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Runs the shared lost-verification check on the error first, then reports the
                // failure.
                RequestUtils.checkAndHandleLostVerification(context, error);
                callback.onFailure();
            }
        });
    }
}

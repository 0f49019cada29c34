/*
 * Fetches a received media message in two HTTP steps: a GET to the site's media API, with the link
 * URL and an optional install id, returns JSON metadata, and if that JSON names a media URL a
 * second GET fetches the raw bytes. Each outcome reaches the caller through one Callback method:
 * onSuccess with the bytes (or null) plus metadata, onSaveAsSms for a 404 from the API, or
 * onFailure for bad JSON and any other error.
 */
package com.galtevio.mediasms;

import android.content.Context;

import com.galtevio.location.RawLocation;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.UriHelper;
import com.galtevio.utils.CrashlyticsWrapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

class Downloader {
    interface Callback {
        void onSuccess(
                byte[] imageData, String contentType, boolean isTap, String caption, RawLocation location);
        void onSaveAsSms();
        void onFailure();
    }

    private static final String API_PATH = "/api/media_sms";
    private static final String PARAM_URL = "url";
    private static final String PARAM_INSTALL_ID = "install_id";

    private static final String PROP_URL = "url";
    private static final String PROP_CONTENT_TYPE = "content_type";
    private static final String PROP_IS_TAP = "is_tap";
    private static final String PROP_CAPTION = "caption";
    private static final String PROP_LOCATION = "location";
    private static final String PROP_LOCATION_LATITUDE = "latitude";
    private static final String PROP_LOCATION_LONGITUDE = "longitude";

    /**
     * A 404 from the media API routes to onSaveAsSms instead of onFailure.
     */
    private static final int SAVE_AS_SMS_STATUS_CODE = 404;

    private final AsyncHttpClient client;
    private final String mediaSmsUri;

    Downloader(Context ctx) {
        client = new HelloAsyncHttpClient(ctx.getApplicationContext());
        mediaSmsUri = UriHelper.siteUrl(API_PATH);
    }

    void download(final String linkUri, String installId, final Callback callback) {
        RequestParams params = new RequestParams();
        params.add(PARAM_URL, linkUri);
        // The install id is sent only when known; the link URL is always sent.
        if (installId != null) {
            params.add(PARAM_INSTALL_ID, installId);
        }

        client.get(mediaSmsUri, params, new HelloJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject rootResponse) {
                String dataUri;
                String contentType;
                boolean isTap;
                String caption;
                RawLocation location;
                try {
                    // The media URL is optional; null marks a message with no media, which skips
                    // the second request.
                    dataUri = rootResponse.optString(PROP_URL, null);

                    // The content type is required: if it is missing, getString throws and the
                    // download fails through the catch below.
                    contentType = rootResponse.getString(PROP_CONTENT_TYPE);
                    isTap = rootResponse.optBoolean(PROP_IS_TAP, false);
                    caption = rootResponse.optString(PROP_CAPTION, null);

                    // get raw location out of JSON if available
                    if (!rootResponse.isNull(PROP_LOCATION)) {
                        // Reached only when location is present and not JSON null; an object
                        // missing latitude or longitude throws and fails the whole download.
                        JSONObject obj = rootResponse.getJSONObject(PROP_LOCATION);
                        double latitude = obj.getDouble(PROP_LOCATION_LATITUDE);
                        double longitude = obj.getDouble(PROP_LOCATION_LONGITUDE);
                        location = new RawLocation(latitude, longitude);
                    } else {
                        location = null;
                    }
                } catch (JSONException e) {
                    CrashlyticsWrapper.logException(e);
                    callback.onFailure();
                    return;
                }

                if (dataUri != null) {
                    downloadData(
                            dataUri,
                            contentType,
                            isTap,
                            caption,
                            location,
                            callback);
                } else {
                    // No image, still want to create and store MMS record
                    callback.onSuccess(null, contentType, isTap, caption, location);
                }
            }

            public void onFailure(Throwable error, String content) {
                // Only an HTTP status error can carry the save-as-SMS code; network errors and
                // every other status end in onFailure.
                if (error instanceof HttpResponseException) {
                    HttpResponseException hre = (HttpResponseException) error;
                    int statusCode = hre.getStatusCode();

                    if (SAVE_AS_SMS_STATUS_CODE == statusCode) {
                        callback.onSaveAsSms();
                        return;
                    }
                }

                callback.onFailure();
            }
        });
    }

    /**
     * The ".*" pattern lets any response content type through, so the bytes are passed on however
     * the server labels them; the content type given to the callback is the one from the JSON, not
     * from this response.
     */
    private void downloadData(
            String dataUri,
            final String contentType,
            final boolean isTap,
            final String caption,
            final RawLocation location,
            final Callback callback)
    {
        // Get image data
        client.get(dataUri, new BinaryHttpResponseHandler(new String[] {".*"}) {
            @Override
            public void onSuccess(int statusCode, byte[] imageData) {
                callback.onSuccess(imageData, contentType, isTap, caption, location);
            }

            // Any failure of the media fetch, a 404 included, is reported as a plain failure.
            public void onFailure(Throwable error, String content) {
                callback.onFailure();
            }
        });
    }
}

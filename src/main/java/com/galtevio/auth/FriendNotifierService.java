package com.galtevio.auth;

import android.content.Context;
import android.content.Intent;

import com.galtevio.CurrentInstall;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.UriHelper;
import com.galtevio.utils.UnboundService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Tells the backend that the number this install just confirmed has joined, so that the server
 * can let the installs that know the number hear of it. Stops when the request is done.
 */
public class FriendNotifierService extends UnboundService {

    private static final String PATH = "/api/friends/joined";

    public static Intent newIntent(Context context) {
        return new Intent(context, FriendNotifierService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        RequestParams params = new RequestParams();
        params.put("install_id", CurrentInstall.getInstallId(this));
        params.put("phone_number", CurrentInstall.getVerifiedNumber(this));
        params.put("secret", CurrentInstall.getSecret(this));
        new HelloAsyncHttpClient(this).post(UriHelper.siteUrl(PATH), params, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}

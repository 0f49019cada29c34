package com.galtevio.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the Play Store.
 */
public class PlayStoreUtils {

    /**
     * The store id of the app, as in {@link com.galtevio.Manifest}.
     */
    private static final String APP_ID = "com.galtevio.hello";

    public static Intent createIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_ID));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}

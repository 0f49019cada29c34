package com.galtevio.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * A wrapper for Crashlytics, contain functionality to log exceptions and set string keys
 *
 */
public class CrashlyticsWrapper {
    @SuppressWarnings("unused")
    private static final String TAG = CrashlyticsWrapper.class.getSimpleName();

    /**
     * Starts Crashlytics; the methods below forward to it without checking that this ran.
     */
    public static void init(Context appContext) {
        Crashlytics.start(appContext);
    }

    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    /**
     * The key-value pair is attached to later crash reports.
     */
    public static void setString(String key, String value) {
        Crashlytics.setString(key, value);
    }
}

/*
 * Static wrappers that forward activity start/stop and screen-view hits to the EasyTracker
 * instance for the given Context, so callers never keep a tracker themselves.
 */
package com.galtevio.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GoogleAnalyticsTracker {
    public static void trackActivityStart(Activity activity) {
        EasyTracker.getInstance(activity).activityStart(activity);
    }

    public static void trackActivityStop(Activity activity) {
        EasyTracker.getInstance(activity).activityStop(activity);
    }

    public static void trackScreenView(Context context, String screenName) {
        EasyTracker analyticsTracker = EasyTracker.getInstance(context);
        // The "&cd" field carries the screen name on the app-view hit built by MapBuilder.
        analyticsTracker.send(MapBuilder.createAppView().set("&cd", screenName).build());
    }
}

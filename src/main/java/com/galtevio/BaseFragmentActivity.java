package com.galtevio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.galtevio.utils.ThemeUtils;

/**
 * Base of the app's activities: applies the day or night theme before any view is made, keeps an
 * analytics session open while visible, and tracks whether it (and so the app) is in the
 * foreground.
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Sent locally on every resume: the app came to the front (PopoverService then hides).
     */
    public static final String ACTION_APP_FOREGROUNDED = "com.galtevio.hello.intent.action.APP_FOREGROUNDED";

    /**
     * True while one of the app's activities is resumed.
     */
    private static boolean isInForeground = false;

    private boolean paused = true;

    public static boolean getIsInForeground() {
        return isInForeground;
    }

    /**
     * Opens an analytics session; services and receivers call it for the time they run.
     */
    public static void startFlurryAgent(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void stopFlurryAgent(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startFlurryAgent(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        isInForeground = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APP_FOREGROUNDED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        isInForeground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopFlurryAgent(this);
    }

    /**
     * False from onResume (so already in onResumeFragments) until onPause.
     */
    public boolean isPaused() {
        return paused;
    }
}

/*
 * Starts the Leanplum session, tracks events and serves boolean experiment flags, caching treated
 * values in SharedPreferences. start must run first: it registers the @Variable fields, times the
 * session start as a Flurry event, and on response sets variablesLoaded, then runs and clears the
 * queued callbacks. Before that, addOnSessionStartedCallback queues callbacks, and
 * getBooleanAndTreatIfLoaded falls back to the value stored at the last treatment. Once loaded,
 * that method logs a treatment event and stores the value, so isTreated reports whether a user
 * ever received the experiment.
 */
package com.galtevio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.galtevio.R;
import com.leanplum.Leanplum;
import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.StartCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LeanplumHelper {

    private static final String EVENT_TREATMENT_PREFIX = "Treatment: ";

    public static final String EXPERIMENT_SHORT_TAPCAM = "short tapcam";
    public static final String EXPERIMENT_TAPCAM_CAPTIONS = "TapCam captions";
    public static final String EXPERIMENT_AUTOTAP = "autotap";

    public static final String MESSAGE_SENT = "Message sent";
    public static final String MESSAGE_RECEIVED = "Message received";
    public static final String INVITES_SENT = "Invites sent";

    private static final String LEANPLUM_FLURRY_TIMER_ID = "Leanplum fetching data";
    private static final String SUCCESS = "success";
    /**
     * Callbacks waiting for the session response. Because this is a HashSet, adding the same
     * callback twice runs it only once.
     */
    private static final Set<Callback> onSessionStartedCallbacks = new HashSet<>();

    @Variable
    public static boolean shortTapcamDuration = false;
    @Variable
    public static boolean tapCamCaptions = false;
    @Variable
    public static boolean autotap = false;

    /**
     * Set to true only in the start response, even when success is false, and never reset.
     */
    private static boolean variablesLoaded = false;

    public static void addOnSessionStartedCallback(Callback callback) {
        // Once loaded, the callback runs right away on the caller's thread instead of being
        // queued.
        if (variablesLoaded) {
            callback.onSessionStarted();
        } else {
            onSessionStartedCallbacks.add(callback);
        }
    }

    public static void removeOnSessionStartedCallback(Callback callback) {
        onSessionStartedCallbacks.remove(callback);
    }

    public static void logEvent(String eventName) {
        Leanplum.track(eventName);
    }

    public static void logEvent(String eventName, Map<String, String> values) {
        Leanplum.track(eventName, values);
    }

    public static boolean getBooleanAndTreatIfLoaded(Context context, String experimentName, boolean experimentValue) {
        SharedPreferences preferences = getExperimentPrefs(context);
        if (variablesLoaded()) {
            logEvent(EVENT_TREATMENT_PREFIX + experimentName);
            // For example, when loaded with value true for "autotap", this logs "Treatment:
            // autotap" and stores autotap=true.
            preferences.edit().putBoolean(experimentName, experimentValue).apply();
        } else if (preferences.contains(experimentName)) {
            // Only update the value of this experiment if we've treated the user before.
            experimentValue = preferences.getBoolean(experimentName, false);
        }
        // When not loaded and never treated, the passed value is returned unchanged.
        return experimentValue;
    }

    public static boolean isTreated(Context context, String experimentName) {
        return getExperimentPrefs(context).contains(experimentName);
    }

    public static void start(Context context) {
        // Registers this class's @Variable fields with Leanplum before the session starts.
        Parser.parseVariablesForClasses(LeanplumHelper.class);

        String appId = context.getString(R.string.config_leanplum_app_id);
        String accessKey = context.getString(R.string.config_leanplum_access_key);

        final boolean isRelease = context.getResources().getBoolean(R.bool.config_is_release);
        if (isRelease) {
            Leanplum.setAppIdForProductionMode(appId, accessKey);
        } else {
            Leanplum.setAppIdForDevelopmentMode(appId, accessKey);
        }

        // Passing true makes this a timed Flurry event; onResponse ends it and attaches the
        // success flag.
        FlurryAgent.logEvent(LEANPLUM_FLURRY_TIMER_ID, true);
        Leanplum.start(context, new StartCallback() {
            @Override
            public void onResponse(boolean success) {
                Map<String, String> params = new HashMap<>(1);
                params.put(SUCCESS, String.valueOf(success));
                FlurryAgent.endTimedEvent(LEANPLUM_FLURRY_TIMER_ID, params);
                variablesLoaded = true;
                if (!onSessionStartedCallbacks.isEmpty()) {
                    for (Callback callback : onSessionStartedCallbacks) {
                        callback.onSessionStarted();
                    }
                    // Clearing the set after the loop keeps late removals from affecting this run.
                    onSessionStartedCallbacks.clear();
                }
            }
        });

        FlurryAgent.logEvent("Leanplum started");
    }

    private static SharedPreferences getExperimentPrefs(Context context) {
        return context.getSharedPreferences("leanplum_experiment_treatments", Context.MODE_PRIVATE);
    }

    /**
     * Reflects only whether the start response has arrived, not whether it succeeded.
     */
    public static boolean variablesLoaded() {
        return variablesLoaded;
    }

    public interface Callback {
        void onSessionStarted();
    }
}

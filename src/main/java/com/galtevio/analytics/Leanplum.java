/*
 * Wraps the Leanplum SDK and keeps each device on a stable experiment treatment. start registers
 * the annotated variable fields, starts a session, and times the startup with a Flurry timed
 * event. When the response arrives, it marks the session as started, records whether it succeeded,
 * and runs the queued callbacks. The get...AndTreatIfUpdated methods save the current value to a
 * private preferences file only after a successful session. Otherwise they fall back to the last
 * saved value, so a failed fetch keeps the previous treatment.
 */
package com.galtevio.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.StartCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Leanplum {
    private static final String LEANPLUM_FLURRY_TIMER_ID = "Leanplum fetching data";
    private static final String EVENT_TREATMENT_PREFIX = "Treatment: ";
    private static final String SUCCESS = "success";

    public interface Callback {
        void onSessionStarted();
    }

    public static final String EXPERIMENT_LOCATION_TEXT_MAP_LANGUAGE = "Location text map language";
    public static final String EXPERIMENT_REMOVE_INVITE_CONFIRMATION = "Remove invite confirmation dialog";

    /**
     * Parser.parseVariablesForClasses in start registers these annotated fields with the SDK.
     */
    @Variable
    public static boolean locationTextMapLanguage = false;

    @Variable
    public static boolean removeInviteConfirmation = false;

    public static final String INVITES_SENT = "Invites sent";
    public static final String MEDIA_SMS_LINK_SENT = "Media sms link sent";
    public static final String MEDIA_SMS_LINK_NUMBER_SENT_TO = "number sent to";
    public static final String MESSAGE_SENT = "Message sent";
    public static final String MESSAGE_RECEIVED = "Message received";

    /**
     * Turns true only inside the start response; until then addOnSessionStartedCallback queues
     * callbacks instead of running them.
     */
    private static boolean started = false;
    private static final Set<Callback> onSessionStartedCallbacks = new HashSet<>();

    /**
     * After the session has started, the callback runs at once on the caller's thread. Before
     * that, it goes into a set, so adding the same callback twice before start runs it only once.
     */
    public static void addOnSessionStartedCallback(Callback callback) {
        if (started) {
            callback.onSessionStarted();
        } else {
            onSessionStartedCallbacks.add(callback);
        }
    }

    /**
     * Only affects callbacks still queued; a callback that has already run is not undone.
     */
    public static void removeOnSessionStartedCallback(Callback callback) {
        onSessionStartedCallbacks.remove(callback);
    }

    public static void logEvent(final String event) {
        com.leanplum.Leanplum.track(event);
    }

    public static void logEvent(final String event, final Map<String, String> params){
        com.leanplum.Leanplum.track(event, params);
    }

    /**
     * There are three cases. If the session succeeded, it logs "Treatment: <name>", saves the
     * passed value and returns it. If not, it returns the saved value when one exists, and
     * otherwise the passed value, unsaved. For example, with true saved from an earlier launch and
     * a failed start now, passing false returns true.
     */
    public static boolean getBooleanAndTreatIfUpdated(Context context, String experimentName, boolean treatmentBoolean) {
        SharedPreferences prefs = getExperimentPrefs(context);
        if (variablesUpdated()) {
            Leanplum.logEvent(EVENT_TREATMENT_PREFIX + experimentName);
            prefs.edit().putBoolean(experimentName, treatmentBoolean).apply();
            return treatmentBoolean;
        }
        // contains is needed because getBoolean's default of false cannot tell a saved false from
        // no entry.
        if (prefs.contains(experimentName)) {
            return prefs.getBoolean(experimentName, false);
        }
        return treatmentBoolean;
    }

    /**
     * Returns false both when nothing is saved and when false was saved; isTreated tells the two
     * apart.
     */
    public static boolean getBooleanIfTreated(Context context, String experimentName) {
        return getExperimentPrefs(context).getBoolean(experimentName, false);
    }

    /**
     * Same three cases as the boolean version, with a saved 0 told apart from a missing entry by
     * contains.
     */
    public static int getIntAndTreatIfUpdated(Context context, String experimentName, int treatmentInt) {
        SharedPreferences prefs = getExperimentPrefs(context);
        if (variablesUpdated()) {
            Leanplum.logEvent(EVENT_TREATMENT_PREFIX + experimentName);
            prefs.edit().putInt(experimentName, treatmentInt).apply();
            return treatmentInt;
        }
        if (prefs.contains(experimentName)) {
            return prefs.getInt(experimentName, 0);
        }
        return treatmentInt;
    }

    public static int getIntIfTreated(Context context, String experimentName) {
        return getExperimentPrefs(context).getInt(experimentName, 0);
    }

    /**
     * True once any get...AndTreatIfUpdated call has saved a value under this name, whatever its
     * type.
     */
    public static boolean isTreated(Context context, String experimentName) {
        return getExperimentPrefs(context).contains(experimentName);
    }

    public static void start(Context context) {
        Parser.parseVariablesForClasses(Leanplum.class);
        com.leanplum.Leanplum.setAppIdForProductionMode("YOUR_LEANPLUM_APP_ID", "YOUR_LEANPLUM_PRODUCTION_KEY");
        // The true flag makes this a timed event; onResponse ends it with a success parameter,
        // measuring how long the session took to start.
        FlurryAgent.logEvent(LEANPLUM_FLURRY_TIMER_ID, true);
        com.leanplum.Leanplum.start(context, new StartCallback() {
            @Override
            public void onResponse(boolean success) {
                Map<String, String> parameters = new HashMap<>(1);
                parameters.put(SUCCESS, String.valueOf(success));
                FlurryAgent.endTimedEvent(LEANPLUM_FLURRY_TIMER_ID, parameters);

                // Both flags are set before the callbacks run, so the callbacks see started and
                // the final variablesUpdated value.
                started = true;
                variablesUpdated = success;

                if (!onSessionStartedCallbacks.isEmpty()) {
                    for (Callback callback : onSessionStartedCallbacks) {
                        callback.onSessionStarted();
                    }
                    // Queued callbacks run once and are dropped; since started is now true, later
                    // ones run immediately instead.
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
     * Stays false until the start response, and also when that response reports failure, so the
     * get methods then read saved values.
     */
    private static boolean variablesUpdated = false;

    public static boolean variablesUpdated() {
        return variablesUpdated;
    }
}

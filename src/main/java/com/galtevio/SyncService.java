/*
 * Keeps the device's registration with the server current by posting install, referral, secret and
 * GCM data to /api/sync and applying the reply. Callers use syncIfNeeded, which reports failure
 * when offline or within five minutes of a failed sync, and otherwise starts the service only when
 * there is no install id, the GCM registration needs work, or the last success is over twelve
 * hours old. The service builds the request on a background thread and posts the HTTP call back to
 * the thread that started it. On reply it saves the install id, update wall state, winning
 * treatments and timestamps. Static syncing and listener state is shared between the static entry
 * points and the instance callbacks, and each registered listener gets at most one callback before
 * it is cleared.
 */
package com.galtevio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galtevio.analytics.Experiment;
import com.galtevio.analytics.SourceLinks;
import com.galtevio.appupdate.WallOffActivity;
import com.galtevio.gcm.GcmRegistration;
import com.galtevio.googleplay.GooglePlayAvailability;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MobileNetworkHelper;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.PhoneNumberHash;
import com.galtevio.net.UriHelper;
import com.galtevio.notifications.newpicture.NewPictureUtils;
import com.galtevio.utils.BackgroundThread;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.UnboundService;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs with the Hello servers, sending device-specific information to the server.
 * There are checks on the instigating side to avoid doing this sync too often.
 *
 * Updates the following server-side registration fields:
 * 1. GCM id
 * 2. Optional: referral information (or the fact referral information could not be found)
 *
 * Also checks returned data for the 'update required' state and winning experiment treatments.
 */
public class SyncService extends UnboundService {

    /**
     * Callback for one sync outcome; after either method runs the listener is cleared, so it must
     * be set again to hear about the next sync.
     */
    public interface Listener {
        void onSyncSuccess();
        void onSyncFailure();
    }

    /**
     * Logged when registering with GCM throws or yields an empty id.
     */
    private static final String EVENT_OTT_GCM_REGISTRATION_FAILURE = "OTT gcm registration failure";
    /**
     * Both keys hold System.currentTimeMillis() values written by storeTimestamp; syncIfNeeded
     * reads them with a default of 0, so a fresh install counts as never having synced or failed.
     */
    private static final String PREF_SYNC_SUCCESS_TIMESTAMP = "sync_timestamp";
    private static final String PREF_SYNC_FAILURE_TIMESTAMP = "sync_failure_timestamp";
    /**
     * Both TTLs are milliseconds held in an int: 43,200,000 for twelve hours and 300,000 for five
     * minutes, well within the int range.
     */
    private static final int REFRESH_TTL = 1000 * 60 * 60 * 12; // 12 hours
    private static final int FAILURE_TTL = 1000 * 60 * 5; // 5 minutes

    /**
     * Set true when syncIfNeeded starts the service and false on success or failure; it is static
     * so callers can poll it through isSyncing without a service instance.
     */
    private static boolean syncing = false;
    /**
     * One-shot observer shared by the static checks and the running service.
     */
    private static Listener listener = null;

    /**
     * Decides whether to start the service. With a failure at t=1,000,000 and now=1,200,000, now
     * minus FAILURE_TTL is 900,000, which is not after the failure, so the listener is told of
     * failure at once. When none of the start conditions hold, nothing happens: syncing is left as
     * it was and the listener is not called.
     */
    public static void syncIfNeeded(final Context context) {
        if (!MobileNetworkHelper.isNetworkAvailable(context)) {
            handleSyncFailed();
        }
        else {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            final long now = System.currentTimeMillis();
            long lastSyncFailureTimestamp = sharedPrefs.getLong(PREF_SYNC_FAILURE_TIMESTAMP, 0);
            if (now - FAILURE_TTL <= lastSyncFailureTimestamp) {
                handleSyncFailed();
            }
            else {
                GooglePlayAvailability.check(context);

                final GcmRegistration gcmRegistration = new GcmRegistration(context);

                long lastSyncSuccessTimestamp = sharedPrefs.getLong(PREF_SYNC_SUCCESS_TIMESTAMP, 0);
                // A missing install id means the device has never registered; the REFRESH_TTL test
                // forces a resync once the last success is more than twelve hours old, for example
                // twelve hours and one millisecond ago.
                if (CurrentInstall.getInstallId(context) == null
                        || gcmRegistration.isExpectedToChange()
                        || gcmRegistration.shouldUpload()
                        || now - REFRESH_TTL > lastSyncSuccessTimestamp) {
                    // syncing is raised before startService so isSyncing reports true at once,
                    // although the request only begins in onStartCommand.
                    syncing = true;
                    context.startService(new Intent(context, SyncService.class));
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public static void setListener(Listener listener) {
        SyncService.listener = listener;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * Clears the flag, then notifies and drops the listener; used both for checks that fail before
     * the service starts and for a failed request.
     */
    private static void handleSyncFailed() {
        syncing = false;
        if (listener != null) {
            listener.onSyncFailure();
            listener = null;
        }
    }

    /**
     * Created in onCreate and shared by gcmRegister, which saves a new id, and onSuccess, which
     * marks it uploaded.
     */
    private GcmRegistration gcmRegistration;
    /**
     * Stops repeated startService calls on the same instance from launching a second request while
     * one is in flight.
     */
    private boolean alreadyRunning = false;

    @Override
    public void onCreate() {
        BaseFragmentActivity.startFlurryAgent(this);
        gcmRegistration = new GcmRegistration(this);
    }

    @Override
    public void onDestroy() {
        BaseFragmentActivity.stopFlurryAgent(this);
    }

    /**
     * Starts the sync only once per service instance; the service stops itself when the request finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!alreadyRunning) {
            prepareSyncRequest();
            alreadyRunning = true;
        }
        // START_NOT_STICKY means a sync killed with the process is not restarted by the system;
        // the next syncIfNeeded call decides again.
        return Service.START_NOT_STICKY;
    }

    private void prepareSyncRequest() {
        // Created on the thread running onStartCommand, which is the main thread for a service, so
        // the HTTP call below is posted back there once the blocking work is done.
        final Handler mainThreadHandler = new Handler();
        new BackgroundThread(new Runnable() {
            private static final String PARAM_EXPERIMENT_NAMES = "experiment_names[]";
            private static final String PARAM_INSTALL_ID = "install_id";
            private static final String PARAM_INVITE_CODE = "invite_code";
            private static final String PARAM_INVITE_NAME = "invite_name";
            private static final String PARAM_INVITE_NAME_VARIANT = "invite_name_variant";
            private static final String PARAM_INVITE_UNTRACKED_SENDER = "invite_untracked_sender";
            private static final String PARAM_MEDIA_SMS_CODES = "media_sms_codes[]";
            private static final String PARAM_HASH = "hash";
            private static final String PARAM_SECRET = "secret";
            private static final String PARAM_GCM_REGISTRATION_ID = "gcm_registration_id";

            @Override
            public void run() {
                final RequestParams requestParams = new RequestParams();
                // Experiment names are copied into a list so they go out as an array parameter.
                requestParams.put(PARAM_EXPERIMENT_NAMES, new ArrayList<String>(Experiment.getExperimentNames()));
                String installId = CurrentInstall.getInstallId(SyncService.this);
                // Without an install id this is a first registration: the server gets a hash of
                // the device's own number (or null if it is unknown) and any referral source data;
                // otherwise it gets the install id alone.
                if (installId == null) {
                    String ownPhoneNumber = MMSSMSUtils.getOwnNumber();
                    requestParams.put(PARAM_HASH,
                            ownPhoneNumber != null ? PhoneNumberHash.getPhoneNumberHash(ownPhoneNumber) : null);
                    SourceLinks sourceLinks = SourceLinks.find(SyncService.this);
                    if (sourceLinks.inviteCode != null) {
                        requestParams.put(PARAM_INVITE_CODE, sourceLinks.inviteCode);
                    }
                    if (sourceLinks.inviteName != null) {
                        requestParams.put(PARAM_INVITE_NAME, sourceLinks.inviteName);
                        // The name variant is only sent together with an invite name.
                        if (sourceLinks.inviteNameVariant != null) {
                            requestParams.put(PARAM_INVITE_NAME_VARIANT, sourceLinks.inviteNameVariant);
                        }
                    }
                    if (sourceLinks.inviteUntrackedSender != null) {
                        requestParams.put(PARAM_INVITE_UNTRACKED_SENDER, sourceLinks.inviteUntrackedSender);
                    }
                    if (!sourceLinks.mediaSmsCodes.isEmpty()) {
                        requestParams.put(PARAM_MEDIA_SMS_CODES, new ArrayList<String>(sourceLinks.mediaSmsCodes));
                    }
                }
                else {
                    requestParams.put(PARAM_INSTALL_ID, installId);
                }
                // The secret is sent on every sync, whichever branch ran above.
                requestParams.put(PARAM_SECRET , CurrentInstall.getOrCreateSecret(SyncService.this));
                // The blocking GCM registration runs here on the background thread; a null id
                // leaves the parameter out.
                final String gcmId = gcmRegister();
                if (gcmId != null) {
                    requestParams.put(PARAM_GCM_REGISTRATION_ID, gcmId);
                }
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passes whether an id was actually sent, so onSuccess only marks the GCM
                        // registration uploaded when it was.
                        performSyncRequest(requestParams, gcmId != null);
                    }
                });
            }

            /**
             * Returns the gcm registration id if the registration was successful. Must be called from a
             * background thread as the registration call is blocking.
             */
            private String gcmRegister() {
                final String gcmId;
                // Returns null without any registration call when Google Play services are
                // reported unavailable.
                if (!GooglePlayAvailability.isAvailable()) {
                    gcmId = null;
                }
                else {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(SyncService.this);
                    try {
                        gcmId = gcm.register("YOUR_GCM_SENDER_ID");
                    } catch (IOException e) {
                        FlurryAgent.logEvent(EVENT_OTT_GCM_REGISTRATION_FAILURE);
                        CrashlyticsWrapper.logException(e);
                        return null;
                    }
                    if (TextUtils.isEmpty(gcmId)) {
                        FlurryAgent.logEvent(EVENT_OTT_GCM_REGISTRATION_FAILURE);
                        return null;
                    }
                    // The id is saved locally before the sync succeeds; onSuccess separately marks
                    // it uploaded.
                    gcmRegistration.saveId(gcmId);
                }
                return gcmId;
            }
        }, SyncService.class.getSimpleName()).start();
    }

    /**
     * Posts the params to /api/sync and handles the reply; both the success and failure paths end
     * with stopSelf, so the next start gets a fresh instance with alreadyRunning false.
     */
    private void performSyncRequest(RequestParams requestParams, final boolean sendingGCMRegistrationId) {
        final HelloAsyncHttpClient client = new HelloAsyncHttpClient(this);
        String syncUri = UriHelper.siteUrl("/api/sync");
        client.post(syncUri, requestParams, new HelloJsonHttpResponseHandler() {
            private static final String PROP_UPDATE_REQUIRED = "update_required";
            private static final String PROP_MINIMUM_VERSION = "minimum_version";
            private static final String PROP_UPDATE_REASON = "update_reason";
            private static final String PROP_INSTALL_ID = "install_id";
            private static final String PROP_WINNING_TREATMENTS = "winning_treatments";

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // install_id is only read when the server returns a non-null value; saving it
                    // moves future syncs to the install_id branch of the request.
                    if (!response.isNull(PROP_INSTALL_ID)) {
                        CurrentInstall.saveInstallId(SyncService.this, response.getString(PROP_INSTALL_ID));
                        FlurryAgent.logEvent("Hello registration successful");
                        Experiment.recordExistingTreatments();
                    }
                    // Reaching this line means the server accepted the request, including the
                    // secret sent with it.
                    CurrentInstall.setSecretUploaded(SyncService.this);
                    if (response.has(PROP_UPDATE_REQUIRED)) {
                        // A newer minimum version is required; remember it so the update wall can be shown.
                        JSONObject updateRequiredJSON = response.getJSONObject(PROP_UPDATE_REQUIRED);
                        WallOffActivity.saveWallOffState(SyncService.this, updateRequiredJSON.getInt(PROP_MINIMUM_VERSION),
                                                      updateRequiredJSON.getString(PROP_UPDATE_REASON));
                    }
                    // getJSONObject throws if winning_treatments is absent, which sends this reply
                    // to onFailure after the steps above have already run.
                    JSONObject winningTreatmentsJSON = response.getJSONObject(PROP_WINNING_TREATMENTS);
                    JSONArray experimentNames = winningTreatmentsJSON.names();
                    if (experimentNames != null) {
                        Map<String, String> winningTreatments = new HashMap<String, String>();
                        for (int i = 0; i < experimentNames.length(); i++) {
                            String experimentName = experimentNames.getString(i);
                            // Experiments mapped to JSON null are skipped, and nothing is saved
                            // when every entry is null: {"a":null} saves nothing while {"a":"b"}
                            // saves a to b.
                            if (!winningTreatmentsJSON.isNull(experimentName)) {
                                String treatmentName = winningTreatmentsJSON.getString(experimentName);
                                winningTreatments.put(experimentName, treatmentName);
                            }
                        }
                        if (!winningTreatments.isEmpty()) {
                            Experiment.saveWinningTreatments(winningTreatments);
                        }
                    }
                    if (sendingGCMRegistrationId) {
                        gcmRegistration.setUploaded();
                    }
                    // Recording success restarts the twelve-hour refresh window checked by
                    // syncIfNeeded.
                    storeTimestamp(PREF_SYNC_SUCCESS_TIMESTAMP);
                    NewPictureUtils.syncBroadcastReceiverEnabledState(SyncService.this);
                    FlurryAgent.logEvent("Sync successful");
                    syncing = false;
                    if (listener != null) {
                        listener.onSyncSuccess();
                        listener = null;
                    }
                    stopSelf();
                } catch (JSONException e) {
                    // A reply that cannot be parsed as expected is handled exactly like a failed
                    // request.
                    onFailure(e, response);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // The failure timestamp opens the five-minute window in which syncIfNeeded reports
                // failure without retrying.
                storeTimestamp(PREF_SYNC_FAILURE_TIMESTAMP);
                FlurryAgent.logEvent("Sync failed");
                handleSyncFailed();
                stopSelf();
            }
        });
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so
     * syncIfNeeded sees the new value right away.
     */
    private void storeTimestamp(String prefKey) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(prefKey, System.currentTimeMillis());
        editor.apply();
    }
}

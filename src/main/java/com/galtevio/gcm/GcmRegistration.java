/*
 * Persists the GCM registration id in private SharedPreferences, with the version code it was
 * saved under and a flag for whether it was uploaded. isExpectedToChange asks callers to register
 * again when Google Play services is available and the id is missing or from another version.
 * saveId records the id and version and clears the flag when the id changes; setUploaded sets it.
 * shouldUpload and hasUploaded split a stored id by that flag.
 */
package com.galtevio.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtevio.googleplay.GooglePlayAvailability;

public class GcmRegistration {
    private static final String PREFS_NAME = "googleCloudMessaging";
    private static final String PREF_REGISTRATION_ID = "registration_id";
    private static final String PREF_UPLOADED = "uploaded";
    private static final String PREF_VERSION_CODE = "version_code";
    /**
     * Default when no version code is stored, so a fresh install counts as a changed version.
     */
    private static final int NO_VERSION_CODE = -1;

    private final SharedPreferences prefs;

    public GcmRegistration(final Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isExpectedToChange() {
        // Returns false whenever Google Play services is unavailable, even with no stored id.
        if (!GooglePlayAvailability.isAvailable()) {
            return false;
        }

        if (getId() == null) {
            return true;
        }

        // 228 is the app's current version code.
        return prefs.getInt(PREF_VERSION_CODE, NO_VERSION_CODE) != 228;
    }

    public boolean shouldUpload() {
        // Both this and hasUploaded are false with no stored id; otherwise exactly one is true.
        return prefs.contains(PREF_REGISTRATION_ID) && !prefs.getBoolean(PREF_UPLOADED, false);
    }

    public boolean hasUploaded() {
        return prefs.contains(PREF_REGISTRATION_ID) && prefs.getBoolean(PREF_UPLOADED, false);
    }

    public String getId() {
        return prefs.getString(PREF_REGISTRATION_ID, null);
    }

    public void saveId(String registrationId) {
        // An id saved under 227 sets changedAppVersion; if the id is the same, only the version is
        // rewritten and the uploaded flag is kept.
        final boolean changedAppVersion = prefs.getInt(PREF_VERSION_CODE, NO_VERSION_CODE) != 228;
        // registrationId must not be null, or equals throws NullPointerException.
        final boolean changedId = !registrationId.equals(prefs.getString(PREF_REGISTRATION_ID, null));

        if (changedAppVersion || changedId) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (changedAppVersion) {
                editor.putInt(PREF_VERSION_CODE, 228);
            }

            if (changedId) {
                editor.putString(PREF_REGISTRATION_ID, registrationId);
                // A new id has not been uploaded yet, so the flag is reset with it.
                editor.putBoolean(PREF_UPLOADED, false);
            }

            // apply writes to disk asynchronously, but later reads of prefs see the new values at
            // once.
            editor.apply();
        }
    }

    public void setUploaded() {
        final SharedPreferences.Editor editor = prefs.edit();
        // Sets the flag even with no stored id; hasUploaded stays false until an id is saved.
        editor.putBoolean(PREF_UPLOADED, true);
        editor.apply();
    }
}

package com.galtevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galtevio.utils.PreferenceKeys;

import java.util.UUID;

/**
 * What this install of the app knows about itself, kept in the default shared preferences: the
 * install id the server gave it, the secret it shares with the server, the phone number it
 * verified, the version it was first launched with and how often it has been launched.
 */
public class CurrentInstall {

    private static final String SECRET = "install_secret";
    private static final String SECRET_UPLOADED = "install_secret_uploaded";
    private static final String VERIFIED_NUMBER = "verified_number";

    /**
     * Null until the server has registered this install.
     */
    public static String getInstallId(Context context) {
        return prefs(context).getString(PreferenceKeys.INSTALL_ID, null);
    }

    public static void saveInstallId(Context context, String installId) {
        prefs(context).edit().putString(PreferenceKeys.INSTALL_ID, installId).apply();
    }

    /**
     * The secret, made and stored on the first call. It is not uploaded yet until
     * {@link #setSecretUploaded} is called.
     */
    public static synchronized String getOrCreateSecret(Context context) {
        String secret = getSecret(context);
        if (secret == null) {
            secret = UUID.randomUUID().toString();
            prefs(context).edit().putString(SECRET, secret).apply();
        }
        return secret;
    }

    /**
     * Null until {@link #getOrCreateSecret} has made one.
     */
    public static String getSecret(Context context) {
        return prefs(context).getString(SECRET, null);
    }

    public static void setSecretUploaded(Context context) {
        prefs(context).edit().putBoolean(SECRET_UPLOADED, true).apply();
    }

    /**
     * True once the install is registered and the server knows its secret.
     */
    public static boolean hasInstallWithSecret(Context context) {
        return getInstallId(context) != null && getSecret(context) != null
                && prefs(context).getBoolean(SECRET_UPLOADED, false);
    }

    /**
     * The number this install confirmed, normalized, or null.
     */
    public static String getVerifiedNumber(Context context) {
        return prefs(context).getString(VERIFIED_NUMBER, null);
    }

    public static void saveVerifiedNumber(Context context, String number) {
        prefs(context).edit().putString(VERIFIED_NUMBER, number).apply();
    }

    public static void clearVerifiedNumber(Context context) {
        prefs(context).edit().remove(VERIFIED_NUMBER).apply();
    }

    /**
     * Records the running version as the first launched one, once: later calls keep the first.
     */
    public static void setFirstLaunch(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(PreferenceKeys.FIRST_LAUNCH_VERSION)) {
            prefs.edit().putInt(PreferenceKeys.FIRST_LAUNCH_VERSION, getVersionCode(context)).apply();
        }
    }

    /**
     * 0 for installs first launched before this was recorded.
     */
    public static int getFirstLaunchVersion(Context context) {
        return prefs(context).getInt(PreferenceKeys.FIRST_LAUNCH_VERSION, 0);
    }

    /**
     * The launch count that MainActivity keeps.
     */
    public static int getTotalAppLaunches(Context context) {
        return prefs(context).getInt(PreferenceKeys.TOTAL_APP_LAUNCHES, 0);
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

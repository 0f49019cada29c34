/*
 * Checks whether Google Play services can be used on the device, keeps the status code for later
 * queries, and reports any failure to Flurry. isAvailable can only return true after check has
 * run, because the stored value stays null until then.
 */
package com.galtevio.googleplay;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GooglePlayAvailability {
    /**
     * Result of the last availability check; reads and writes hold the class lock.
     */
    private static Integer checkResult;

    /**
     * Returns true only when the last stored code is SUCCESS, and false before any check or after
     * any error code.
     */
    public static synchronized boolean isAvailable() {
        return checkResult != null && checkResult == ConnectionResult.SUCCESS;
    }

    public static int check(Context context) {
        // The services query runs outside the lock, so only the store is serialized, and when
        // calls overlap the last store wins.
        int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        synchronized (GooglePlayAvailability.class) {
            GooglePlayAvailability.checkResult = checkResult;
        }

        // A failure event records the default locale's country name in English, the numeric code,
        // and whether the user can resolve the error.
        if (checkResult != ConnectionResult.SUCCESS) {
            Map<String, String> activityParams = new HashMap<String, String>();
            activityParams.put("country", Locale.getDefault().getDisplayCountry(Locale.US));
            activityParams.put("error_code", String.valueOf(checkResult));
            activityParams.put("recoverable",
                String.valueOf(GooglePlayServicesUtil.isUserRecoverableError(checkResult)));
            FlurryAgent.logEvent("OTT google play unavailable", activityParams);
        }

        return checkResult;
    }
}

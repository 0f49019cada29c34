package com.galtevio.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device network switches that decide whether an MMS can go out.
 */
public class NetworkUtils {

    private static final String MOBILE_DATA = "mobile_data";

    /**
     * The user's mobile data switch; on unless it has been turned off.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMobileDataEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getInt(context.getContentResolver(), MOBILE_DATA, 1) != 0;
        }
        return Settings.Secure.getInt(context.getContentResolver(), MOBILE_DATA, 1) != 0;
    }

    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
}

package com.galtevio.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

/** Helper functions for checking whether this app is the default sms app */  
public final class DefaultSmsAppUtils {
    /** Before KitKat there is no default sms app, so this always returns true there. */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefault(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String packageName = context.getPackageName();
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            // A null package means no default is set, which counts as not being the default.
            if (defaultSmsPackageName == null || !defaultSmsPackageName.equals(packageName)) {
                return false;
            }
        }

        return true;
    }
}

/*
 * Removes a global layout listener through whichever removal method the running platform has,
 * chosen by SDK level at run time.
 */
package com.galtevio.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewTreeObserver;

public class ViewTreeObserverUtils {

    /**
     * removeOnGlobalLayoutListener exists from API 16; older versions have the misspelled one.
     */
    @TargetApi(16)
    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // @TargetApi only quiets lint. This check is what keeps older devices off the newer
        // method.
        if (Build.VERSION.SDK_INT >= 16) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }
}

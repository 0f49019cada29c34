/*
 * Checks used before offering OTT. Eligibility needs both an install that holds a secret and an
 * uploaded push registration. A number counts as verified when a verified number is stored.
 */
package com.galtevio.ott;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.gcm.GcmRegistration;

public class OttUtils {
  public static boolean isOttEligible(Context context) {
    return CurrentInstall.hasInstallWithSecret(context)
        && new GcmRegistration(context).hasUploaded();
  }

  public static boolean hasVerifiedNumber(Context context) {
    return CurrentInstall.getVerifiedNumber(context) != null;
  }
}

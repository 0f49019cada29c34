/*
 * Builds a plain-text report of phone model, Android release, app version and carrier codes, then
 * sends it as an ACTION_SEND email intent with a configured recipient and subject.
 * sendFeedbackEmail drives the flow, and getPhoneInfoString only assembles the body.
 */
package com.galtevio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.galtevio.R;

public class UserFeedback {
    /**
     * Send an email for user feedback.
     *
     * @param context Context to create the intent and fetch the device info.
     */
    public static void sendFeedbackEmail(final Context context) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 MIME type marks the payload as an email message, so apps that handle
        // email match the intent.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.config_feedback_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.pref_email_support_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getPhoneInfoString(context));
        // If no app handles the intent, startActivity throws ActivityNotFoundException, and
        // nothing here catches it.
        context.startActivity(emailIntent);
    }

    private static String getPhoneInfoString(final Context context) {
        final StringBuilder result = new StringBuilder();

        result.append("Phone: " + android.os.Build.MODEL + "\n");
        result.append("Android version: " + Build.VERSION.RELEASE + "\n");

        // If the package lookup fails, only the version line is left out and the rest of the
        // report is still returned.
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result.append("hello version: " + info.versionName + " (" + info.versionCode + ")\n");
        } catch (final PackageManager.NameNotFoundException e) {
            // Ignore, we're fine without that info
        }

        final Configuration configuration = context.getResources().getConfiguration();
        // The platform reports 0 for mcc or mnc when it is undefined.
        result.append("MCC / MNC: " + configuration.mcc + " / " + configuration.mnc + "\n");
        result.append("--------\n\n");

        return result.toString();
    }
}

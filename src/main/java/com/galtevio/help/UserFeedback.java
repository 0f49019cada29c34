/*
 * Builds a send intent for an email-type message so the user can compose feedback, and reports
 * whether any installed activity can handle it. The message is filled in ahead with a recipient, a
 * subject string resource and a block of device details.
 */
package com.galtevio.help;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.galtevio.R;

public class UserFeedback {
    public static void sendFeedbackEmail(Context context) {
        Intent sendIntent = getSendIntent();
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.pref_email_support_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getPhoneInfoString(context));
        context.startActivity(sendIntent);
    }

    public static boolean canSendUserFeedback(Context context) {
        // A null resolution means no activity handles the intent, and the help screen then leaves
        // out the feedback entry.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(getSendIntent(), 0);
        return resolveInfo != null;
    }

    private static Intent getSendIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the candidate handlers to email clients.
        sendIntent.setType("message/rfc822");
        return sendIntent;
    }

    private static String getPhoneInfoString(Context context) {
        String phoneModelString = "Phone: " + Build.MODEL + "\n";
        String androidVersionString = "Android version: " + Build.VERSION.RELEASE + "\n";
        Configuration config = context.getResources().getConfiguration();
        // The configuration reports 0 for MCC or MNC when they are undefined.
        String mmcMncString = "MCC / MNC: " + config.mcc + " / " + config.mnc + "\n";
        // The dashed line and blank lines leave space under the device details for the user's own
        // text.
        return phoneModelString + androidVersionString + "hello version: 2.2.28 (228)\n" + mmcMncString + "--------\n\n";
    }
}

/*
 * Decides when to post a reminder notification that opens the donation screen, and counts clicks
 * on it. The first reminder waits 35 days after the welcome modal was dismissed. Later ones wait
 * 90 days after the last one shown, whose time is stored in preferences when it is posted. No
 * reminder is posted after a recorded purchase, without a billing service, or without a network.
 */
package com.galtevio.donate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.mmssms.MobileNetworkHelper;
import com.galtevio.tabs.Welcome;

import java.util.Random;

public class DonateNotification {

    /**
     * Durations in milliseconds. The long literal avoids int overflow: 35 days is 3,024,000,000
     * ms, which is above Integer.MAX_VALUE.
     */
    private static final long DONATE_NOTIF_INITIAL_TTL = 35L * 24 * 60 * 60 * 1000;
    private static final long DONATE_NOTIF_SUBSEQUENT_TTL = 90L * 24 * 60 * 60 * 1000;
    private static final String PREF_LAST_DONATE_NOTIF_EPOCH = "last_donate_notif_epoch";
    private static final String DONATE_NOTIF_TAG = "donate_notification";
    /**
     * Fixed tag and id, so a new reminder replaces an earlier one that is still shown.
     */
    private static final int DONATE_NOTIF_ID = 0;

    public static void tryToShowNotification(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long timeToCompare;
        long ttl;
        // Once any reminder has been shown, the wait is measured from it. Before that, it is
        // measured from the welcome modal's dismissal.
        if (prefs.contains(PREF_LAST_DONATE_NOTIF_EPOCH)) {
            timeToCompare = prefs.getLong(PREF_LAST_DONATE_NOTIF_EPOCH, 0);
            ttl = DONATE_NOTIF_SUBSEQUENT_TTL;
        } else {
            timeToCompare = Welcome.getModalDismissedTime(context);
            ttl = DONATE_NOTIF_INITIAL_TTL;
        }

        boolean alreadyPurchased = prefs.getBoolean(DonateActivity.PREF_DONATE_PURCHASED, false);
        // A non-positive reference time gives nothing to measure from, so no reminder is posted.
        // For example, with the modal dismissed at T, the first check passes only once the current
        // time exceeds T + 3,024,000,000.
        boolean showable = timeToCompare > 0;
        boolean ttlElapsed = System.currentTimeMillis() - timeToCompare > ttl;
        if (!alreadyPurchased && showable && ttlElapsed) {
            if (DonateHelper.hasBillingService(context)
                    && MobileNetworkHelper.isNetworkAvailable(context)) {
                showNotification(context);
            }
        }
    }

    static void tryToLogNotificationClick(String action) {
        if (DonateActivity.ACTION_DONATE_NOTIF.equals(action)) {
            Event.logEvent("Donate notification clicked");
        }
    }

    private static void showNotification(Context context) {
        Context appContext = context.getApplicationContext();
        Intent donateIntent = new Intent(appContext, DonateActivity.class);
        donateIntent.setAction(DonateActivity.ACTION_DONATE_NOTIF);
        // A random request code keeps this PendingIntent from matching an earlier one built for
        // the same intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext,
                new Random().nextInt(),
                donateIntent,
                0);

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.donate_notif_title))
                .setContentText(context.getString(R.string.donate_notif_text));
        NotificationManager notifMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.notify(DONATE_NOTIF_TAG, DONATE_NOTIF_ID, notifBuilder.build());

        // The time is stored only when a notification is actually posted, so checks that post
        // nothing do not push the next reminder back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_LAST_DONATE_NOTIF_EPOCH, System.currentTimeMillis());
        editor.apply();

        Event.logEvent("Donate notification shown");
    }

}

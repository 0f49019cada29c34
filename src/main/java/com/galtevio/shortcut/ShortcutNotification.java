/*
 * Shows a one-time notification that leads to ShortcutActivity. tryToShowNotification posts it
 * only when shortcuts are eligible, the stored launch count is exactly 2 and the should-show flag,
 * defaulting to true, is still set. showNotification posts with the tag and id ShortcutActivity
 * cancels, logs the event and clears the flag, so it is not posted again.
 */
package com.galtevio.shortcut;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galtevio.R;
import com.galtevio.analytics.Event;

import java.util.Random;

public class ShortcutNotification {

    public static final String SHORTCUT_NOTIF_TAG = "shortcut_notification";
    public static final int SHORTCUT_NOTIF_ID = 1;

    public static void tryToShowNotification(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shouldShowNotification = sharedPreferences.getBoolean("should_show_shortcut_notification", true);
        int totalAppLaunches = sharedPreferences.getInt("total_app_launches", 0);

        // Exactly 2: a launch count of 3 never shows it, even if it was never shown.
        if (Shortcut.isShortcutsEligible(context) && totalAppLaunches == 2 && shouldShowNotification) {
            showNotification(context);
        }
    }

    private static void showNotification(Context context) {
        Intent intent = new Intent(context, ShortcutActivity.class);
        // The action tells ShortcutActivity it was opened from this notification.
        intent.setAction(ShortcutActivity.ACTION_SHORTCUT_NOTIF);
        Random generator = new Random();
        // A random request code makes this PendingIntent distinct from others built on the same
        // intent.
        int pendingIntentId = generator.nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId,
                intent, 0);

        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder= new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.shortcut_content_title))
                .setContentText(context.getString(R.string.shortcut_content_text));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(SHORTCUT_NOTIF_TAG, SHORTCUT_NOTIF_ID, builder.build());
        Event.logEvent("Shortcut notification shown");

        // Cleared after posting, so later launches fail the check in tryToShowNotification.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("should_show_shortcut_notification", false);
        editor.apply();
    }

}

/*
 * Reacts to a broadcast whose data names this app's package by posting an app-updated
 * notification. On API 19 and later the notification is skipped when the app is already the
 * default SMS app. On older releases it is skipped once the welcome dialog has been dismissed, and
 * the conflicting-apps notification is tried instead. On every broadcast it also restarts pending
 * read-receipt alarm retries when read receipts are enabled. The notification uses a fixed tag and
 * id, so a repeat replaces the earlier one and clearNotificationIfDefaultSmsApp can cancel it.
 */
package com.galtevio.appupdate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.ott.readreceipts.AlarmRetryer;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.settings.ConflictingAppsActivity;
import com.galtevio.tabs.Welcome;
import com.galtevio.utils.DefaultSmsAppUtils;

import java.util.Random;

public class UpdateAppReceiver extends BroadcastReceiver {

    private static final String UPDATE_NOTIFICATION_TAG = "update_notification";
    private static final int UPDATE_NOTIFICATION_ID = 101;

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();

        // Matches by substring of the intent data string; any other broadcast skips straight to
        // the read-receipt check below.
        if (intent.getDataString().contains(packageName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // only if not the default SMS app
                if (!DefaultSmsAppUtils.isDefault(context)) {
                    showUpdateNotification(context);
                }
            } else {
                // only if the dialog hasn't been shown
                if (!Welcome.isModalDismissed(context)) {
                    showUpdateNotification(context);
                } else {
                    // see if we still need to notify them about other apps
                    ConflictingAppsActivity.tryToShowNotification(context);
                }
            }
        }

        // make sure that the alarm retry is working
        if (ReadReceiptDatabase.isEnabled(context)) {
            AlarmRetryer.getInstance(context).restartIfPending();
        }
    }
    
    private void showUpdateNotification(Context context) {
        String title = context.getResources().getString(R.string.app_updated_notification_title);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A random request code keeps this PendingIntent from being matched to an earlier one
        // built from the same Intent.
        PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify).setContentTitle(title)
                .setContentText(context.getResources().getString(R.string.app_updated_notification_text))
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(UPDATE_NOTIFICATION_TAG, UPDATE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Cancels nothing unless the app is now the default SMS app, and uses the same tag and id pair
     * that showUpdateNotification posts with.
     */
    public static void clearNotificationIfDefaultSmsApp(Context context) {
        if (DefaultSmsAppUtils.isDefault(context)) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(UPDATE_NOTIFICATION_TAG, UPDATE_NOTIFICATION_ID);
        }
    }
}

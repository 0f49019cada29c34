/*
 * Builds and posts the status-bar notifications around the Facebook photo sync: a one-time prompt
 * to start it, the ongoing notification used while the sync service runs, and the one shown when
 * it ends. tryToShowStartNotification runs its network, lock and app checks on the caller's
 * thread. It then scans cached conversations on a new thread and posts the prompt only when enough
 * contacts lack photos. The start and finished notifications share one id and differ by tag, so
 * clearNotification cancels each one separately.
 */
package com.galtevio.facebooksync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.galtevio.DispatchActivity;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Contact;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.mmssms.MobileNetworkHelper;
import com.galtevio.tabs.ChatTab;
import com.galtevio.tabs.Welcome;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FacebookSyncNotifications {

    /**
     * Shared by both posted notifications. The tag tells them apart, so posting the same tag again
     * replaces that notification instead of stacking a new one.
     */
    private static final int NOTIFICATION_ID = 0;

    /**
     * Three days in milliseconds: 1000 * 60 * 60 * 24 * 3 = 259,200,000, which still fits in an
     * int.
     */
    private static final int START_NOTIFICATION_LOCK_DURATION = 1000 * 60 * 60 * 24 * 3; // 3 days
    private static final String PREF_START_NOTIFICATION_LOCK_RELEASED = "lock_released";
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    /**
     * Threshold in whole percent. The check needs strictly more than this share of distinct
     * contacts without a full photo.
     */
    private static final int MISSING_PHOTOS_PERCENT = 30;
    private static final int CONVERSATION_COUNT = 10;

    public static final String START_TAG = "facebook_sync_start";
    public static final String FINISHED_TAG = "facebook_sync_finished";

    public static void clearNotification(Context context, String tag) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, NOTIFICATION_ID);
    }

    /**
     * Because || short-circuits, the lock is consumed only when the network is up. The Facebook
     * app check runs only after the lock has been released, so a missing app also uses up the
     * single chance.
     */
    public static void tryToShowStartNotification(final Context context) {
        if (!MobileNetworkHelper.isNetworkAvailable(context) ||
                !startNotificationLockReleased(context) || !isFacebookAppInstalled(context)) {
            return;
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                List<ChatTab> conversations = ConversationHelper.getCachedConversations(context);
                Set<String> addresses = new HashSet<>();

                // Only the first CONVERSATION_COUNT cached conversations are scanned, or fewer if
                // the cache holds fewer. Every address within each of those conversations is
                // examined.
                int addressCount = Math.min(conversations.size(), CONVERSATION_COUNT);
                Address address;
                Contact contact;
                int missingPhotos = 0;

                for (int i = 0; i < addressCount; i++) {
                    for (Address addressElem : conversations.get(i).getAddresses().getAddresses()) {
                        address = addressElem;
                        contact = address.getContact();

                        // Contacts are deduplicated by name, so someone appearing in several
                        // conversations counts once. Addresses without a contact are skipped.
                        if (contact != null && !addresses.contains(contact.getName())) {
                            addresses.add(contact.getName());

                            if (!contact.hasFullBitmap()) {
                                missingPhotos++;
                            }
                        }
                    }
                }

                // Uses an integer percentage. With 10 distinct names, 4 missing gives 400 / 10 =
                // 40 > 30 and shows the prompt, while 3 missing gives exactly 30 and does not. The
                // size check avoids dividing by zero.
                if (addresses.size() > 0 && missingPhotos * 100 / addresses.size() > MISSING_PHOTOS_PERCENT) {
                    FacebookSyncNotifications.showStartNotification(context);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns true at most once. It returns false while the modal has never been dismissed (time
     * 0), for up to three days after dismissal, and permanently once the released key is stored.
     * For example, dismissed four days ago gives 345,600,000 > 259,200,000, so the key is written
     * and true is returned.
     */
    private static boolean startNotificationLockReleased(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FacebookSyncService.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        long modalDismissedTime = Welcome.getModalDismissedTime(context);

        if (prefs.contains(PREF_START_NOTIFICATION_LOCK_RELEASED) || modalDismissedTime == 0 ||
                System.currentTimeMillis() - modalDismissedTime <= START_NOTIFICATION_LOCK_DURATION) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_START_NOTIFICATION_LOCK_RELEASED, true);
        editor.apply();
        return true;
    }

    private static boolean isFacebookAppInstalled(Context context) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // is the only signal used here.
            context.getPackageManager().getApplicationInfo(FACEBOOK_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            FlurryAgent.logEvent("Facebook sync notification no facebook app");
            return false;
        }
    }

    // Show notification
    public static void showStartNotification(Context context) {
        Context appContext = context.getApplicationContext();
        Intent appIntent = new Intent(appContext, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP delivers the sync action to an existing MainActivity
        // in the task rather than stacking a new one on top.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.setAction(MainActivity.ACTION_START_FACEBOOK_SYNC);
        // A random request code keeps this PendingIntent from matching an earlier one for the same
        // Intent, which flags 0 would otherwise hand back.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, new Random().nextInt(), appIntent, 0);

        /* Create notification */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.facebook_sync_start_notif_title))
                .setContentText(context.getString(R.string.facebook_sync_start_notif_text));

        /* Show notification */
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(START_TAG, NOTIFICATION_ID, mBuilder.build());
        FlurryAgent.logEvent("Facebook sync notification shown");
    }

    /**
     * The indeterminate progress bar (max 0, progress 0) marks the sync as ongoing. The service
     * passes this notification to startForeground instead of posting it here.
     */
    public static Notification getRunningNotification(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, new Random().nextInt(),
                DispatchActivity.newIntent(appContext), 0);

        /* Create notification */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.facebook_sync_running))
                .setProgress(0, 0, true);

        return mBuilder.build();
    }

    public static void showFinishedNotification(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, new Random().nextInt(),
                DispatchActivity.newIntent(appContext), 0);

        /* Create notification */
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.facebook_sync_finished_notif_title))
                .setContentText(context.getString(R.string.facebook_sync_finished_notif_text))
                .build();

        // The assignment replaces any flags the builder set, leaving only auto-cancel so that a
        // tap dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        /* Show notification */
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(FINISHED_TAG, NOTIFICATION_ID, notification);
    }
}

/*
 * Decides whether to post a system notification that asks an unverified user to verify their phone
 * number, posts it, and tracks how often it has been shown. tryToShowOttAuthNotification requires
 * that the welcome modal was dismissed at least a day ago, that no number is verified, that the
 * install is eligible and that the network is up. It then applies a show-or-reshow rule to
 * counters kept in default shared preferences. showOttAuthNotification posts the notification and
 * updates those counters. notificationTapped sets a flag that ends reshowing, and
 * clearOttAuthNotification cancels the notification by the same tag and id used to post it.
 */
package com.galtevio.ott;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.galtevio.CurrentInstall;
import com.galtevio.DispatchActivity;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.auth.OttAuthLauncherActivity;
import com.galtevio.mmssms.MobileNetworkHelper;
import com.galtevio.tabs.Welcome;

import java.util.Random;

public class OttAuthNotification {
  private static final String OTT_AUTH_NOTIFICATION_TAG = "ott_auth_notification";
  private static final int OTT_AUTH_NOTIFICATION_ID = 100;
  private static final String PREF_LAST_OTT_AUTH_NOTIF_EPOCH = "last_ott_auth_notif_epoch";
  private static final String PREF_OTT_AUTH_NOTIF_COUNT = "ott_auth_notif_count";
  private static final String PREF_OTT_AUTH_NOTIF_TAPPED = "ott_auth_notif_tapped";
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
  private static final long NEVER_SHOWN = -1;
  private static final int MAX_COUNT = 5;

  // Only installs first launched at this version or later get the prompt shown again.
  private static final int FIRST_RESHOW_VERSION = 185;

  public static void tryToShowOttAuthNotification(Context context) {
    if (!Welcome.isModalDismissed(context)) return;

    // Waits a full day after the modal was dismissed: ONE_DAY_MS is 86,400,000, so a dismissal at
    // time T allows a notification only from T + 86,400,000 ms on.
    if (System.currentTimeMillis() - ONE_DAY_MS < Welcome.getModalDismissedTime(context)) {
      return;
    }

    if (OttUtils.hasVerifiedNumber(context)) return;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The NEVER_SHOWN default marks the first call ever, which the rule below handles separately.
    long lastNotifEpoch = prefs.getLong(PREF_LAST_OTT_AUTH_NOTIF_EPOCH, NEVER_SHOWN);
    boolean alreadyTapped = prefs.getBoolean(PREF_OTT_AUTH_NOTIF_TAPPED, false);
    int currentCount = prefs.getInt(PREF_OTT_AUTH_NOTIF_COUNT, 0);

    // The first show needs only eligibility and a network. A reshow also needs no earlier tap,
    // fewer than MAX_COUNT shows, more than a day since the last one, and a first-launch version
    // of at least FIRST_RESHOW_VERSION. Each show stores count + 1, so counts 0 through 4 allow
    // one show each, and at most five are posted.
    if (OttUtils.isOttEligible(context) &&
        MobileNetworkHelper.isNetworkAvailable(context) &&
        (lastNotifEpoch == NEVER_SHOWN ||
          (!alreadyTapped
           && currentCount < MAX_COUNT
           && System.currentTimeMillis() - lastNotifEpoch > ONE_DAY_MS
           && CurrentInstall.getFirstLaunchVersion(context) >= FIRST_RESHOW_VERSION)
        )
    ) {
      showOttAuthNotification(context, currentCount);
    }
  }

  private static void showOttAuthNotification(Context context, int currentCount) {
    // The same PendingIntent handles a tap on the notification body and a tap on its action
    // button.
    PendingIntent authIntent = getAuthIntent(context);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(context.getString(R.string.ott_auth_notification_title))
        .setContentText(context.getString(R.string.ott_auth_notification_text))
        .setContentIntent(authIntent)
        .addAction(R.drawable.ic_action_accept,
            context.getString(R.string.ott_auth_notification_action), authIntent);

    Notification notif = builder.build();
    // Assigning the flags field makes the notification dismiss itself once tapped.
    notif.flags = Notification.FLAG_AUTO_CANCEL;
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // A fixed tag and id make a new post replace any earlier copy, and let
    // clearOttAuthNotification cancel it.
    manager.notify(OTT_AUTH_NOTIFICATION_TAG, OTT_AUTH_NOTIFICATION_ID, notif);

    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // currentCount is the value the caller read before deciding, so the stored count goes up by
    // exactly one per post.
    prefs.putLong(PREF_LAST_OTT_AUTH_NOTIF_EPOCH, System.currentTimeMillis());
    prefs.putInt(PREF_OTT_AUTH_NOTIF_COUNT, currentCount + 1);
    prefs.apply();

    FlurryAgent.logEvent("OTT notification shown");
  }

  public static void clearOttAuthNotification(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(OTT_AUTH_NOTIFICATION_TAG, OTT_AUTH_NOTIFICATION_ID);
  }

  public static void notificationTapped(Context context) {
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
    prefs.putBoolean(PREF_OTT_AUTH_NOTIF_TAPPED, true);
    prefs.apply();
  }

  private static PendingIntent getAuthIntent(Context context) {
    // Builds a new-task dispatch intent for the currently active thread and attaches the auth
    // launcher intent, with source "notification", as an additional activity.
    Intent launchAuthWithStack = DispatchActivity.newTaskIntent(context,
        MainActivity.getActiveThreadId());
    DispatchActivity.setAdditionalActivities(launchAuthWithStack,
        OttAuthLauncherActivity.newIntent(context, "notification",
            false, true));
    // A random request code keeps this PendingIntent from matching an existing one. With flags 0,
    // a match would be returned with its old extras in place of these.
    return PendingIntent.getActivity(context, new Random().nextInt(), launchAuthWithStack, 0);
  }
}

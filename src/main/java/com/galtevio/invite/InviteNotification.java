/*
 * Shows an invite notification that opens InviteActivity, at most once per TTL window.
 * tryToShowInviteNotification checks the invite flags and the last-shown time kept in default
 * shared preferences. showInviteNotification posts the notification and then writes that time
 * back, so each check reads what the previous showing stored. clearInviteNotification removes the
 * notification by the same tag and id.
 */
package com.galtevio.invite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.galtevio.R;
import com.galtevio.mmssms.MobileNetworkHelper;
import com.galtevio.utils.PreferencesEditWrapper;

import java.util.ArrayList;
import java.util.Random;

public class InviteNotification {
	private static final String INVITE_NOTIFICATION_TAG = "invite_notification";
	private static final int INVITE_NOTIFICATION_ID = 102;
	private static final String PREF_LAST_INVITE_NOTIF_EPOCH = "last_invite_notif_epoch";
	private static final int INVITE_NOTIFICATION_TTL = 1209600000; // 14 days
	
	public static final String INVITE_SOURCE = "notification";
	
	public static void tryToShowInviteNotification(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hasSentInvite = prefs.getBoolean("has_sent_invite", false);
		// -1 marks that the notification was never shown, and the next line treats that as
		// expired.
		long lastInviteNotifEpoch = prefs.getLong(PREF_LAST_INVITE_NOTIF_EPOCH, -1);
		// Example: if it was shown at time T and this runs 13 days later, 1123200000 ms have
		// passed, which is below the TTL, so nothing is shown; at 14 days or more the check
		// passes.
		boolean ttlExpired = lastInviteNotifEpoch <= -1 || System.currentTimeMillis() - lastInviteNotifEpoch >= INVITE_NOTIFICATION_TTL;		
		if(InviteEnabled.isInviteEnabled() && !hasSentInvite && MobileNetworkHelper.isNetworkAvailable(context) && ttlExpired){
			showInviteNotification(context);
		}
	}

	private static void showInviteNotification(Context context){
		Long timeNow = System.currentTimeMillis();
		Intent notificationIntent = new Intent(context, InviteActivity.class);
		notificationIntent.putStringArrayListExtra(InviteActivity.PRE_CHECKED_KEY, new ArrayList<String>());
		notificationIntent.putExtra(InviteActivity.INVITE_SOURCE_TAG, INVITE_SOURCE);
		// A time-based action makes this intent differ from earlier ones, so the PendingIntent
		// built below carries these extras instead of matching an older one.
		notificationIntent.setAction(timeNow.toString());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentTitle(context.getResources().getString(R.string.invite_notification_title))
				.setContentText(context.getResources().getString(R.string.invite_notification_text))
				.setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(), notificationIntent, 0));
		Notification notif = builder.build();
		// With auto-cancel set, the notification is dismissed once it is tapped.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(INVITE_NOTIFICATION_TAG, INVITE_NOTIFICATION_ID, notif);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		PreferencesEditWrapper editor = new PreferencesEditWrapper(prefs);
		// The time is stored only after notify, so the TTL window starts from a notification that
		// was actually shown.
		editor.putLong(PREF_LAST_INVITE_NOTIF_EPOCH, timeNow);
		editor.save();
		FlurryAgent.logEvent("Invite notification shown");
	}

	public static void clearInviteNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This uses the same tag and id as notify, so it cancels only the invite notification.
		manager.cancel(INVITE_NOTIFICATION_TAG, INVITE_NOTIFICATION_ID);
	}
	

}

/*
 * Counts sent messages in default preferences and posts a review prompt at set counts until the
 * prompt has been tapped. The tap opens ReviewAppActivity, which sets the clicked flag read here.
 * When started as a service, it opens the store and stops itself. onCreate and onDestroy pair the
 * analytics agent's start and stop.
 */
package com.galtevio.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.utils.PlayStoreUtils;
import com.galtevio.utils.UnboundService;

import java.util.Random;

public class ReviewAppService extends UnboundService {
	private static final String PREF_SENT_MESSAGE_COUNT_KEY = "sent_message_count";

	public static void onMessageSent(Context context) {
		// Get shared preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The count is incremented and saved on every call, including after the prompt has been
		// tapped.
		int sentMessageCount = 1 + sharedPrefs.getInt(PREF_SENT_MESSAGE_COUNT_KEY, 0);
		
		// Get clicked-notification preference, set the sent message count in the shared prefs.
		boolean isNotificationClicked = sharedPrefs.getBoolean("clicked_review_notification", false);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(PREF_SENT_MESSAGE_COUNT_KEY, sentMessageCount);
		prefsEditor.apply();
		
		// Fires at count 20, then at each multiple of 300: 20, 300, 600 and so on. A count of 320
		// doesn't qualify.
		if (!isNotificationClicked && (sentMessageCount % SENT_MESSAGE_NOTIF_FREQUENCY == 0 || sentMessageCount == SENT_MESSAGE_COUNT_THRESHOLD)) {
			showReviewAppNotification(context);
		}
	}
	
	private static void showReviewAppNotification(Context context) {
		String notificationTitle = context.getString(R.string.review_notification_title);

		// Build a pending intent for review-app.
		Intent intent = new Intent(context, ReviewAppActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_stat_notify)
		.setContentTitle(notificationTitle)
		.setContentText(context.getString(R.string.review_notification_text))
		.setTicker(notificationTitle);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			builder.addAction(R.drawable.ic_action_accept, context.getString(R.string.review_notification_action), pendingIntent);
		}
		builder.setContentIntent(pendingIntent);
		
		Notification notification = builder.build();
		// Auto-cancel alone, so a tap on the body dismisses the notification. ReviewAppActivity
		// also cancels it by tag and id.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(REVIEW_NOTIFICATION_TAG, REVIEW_NOTIFICATION_ID, notification); 
		Event.logEvent("Rate app notification displayed");
	}
	
	static void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(ReviewAppService.REVIEW_NOTIFICATION_TAG, ReviewAppService.REVIEW_NOTIFICATION_ID);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Event.logEvent("Rate app notification tapped");

		Intent playStoreIntent = PlayStoreUtils.createIntent();
		// A service has no activity task, so the new-task flag is needed to start the store's
		// activity from here.
		playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(playStoreIntent);

		// The work is finished at once, so the service stops itself, and START_NOT_STICKY keeps
		// the system from restarting it.
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		BaseFragmentActivity.startFlurryAgent(this);
	}
	
	@Override
	public void onDestroy() {
		BaseFragmentActivity.stopFlurryAgent(this);
	}
	
	// 20 messages
	private static final int SENT_MESSAGE_COUNT_THRESHOLD = 20;
	
	// Every 300 messages
	private static final int SENT_MESSAGE_NOTIF_FREQUENCY = 300;
	private static final String REVIEW_NOTIFICATION_TAG = "review_notification";
	private static final int REVIEW_NOTIFICATION_ID = 0;
}

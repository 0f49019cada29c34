/*
 * Shows a notification when a phone number joins and handles the taps on it. Each request arrives
 * as an intent on the IntentService worker thread, and a partial wake lock is held from onCreate
 * to onDestroy. A show request, built by newIntent, goes through only if the setting is on, the
 * number is a known contact or has a conversation with messages, and no notification was shown in
 * the last 24 hours. The tap intent comes back here with the auth action when the user has no
 * verified number, or with the chat action otherwise.
 */
package com.galtevio.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.android.provider.Telephony;
import com.galtevio.auth.OttAuthLauncherActivity;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.AvatarUtils;
import com.galtevio.contacts.Contact;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.ott.OttUtils;
import com.galtevio.settings.Settings;
import com.galtevio.utils.E164NormalizedNumber;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

public class FriendJoinedService extends IntentService {

	private static final long RATE_LIMIT_DURATION = 86400000; // 24hr (1000 * 60 * 60 * 24)

	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_TAG = "friend_joined_notification";

	// Local actions
	private static final String ACTION_SHOW = FriendJoinedService.class.getName() + ".show";

	// Action auth opens the OTT auth screen, then the chat screen of the number.
	private static final String ACTION_AUTH = FriendJoinedService.class.getName() + ".auth";

	// Action chat is used to open the chat screen of a number when the user is already authenticated.
	private static final String ACTION_CHAT = FriendJoinedService.class.getName() + ".chat";

	private static final Collection<String> clickActions = Arrays.asList(ACTION_AUTH, ACTION_CHAT);

	private static final String EXTRA_PHONE_NUMBER = FriendJoinedService.class.getName() + ".friends";

	/**
	 * Acquired in onCreate and released in onDestroy. IntentService is destroyed only after its
	 * queue empties, so one lock covers every intent handled in between.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Builds the show request. The number travels under EXTRA_PHONE_NUMBER and is used both for
	 * the contact lookup and in the tap intent.
	 */
	public static Intent newIntent(Context context, String from) {
		Intent i = new Intent(context, FriendJoinedService.class);
		i.setAction(ACTION_SHOW);
		i.putExtra(EXTRA_PHONE_NUMBER, from);
		return new Intent(i);
	}

	public FriendJoinedService() {
		super(FriendJoinedService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock();
		BaseFragmentActivity.startFlurryAgent(this);
	}

	@Override
	public void onDestroy() {
		BaseFragmentActivity.stopFlurryAgent(this);
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_SHOW.equals(action)) {
			boolean enabled = Settings.friendJoinedNotification.getValue(this);
			if (enabled) {
				Event.logEvent("Friend joined received");

				String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
				// A number with neither a contact entry nor a conversation holding messages gets
				// no notification, only the unknown event.
				if(Contact.lookupByPhoneNumber(phoneNumber) != null || hasChatMessages(phoneNumber)) {
					rateLimitedShowNotification(phoneNumber);
				} else {
					Event.logEvent("Friend joined unknown");
				}
			}
		} else if (clickActions.contains(action)) {
			String from = intent.getStringExtra(EXTRA_PHONE_NUMBER);
			Event.logEvent("Friend joined click");
			if(ACTION_AUTH.equals(action)) {
				// Create chat intent to resume after ott auth screen.
				long threadId = MMSSMSUtils.getOrCreateThreadId(from);
				Intent chatIntent = DispatchActivity.newTaskIntent(this, threadId);

				// Create ott auth screen intent to start.
				Intent auth = OttAuthLauncherActivity.newIntent(this, "friend joined", true, true);

				DispatchActivity.setAdditionalActivities(chatIntent, auth);

				// Launch ott auth screen and have chat screen resumed.
				startActivity(chatIntent);
			} else if (ACTION_CHAT.equals(action)) {
				// Start chat screen
				Intent chatIntent;
				// Without a conversation holding messages, no thread id is looked up. -1 is
				// passed, and the number goes in DispatchActivity.EXTRA_PHONE_NUMBER instead.
				if(hasChatMessages(from)) {
					chatIntent = DispatchActivity.newTaskIntent(this, MMSSMSUtils.getOrCreateThreadId(from));
				} else {
					chatIntent = DispatchActivity.newTaskIntent(this, -1);
					chatIntent.putExtra(DispatchActivity.EXTRA_PHONE_NUMBER, from);
				}

				startActivity(chatIntent);
			}
		}
	}

	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		wakeLock.release();
	}

	/**
	 * The timestamp is written before the notification is built, so the 24-hour window starts even
	 * if building or posting fails.
	 */
	private void rateLimitedShowNotification(String phoneNumber) {
		if (!isRateLimited()) {
			setRateLimitStart();
			showNotification(phoneNumber);
			Event.logEvent("Friend joined shown");
		} else {
			Event.logEvent("Friend joined rate limited");
		}
	}

	private void showNotification(String phoneNumber) {
		int body;
		String action;
		if (OttUtils.hasVerifiedNumber(this)) { // Already verified: open the chat directly.
			body = R.string.friend_joined_notification_chat_body;
			action = ACTION_CHAT;
		} else {
			body = R.string.friend_joined_notification_ott_body;
			action = ACTION_AUTH;
		}

		// Set up intent to be sent when the notification is clicked.
		Intent intent = new Intent(this, FriendJoinedService.class);
		intent.setAction(action);
		intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);

		// A random request code stops this PendingIntent from matching an earlier one with the
		// same action. With flags 0, such a match would be reused with its old phone number extra.
		PendingIntent pendingIntent = PendingIntent.getService(this, new Random().nextInt(), intent, 0);
		Notification notif = buildNotification(phoneNumber, body, pendingIntent);
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The fixed tag and id mean a newer friend-joined notification replaces any that is still
		// showing.
		manager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notif);
	}

	/**
	 * Looks up the number's canonical-address id, then queries the simple conversation list for
	 * rows whose recipient_ids equal that id alone. It returns true only when the match has a
	 * positive message_count. It returns false when there is no canonical address, no cursor or no
	 * matching row.
	 */
	private boolean hasChatMessages(String from) {
		ContentResolver cr = getContentResolver();
		Long targetRecipientId = findRecipientId(cr, from);
		if (targetRecipientId == null) {
			return false;
		}

        Uri uri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI.buildUpon()
                .appendQueryParameter("simple", "true")
                .build();

        String[] cols = new String[] {
    		"recipient_ids", "message_count"
    	};
 
        String[] selectionArgs = new String[] {
    		String.valueOf(targetRecipientId)
    	};

        Cursor cursor = getContentResolver().query(uri, cols, "recipient_ids = ?", selectionArgs, null);
        if (cursor != null) {
            try {
                int recipientIdsCol = cursor.getColumnIndex("recipient_ids");
                int messageCountCol = cursor.getColumnIndex("message_count");
                
        		final String targetRecipientIdStr = String.valueOf(targetRecipientId);
        		
                while (cursor.moveToNext()) {
                	String recipientId = cursor.getString(recipientIdsCol);
                	if (targetRecipientIdStr.equals(recipientId)) {
                		return cursor.getInt(messageCountCol) > 0;
                	}
                }
            } finally {
                cursor.close();
            }
        }
		return false;
	}
	
	/**
	 * Scans every canonical address and compares E164NormalizedNumber forms rather than raw text.
	 * It returns the first match's _id, or null when nothing matches or the cursor is null.
	 */
	private static Long findRecipientId(ContentResolver contentResolver, String number) {
		Uri uri = Telephony.MmsSms.CONTENT_URI.buildUpon().appendPath("canonical-addresses").build();
		String normalizedTargetNumber = E164NormalizedNumber.get(number);
		
		Cursor cursor = contentResolver.query(uri, new String[] { "_id", "address" }, null, null, null);
		try {
			if (cursor != null) {
				int idCol = cursor.getColumnIndex("_id");
				int addressCol = cursor.getColumnIndex("address");
				while (cursor.moveToNext()) {
					String rowNormalizedTargetNumber = E164NormalizedNumber.get(cursor.getString(addressCol));
					if (normalizedTargetNumber.equals(rowNormalizedTargetNumber)) {
						return cursor.getLong(idCol);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The title takes the contact's first name through Address. The circular avatar is scaled to
	 * the tabs avatar size before it is set as the large icon.
	 */
	private Notification buildNotification(String phoneNumber, int body, PendingIntent pendingIntent) {
		Address address = new Address(phoneNumber, Contact.lookupByPhoneNumber(phoneNumber));
		int avatarSizePix = getResources().getDimensionPixelSize(R.dimen.tabs_avatar_size);
		Bitmap srcBitmap = AvatarUtils.getCircularBitmap(this, address);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, avatarSizePix, avatarSizePix, true);
		srcBitmap.recycle();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setLargeIcon(scaledBitmap)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentTitle(getString(R.string.friend_joined_notification_title, address.getFirstName()))
				.setContentText(getString(body))
				.setContentIntent(pendingIntent);

		Notification notif = builder.build();
		// Assigning rather than or-ing leaves auto-cancel as the only flag, so a tap on the
		// notification dismisses it.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		return notif;
	}

	/**
	 * The stored timestamp defaults to 0, so the first check passes. If a notification is shown at
	 * hour 10, a request at hour 33 is 23 hours later, under 24, and is limited; one at hour 34 is
	 * not.
	 */
	private boolean isRateLimited() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		long rateLimitTimestamp = preferences.getLong("friend_joined_notification_rate_limit_timestamp", 0);
		return System.currentTimeMillis() - rateLimitTimestamp < RATE_LIMIT_DURATION;
	}

	private void setRateLimitStart() {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong("friend_joined_notification_rate_limit_timestamp", System.currentTimeMillis())
				.apply();
	}
}

/*
 * Handles an incoming SMS or MMS on a thread. When no app activity is in the foreground, it builds
 * a tray notification from the thread's unread messages; otherwise it only plays a sound.
 * showMessage reads the unread list once and drives everything from it: the preview text, the
 * expanded style, the count, the action buttons and whether the popover service starts.
 * Notifications are keyed by the "sms" tag and the thread id, so a newer message on a thread
 * replaces that thread's notification, and clearNotification removes it. The tap and reply intents
 * both go to DispatchActivity with a bundle under EXTRA_NOTIFICATION_INFO.
 */
package com.galtevio.notifications.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.DispatchActivity;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.chat.ChatThreadQuery;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.AvatarUtils;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.Message;
import com.galtevio.notifications.NotificationReadReceiver;
import com.galtevio.notifications.popover.PopoverService;
import com.galtevio.settings.Settings;
import com.galtevio.utils.ImageUtils;
import com.galtevio.utils.SoundUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MessageNotification {

	public static final String EXTRA_NOTIFICATION_INFO = "notificationInfo";

	public static final String TYPE_SMS = "sms";
	public static final String SMS_THREAD_ID = "thread_id";

	public static final String INFO_TYPE = "type";

	
	public static void showMessage(Context context, Address sender, long threadId, boolean isMMS){
		// if the app is in the background -> create a notification in the tray. if the app is in the foreground -> play a sound
		if(!BaseFragmentActivity.getIsInForeground()){
			// The query result is copied into a list so it can be counted and read by index below.
			List<Message> messages = new ArrayList<Message>();
			for(Message message : ChatThreadQuery.query(context, threadId, ChatThreadQuery.QueryType.UNREAD)){
				messages.add(message);
			}
			
			// If the thread has no unread messages, nothing is posted and no sound is played.
			if (!messages.isEmpty()){
				// The preview text comes from the last message in query order.
				String preview = messages.get(messages.size() - 1).getDetailsPreview(context);

				// create an intent for the notification upon click
				Intent notificationIntent = new Intent(context, DispatchActivity.class);
				// A time-based action keeps each notification's intent distinct, so its
				// PendingIntent holds this thread's bundle rather than one built earlier for
				// another thread.
				notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
			    Bundle notificationInfo = new Bundle();
			    notificationInfo.putString(INFO_TYPE, TYPE_SMS);
			    notificationInfo.putLong(SMS_THREAD_ID, threadId);
			    notificationIntent.putExtra(EXTRA_NOTIFICATION_INFO, notificationInfo);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), notificationIntent, 0);
	
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setPriority(Notification.PRIORITY_HIGH)
						.setWhen(System.currentTimeMillis())
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_stat_notify)
						.setContentTitle(sender.getName())
						.setContentText(preview)
						.setTicker(context.getString(R.string.notification_ticker_text, sender.getFirstName(), preview));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String soundUri = prefs.getString(context.getString(R.string.pref_sound_notification_key), null);
				if(!TextUtils.isEmpty(soundUri)){
					builder.setSound(Uri.parse(soundUri));
				}

				// Lights are always on. Vibration is added only when the vibrate preference is
				// set, and a sound is added only when a ringtone URI is stored.
				int defaults = Notification.DEFAULT_LIGHTS;
				if(prefs.getBoolean(context.getString(R.string.pref_vibrate_key), false)){
					defaults |= Notification.DEFAULT_VIBRATE;
				}

				builder.setDefaults(defaults);
				// The display setting's other choice to the light alone: wake the screen for a while.
				if (Settings.displayNotification.getValue(context)) {
					((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
							PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
							"MessageNotification").acquire(5000);
				}

				if(Build.VERSION.SDK_INT >= 14)
				{
					// The unread count is shown as content info and also picks between a
					// single-message style and an inbox list.
					int unreadCount = messages.size();
					builder.setContentInfo(String.valueOf(unreadCount));
					Bitmap avatarLargeIcon;
					if(unreadCount == 1)
					{
						NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(preview);
						// A single message with an image switches to the picture style, but only
						// if the image decodes; otherwise the big text style stays.
						if(messages.get(0).hasImageAttachment())
						{
							MMSMessage msg = (MMSMessage)messages.get(0);
							Bitmap viewingImage = ImageUtils.decodeBitmapFromUri(msg.getFirstImageUri(), new BitmapFactory.Options());
							String body = msg.getBody();
							if(viewingImage != null)
							{
								style = new NotificationCompat.BigPictureStyle().setBigContentTitle(sender.getName())
									.setSummaryText(body != null ? body : "")
									.bigPicture(viewingImage);
							}
						}
						builder.setStyle(style);
					}
					else
					{
						NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
						int startIndex = Math.max(unreadCount - 5, 0);
						for(int i = startIndex; i < unreadCount; ++i)
						{
							String details = messages.get(i).getDetailsPreview(context);
							style.addLine(details);
						}
						builder.setStyle(style);
					}
					int sizeLarge = context.getResources().getDimensionPixelSize(R.dimen.tabs_avatar_size);
					Bitmap portraitLarge = AvatarUtils.getCircularBitmap(context, sender);
					// The circular avatar is scaled to the tab avatar size so it can be used as
					// the large icon.
					avatarLargeIcon = Bitmap.createScaledBitmap(portraitLarge, sizeLarge, sizeLarge, true);
					// recycle the original bitmap
					portraitLarge.recycle();
					builder.setLargeIcon(avatarLargeIcon);
				}

				if(Build.VERSION.SDK_INT >= 16)
				{
					// The bundle is copied so the show_keyboard flag goes only into the reply
					// intent and not into the tap intent's bundle.
					Bundle bundle = (Bundle)notificationInfo.clone();
					bundle.putBoolean("show_keyboard", true);
					Intent compose = new Intent(context, DispatchActivity.class);
					// Its own action keeps this PendingIntent separate from the content intent,
					// which also targets DispatchActivity.
					compose.setAction(Long.toString(System.currentTimeMillis()));
					compose.putExtra(EXTRA_NOTIFICATION_INFO, bundle);
					PendingIntent composePi = PendingIntent.getActivity(context, new Random().nextInt(), compose, 0);
					builder.addAction(R.drawable.ic_notification_reply, context.getString(R.string.notification_action_reply), composePi);
					// NotificationReadReceiver builds the mark-as-read action for this thread.
					PendingIntent messageReadPi = NotificationReadReceiver.getReadPendingIntent(context, threadId);
					builder.addAction(R.drawable.ic_action_accept,context.getString(R.string.notification_action_read), messageReadPi);
					Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sender.number));
					PendingIntent dial = PendingIntent.getActivity(context, new Random().nextInt(), call, 0);
					builder.addAction(R.drawable.ic_action_call, context.getString(R.string.notification_action_call), dial);
				}

				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The thread id, cast to int, is the notification id, so clearNotification must
				// use the same tag and cast.
				manager.notify(TYPE_SMS, (int)threadId, builder.build());
				FlurryAgent.logEvent((isMMS ? "MMS" : "SMS") + " notification shown");

				// A new tap or photo also shows over other apps, where the system and the setting
				// allow it.
				Message newest = messages.get(messages.size() - 1);
				if ((newest.isTap() || newest.hasImageAttachment()) && PopoverService.isPopoverAllowed()
						&& Settings.popoverNotification.getValue(context)) {
					context.startService(PopoverService.newIntent(context, threadId));
				}

			}
		}
		else if(threadId != MainActivity.getActiveThreadId() && SoundUtils.shouldPlayChatSounds(context))
		{
			// In the foreground, the sound plays only when the user is not viewing this thread and
			// chat sounds are enabled.
			SoundUtils.playSound(context, R.raw.new_message);
		}
	}
	
	public static void clearNotification(Context context, long threadId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same tag and int-cast id as showMessage.
		manager.cancel(TYPE_SMS, (int)threadId);		
	}
}

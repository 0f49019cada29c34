/*
 * Builds the notification for a message whose receiving failed and leaves posting it to subclasses
 * through showNotification. The retry intent fires on a tap and from the retry action. The cancel
 * intent fires on dismissal and from the discard action. With a sender, its Address name becomes
 * the title and its bitmap the large icon. Without one, the failure text serves as both title and
 * content.
 */
package com.galtevio.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.galtevio.R;
import com.galtevio.contacts.Address;

public abstract class FailedDownloadBuilder {
	
	protected final Context context;
	protected final String from;
	
	protected FailedDownloadBuilder(Context context, String from) {
		this.context = context;
		this.from = from;
	}
	
	public void buildAndShow(PendingIntent retryIntent, PendingIntent cancelIntent, boolean silent) {
		String failedMessageBody = context.getString(R.string.notification_receiving_message_failed);
		
		String contentTitle;
		Address address = null;
		if (TextUtils.isEmpty(from)) {
			contentTitle = failedMessageBody;
		}
		else {
			address = new Address(from);
			contentTitle = address.getName();
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setPriority(Notification.PRIORITY_HIGH)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setDeleteIntent(cancelIntent)
				.setContentIntent(retryIntent)
				.setContentTitle(contentTitle)
				.setContentText(failedMessageBody)
				.setTicker(failedMessageBody);
		
		// Silent keeps only the default lights. Otherwise the default sound, vibration and lights
		// all apply.
		if (silent) {
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		else {
			builder.setDefaults(Notification.DEFAULT_ALL);
		}
		
		// A large icon is set only when there is a sender and on Ice Cream Sandwich or later. The
		// avatar is scaled to the square pixel size of the tabs avatar dimension.
		if (address != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		int avatarSizePix = context.getResources().getDimensionPixelSize(R.dimen.tabs_avatar_size);
    		Bitmap avatar = address.getBitmap(context);
			avatar = Bitmap.createScaledBitmap(avatar, avatarSizePix, avatarSizePix, true);
    		builder.setLargeIcon(avatar);
    	}
		
    	// Action buttons are added only on Jelly Bean or later. On older versions the content and
    	// delete intents alone carry retry and discard.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		String retryString = context.getString(R.string.notification_receiving_action_retry);
    		String cancelString = context.getString(R.string.notification_receiving_action_discard);
    		builder.addAction(R.drawable.ic_action_retry, retryString, retryIntent);
    		builder.addAction(R.drawable.ic_action_delete, cancelString, cancelIntent);
    	}
    	
		showNotification(builder.build());
	}
	
	protected abstract void showNotification(Notification notification);
}

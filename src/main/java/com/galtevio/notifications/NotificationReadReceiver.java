/*
 * Acts on a notification's read action for one thread: it clears that thread's message
 * notification and marks the thread read. When read receipts are enabled and the thread has a
 * single address with a number, it marks that number's received messages read in the receipt
 * database. It starts ReadReceiptService only when that call returns true.
 */
package com.galtevio.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtevio.contacts.Addresses;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.ott.readreceipts.ReadReceiptService;

import java.util.Random;

public class NotificationReadReceiver extends BroadcastReceiver {
	
	private static final String EXTRA_READ_THREAD_ID = NotificationReadReceiver.class.getPackage().getName() + ".read_thread_id";

	public static PendingIntent getReadPendingIntent(Context context, long threadId) {
		Intent readIntent = new Intent(context, NotificationReadReceiver.class);
		readIntent.putExtra(NotificationReadReceiver.EXTRA_READ_THREAD_ID, threadId);
		// A random request code keeps each thread's PendingIntent distinct, so an earlier one
		// carrying another thread id isn't reused.
		return PendingIntent.getBroadcast(context, new Random().nextInt(), readIntent, 0);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without the extra yields thread id 0.
		long threadId = intent.getLongExtra(EXTRA_READ_THREAD_ID, 0);
		MessageNotification.clearNotification(context, threadId);
		MMSSMSUtils.markThreadAsRead(context.getContentResolver(), threadId);
		if (ReadReceiptDatabase.isEnabled(context)) {
			Addresses threadAddresses = MMSSMSUtils.getAddressesForThreadId(threadId);
			if (!threadAddresses.isGroup() && threadAddresses.getAddress().number != null) {
				ReadReceiptDatabase readReceiptDb = ReadReceiptDatabase.getInstance(context);
				boolean hasWork = readReceiptDb.markReceivedAsRead(threadAddresses.getAddress().number);
				if (hasWork) {
					context.startService(ReadReceiptService.newIntent(context));
				}
			}
		}
	}
}

/*
 * Drives the app's SMS receiver with broadcasts built from PDUs. An SMS_DELIVER carrying a
 * two-part message is stored as one unread inbox row in the sender's thread and notified under tag
 * "sms" with the thread id as notification id. The notification's second action then marks the
 * thread read and cancels it. An SMS_RECEIVED broadcast, by contrast, must leave the SMS table
 * empty.
 */
package com.galtevio.mmssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.galtevio.host.SmsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSBroadcastReceiverTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SmsHost.install(context);
    }

    private void deliver(String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // One PDU per part; the receiver joins them, so "Hello " and "there" become the single
            // body "Hello there".
            pdus[i] = SmsHost.deliverPdu(sender, parts[i]);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("pdus", pdus);
        // Sent ordered with the RECEIVE_SMS permission; idling the main looper afterwards runs the
        // receiver before the checks.
        context.sendOrderedBroadcast(intent, "android.permission.RECEIVE_SMS");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anIncomingTextIsStoredAndNotifiedAndTheNotificationMarksItsThreadRead() throws Exception {
        deliver("+15551234567", "Hello ", "there");

        // The same thread id the receiver used, so it locates both the stored row and the
        // notification.
        long threadId = MMSSMSUtils.getOrCreateThreadId("+15551234567");
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] { "body", "thread_id", "read" }, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("Hello there", c.getString(0));
        assertEquals(threadId, c.getLong(1));
        assertEquals(0, c.getInt(2));
        c.close();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the thread id cast to int.
        Notification notification = shadowOf(manager).getNotification("sms", (int) threadId);
        assertEquals(MMSSMSUtils.formatNumberForDisplay("+15551234567"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The action at index 1 marks the thread read; its work runs on the main looper, hence the
        // idle before checking the unread count.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ConversationHelper.getConversations(context, null).get(0).getUnreadCount());
        assertNull(shadowOf(manager).getNotification("sms", (int) threadId));
    }

    @Test
    public void smsReceivedIsLeftToTheDefaultSmsApp() {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { SmsHost.deliverPdu("+15551234567", "Hello") });
        context.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}

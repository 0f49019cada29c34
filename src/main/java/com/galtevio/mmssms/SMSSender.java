/*
 * Sends SMS text through SmsManager. Each body is split into parts, and each part carries a sent
 * PendingIntent holding the stored message URI, which SMSSentAndDeliveredReceiver later reports
 * on. Bulk sends store each message as sent and then transmit it on a background thread, reporting
 * failures on the caller's thread. Queued sends re-read the stored row and skip it unless its body
 * still matches the recorded hash. sendWithoutStoring transmits under a URI the caller supplies.
 */
package com.galtevio.mmssms;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;

import com.galtevio.utils.BackgroundThread;
import com.galtevio.utils.CrashlyticsWrapper;

import java.util.ArrayList;
import java.util.List;

public class SMSSender {

    public interface BulkSMSResultHandler {
        public void onSMSFailed(Uri uri);
    }

    public static class BulkSMS {
        public final String number;
        public final String body;

        public BulkSMS(String number, String body) {
            this.number = number;
            this.body = body;
        }
    }

    /**
     * Copies the list before the thread reads it, and creates the Handler on the calling thread,
     * which therefore needs a Looper. Failures are posted there. A storage exception stops the
     * remaining messages and is reported once, with a null URI.
     */
    public static void sendBulkSMS(final Context context, List<BulkSMS> bulk, final BulkSMSResultHandler resultHandler) {
        final List<BulkSMS> newBulk = new ArrayList<BulkSMS>(bulk);
        final Handler handler = new Handler();
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                SmsManager smsManager = SmsManager.getDefault();
                try {
                    for (BulkSMS sms : newBulk) {
                        final Uri uri = SMSStorer.storeSent(context, sms.number, sms.body);
                        boolean sent = sendSingleSMS(uri, sms, context, smsManager);
                        if (!sent) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultHandler.onSMSFailed(uri);
                                }
                            });
                        }
                    }
                } catch (SMSStorer.SMSStorerException e) {
                    CrashlyticsWrapper.logException(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultHandler.onSMSFailed(null);
                        }
                    });
                }
            }
        }, "Send bulk sms").start();
    }

    public static boolean sendWithoutStoring(Context context, Uri uri, BulkSMS sms) {
        SmsManager smsManager = SmsManager.getDefault();
        return sendSingleSMS(uri, sms, context, smsManager);
    }

    /**
     * Does nothing when getBulkSMS returns null. A send that throws marks the stored row as
     * failed.
     */
    static void sendStoredSMS(Context context, ContentResolver contentResolver, SmsManager smsManager, SMSStorer.StoredSMS storedSMS) {
        BulkSMS sms = getBulkSMS(contentResolver, storedSMS);
        if (sms != null) {
            boolean sent = sendSingleSMS(storedSMS.uri, sms, context, smsManager);
            if (!sent) {
                SMSStorer.markAsFailed(context, storedSMS.uri);
            }
        }
    }

    /**
     * Returns null when the query gives no cursor or no row, when address or body is null, or when
     * the body's hashCode differs from the one recorded at queue time. A row whose body has
     * changed is therefore never sent.
     */
    private static BulkSMS getBulkSMS(ContentResolver contentResolver, SMSStorer.StoredSMS storedSMS) {
        BulkSMS bulkSMS = null;
        Cursor cursor = contentResolver.query(storedSMS.uri, new String[]{"address", "body"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    if (address != null && body != null && body.hashCode() == storedSMS.hashCode) {
                        bulkSMS = new BulkSMS(address, body);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return bulkSMS;
    }

    /**
     * Each part gets its own sent PendingIntent, so a two-part body produces two sent broadcasts.
     * No delivery intents are requested. A true result means SmsManager accepted the parts; a
     * NullPointerException from the send is the only failure it catches.
     */
    private static boolean sendSingleSMS(Uri uri, BulkSMS sms, Context context, SmsManager smsManager) {
        ArrayList<String> messages = smsManager.divideMessage(sms.body);
        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        for (int i = 0; i < messages.size(); i++) {
            sentPendingIntents.add(SMSSentAndDeliveredReceiver.getSMSSentPendingIntent(context, uri));
        }
        boolean success = false;
        try {
            smsManager.sendMultipartTextMessage(
                    sms.number, null, messages, sentPendingIntents, null);
            success = true;
        } catch (NullPointerException e) {
        }
        return success;
    }
}

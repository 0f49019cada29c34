package com.galtevio.mmssms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.galtevio.R;
import com.galtevio.analytics.Leanplum;
import com.galtevio.android.provider.Telephony;
import com.galtevio.contacts.Addresses;
import com.galtevio.settings.Settings;
import com.galtevio.utils.NumberFormatter;
import com.galtevio.utils.SimpleFutureTask;
import com.galtevio.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class MMSSMSUtils {

    public static final String MMS_SMS_NORMALIZED_DATE = "normalized_date";

    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;

    public static final int MAX_IMAGE_WIDTH = 1600;
    public static final int MAX_IMAGE_HEIGHT = 1200;

    /**
     * NO_THREAD_ID is what the thread lookups below return when no thread is found.
     */
    public static final long NO_THREAD_ID = 0;
    public static final long NEW_THREAD_ID = -1;
    public static final long CAMERA_THREAD_ID = -2;

    private static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");

    private static final String[] ID_PROJECTION = new String[]{
        BaseColumns._ID
    };

    /**
     * Shared by every helper that has no context parameter; it stays null until setContext runs,
     * and those helpers throw until then.
     */
    private static Context context;

    public static void setContext(Context context) {
        MMSSMSUtils.context = context;
    }

    /**
     * Deferred lookup of the SIM country ISO; the Callable runs only when init() calls run(), and
     * getCountryIso reads the result.
     */
    private static final SimpleFutureTask<String> simCountryIso = new SimpleFutureTask<String>(new Callable<String>() {

        @Override
        public String call() throws Exception {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSimCountryIso();
        }
    });

    public static void init() {
        simCountryIso.run();
    }

    /**
     * Falls back to the default locale's country when the SIM gives an empty value, and uppercases
     * either one, for example SIM "gb" becomes "GB". The default locale is used for the case
     * change.
     */
    public static String getCountryIso() {
        String defaultCountryIso = simCountryIso.getQuietly();
        if (TextUtils.isEmpty(defaultCountryIso)) {
            defaultCountryIso =  Locale.getDefault().getCountry().toUpperCase(Locale.getDefault());
        }
        else {
            defaultCountryIso = defaultCountryIso.toUpperCase(Locale.getDefault());
        }

        return defaultCountryIso;
    }

    /**
     * Returns the number unchanged when the formatter has no display form for it.
     */
    public static String formatNumberForDisplay(String number) {

        final String formattedDisplay = NumberFormatter.getInstance(context).get(number, getCountryIso()).display;

        return (formattedDisplay == null) ? number : formattedDisplay;
    }

    public static long getOrCreateThreadId(String recipient) {
        return getOrCreateThreadId(new String[] { recipient });
    }

    public static long getOrCreateThreadId(String[] recipients) {
        final Uri.Builder uriBuilder = THREAD_ID_URI.buildUpon();

        for (String recipient : recipients) {
            uriBuilder.appendQueryParameter("recipient", recipient);
        }

        final Uri uri = uriBuilder.build();
        final Cursor cursor = context.getContentResolver().query(uri, ID_PROJECTION, /* selection */ null,
                /* selectionArgs */ null, /* sortOrder */ null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return NO_THREAD_ID;
    }

    /**
     * Because the lookup can create an empty thread, this counts as existing only when the
     * thread's message_count is above zero. Otherwise it returns NO_THREAD_ID.
     */
    public static long getExistingThreadId(String[] recipients) {

        // First, get or create the thread ID.
        final long threadId = getOrCreateThreadId(recipients);
        if (threadId != NO_THREAD_ID) {

            // Then, check if messages exist for the thread ID.
            final Uri uri =
                    Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true")
                            .build();
            final String[] projection = new String[]{
                "message_count"
            };
            final Cursor cursor =
                    context.getContentResolver().query(uri, projection, "_id = ?",
                            new String[]{String.valueOf(threadId)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        return threadId;
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return NO_THREAD_ID;
    }

    /**
     * Uses two queries. The first reads the thread's space-separated canonical recipient IDs; the
     * second turns those IDs into addresses. For example, "3 7" becomes the selection "_id IN (?,
     * ?)" with arguments ["3", "7"]. The addresses go into a HashSet, so duplicates collapse and
     * order is lost. Returns null when there is no cursor, no row, no IDs or no addresses.
     */
    public static Addresses getAddressesForThreadId(long threadId) {

        // Query canonical recipient IDs based on the thread ID.
        final Uri recipientsUri = Uri.parse("content://mms-sms/conversations/" + threadId + "/recipients");
        final String[] recipientsProjection = new String[]{
            "recipient_ids"
        };
        final Cursor recipientsCursor = context.getContentResolver().query(recipientsUri, recipientsProjection, null, null, null);
        if (recipientsCursor != null) {
            final int columnIndex = recipientsCursor.getColumnIndex("recipient_ids");
            String canonicalIds = null;
            if (recipientsCursor.moveToFirst()) {
                canonicalIds = recipientsCursor.getString(columnIndex);
            }
            // This cursor is closed before the second query, and only if it was non-null.
            recipientsCursor.close();

            if (!TextUtils.isEmpty(canonicalIds)) {

                // Query phone numbers based on canonical recipient IDs.
                final String[] canonicalIdsArray = TextUtils.split(canonicalIds, " ");
                final Uri canonicalNumbersUri = Uri.parse("content://mms-sms/canonical-addresses");
                final String[] canonicalNumbersProjection = new String[]{
                    "address"
                };
                // One "?" per ID, so the IDs are bound as selection arguments and not pasted into
                // the SQL text.
                final String[] canonicalIdHolders = new String[canonicalIdsArray.length];
                Arrays.fill(canonicalIdHolders, "?");
                final String canonicalNumbersWhere = "_id IN (" + TextUtils.join(", ", canonicalIdHolders) + ")";
                final Cursor canonicalNumbersCursor = context.getContentResolver().query(
                        canonicalNumbersUri, canonicalNumbersProjection, canonicalNumbersWhere,
                        canonicalIdsArray, null);
                final Set<String> canonicalNumbers = new HashSet<String>();
                if (canonicalNumbersCursor != null) {
                    final int numberColumnIndex = canonicalNumbersCursor.getColumnIndex("address");
                    while (canonicalNumbersCursor.moveToNext()) {
                        final String number = canonicalNumbersCursor.getString(numberColumnIndex);
                        canonicalNumbers.add(number);
                    }
                    canonicalNumbersCursor.close();
                }

                if (!canonicalNumbers.isEmpty()) {
                    return new Addresses(canonicalNumbers.toArray(new String[canonicalNumbers.size()]));
                }
            }
        }

        return null;
    }

    /**
     * The line-1 number from TelephonyManager can be null or empty; the PDU builders check it with
     * TextUtils.isEmpty before using it.
     */
    public static String getOwnNumber() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    /**
     * Non-ordered broadcasts always give false. For ordered ones on API 19 and above, the result
     * is true only when the intent's action differs from expectedAction; below API 19 it follows
     * the defaultSmsMmsClient setting. This method uses the context parameter, not the static one.
     */
    public static boolean shouldProcessBroadcast(Context context, BroadcastReceiver receiver,
            Intent intent, String expectedAction) {

        boolean shouldProcess;

        if (receiver.isOrderedBroadcast()) {
            if (Build.VERSION.SDK_INT >= 19) {
                shouldProcess = !intent.getAction().equals(expectedAction);
            } else {
                shouldProcess = Settings.defaultSmsMmsClient.getValue(context);
            }
        } else {
            shouldProcess = false;
        }

        return shouldProcess;
    }

    /**
     * Picks the storer by URI authority: the SMS authority goes to SMSStorer, the MMS authority to
     * MMSStorer, and any other URI is not marked. The toast is shown in every case.
     */
    public static void handleSendError(Uri markUri, int errorStringId) {
        final String authority = markUri.getAuthority();
        if (Telephony.Sms.CONTENT_URI.getAuthority().equals(authority)) {
            SMSStorer.markAsFailed(context, markUri);
        } else if (Telephony.Mms.CONTENT_URI.getAuthority().equals(authority)) {
            MMSStorer.markAsFailed(context, markUri);
        }
        ToastUtils.showLongTopToast(context, errorStringId);
    }

    /**
     * When the failure callback gets no URI, nothing can be marked, so only the toast appears.
     */
    public static void sendBulkSMS(final Context context, List<SMSSender.BulkSMS> smsList) {
        SMSSender.sendBulkSMS(context, smsList, new SMSSender.BulkSMSResultHandler() {
            @Override
            public void onSMSFailed(Uri markUri) {
                if (markUri != null) {
                    handleSendError(markUri, R.string.error_messaging_send_default);
                } else {
                    ToastUtils.showLongTopToast(context, R.string.error_messaging_send_default);
                }
            }
        });
    }

    /**
     * Wraps one message as a one-item bulk send; both analytics events are logged once sendBulkSMS
     * returns.
     */
    public static void sendSMS(String to, String text) {
        List<SMSSender.BulkSMS> bulkSMS = new ArrayList<SMSSender.BulkSMS>();
        bulkSMS.add(new SMSSender.BulkSMS(to, text));
        sendBulkSMS(context, bulkSMS);
        FlurryAgent.logEvent("SMS sent");
        Leanplum.logEvent("Message sent");
    }

    /**
     * Failures only show a toast here, because no URI comes with the callback.
     */
    public static void storeBulkSMS(final Context context, List<SMSSender.BulkSMS> smsList) {
        SMSStorer.storeBulkSMS(context, smsList, new SMSStorer.BulkSMSResultHandler() {
            @Override
            public void onStoreFailed() {
                ToastUtils.showLongTopToast(context, R.string.error_messaging_send_default);
            }
        });
    }

    /**
     * The "read = 0" selection means only unread rows in the conversation are set to 1.
     */
    public static void markThreadAsRead(ContentResolver contentResolver, long threadId) {
        final ContentValues values = new ContentValues();
        values.put("read", Integer.valueOf(1));
        contentResolver.update(Uri.parse("content://mms-sms/conversations/" + threadId), values, "read = 0", null);
    }
}

/*
 * Receives the per-part sent broadcasts that SMSSender requests. Each broadcast carries the stored
 * message URI. A static table maps SmsManager result codes to error strings. Every result other
 * than RESULT_OK is logged. A mapped error with a known URI is passed to
 * MMSSMSUtils.handleSendError.
 */
package com.galtevio.mmssms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.SparseIntArray;

import com.galtevio.R;
import com.galtevio.analytics.Event;

import java.util.Random;

public class SMSSentAndDeliveredReceiver extends BroadcastReceiver {

    private static final String ACTION_SENT = ".sms.SENT";
    private static final String EXTRA_URI = "uri";

    private static final int RESULT_SUCCESS = Activity.RESULT_OK;
    /**
     * Codes 5 and 6 are given the default send-error string, like a generic failure.
     */
    private static final int RESULT_ERROR_LIMIT_EXCEEDED = 5;
    private static final int RESULT_ERROR_FDN_CHECK_FAILURE = 6;

    private static final Random random = new Random();

    /**
     * get returns 0 for any code that is not in the table, including RESULT_OK. onReceive treats 0
     * as "no error to report".
     */
    private static final SparseIntArray RESULT_CODE_TO_ERROR_STRING = new SparseIntArray();

    static {
        RESULT_CODE_TO_ERROR_STRING.put(SmsManager.RESULT_ERROR_GENERIC_FAILURE, R.string.error_messaging_send_default);
        RESULT_CODE_TO_ERROR_STRING.put(SmsManager.RESULT_ERROR_NO_SERVICE, R.string.error_sms_sent_service);
        RESULT_CODE_TO_ERROR_STRING.put(SmsManager.RESULT_ERROR_NULL_PDU, R.string.error_messaging_send_default);
        RESULT_CODE_TO_ERROR_STRING.put(SmsManager.RESULT_ERROR_RADIO_OFF, R.string.error_sms_sent_radio);
        RESULT_CODE_TO_ERROR_STRING.put(RESULT_ERROR_LIMIT_EXCEEDED, R.string.error_messaging_send_default);
        RESULT_CODE_TO_ERROR_STRING.put(RESULT_ERROR_FDN_CHECK_FAILURE, R.string.error_messaging_send_default);
    }

    public static PendingIntent getSMSSentPendingIntent(Context context, Uri uri) {
        Intent i = new Intent(context, SMSSentAndDeliveredReceiver.class);
        i.setAction(getSMSSentAction(context));
        i.putExtra(EXTRA_URI, uri);
        // Intents that differ only in extras match one another, so a shared request code could
        // hand back an existing PendingIntent carrying another message's URI. A random code makes
        // a match unlikely.
        return PendingIntent.getBroadcast(context, random.nextInt(), i, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction.equals(getSMSSentAction(context))) {
            Uri uri = intent.getParcelableExtra(EXTRA_URI);
            int resultCode = getResultCode();
            // For example, RESULT_ERROR_RADIO_OFF maps to the radio error string. An unknown code
            // maps to 0, so it is logged but not passed on.
            int errorStringRes = RESULT_CODE_TO_ERROR_STRING.get(resultCode);
            if (resultCode != RESULT_SUCCESS) {
                Event.logEvent("SMS send error", "code", String.valueOf(resultCode));
            }
            if (uri != null && errorStringRes != 0) {
                MMSSMSUtils.handleSendError(uri, errorStringRes);
            }
        }
    }

    /**
     * Prefixing the action with the package name ties the action string to this app.
     */
    private static String getSMSSentAction(Context context) {
        return context.getPackageName() + ACTION_SENT;
    }

}

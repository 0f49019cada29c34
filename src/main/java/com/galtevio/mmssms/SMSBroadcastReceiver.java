/*
 * Handles incoming SMS broadcasts that pass the shared MMSSMSUtils check. It joins the message
 * parts into one body and then picks one of three paths. A body containing a media link goes to
 * DownloadService. While the auth service is waiting, the body is offered as a confirmation code.
 * Everything else is stored and shown as a notification. Every handled message except the excluded
 * sender then aborts the ordered broadcast.
 */
package com.galtevio.mmssms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.analytics.Leanplum;
import com.galtevio.auth.OttAuthService;
import com.galtevio.contacts.Address;
import com.galtevio.mediasms.DownloadService;
import com.galtevio.mediasms.MediaSms;
import com.galtevio.notifications.message.MessageNotification;
import com.galtevio.utils.CrashlyticsWrapper;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static final String SMS_ACTION_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (MMSSMSUtils.shouldProcessBroadcast(context, this, intent, SMS_ACTION_RECEIVED)) {
            BaseFragmentActivity.startFlurryAgent(context);
            try {

                // A long message arrives as several PDUs. The sender comes from the first one, and
                // the bodies are appended in order.
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                String sender = null;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pdus.length; i++) {
                    byte[] pdu = (byte[]) pdus[i];
                    SmsMessage msg = SmsMessage.createFromPdu(pdu);
                    if (i == 0) {
                        sender = msg.getOriginatingAddress();
                    }
                    String messageBody = msg.getMessageBody();
                    sb.append(messageBody);
                }
                // Messages from this sender are neither stored nor forwarded, and the broadcast is
                // not aborted. The finally block still stops analytics.
                if ("9016".equals(sender)) return;

                String smsBody = sb.toString();

                // When a media URI is found, the download service receives the sender, the body
                // and the URI, and the SMS is not saved here.
                Uri uri = MediaSms.findUri(context, smsBody);
                if (uri != null) {
                    Intent i = DownloadService.newIntent(context, sender, smsBody, uri);
                    context.startService(i);
                } else if (sender != null &&
                        OttAuthService.getCurrentStatus() == OttAuthService.Status.WAITING) {
                    // If the body is rejected immediately, it is saved as a normal SMS now. If the
                    // confirmation fails later, the Failed callback saves it.
                    if (!OttAuthService.tryConfirmationMessage(sender, smsBody,
                            new Failed(context, sender, smsBody))) {
                        saveSms(context, sender, smsBody);
                    }
                } else {
                    saveSms(context, sender, smsBody);
                }

                // Stops lower-priority receivers from getting this message. This only has an
                // effect when the broadcast is ordered.
                this.abortBroadcast();
            } finally {
                BaseFragmentActivity.stopFlurryAgent(context);
            }
        }
    }

    /**
     * Stores the message, finds or creates its thread, shows the notification and logs analytics.
     * If storing throws, the exception is logged and no notification appears.
     */
    private static void saveSms(Context context, String sender, String smsBody) {
        try {
            SMSStorer.storeReceived(context, sender, smsBody);
            Address address = new Address(sender);
            long threadId = MMSSMSUtils.getOrCreateThreadId(sender);
            MessageNotification.showMessage(context, address, threadId, false);
            FlurryAgent.logEvent("SMS received");
            Leanplum.logEvent("Message received");
        } catch (SMSStorer.SMSStorerException e) {
            CrashlyticsWrapper.logException(e);
        }
    }

    /**
     * Keeps the sender and body so that a message which does not confirm can still be saved as an
     * ordinary SMS.
     */
    private static class Failed implements OttAuthService.FailedConfirmationCallback {

        private final Context context;
        private final String number;
        private final String body;

        Failed(Context context, String number, String body) {
            this.context = context;
            this.number = number;
            this.body = body;
        }

        @Override
        public void onFailed() {
            saveSms(context, number, body);
        }
    }

}

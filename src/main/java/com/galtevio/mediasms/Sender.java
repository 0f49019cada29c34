/*
 * Runs media-message sends and resends on a dedicated background thread and reports each outcome
 * on the main thread through SenderCallback. A new send is first stored through
 * UnstoredSend.store, which yields one message URI per recipient, split into OTT and SMS maps; a
 * resend reloads a single stored message instead. Content with media or a location goes to the
 * Uploader, whose success callback records OTT deliveries per recipient and then sends SMS text to
 * each SMS recipient, while its failure callback marks every URI failed. Analytics events are
 * logged once per recipient for each success or failure batch. shutdown quits the worker thread's
 * looper, so work posted after it is not run.
 */
package com.galtevio.mediasms;

import android.content.ContentUris;
import android.content.Context;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.galtevio.analytics.Leanplum;
import com.galtevio.google.android.mms.pdu.PduPersister;
import com.galtevio.invite.Invite;
import com.galtevio.location.GeocoderHelper;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.MMSStorer;
import com.galtevio.mmssms.MessageMutationEvents;
import com.galtevio.mmssms.Messaging;
import com.galtevio.mmssms.SMSSender;
import com.galtevio.ott.DbMessage;
import com.galtevio.ott.SendingMessages;
import com.galtevio.ott.SentMessages;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Sender {

    private static final String FLURRY_MEDIA_SMS_EVENT_PREFIX = "media sms ";
    private static final String FLURRY_TAP_EVENT_PREFIX = "media sms tap ";
    private static final String FLURRY_MEDIA_SMS_SUCCESS_SUFFIX = "sending";
    private static final String FLURRY_OTT_EVENT_PREFIX = "ott ";
    private static final String FLURRY_OTT_IMAGE = "image ";
    private static final String FLURRY_OTT_TAP = "tap ";
    private static final String FLURRY_OTT_SUCCESS_SUFFIX = "sent";
    private static final String FLURRY_FAILURE_SUFFIX = "send failed";

    /**
     * Builds the event name from the flags: an OTT tap success gives "ott tap sent", and a non-OTT
     * image failure gives "media sms send failed". The same name is then logged numLogs times,
     * once per recipient, so a count of zero logs nothing.
     */
    private static void logEvent(boolean isOtt,
                                  boolean isTap,
                                  boolean success,
                                  int numLogs) {
        StringBuilder name = new StringBuilder();
        if (isOtt) {
            name.append(FLURRY_OTT_EVENT_PREFIX);
            name.append(isTap ? FLURRY_OTT_TAP : FLURRY_OTT_IMAGE);
            name.append(success ? FLURRY_OTT_SUCCESS_SUFFIX : FLURRY_FAILURE_SUFFIX);
        } else {
            name.append(isTap ? FLURRY_TAP_EVENT_PREFIX : FLURRY_MEDIA_SMS_EVENT_PREFIX);
            name.append(success ? FLURRY_MEDIA_SMS_SUCCESS_SUFFIX : FLURRY_FAILURE_SUFFIX);
        }
        String event = name.toString();

        for (int i = 0; i < numLogs; i++) {
            FlurryAgent.logEvent(event);
        }
    }

    /**
     * Every method here is invoked on the main thread, because this class only calls it from
     * runnables posted to mainThreadHandler.
     */
    interface SenderCallback {
        void onSenderFailure(Collection<Uri> pduUris);
        void onSenderFailure(UnstoredSend unstoredSend);
        void onSenderUnstoredSendStored(UnstoredSend unstoredSend, Collection<Uri> pduUris);
        void onSenderSuccess(Collection<Uri> pduUris);
    }

    private final SenderCallback callback;
    private final Handler mainThreadHandler;
    private final HandlerThread workThread;
    private final Handler workThreadHandler;
    private final Context appContext;
    private final PduPersister pduPersister;
    private final Uploader uploader;

    /**
     * The worker thread starts here and keeps running until shutdown is called. The application
     * context is kept rather than the passed one, so a shorter-lived context is not retained.
     */
    Sender(SenderCallback callback, Context context) {
        this.callback = callback;
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.workThread = new HandlerThread(Sender.class.getSimpleName());
        this.workThread.start();
        this.workThreadHandler = new Handler(workThread.getLooper());
        this.appContext = context.getApplicationContext();
        this.pduPersister = PduPersister.getPduPersister(appContext);
        this.uploader = new Uploader(appContext);
    }

    /**
     * Runs on the worker thread. The stored notification is posted before the upload begins, so on
     * the main thread it always arrives ahead of any success or failure callback for the same
     * URIs.
     */
    void enqueueSend(final UnstoredSend unstoredSend) {
        workThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                StoredSend storedSend = unstoredSend.store(appContext, pduPersister);

                if (storedSend != null) {
                    // The list is sized for both maps, and OTT URIs come first, followed by SMS
                    // URIs.
                    int numUris = storedSend.ottNumberToPdu.size() + storedSend.smsNumberToPdu.size();
                    Collection<Uri> uris = new ArrayList<Uri>(numUris);
                    uris.addAll(storedSend.ottNumberToPdu.values());
                    uris.addAll(storedSend.smsNumberToPdu.values());

                    enqueueUnstoredSendStored(unstoredSend, uris);

                    uploadToHello(storedSend);
                } else {
                    // A null result means storing failed. The failure is then counted from the
                    // send's per-number network choices, because no URIs exist yet.
                    enqueueFailure(unstoredSend);
                }
            }
        });
    }

    /**
     * Reloads one stored message on the worker thread and sends it again over OTT or SMS, as
     * chosen by useOtt.
     */
    void enqueueResend(final Uri pduUri, final boolean useOtt) {
        workThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                StoredSend storedSend = StoredSend.loadForResending(pduUri, appContext, pduPersister, useOtt);
                if (storedSend != null) {
                    boolean hasText = (storedSend.caption != null);
                    boolean hasOtherContent = (storedSend.data != null || storedSend.location != null);

                    // Media or a location needs the upload path. A mutation event for the message
                    // is broadcast before the upload starts.
                    if (hasOtherContent) {
                        MessageMutationEvents.broadcast(pduUri);

                        uploadToHello(storedSend);
                    } else if (hasText && (1 == storedSend.ottNumberToPdu.size() + storedSend.smsNumberToPdu.size())) {
                        String recipient;
                        if (useOtt) {
                            recipient = storedSend.ottNumberToPdu.keySet().iterator().next();
                        } else {
                            recipient = storedSend.smsNumberToPdu.keySet().iterator().next();
                        }

                        Messaging.sendPlainText(appContext, storedSend.caption, recipient, useOtt);
                        MMSMessage.delete(appContext, ContentUris.parseId(pduUri));
                        enqueueSuccess(Collections.singleton(pduUri), useOtt, false);
                    } else {
                        handleFailure(true);
                    }
                } else {
                    handleFailure(false);
                }
            }

            // The message is marked failed only when it was loaded, because a message that failed
            // to load or validate is left as it is. The failure callback fires in both cases and
            // is logged under the non-tap event name.
            private void handleFailure(boolean storedSendLoaded) {
                if (storedSendLoaded) {
                    MMSStorer.markAsFailed(appContext, pduUri);
                }
                enqueueFailure(Collections.singleton(pduUri), useOtt, false);
            }
        });
    }

    void shutdown() {
        workThread.quit();
    }

    private void uploadToHello(final StoredSend storedSend) {
        String locationLabel;
        // Geocoder.isPresent keeps the lookup off devices that have no geocoding backend. Sends
        // that go only over OTT pass a null label.
        if (storedSend.location != null && !storedSend.smsNumberToPdu.isEmpty() && Geocoder.isPresent()) {
            // sending this message via SMS, so a location label is included
            locationLabel = GeocoderHelper.getLocationString(appContext, storedSend.location, Locale.getDefault());
        } else {
            locationLabel = null;
        }

        String contentType;
        InputStream imageIs;
        // When there is no media, as in caption-only or location-only sends, both the content type
        // and the stream are null.
        if (storedSend.data != null) {
            contentType = storedSend.data.contentType;
            imageIs = new ByteArrayInputStream(storedSend.data.bytes);
        } else {
            contentType = null;
            imageIs = null;
        }

        // Only the OTT numbers go to the uploader. SMS recipients receive the returned message
        // text afterwards, through sendSms.
        uploader.upload(contentType,
                        imageIs,
                        storedSend.isTap,
                        storedSend.caption,
                        storedSend.location,
                        locationLabel,
                        storedSend.ottNumberToPdu.keySet(),
                        new Uploader.Callback() {
            @Override
            public void onSuccess(String message, String ottMessageId, Set<String> ottRecipients) {
                if (!storedSend.ottNumberToPdu.isEmpty()) {
                    recordOtt(storedSend, ottMessageId, ottRecipients);
                }

                // For example, if the OTT numbers are A and B and only A comes back, B is forced
                // to not-OTT here, and recordOtt has already failed B's URI.
                if (storedSend.ottNumberToPdu.size() != ottRecipients.size()) {
                    // we have some numbers that previously were OTT but no longer are;
                    // mark them as not OTT
                    Set<String> missing = new HashSet<String>(storedSend.ottNumberToPdu.keySet());
                    missing.removeAll(ottRecipients);
                    for (String lostOtt : missing) {
                        Invite.forceNotOtt(appContext, lostOtt);
                    }
                }

                // SMS sending runs after OTT recording, so the OTT success and failure callbacks
                // are posted before the SMS ones.
                if (!storedSend.smsNumberToPdu.isEmpty()) {
                    sendSms(storedSend, message);
                }
            }

            @Override
            public void onFailure() {
                // Each group is failed separately so that it is logged under its own OTT or SMS
                // event name.
                if (!storedSend.ottNumberToPdu.isEmpty()) {
                    failAndMark(storedSend.ottNumberToPdu.values(), true, storedSend.isTap);
                }
                if (!storedSend.smsNumberToPdu.isEmpty()) {
                    failAndMark(storedSend.smsNumberToPdu.values(), false, storedSend.isTap);
                }
            }
        });
    }

    /**
     * Clears each OTT number's sending entry. For numbers the server accepted, it records the
     * server message id against the number and local message, and adds a read-receipt entry when
     * receipts are enabled; the rest become failures. The split is then reported as one success
     * batch and one failure batch.
     */
    private void recordOtt(StoredSend storedSend,
                           String ottMessageId,
                           Set<String> ottRecipients) {
        Collection<Uri> successful = new ArrayList<Uri>();
        Collection<Uri> failed = new ArrayList<Uri>();

        SendingMessages sendingMessages = SendingMessages.getInstance();
        SentMessages sentMessages = SentMessages.getInstance(appContext);
        ReadReceiptDatabase readReceipts;
        if (ReadReceiptDatabase.isEnabled(appContext)) {
            readReceipts = ReadReceiptDatabase.getInstance(appContext);
        } else {
            readReceipts = null;
        }

        for (Map.Entry<String, Uri> entry : storedSend.ottNumberToPdu.entrySet()) {
            String number = entry.getKey();
            Uri uri = entry.getValue();

            DbMessage dbm = new DbMessage(false, ContentUris.parseId(uri));
            if (ottRecipients.contains(number)) {
                sendingMessages.clearMessage(appContext, dbm, true);
                sentMessages.recordMessage(ottMessageId, number, dbm);
                if (readReceipts != null) {
                    readReceipts.addSentMessage(appContext, number, dbm, ottMessageId);
                }
                successful.add(uri);
            } else {
                // not successful OTT
                sendingMessages.clearMessage(appContext, dbm, false);
                failed.add(uri);
            }
        }

        if (!successful.isEmpty()) {
            logAndEnqueueSuccess(successful, true, storedSend.isTap);
        }
        if (!failed.isEmpty()) {
            failAndMark(failed, true, storedSend.isTap);
        }
    }

    /**
     * Sends the same message text to each SMS recipient, reusing that recipient's existing message
     * URI instead of storing a new message. Each result goes into a success batch or a failure
     * batch.
     */
    private void sendSms(StoredSend storedSend,
                         String message) {
        Collection<Uri> successful = new ArrayList<Uri>();
        Collection<Uri> failed = new ArrayList<Uri>();

        for (Map.Entry<String, Uri> entry : storedSend.smsNumberToPdu.entrySet()) {
            String recipientPhoneNumber = entry.getKey();
            Uri pduUri = entry.getValue();

            boolean sent = SMSSender.sendWithoutStoring(appContext, pduUri, new SMSSender.BulkSMS(recipientPhoneNumber, message));
            if (sent) {
                successful.add(pduUri);
            } else {
                failed.add(pduUri);
            }
        }

        if (!successful.isEmpty()) {
            logAndEnqueueSuccess(successful, false, storedSend.isTap);
        }
        if (!failed.isEmpty()) {
            failAndMark(failed, false, storedSend.isTap);
        }
    }

    /**
     * Each URI is marked failed in storage and a mutation event is broadcast for it. A single
     * failure callback then covers the whole batch.
     */
    private void failAndMark(Collection<Uri> pduUris,
                             boolean isOtt,
                             boolean isTap) {
        for (Uri pduUri : pduUris) {
            MMSStorer.markAsFailed(appContext, pduUri);
            MessageMutationEvents.broadcast(pduUri);
        }
        enqueueFailure(pduUris, isOtt, isTap);
    }

    private void logAndEnqueueSuccess(Collection<Uri> pduUris,
                                      boolean isOtt,
                                      boolean isTap) {
        int numberOfRecipients = pduUris.size();

        // The Leanplum event covers only non-OTT, non-tap sends, and the recipient count is passed
        // as text: three URIs give "3".
        if (!isOtt && !isTap) {
            Map<String, String> param = new HashMap<String, String>(1);
            param.put("number sent to", String.valueOf(numberOfRecipients));
            Leanplum.logEvent("Media sms link sent", param);
        }
        logEvent(isOtt, isTap, true, numberOfRecipients);

        enqueueSuccess(pduUris, isOtt, isTap);
    }

    private void enqueueSuccess(final Collection<Uri> pduUris,
                                final boolean isOtt,
                                final boolean isTap) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSenderSuccess(pduUris);
            }
        });
    }

    /**
     * The failure is logged on the calling thread, before the callback is posted.
     */
    private void enqueueFailure(final Collection<Uri> pduUris,
                                final boolean isOtt,
                                final boolean isTap) {
        logEvent(isOtt, isTap, false, pduUris.size());

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSenderFailure(pduUris);
            }
        });
    }

    /**
     * Each true value in numbersByNetwork counts as OTT and each false value as SMS. For example,
     * {a: true, b: false, c: false} logs one OTT failure and two SMS failures under the non-tap
     * event names.
     */
    private void enqueueFailure(final UnstoredSend unstoredSend) {
        int ottNumbers = 0;
        int smsNumbers = 0;
        for (Boolean useOtt : unstoredSend.numbersByNetwork.values()) {
            if (useOtt) {
                ottNumbers++;
            } else {
                smsNumbers++;
            }
        }

        logEvent(true, false, false, ottNumbers);
        logEvent(false, false, false, smsNumbers);

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSenderFailure(unstoredSend);
            }
        });
    }

    /**
     * Passes the URIs created for the send, OTT first and then SMS, so the receiver can link the
     * send to its stored messages.
     */
    private void enqueueUnstoredSendStored(final UnstoredSend unstoredSend, final Collection<Uri> pduUris) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSenderUnstoredSendStored(unstoredSend, pduUris);
            }
        });
    }
}

package com.galtevio.mmssms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.galtevio.android.provider.Telephony;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.ott.DbMessage;
import com.galtevio.ott.SendingMessages;

/**
 * A text message read from the sms content provider. Its one address is the sender of a received
 * message, or the recipient of one's own.
 */
public class SMSMessage extends Message {

    private final String body;
    private final String address;
    private final Address sender;

    public SMSMessage(long id, String body, int type, boolean read, long time, String address, long threadId) {
        super(id, type, read, time, threadId);
        this.body = body;
        this.address = address;
        sender = type == MMSSMSUtils.MESSAGE_TYPE_INBOX ? new Address(address) : null;
    }

    @Override
    public Address getSenderAddress() {
        return sender;
    }

    @Override
    public Addresses getAddresses() {
        return new Addresses(new Address(address));
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getDetailsPreview(Context context) {
        return body;
    }

    /**
     * Sends the stored row again as an SMS, under the same row, without changing it.
     * @return false if SmsManager did not take it
     */
    public boolean resendAutomaticallyAsSms(Context context) {
        return SMSSender.sendWithoutStoring(context, getUri(), new SMSSender.BulkSMS(address, body));
    }

    /**
     * The row goes back to the sent box with a new date, and is marked failed again if SmsManager
     * does not take it; the send result marks it too.
     */
    @Override
    public void resend(Context context) {
        Uri uri = getUri();
        ContentValues values = new ContentValues(2);
        values.put("type", MMSSMSUtils.MESSAGE_TYPE_SENT);
        values.put("date", System.currentTimeMillis());
        context.getContentResolver().update(uri, values, null, null);
        MessageMutationEvents.broadcast(uri);
        if (!resendAutomaticallyAsSms(context)) {
            SMSStorer.markAsFailed(context, uri);
        }
    }

    @Override
    public void delete(Context context) {
        Uri uri = getUri();
        context.getContentResolver().delete(uri, null, null);
        MessageMutationEvents.broadcast(uri);
        SendingMessages.getInstance().clearMessage(context, new DbMessage(true, id), false);
    }

    private Uri getUri() {
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }
}

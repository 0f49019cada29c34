/*
 * PDU that carries a message body: keeps a PduBody beside the inherited header store and adds
 * accessors for subject, recipients, priority and date. None of its constructors sets a message
 * type, and the no-argument and headers-only constructors leave the body null until setBody.
 */
package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

public class MultimediaMessagePdu extends GenericPdu {
    /**
     * Null unless passed to the two-argument constructor or to setBody.
     */
    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
        super();
    }

    public MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }

    MultimediaMessagePdu(PduHeaders headers) {
        super(headers);
    }

    public PduBody getBody() {
        return mMessageBody;
    }

    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(150);
    }

    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 150);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    public void addTo(EncodedStringValue value) {
        // Adds one recipient per call, so repeated calls build up the list under key 151 instead
        // of replacing it.
        mPduHeaders.appendEncodedStringValue(value, 151);
    }

    public int getPriority() {
        return mPduHeaders.getOctet(143);
    }

    public void setPriority(int value) throws InvalidHeaderValueException {
        // Octet write that can throw InvalidHeaderValueException, unlike the subject and date
        // setters.
        mPduHeaders.setOctet(value, 143);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }
}

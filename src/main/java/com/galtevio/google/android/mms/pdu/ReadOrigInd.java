/*
 * PDU holding only headers: date, sender, message id, read status and recipients. The public
 * constructor stamps message type 136 and the package-private one wraps existing headers. Its
 * sender accessors override the inherited ones and use key 137 in mPduHeaders.
 */
package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

public class ReadOrigInd extends GenericPdu {
    public ReadOrigInd() throws InvalidHeaderValueException {
        super();
        setMessageType(136);
    }

    ReadOrigInd(PduHeaders headers) {
        super(headers);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

    /**
     * Reads key 137 from mPduHeaders directly rather than through the inherited accessor.
     */
    @Override
    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(137);
    }

    @Override
    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 137);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    public int getReadStatus() {
        return mPduHeaders.getOctet(155);
    }

    public void setReadStatus(int value) throws InvalidHeaderValueException {
        // Octet write; it can throw InvalidHeaderValueException.
        mPduHeaders.setOctet(value, 155);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    public void setTo(EncodedStringValue[] value) {
        // Replaces the whole recipient list under key 151.
        mPduHeaders.setEncodedStringValues(value, 151);
    }
}

/*
 * PDU with typed accessors over the inherited header store mPduHeaders, each getter and setter
 * pair using one numeric header key. The public constructor stamps message type 134; the
 * package-private one wraps existing headers unchanged.
 */
package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

public class DeliveryInd extends GenericPdu {
    public DeliveryInd() throws InvalidHeaderValueException {
        super();
        // setMessageType can throw InvalidHeaderValueException, hence the constructor's throws
        // clause.
        setMessageType(134);
    }

    DeliveryInd(PduHeaders headers) {
        super(headers);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    public int getStatus() {
        return mPduHeaders.getOctet(149);
    }

    public void setStatus(int value) throws InvalidHeaderValueException {
        // Among these setters only the octet write declares InvalidHeaderValueException.
        mPduHeaders.setOctet(value, 149);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    public void setTo(EncodedStringValue[] value) {
        // Replaces the whole list under key 151, unlike MultimediaMessagePdu.addTo, which appends.
        mPduHeaders.setEncodedStringValues(value, 151);
    }
}

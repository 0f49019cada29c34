/*
 * Wraps a PduHeaders table and gives typed access to three of its fields. Each getter and setter
 * reads or writes that one table, and the package-private constructor keeps the table it is given
 * rather than making its own.
 */
package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

/**
 * The headers every PDU carries: message type, MMS version and From.
 */
public class GenericPdu {
    PduHeaders mPduHeaders;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    PduHeaders getPduHeaders() {
        return mPduHeaders;
    }

    public int getMessageType() {
        return mPduHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
    }

    /**
     * setOctet may refuse the value and throw InvalidHeaderValueException. Its arguments are the
     * value first, then the field.
     */
    public void setMessageType(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.MESSAGE_TYPE);
    }

    public int getMmsVersion() {
        return mPduHeaders.getOctet(PduHeaders.MMS_VERSION);
    }

    public void setMmsVersion(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.MMS_VERSION);
    }

    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.FROM);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.FROM);
    }
}

/*
 * PDU holding a message id, a response status and a transaction id in its headers. The public
 * constructor stamps message type 129; the package-private one wraps existing headers unchanged.
 */
package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

public class SendConf extends GenericPdu {
    public SendConf() throws InvalidHeaderValueException {
        super();
        setMessageType(129);
    }

    SendConf(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(146);
    }

    public void setResponseStatus(int value) throws InvalidHeaderValueException {
        // Octet write; it can throw InvalidHeaderValueException.
        mPduHeaders.setOctet(value, 146);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(152);
    }

    public void setTransactionId(byte[] value) {
        // Stored under key 152, separate from the message id under 139, though both are raw byte
        // arrays.
        mPduHeaders.setTextString(value, 152);
    }
}

/*
 * Gives typed access to the headers of a retrieved message: each getter and setter reads or writes
 * one field of the PduHeaders held by the parent class.
 */
package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

/**
 * M-Retrieve.conf, the message an MMSC answers at a content location.
 */
public class RetrieveConf extends MultimediaMessagePdu {
    /**
     * Only this constructor stamps message type 132 and the current MMS version.
     */
    public RetrieveConf() throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    /**
     * PduPersister.load uses this to rebuild a stored message: it keeps the loaded headers and
     * body as they are and stamps no type or version.
     */
    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public EncodedStringValue[] getCc() {
        // Cc may hold several values; load appends one per Cc addr row.
        return mPduHeaders.getEncodedStringValues(PduHeaders.CC);
    }

    public int getDeliveryReport() {
        return mPduHeaders.getOctet(PduHeaders.DELIVERY_REPORT);
    }

    public int getReadReport() {
        return mPduHeaders.getOctet(PduHeaders.READ_REPORT);
    }

    public byte[] getMessageClass() {
        // persist stores this in m_cls and load restores it.
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_CLASS);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }
}

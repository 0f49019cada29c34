package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

/**
 * M-Send.req, the message a phone posts to its MMSC.
 */
public class SendReq extends MultimediaMessagePdu {
    /**
     * Stamps message type 128 and the current MMS version. Both values are valid, so the setters
     * never throw here.
     */
    public SendReq() {
        super();
        try {
            setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
            setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
        } catch (InvalidHeaderValueException e) {
        }
    }

    SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public byte[] getMessageClass() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_CLASS);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }
}

package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.InvalidHeaderValueException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The header fields of one PDU, keyed by their field code in the MMS encapsulation (the code
 * with its top bit set, e.g. 0x89 for From). Each field holds one kind of value: an octet, a
 * long, a text string, one encoded string or a list of them.
 */
public class PduHeaders {
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int STATUS = 0x95;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int READ_STATUS = 0x9B;

    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;
    public static final int MESSAGE_TYPE_READ_ORIG_IND = 0x88;

    /**
     * Version 1.2: major version in bits 4-6, minor in bits 0-3.
     */
    public static final int CURRENT_MMS_VERSION = 0x12;

    public static final int RESPONSE_STATUS_OK = 0x80;
    public static final int RESPONSE_STATUS_ERROR_UNSPECIFIED = 0x81;

    /**
     * How each field's value is encoded (see valueKind).
     */
    static final int KIND_OCTET = 1;
    static final int KIND_SHORT_INTEGER = 2;
    static final int KIND_LONG = 3;
    static final int KIND_TEXT = 4;
    static final int KIND_ENCODED = 5;
    static final int KIND_ADDRESSES = 6;
    static final int KIND_FROM = 7;
    static final int KIND_CLASS = 8;
    static final int KIND_EXPIRY = 9;

    /**
     * The fields, in the order the composer writes them: message type, transaction id and
     * version lead, as the encapsulation requires. Content-Type is not listed: it comes last,
     * before the body.
     */
    static final int[] FIELDS = {
        MESSAGE_TYPE, TRANSACTION_ID, MMS_VERSION, DATE, FROM, TO, CC, BCC, SUBJECT,
        MESSAGE_CLASS, MESSAGE_ID, MESSAGE_SIZE, EXPIRY, PRIORITY, DELIVERY_REPORT, READ_REPORT,
        RESPONSE_STATUS, RESPONSE_TEXT, STATUS, READ_STATUS, CONTENT_LOCATION
    };

    /**
     * Returns 0 for a field this class does not hold.
     */
    static int valueKind(int field) {
        switch (field) {
            case MESSAGE_TYPE:
            case PRIORITY:
            case DELIVERY_REPORT:
            case READ_REPORT:
            case RESPONSE_STATUS:
            case STATUS:
            case READ_STATUS:
                return KIND_OCTET;
            case MMS_VERSION:
                return KIND_SHORT_INTEGER;
            case DATE:
            case MESSAGE_SIZE:
                return KIND_LONG;
            case TRANSACTION_ID:
            case MESSAGE_ID:
            case CONTENT_LOCATION:
                return KIND_TEXT;
            case SUBJECT:
            case RESPONSE_TEXT:
                return KIND_ENCODED;
            case TO:
            case CC:
            case BCC:
                return KIND_ADDRESSES;
            case FROM:
                return KIND_FROM;
            case MESSAGE_CLASS:
                return KIND_CLASS;
            case EXPIRY:
                return KIND_EXPIRY;
            default:
                return 0;
        }
    }

    private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    boolean has(int field) {
        return mHeaderMap.containsKey(field);
    }

    /**
     * Returns 0 when the field is absent.
     */
    public int getOctet(int field) {
        Integer value = (Integer) mHeaderMap.get(field);
        return value == null ? 0 : value;
    }

    /**
     * An octet value is a token with its top bit set (0x80-0xFF); only the version is a short
     * integer of seven bits.
     */
    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        int low = field == MMS_VERSION ? 0 : 0x80;
        int high = field == MMS_VERSION ? 0x7F : 0xFF;
        if (value < low || value > high) {
            throw new InvalidHeaderValueException("Invalid value " + value + " for header " + field);
        }
        mHeaderMap.put(field, value);
    }

    /**
     * Returns -1 when the field is absent.
     */
    public long getLongInteger(int field) {
        Long value = (Long) mHeaderMap.get(field);
        return value == null ? -1 : value;
    }

    public void setLongInteger(long value, int field) {
        mHeaderMap.put(field, value);
    }

    public byte[] getTextString(int field) {
        return (byte[]) mHeaderMap.get(field);
    }

    public void setTextString(byte[] value, int field) {
        put(field, value);
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) mHeaderMap.get(field);
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        put(field, value);
    }

    /**
     * Returns null when the field holds no value.
     */
    @SuppressWarnings("unchecked")
    public EncodedStringValue[] getEncodedStringValues(int field) {
        List<EncodedStringValue> list = (List<EncodedStringValue>) mHeaderMap.get(field);
        return list == null ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    public void setEncodedStringValues(EncodedStringValue[] value, int field) {
        put(field, value == null ? null : new ArrayList<EncodedStringValue>(Arrays.asList(value)));
    }

    @SuppressWarnings("unchecked")
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        List<EncodedStringValue> list = (List<EncodedStringValue>) mHeaderMap.get(field);
        if (list == null) {
            list = new ArrayList<EncodedStringValue>();
            mHeaderMap.put(field, list);
        }
        list.add(value);
    }

    /**
     * Setting null removes the field.
     */
    private void put(int field, Object value) {
        if (value == null) {
            mHeaderMap.remove(field);
        } else {
            mHeaderMap.put(field, value);
        }
    }
}

package com.galtevio.google.android.mms.pdu;

import java.nio.charset.Charset;

/**
 * A text header value with its character set, given as the MIBenum number the encapsulation
 * uses (106 is UTF-8).
 */
public class EncodedStringValue {
    static final int UTF_8 = 106;

    private final int mCharacterSet;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        mData = data;
    }

    public EncodedStringValue(byte[] data) {
        this(UTF_8, data);
    }

    public EncodedStringValue(String data) {
        this(UTF_8, data.getBytes(Charset.forName("UTF-8")));
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public byte[] getTextString() {
        return mData;
    }

    /**
     * Decodes with the value's character set; one that Java does not know is read as ISO-8859-1.
     */
    public String getString() {
        return new String(mData, Charset.forName(getCharsetName(mCharacterSet)));
    }

    private static String getCharsetName(int mibEnum) {
        switch (mibEnum) {
            case 3:
                return "US-ASCII";
            case UTF_8:
                return "UTF-8";
            case 1000:
                return "UTF-16BE";
            case 1015:
                return "UTF-16";
            default:
                return "ISO-8859-1";
        }
    }
}

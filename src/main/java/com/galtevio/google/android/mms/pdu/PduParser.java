package com.galtevio.google.android.mms.pdu;

import com.galtevio.google.android.mms.ContentType;
import com.galtevio.google.android.mms.InvalidHeaderValueException;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Decodes the binary form of the MMS encapsulation (WAP-209 / OMA MMS ENC): the headers, then,
 * after Content-Type, the body (a WSP multipart, or a single part). Headers it does not keep are
 * skipped. Input that does not follow the form, or lacks a field its message type must carry,
 * gives null.
 */
public class PduParser {
    /**
     * The well-known media types of WSP, indexed by their assigned number.
     */
    static final String[] WELL_KNOWN_CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
        "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
        "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
        "multipart/byteranges", "multipart/alternative", "application/*",
        "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
        "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
        "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
        "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
        "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
        "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
        "application/vnd.wap.multipart.*", ContentType.MULTIPART_MIXED,
        "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
        "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
        "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
        "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
        "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
        "text/vnd.wap.co", "application/vnd.wap.coc", ContentType.MULTIPART_RELATED
    };

    /**
     * The message class tokens 128-131 and the disposition tokens 128-130, in token order.
     */
    static final String[] MESSAGE_CLASSES = { "personal", "advertisement", "informational", "auto" };
    static final String[] DISPOSITIONS = { "form-data", "attachment", "inline" };

    /**
     * Part header fields (WSP header codes with the top bit set), the later code of a field
     * being its WSP 1.4 form.
     */
    static final int PART_CONTENT_LOCATION = 0x8E;
    static final int PART_CONTENT_DISPOSITION = 0xAE;
    static final int PART_CONTENT_DISPOSITION_14 = 0xC5;
    static final int PART_CONTENT_ID = 0xC0;

    /**
     * Content-Type parameter tokens, without the top bit.
     */
    static final int PARAM_CHARSET = 0x01;
    static final int PARAM_NAME = 0x05;
    static final int PARAM_FILENAME = 0x06;
    static final int PARAM_TYPE = 0x09;
    static final int PARAM_START = 0x0A;
    static final int PARAM_NAME_14 = 0x17;
    static final int PARAM_FILENAME_14 = 0x18;

    static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] data) {
        mData = data;
    }

    public GenericPdu parse() {
        try {
            return parsePdu();
        } catch (InvalidHeaderValueException e) {
            return null;
        } catch (RuntimeException e) {
            // Read past the end, or a length or number out of range.
            return null;
        }
    }

    private GenericPdu parsePdu() throws InvalidHeaderValueException {
        // The message type is the first field of every PDU.
        if (peek() != PduHeaders.MESSAGE_TYPE) {
            return null;
        }
        PduHeaders headers = new PduHeaders();
        PduBody body = null;
        while (mPos < mData.length) {
            int field = octet();
            if (field == PduHeaders.CONTENT_TYPE) {
                body = parseBody();
                break;
            }
            parseHeader(headers, field);
        }
        if (!headers.has(PduHeaders.MMS_VERSION)) {
            return null;
        }
        boolean hasTransactionId = headers.has(PduHeaders.TRANSACTION_ID);
        switch (headers.getOctet(PduHeaders.MESSAGE_TYPE)) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return hasTransactionId && body != null ? new SendReq(headers, body) : null;
            case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                return hasTransactionId && headers.has(PduHeaders.RESPONSE_STATUS) ? new SendConf(headers) : null;
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return hasTransactionId && headers.has(PduHeaders.CONTENT_LOCATION) ? new NotificationInd(headers) : null;
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return body != null ? new RetrieveConf(headers, body) : null;
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                return new DeliveryInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                return new ReadOrigInd(headers);
            default:
                return null;
        }
    }

    private void parseHeader(PduHeaders headers, int field) throws InvalidHeaderValueException {
        if (field < 0x80) {
            // An application header: a token-text name and a text value.
            mPos--;
            textString();
            textString();
            return;
        }
        int end;
        switch (PduHeaders.valueKind(field)) {
            case PduHeaders.KIND_OCTET:
                headers.setOctet(octet(), field);
                break;
            case PduHeaders.KIND_SHORT_INTEGER:
                headers.setOctet(shortInteger(), field);
                break;
            case PduHeaders.KIND_LONG:
                headers.setLongInteger(longInteger(), field);
                break;
            case PduHeaders.KIND_TEXT:
                headers.setTextString(textString(), field);
                break;
            case PduHeaders.KIND_ENCODED:
                headers.setEncodedStringValue(encodedString(), field);
                break;
            case PduHeaders.KIND_ADDRESSES:
                headers.appendEncodedStringValue(address(encodedString()), field);
                break;
            case PduHeaders.KIND_FROM:
                end = valueLength();
                end += mPos;
                // 128 is address-present; 129 (insert-address) leaves the sender to the MMSC.
                if (octet() == 0x80) {
                    headers.setEncodedStringValue(address(encodedString()), field);
                }
                mPos = end;
                break;
            case PduHeaders.KIND_CLASS:
                headers.setTextString(peek() >= 0x80 ? token(MESSAGE_CLASSES) : textString(), field);
                break;
            case PduHeaders.KIND_EXPIRY:
                end = valueLength();
                end += mPos;
                // An absolute date or relative seconds, after its token.
                int expiryToken = octet();
                long expiry = longInteger();
                if (expiryToken == 0x81) {
                    // Relative seconds: count them from now.
                    expiry += System.currentTimeMillis() / 1000;
                }
                headers.setLongInteger(expiry, field);
                mPos = end;
                break;
            default:
                skipValue();
        }
    }

    /**
     * Reads the message's Content-Type and the body after it. A multipart body is a count, then
     * each part's header length, data length, content type and headers, and data.
     */
    private PduBody parseBody() {
        PduBody body = new PduBody();
        PduPart whole = new PduPart();
        String contentType = contentType(whole);
        if (!contentType.startsWith("application/vnd.wap.multipart.")) {
            whole.setData(bytes(mData.length - mPos));
            body.addPart(whole);
            return body;
        }
        long count = uintvar();
        for (long i = 0; i < count; i++) {
            int headersLength = (int) uintvar();
            int dataLength = (int) uintvar();
            int headersEnd = mPos + headersLength;
            if (headersEnd < mPos) {
                throw new IllegalArgumentException("Bad part header length: " + headersLength);
            }
            PduPart part = new PduPart();
            contentType(part);
            while (mPos < headersEnd) {
                partHeader(part);
            }
            mPos = headersEnd;
            part.setData(bytes(dataLength));
            body.addPart(part);
        }
        return body;
    }

    /**
     * Reads a content type, in its short form (a well-known number or a text) or its general form
     * (a length, the media type and parameters), into the part. Returns the media type.
     */
    private String contentType(PduPart part) {
        int end = -1;
        if (peek() < 0x20) {
            end = valueLength();
            end += mPos;
        }
        byte[] type;
        int b = peek();
        if (b >= 0x80 || b < 0x20) {
            type = WELL_KNOWN_CONTENT_TYPES[(int) integerValue()].getBytes(ISO_8859_1);
        } else {
            type = textString();
        }
        if (end >= 0) {
            while (mPos < end) {
                parameter(part);
            }
            mPos = end;
        }
        part.setContentType(type);
        return new String(type, ISO_8859_1);
    }

    private void parameter(PduPart part) {
        if (peek() < 0x80) {
            // An untyped parameter: a token-text name and an integer or text value.
            textString();
            skipValue();
            return;
        }
        switch (octet() & 0x7F) {
            case PARAM_CHARSET:
                part.setCharset((int) integerValue());
                break;
            case PARAM_NAME:
            case PARAM_NAME_14:
                part.setName(textString());
                break;
            case PARAM_FILENAME:
            case PARAM_FILENAME_14:
                part.setFilename(textString());
                break;
            default:
                skipValue();
        }
    }

    private void partHeader(PduPart part) {
        int field = octet();
        switch (field) {
            case PART_CONTENT_ID:
                // A quoted string: a leading '"' before the text.
                if (peek() == '"') {
                    mPos++;
                }
                part.setContentId(textString());
                break;
            case PART_CONTENT_LOCATION:
                part.setContentLocation(textString());
                break;
            case PART_CONTENT_DISPOSITION:
            case PART_CONTENT_DISPOSITION_14:
                int end = valueLength();
                end += mPos;
                part.setContentDisposition(peek() >= 0x80 ? token(DISPOSITIONS) : textString());
                while (mPos < end) {
                    parameter(part);
                }
                mPos = end;
                break;
            default:
                if (field < 0x80) {
                    mPos--;
                    textString();
                    textString();
                } else {
                    skipValue();
                }
        }
    }

    /**
     * Drops the "/TYPE=PLMN" (or other type) suffix the encapsulation gives an address.
     */
    private static EncodedStringValue address(EncodedStringValue value) {
        byte[] text = value.getTextString();
        int typeIndex = new String(text, ISO_8859_1).indexOf("/TYPE=");
        return typeIndex < 0 ? value : new EncodedStringValue(value.getCharacterSet(), Arrays.copyOf(text, typeIndex));
    }

    private EncodedStringValue encodedString() {
        int b = peek();
        if (b > 0 && b <= 31) {
            // A length, the charset, then the text.
            int end = valueLength();
            end += mPos;
            int charset = (int) integerValue();
            byte[] text = textString();
            mPos = end;
            return new EncodedStringValue(charset, text);
        }
        return new EncodedStringValue(textString());
    }

    private byte[] textString() {
        // A text whose first byte has the top bit set is preceded by a quote (127).
        if (peek() == 0x7F) {
            mPos++;
        }
        int start = mPos;
        while (mData[mPos] != 0) {
            mPos++;
        }
        mPos++;
        return Arrays.copyOfRange(mData, start, mPos - 1);
    }

    private byte[] token(String[] table) {
        return table[octet() & 0x7F].getBytes(ISO_8859_1);
    }

    /**
     * Skips any value: a length-prefixed one, a text or a single octet.
     */
    private void skipValue() {
        int b = peek();
        if (b <= 31) {
            bytes(valueLength());
        } else if (b < 0x80) {
            textString();
        } else {
            mPos++;
        }
    }

    private int valueLength() {
        int b = octet();
        if (b < 31) {
            return b;
        } else if (b == 31) {
            return (int) uintvar();
        }
        throw new IllegalArgumentException("Not a value length: " + b);
    }

    private long integerValue() {
        return peek() >= 0x80 ? octet() & 0x7F : longInteger();
    }

    private int shortInteger() {
        int b = octet();
        if (b < 0x80) {
            throw new IllegalArgumentException("Not a short integer: " + b);
        }
        return b & 0x7F;
    }

    private long longInteger() {
        int length = octet();
        if (length < 1 || length > 8) {
            throw new IllegalArgumentException("Bad long integer length: " + length);
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | octet();
        }
        return value;
    }

    /**
     * Seven bits an octet, most significant first; the top bit marks that more follow.
     */
    private long uintvar() {
        long value = 0;
        for (int i = 0; i < 5; i++) {
            int b = octet();
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("Uintvar too long");
    }

    private byte[] bytes(int count) {
        if (count < 0 || count > mData.length - mPos) {
            throw new IllegalArgumentException("Length past the end: " + count);
        }
        mPos += count;
        return Arrays.copyOfRange(mData, mPos - count, mPos);
    }

    private int peek() {
        return mData[mPos] & 0xFF;
    }

    private int octet() {
        return mData[mPos++] & 0xFF;
    }
}

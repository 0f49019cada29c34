package com.galtevio.google.android.mms.pdu;

import android.content.Context;

import com.galtevio.google.android.mms.ContentType;
import com.galtevio.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Encodes a PDU into the binary form of the MMS encapsulation (WAP-209 / OMA MMS ENC) that
 * PduParser reads: its headers, then for a message with a body the Content-Type and the WSP
 * multipart body. The body is multipart related, starting at its SMIL part, when the first part
 * is SMIL, and multipart mixed otherwise.
 */
public class PduComposer {
    private final Context mContext;
    private final GenericPdu mPdu;

    /**
     * The context is only used to read the data of parts that hold a data URI instead of bytes.
     */
    public PduComposer(Context context, GenericPdu pdu) {
        mContext = context;
        mPdu = pdu;
    }

    /**
     * Returns null when a part's data cannot be read.
     */
    public byte[] make() {
        Writer out = new Writer();
        try {
            for (int field : PduHeaders.FIELDS) {
                writeHeader(out, field);
            }
            if (mPdu instanceof MultimediaMessagePdu && ((MultimediaMessagePdu) mPdu).getBody() != null) {
                writeBody(out, ((MultimediaMessagePdu) mPdu).getBody());
            }
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * A field the PDU does not hold is left out, except those its type must carry: the version,
     * and a send request's transaction id and From (left for the MMSC to insert).
     */
    private void writeHeader(Writer out, int field) {
        PduHeaders headers = mPdu.getPduHeaders();
        boolean sendReq = mPdu.getMessageType() == PduHeaders.MESSAGE_TYPE_SEND_REQ;
        if (!headers.has(field)) {
            if (field == PduHeaders.MMS_VERSION) {
                out.write(field);
                out.writeShortInteger(PduHeaders.CURRENT_MMS_VERSION);
            } else if (field == PduHeaders.TRANSACTION_ID && sendReq) {
                out.write(field);
                out.writeTextString(("T" + Long.toHexString(System.currentTimeMillis())).getBytes());
            } else if (field == PduHeaders.FROM && sendReq) {
                out.write(field);
                out.writeValueLength(1);
                out.write(0x81);
            }
            return;
        }
        int kind = PduHeaders.valueKind(field);
        if (kind == PduHeaders.KIND_ADDRESSES) {
            // The field is repeated for each address.
            for (EncodedStringValue value : headers.getEncodedStringValues(field)) {
                out.write(field);
                out.writeEncodedString(address(value));
            }
            return;
        }
        out.write(field);
        Writer value = new Writer();
        switch (kind) {
            case PduHeaders.KIND_OCTET:
                out.write(headers.getOctet(field));
                break;
            case PduHeaders.KIND_SHORT_INTEGER:
                out.writeShortInteger(headers.getOctet(field));
                break;
            case PduHeaders.KIND_LONG:
                out.writeLongInteger(headers.getLongInteger(field));
                break;
            case PduHeaders.KIND_TEXT:
                out.writeTextString(headers.getTextString(field));
                break;
            case PduHeaders.KIND_ENCODED:
                out.writeEncodedString(headers.getEncodedStringValue(field));
                break;
            case PduHeaders.KIND_FROM:
                // 128: address present.
                value.write(0x80);
                value.writeEncodedString(address(headers.getEncodedStringValue(field)));
                out.writeValue(value);
                break;
            case PduHeaders.KIND_CLASS:
                out.writeToken(PduParser.MESSAGE_CLASSES, headers.getTextString(field));
                break;
            case PduHeaders.KIND_EXPIRY:
                // 129: relative, in seconds.
                value.write(0x81);
                value.writeLongInteger(headers.getLongInteger(field));
                out.writeValue(value);
                break;
        }
    }

    private void writeBody(Writer out, PduBody body) throws IOException {
        out.write(PduHeaders.CONTENT_TYPE);
        PduPart first = body.getPartsNum() > 0 ? body.getPart(0) : null;
        if (first != null && Arrays.equals(ContentType.APP_SMIL.getBytes(), first.getContentType())) {
            Writer value = new Writer();
            value.writeToken(PduParser.WELL_KNOWN_CONTENT_TYPES, ContentType.MULTIPART_RELATED.getBytes());
            value.write(0x80 | PduParser.PARAM_TYPE);
            value.writeTextString(ContentType.APP_SMIL.getBytes());
            if (first.getContentId() != null) {
                value.write(0x80 | PduParser.PARAM_START);
                value.writeTextString(first.getContentId());
            }
            out.writeValue(value);
        } else {
            out.writeToken(PduParser.WELL_KNOWN_CONTENT_TYPES, ContentType.MULTIPART_MIXED.getBytes());
        }
        out.writeUintvar(body.getPartsNum());
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            Writer headers = new Writer();
            writePartHeaders(headers, part);
            byte[] data = getData(part);
            out.writeUintvar(headers.size());
            out.writeUintvar(data.length);
            out.write(headers.toByteArray());
            out.write(data);
        }
    }

    private static void writePartHeaders(Writer out, PduPart part) {
        // The content type, in its general form when it has a charset or a name.
        if (part.getCharset() != 0 || part.getName() != null) {
            Writer value = new Writer();
            value.writeToken(PduParser.WELL_KNOWN_CONTENT_TYPES, part.getContentType());
            if (part.getCharset() != 0) {
                value.write(0x80 | PduParser.PARAM_CHARSET);
                value.writeInteger(part.getCharset());
            }
            if (part.getName() != null) {
                value.write(0x80 | PduParser.PARAM_NAME);
                value.writeTextString(part.getName());
            }
            out.writeValue(value);
        } else {
            out.writeToken(PduParser.WELL_KNOWN_CONTENT_TYPES, part.getContentType());
        }
        if (part.getContentId() != null) {
            out.write(PduParser.PART_CONTENT_ID);
            out.write('"');
            out.writeTextString(part.getContentId());
        }
        if (part.getContentLocation() != null) {
            out.write(PduParser.PART_CONTENT_LOCATION);
            out.writeTextString(part.getContentLocation());
        }
        if (part.getContentDisposition() != null) {
            Writer value = new Writer();
            value.writeToken(PduParser.DISPOSITIONS, part.getContentDisposition());
            if (part.getFilename() != null) {
                value.write(0x80 | PduParser.PARAM_FILENAME);
                value.writeTextString(part.getFilename());
            }
            out.write(PduParser.PART_CONTENT_DISPOSITION);
            out.writeValue(value);
        }
    }

    /**
     * A part without bytes is read from its data URI.
     */
    private byte[] getData(PduPart part) throws IOException {
        if (part.getData() != null) {
            return part.getData();
        }
        if (part.getDataUri() == null) {
            throw new IOException("Part has neither data nor a data URI");
        }
        InputStream in = mContext.getContentResolver().openInputStream(part.getDataUri());
        if (in == null) {
            throw new IOException("Cannot open " + part.getDataUri());
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            IOUtils.copy(in, data, 8192);
            return data.toByteArray();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * A phone number gets the "/TYPE=PLMN" suffix the encapsulation gives addresses; an e-mail
     * address, or one already typed, is kept.
     */
    private static EncodedStringValue address(EncodedStringValue value) {
        String text = new String(value.getTextString(), PduParser.ISO_8859_1);
        if (text.contains("@") || text.contains("/")) {
            return value;
        }
        return new EncodedStringValue(value.getCharacterSet(), (text + "/TYPE=PLMN").getBytes(PduParser.ISO_8859_1));
    }

    /**
     * The encodings of single values.
     */
    private static class Writer extends ByteArrayOutputStream {

        void writeValue(Writer value) {
            writeValueLength(value.size());
            write(value.toByteArray(), 0, value.size());
        }

        void writeValueLength(int length) {
            if (length < 31) {
                write(length);
            } else {
                write(31);
                writeUintvar(length);
            }
        }

        void writeUintvar(long value) {
            int groups = 1;
            while (groups < 5 && (value >>> (7 * groups)) != 0) {
                groups++;
            }
            for (int i = groups - 1; i >= 0; i--) {
                int bits = (int) (value >>> (7 * i)) & 0x7F;
                write(i > 0 ? bits | 0x80 : bits);
            }
        }

        void writeShortInteger(int value) {
            write(value | 0x80);
        }

        void writeLongInteger(long value) {
            int length = 1;
            while (length < 8 && (value >>> (8 * length)) != 0) {
                length++;
            }
            write(length);
            for (int i = length - 1; i >= 0; i--) {
                write((int) (value >>> (8 * i)) & 0xFF);
            }
        }

        void writeInteger(long value) {
            if (value < 0x80) {
                writeShortInteger((int) value);
            } else {
                writeLongInteger(value);
            }
        }

        void writeTextString(byte[] text) {
            if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
                write(0x7F);
            }
            write(text, 0, text.length);
            write(0);
        }

        /**
         * Plain text for 7-bit UTF-8, else a length, the charset and the text.
         */
        void writeEncodedString(EncodedStringValue value) {
            byte[] text = value.getTextString();
            boolean sevenBit = true;
            for (byte b : text) {
                sevenBit &= b >= 0;
            }
            if (sevenBit && value.getCharacterSet() == EncodedStringValue.UTF_8) {
                writeTextString(text);
            } else {
                Writer encoded = new Writer();
                encoded.writeInteger(value.getCharacterSet());
                encoded.writeTextString(text);
                writeValue(encoded);
            }
        }

        /**
         * A value of the table is written as its index with the top bit set, any other as text.
         */
        void writeToken(String[] table, byte[] text) {
            int index = Arrays.asList(table).indexOf(new String(text, PduParser.ISO_8859_1));
            if (index >= 0) {
                write(0x80 | index);
            } else {
                writeTextString(text);
            }
        }
    }
}

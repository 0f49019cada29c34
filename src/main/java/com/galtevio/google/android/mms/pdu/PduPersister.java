/*
 * Maps MMS PDUs to and from provider rows. persist inserts the message row first, because its id
 * names the addr and part tables. It then writes one addr row per From, To, Cc and Bcc value, then
 * each body part with its data, and, when asked, sets the thread id last. load reads the message
 * row into PduHeaders, then the addr rows and the part rows ordered by seq, and builds a SendReq
 * or RetrieveConf from the stored message type. Instances come from getPduPersister, which caches
 * one for the latest context.
 */
package com.galtevio.google.android.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.galtevio.google.android.mms.ContentType;
import com.galtevio.google.android.mms.InvalidHeaderValueException;
import com.galtevio.google.android.mms.MmsException;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores PDUs in the SMS/MMS provider and loads them back: the message row (content://mms), its
 * addr rows (type = the header field: 137 From, 151 To, 130 Cc, 129 Bcc) and its part rows. A text
 * part keeps its text in the part row, any other part its data in the part's file.
 */
public class PduPersister {
    private static final Uri MMS_URI = Uri.parse("content://mms");
    /**
     * These are exact string matches: a part whose content type is one of these and whose data is
     * in memory is kept in the text column. A type with parameters appended does not match.
     */
    private static final List<String> TEXT_CONTENT_TYPES = Arrays.asList(
            ContentType.TEXT_PLAIN, ContentType.APP_SMIL, "text/html");
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Sets the order addr rows are written in: From, then To, Cc and Bcc.
     */
    private static final int[] ADDRESS_FIELDS = {
        PduHeaders.FROM, PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC
    };
    /**
     * getMessageBox gives 1 for the inbox segment.
     */
    private static final int MESSAGE_BOX_INBOX = 1;

    private static PduPersister sPersister;

    private final Context mContext;
    private final ContentResolver mContentResolver;

    /**
     * One persister a context: a call with another context replaces it.
     */
    public static synchronized PduPersister getPduPersister(Context context) {
        // The cached persister is replaced whenever the given context is not equal to the cached
        // one, so callers alternating between two contexts get a new persister on each switch.
        if (sPersister == null || !context.equals(sPersister.mContext)) {
            sPersister = new PduPersister(context);
        }
        return sPersister;
    }

    private PduPersister(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * ISO-8859-1 keeps each byte as one char, so the bytes come back unchanged with getBytes.
     */
    public static String toIsoString(byte[] bytes) {
        return new String(bytes, PduParser.ISO_8859_1);
    }

    private static byte[] getIsoBytes(String text) {
        // A null column stays null, so it yields an unset value rather than an empty array.
        return text == null ? null : text.getBytes(PduParser.ISO_8859_1);
    }

    /**
     * Rebuilds a stored send request or retrieved message. Each part gets the URI of its data
     * (content://mms/part/ID), and a text part also its text as data.
     */
    public GenericPdu load(Uri uri) throws MmsException {
        PduHeaders headers = new PduHeaders();
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        // A failed query and a message with no row both end in MmsException; any cursor is closed
        // first.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            throw new MmsException("No message at " + uri);
        }
        try {
            // setOctet skips a stored 0, so these headers stay unset for such columns.
            setOctet(headers, cursor, "m_type", PduHeaders.MESSAGE_TYPE);
            setOctet(headers, cursor, "v", PduHeaders.MMS_VERSION);
            setOctet(headers, cursor, "pri", PduHeaders.PRIORITY);
            setOctet(headers, cursor, "d_rpt", PduHeaders.DELIVERY_REPORT);
            setOctet(headers, cursor, "rr", PduHeaders.READ_REPORT);
            headers.setTextString(getIsoBytes(getString(cursor, "tr_id")), PduHeaders.TRANSACTION_ID);
            headers.setTextString(getIsoBytes(getString(cursor, "m_id")), PduHeaders.MESSAGE_ID);
            headers.setTextString(getIsoBytes(getString(cursor, "m_cls")), PduHeaders.MESSAGE_CLASS);
            // persist stores seconds, so DATE comes back in seconds.
            headers.setLongInteger(cursor.getLong(cursor.getColumnIndexOrThrow("date")), PduHeaders.DATE);
            String subject = getString(cursor, "sub");
            if (subject != null) {
                // The subject's charset comes from sub_cs, which persist writes alongside sub.
                headers.setEncodedStringValue(new EncodedStringValue(
                        cursor.getInt(cursor.getColumnIndexOrThrow("sub_cs")), getIsoBytes(subject)), PduHeaders.SUBJECT);
            }
        } catch (InvalidHeaderValueException e) {
            throw new MmsException(e);
        } finally {
            // The message cursor closes here, before the addr and part queries open their own.
            cursor.close();
        }
        long id = ContentUris.parseId(uri);
        loadAddresses(headers, id);
        PduBody body = loadParts(id);
        // Only the two types that have a class here are accepted; any other stored type throws
        // after the headers, addresses and parts have already been read.
        switch (headers.getOctet(PduHeaders.MESSAGE_TYPE)) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return new SendReq(headers, body);
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return new RetrieveConf(headers, body);
            default:
                throw new MmsException("Unsupported message type at " + uri);
        }
    }

    private void loadAddresses(PduHeaders headers, long id) {
        Cursor cursor = mContentResolver.query(Uri.parse("content://mms/" + id + "/addr"),
                new String[] { "address", "charset", "type" }, null, null, null);
        // A null cursor leaves the message with no addresses instead of failing.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                EncodedStringValue address = new EncodedStringValue(cursor.getInt(1), getIsoBytes(cursor.getString(0)));
                // From holds a single value, so it goes through the setter; To, Cc and Bcc rows
                // are appended under their type in row order.
                if (cursor.getInt(2) == PduHeaders.FROM) {
                    headers.setEncodedStringValue(address, PduHeaders.FROM);
                } else {
                    headers.appendEncodedStringValue(address, cursor.getInt(2));
                }
            }
        } finally {
            cursor.close();
        }
    }

    private PduBody loadParts(long id) {
        PduBody body = new PduBody();
        // Sorting by seq, then _id, returns parts in stored order, with rows of equal seq in _id
        // order.
        Cursor cursor = mContentResolver.query(Uri.parse("content://mms/" + id + "/part"),
                null, null, null, "seq, _id");
        if (cursor == null) {
            return body;
        }
        try {
            while (cursor.moveToNext()) {
                PduPart part = new PduPart();
                part.setContentType(getIsoBytes(getString(cursor, "ct")));
                part.setCharset(cursor.getInt(cursor.getColumnIndexOrThrow("chset")));
                part.setName(getIsoBytes(getString(cursor, "name")));
                part.setFilename(getIsoBytes(getString(cursor, "fn")));
                part.setContentId(getIsoBytes(getString(cursor, "cid")));
                part.setContentLocation(getIsoBytes(getString(cursor, "cl")));
                part.setContentDisposition(getIsoBytes(getString(cursor, "cd")));
                // Every loaded part keeps its row URI, so persisting it again reads the data from
                // this URI when no bytes are set.
                part.setDataUri(Uri.parse("content://mms/part/" + cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
                String text = getString(cursor, "text");
                // Only rows with text get in-memory data, encoded as UTF-8; other parts carry just
                // the URI.
                if (text != null) {
                    part.setData(text.getBytes(UTF_8));
                }
                body.addPart(part);
            }
        } finally {
            cursor.close();
        }
        return body;
    }

    /**
     * Stores the PDU in the message box the URI names (content://mms/inbox, sent, drafts or
     * outbox), keeping its transaction id, and returns the new message's URI. The thread is that
     * of the other parties: the sender of a received message (with the other recipients, minus
     * this phone, when group MMS is on), the recipients of any other. The message joins its thread
     * only after its addresses and parts are stored, so a chat never loads it without them. A
     * part's data comes from its bytes, else from the stream preOpenedFiles holds for its data
     * URI, else from the data URI.
     */
    public Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
            HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        PduHeaders headers = pdu.getPduHeaders();
        // An unrecognised box segment gives 0, which is stored as is.
        int messageBox = getMessageBox(uri);
        ContentValues values = new ContentValues();
        values.put("msg_box", messageBox);
        // Only inbox messages start unread and unseen; every other box marks them read and seen.
        values.put("read", messageBox == MESSAGE_BOX_INBOX ? 0 : 1);
        values.put("seen", messageBox == MESSAGE_BOX_INBOX ? 0 : 1);
        values.put("m_type", pdu.getMessageType());
        // The content type column is always multipart/related, whatever the PDU carries.
        values.put("ct_t", ContentType.MULTIPART_RELATED);
        putOctet(values, "v", headers, PduHeaders.MMS_VERSION);
        putOctet(values, "pri", headers, PduHeaders.PRIORITY);
        putOctet(values, "d_rpt", headers, PduHeaders.DELIVERY_REPORT);
        putOctet(values, "rr", headers, PduHeaders.READ_REPORT);
        putText(values, "tr_id", headers, PduHeaders.TRANSACTION_ID);
        putText(values, "m_id", headers, PduHeaders.MESSAGE_ID);
        putText(values, "m_cls", headers, PduHeaders.MESSAGE_CLASS);
        long date = headers.getLongInteger(PduHeaders.DATE);
        // -1 marks a missing date; the fallback is the current time in whole seconds, e.g. 5,999
        // ms becomes 5.
        values.put("date", date != -1 ? date : System.currentTimeMillis() / 1000L);
        EncodedStringValue subject = headers.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            values.put("sub", toIsoString(subject.getTextString()));
            values.put("sub_cs", subject.getCharacterSet());
        }
        // The message row goes in first because its id names the addr and part tables below.
        Uri messageUri = mContentResolver.insert(MMS_URI, values);
        if (messageUri == null) {
            // Nothing else has been written when this throws.
            throw new MmsException("Persisting the message failed");
        }
        long id = ContentUris.parseId(messageUri);
        for (int field : ADDRESS_FIELDS) {
            // From holds at most one value, so it is wrapped in a one-element array when present;
            // null for any field means no rows.
            EncodedStringValue[] addresses = field == PduHeaders.FROM
                    ? (headers.has(field) ? new EncodedStringValue[] { headers.getEncodedStringValue(field) } : null)
                    : headers.getEncodedStringValues(field);
            for (int i = 0; addresses != null && i < addresses.length; i++) {
                ContentValues address = new ContentValues(3);
                address.put("address", toIsoString(addresses[i].getTextString()));
                address.put("charset", addresses[i].getCharacterSet());
                address.put("type", field);
                // The insert's result is not checked, so a failed addr insert does not stop the
                // message.
                mContentResolver.insert(Uri.parse("content://mms/" + id + "/addr"), address);
            }
        }
        // A PDU without a body is stored with no part rows.
        PduBody body = pdu instanceof MultimediaMessagePdu ? ((MultimediaMessagePdu) pdu).getBody() : null;
        for (int i = 0; body != null && i < body.getPartsNum(); i++) {
            // Parts are written in body order; if one throws, the message, its addresses and
            // earlier parts stay in the provider.
            persistPart(body.getPart(i), id, preOpenedFiles);
        }
        if (createThreadId) {
            Set<String> recipients = getRecipients(headers, messageBox == MESSAGE_BOX_INBOX, groupMmsEnabled);
            ContentValues thread = new ContentValues(1);
            // The recipients, in the order getRecipients collected them, pick or create the
            // thread.
            thread.put("thread_id", MMSSMSUtils.getOrCreateThreadId(recipients.toArray(new String[recipients.size()])));
            mContentResolver.update(messageUri, thread, null, null);
        }
        return messageUri;
    }

    private void persistPart(PduPart part, long id, HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        ContentValues values = new ContentValues();
        String contentType = toIsoString(part.getContentType());
        values.put("mid", id);
        values.put("ct", contentType);
        // 0 means no charset, so the column is left out, matching getCharset's rule.
        if (part.getCharset() != 0) {
            values.put("chset", part.getCharset());
        }
        putText(values, "name", part.getName());
        putText(values, "fn", part.getFilename());
        putText(values, "cid", part.getContentId());
        putText(values, "cl", part.getContentLocation());
        putText(values, "cd", part.getContentDisposition());
        // A text type whose data exists only behind a URI is copied into a file like any other
        // part.
        boolean isText = TEXT_CONTENT_TYPES.contains(contentType) && part.getData() != null;
        if (isText) {
            values.put("text", new EncodedStringValue(part.getData()).getString());
        }
        // The part row must exist before its data, since the file is opened through the returned
        // part URI.
        Uri partUri = mContentResolver.insert(Uri.parse("content://mms/" + id + "/part"), values);
        if (partUri == null) {
            throw new MmsException("Persisting a part failed");
        }
        if (isText) {
            // Text parts have no file; their text is already in the row.
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            out = mContentResolver.openOutputStream(partUri);
            // In-memory bytes take precedence over the data URI.
            if (part.getData() != null) {
                out.write(part.getData());
            } else {
                // A stream in preOpenedFiles keyed by this data URI is used instead of opening the
                // URI through the resolver.
                Uri dataUri = part.getDataUri();
                in = preOpenedFiles != null && preOpenedFiles.containsKey(dataUri)
                        ? preOpenedFiles.get(dataUri) : mContentResolver.openInputStream(dataUri);
                IOUtils.copy(in, out, 8192);
            }
        } catch (IOException e) {
            // The part row remains when copying fails; only the exception reaches the caller.
            throw new MmsException(e);
        } finally {
            // Both streams are closed here, including one taken from preOpenedFiles, so the caller
            // must not reuse it.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Collects the other parties of a message as the thread's members. Example: a received message
     * from A to this phone and B gives {A, B} with group MMS on and {A} with it off; a sent
     * message to B and C gives {B, C}.
     */
    private static Set<String> getRecipients(PduHeaders headers, boolean received, boolean groupMmsEnabled) {
        // Insertion order is kept and exact duplicate strings are dropped.
        Set<String> recipients = new LinkedHashSet<String>();
        if (received) {
            EncodedStringValue from = headers.getEncodedStringValue(PduHeaders.FROM);
            if (from != null) {
                recipients.add(from.getString());
            }
            if (!groupMmsEnabled) {
                return recipients;
            }
        }
        // With no known own number nothing is filtered out.
        String ownNumber = MMSSMSUtils.getOwnNumber();
        for (int field : new int[] { PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC }) {
            EncodedStringValue[] addresses = headers.getEncodedStringValues(field);
            for (int i = 0; addresses != null && i < addresses.length; i++) {
                String address = addresses[i].getString();
                // This phone is dropped only from received messages, using
                // PhoneNumberUtils.compare so differently formatted numbers can still match.
                if (!received || ownNumber == null || !PhoneNumberUtils.compare(address, ownNumber)) {
                    recipients.add(address);
                }
            }
        }
        return recipients;
    }

    private static int getMessageBox(Uri uri) {
        List<String> boxes = Arrays.asList("inbox", "sent", "drafts", "outbox");
        // Index plus one: inbox 1, sent 2, drafts 3, outbox 4, and any other segment 0.
        return boxes.indexOf(uri.getLastPathSegment()) + 1;
    }

    private static String getString(Cursor cursor, String column) {
        // Throws IllegalArgumentException when the cursor lacks the column.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static void setOctet(PduHeaders headers, Cursor cursor, String column, int field)
            throws InvalidHeaderValueException {
        int value = cursor.getInt(cursor.getColumnIndexOrThrow(column));
        // 0 counts as unset, so octet headers stored as 0 are not restored.
        if (value != 0) {
            headers.setOctet(value, field);
        }
    }

    private static void putOctet(ContentValues values, String column, PduHeaders headers, int field) {
        // Absent headers leave the column unset rather than writing a default.
        if (headers.has(field)) {
            values.put(column, headers.getOctet(field));
        }
    }

    private static void putText(ContentValues values, String column, PduHeaders headers, int field) {
        putText(values, column, headers.getTextString(field));
    }

    private static void putText(ContentValues values, String column, byte[] value) {
        // A null value leaves the column out.
        if (value != null) {
            values.put(column, toIsoString(value));
        }
    }
}

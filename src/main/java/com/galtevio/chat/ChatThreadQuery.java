/*
 * Loads SMS and MMS messages of one conversation from the Android telephony provider and turns
 * each row into an SMSMessage or MMSMessage. query() reads the combined conversation URI with one
 * cursor and tells MMS rows apart by their msg_box column. The other loaders open separate SMS and
 * MMS cursors, each sorted newest first. They then either merge those cursors up to a count or
 * drain them whole, and sort the result with the date comparator. Each cursor wrapper owns its
 * cursor, which is closed when drained, exhausted or abandoned.
 */
package com.galtevio.chat;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galtevio.android.provider.Telephony;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.Message;
import com.galtevio.mmssms.SMSMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatThreadQuery {

    /**
     * Cap for the ALL query, appended to the sort order as a LIMIT clause so the provider returns
     * at most this many newest rows.
     */
    private static final int QUERY_TYPE_ALL_MAX_MESSAGES = 500;

    /**
     * Chooses the filter in query(): UNREAD keeps rows with read = 0, while ALL, through the
     * default branch, takes the newest rows up to the cap.
     */
    public enum QueryType {
        ALL,
        UNREAD
    }

    /**
     * Same as the four-argument form with no cancel check, so the load always runs to the end.
     */
    public static List<Message> query(Context context, long threadId, QueryType queryType) {
        return query(context, threadId, queryType, null);
    }

    /**
     * Returns the thread's messages oldest first. If cancelCheck reports cancellation, either
     * inside the row loop or after it, an empty list is returned instead of partial results. A
     * null cursor also yields an empty list.
     */
    public static List<Message> query(Context context, long threadId, QueryType queryType,
                                      CancelCheck cancelCheck) {
        List<Message> ret = new ArrayList<Message>();

        String selection;
        String sortOrder;
        // True when rows come back newest first and must be reversed before returning.
        boolean fixAscending;
        Uri uri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId);
        String[] projection = new String[] {
            "_id",
            "address",
            "body",
            "type",
            "normalized_date",
            "read",
            "msg_box",
            "tr_id"
        };

        switch (queryType) {

            case UNREAD:
                selection = "read = 0";
                sortOrder = "normalized_date ASC";
                fixAscending = false;
                break;
            default:
                selection = null;
                // Sorting descending before the limit keeps the newest rows rather than the
                // oldest; e.g. a thread of 800 messages yields its latest 500, which the reverse
                // below puts back into ascending order.
                sortOrder = "normalized_date DESC LIMIT " + QUERY_TYPE_ALL_MAX_MESSAGES;
                fixAscending = true;
                break;
        }

        Cursor c = context.getContentResolver().query(uri, projection, selection, null, sortOrder);
        if (c != null) {
            int idColSms = c.getColumnIndex("_id");
            int addrColSms = c.getColumnIndex("address");
            int bodyColSms = c.getColumnIndex("body");
            int typeColMms = c.getColumnIndex("msg_box");
            int typeColSms = c.getColumnIndex("type");
            int readColSms = c.getColumnIndex("read");
            int dateColSms = c.getColumnIndex("normalized_date");
            int transIdColMms = c.getColumnIndex("tr_id");

            while (c.moveToNext()) {
                long messageId = c.getLong(idColSms);
                // Only MMS rows have a message box value
                boolean isMms = !c.isNull(typeColMms);

                // MMS rows carry their box in msg_box and SMS rows in type, so the column is
                // chosen per row.
                int type = c.getInt(isMms ? typeColMms : typeColSms);

                boolean read = (c.getInt(readColSms) == 1);

                long time = c.getLong(dateColSms);

                if (isMms) {
                    String txnId = c.getString(transIdColMms);
                    Message message = new MMSMessage(
                            context, messageId, type, read, time, threadId, txnId
                    );
                    ret.add(message);
                } else {
                    String body = c.getString(bodyColSms);
                    String from = c.getString(addrColSms);

                    Message message = new SMSMessage(
                            messageId, body, type, read, time, from, threadId
                    );
                    ret.add(message);
                }

                // Checked after each row so a long cursor can be abandoned early; the cursor is
                // closed here because the normal close below is skipped by the return.
                if (cancelCheck != null && cancelCheck.isCancelled()) {
                    c.close();
                    return new ArrayList<Message>();
                }
            }
            c.close();
        }

        // Turns the descending ALL result into oldest-first order; the UNREAD query is already
        // ascending.
        if (fixAscending) {
            Collections.reverse(ret);
        }

        // User may have cancelled the operation
        if (cancelCheck != null && cancelCheck.isCancelled()) {
            ret = new ArrayList<Message>();
        }

        return ret;
    }

    /**
     * Loads up to numToLoad of the thread's newest messages from both stores, returned in the
     * comparator's order.
     */
    public static List<Message> numMostRecentQuery(Context context, long threadId, int numToLoad) {

        SmsQuery sms = SmsQuery.all(context, threadId);
        MmsQuery mms = MmsQuery.all(context, threadId);
        return loadNumMessages(sms, mms, numToLoad, new MessageDateAscendingComparator());
    }

    /**
     * Loads up to numToLoad messages dated at or before the given message; because of the widened
     * bounds in older(), the anchor itself can be among them.
     */
    public static List<Message> olderQuery(Context context, Message message, int numToLoad) {

        SmsQuery sms = SmsQuery.older(context, message);
        MmsQuery mms = MmsQuery.older(context, message);
        return loadNumMessages(sms, mms, numToLoad, new MessageDateAscendingComparator());
    }

    /**
     * Loads every message at or after the given one from both stores with no count limit; a null
     * query from either store is skipped, and getAllMessages() closes each cursor.
     */
    public static List<Message> recentQuery(Context context, Message message) {

        List<Message> list = new ArrayList<Message>();

        SmsQuery sms = SmsQuery.recent(context, message);
        MmsQuery mms = MmsQuery.recent(context, message);

        if(sms != null) {
            list.addAll(sms.getAllMessages());
        }
        if(mms != null) {
            list.addAll(mms.getAllMessages());
        }

        Collections.sort(list, new MessageDateAscendingComparator());
        return list;
    }

    /**
     * Looks up one message by id in the SMS or MMS store; returns null when the provider gives no
     * cursor or the cursor is empty, and closes any cursor it gets.
     */
    public static Message findMessage(Context context, long threadId, long messageId, boolean isSms) {

        MessageQuery<?> query;
        if(isSms) {
            query = SmsQuery.single(context, threadId, messageId);
        } else {
            query = MmsQuery.single(context, threadId, messageId);
        }

        Message message = null;
        if(query != null) {
            try {
                if(query.moveToNext()) {
                    message = query.getMessage();
                }
            } finally {
                query.close();
            }
        }
        return message;
    }

    /**
     * The message gets threadId 0, because this single() overload builds the wrapper without a
     * thread.
     */
    public static SMSMessage findSmsMessage(Context context, Uri smsUri) {

        SMSMessage message = null;
        SmsQuery query = SmsQuery.single(context, smsUri);
        if(query != null) {
            try {
                if(query.moveToNext()) {
                    message = query.getMessage();
                }
            } finally {
                query.close();
            }
        }
        return message;
    }

    /**
     * Merges two newest-first cursors into at most numToLoad messages, taking one item per round.
     */
    private static List<Message> loadNumMessages(
            SmsQuery sms, MmsQuery mms, int numToLoad, Comparator<Message> sortAscending) {

        // Each loop checks the current SMS and MMS items and compares them to decide which to
        // take. Whichever cursor's item is taken gets advanced via moveToNext() on the next loop.
        // A cursor that runs out of items is closed and dropped.
        // Once we're done, the list is sorted to return consistent results.

        List<Message> elems = new ArrayList<Message>(numToLoad);
        // Head items read but not yet taken; null means the next round must read from that cursor.
        Message sms_elem = null;
        Message mms_elem = null;

        try {
            // With numToLoad of zero the loop never runs and an empty list is returned; a negative
            // value makes the ArrayList constructor above throw.
            while (elems.size() < numToLoad) {
                // populate any [null] items
                if(sms_elem == null && sms != null) {
                    if(sms.moveToNext()) {
                        sms_elem = sms.getMessage();
                    } else {
                        // this cursor is out of items
                        sms.close(); sms = null;
                    }
                }

                if(mms_elem == null && mms != null) {
                    if(mms.moveToNext()) {
                        mms_elem = mms.getMessage();
                    } else {
                        // this cursor is out of items
                        mms.close(); mms = null;
                    }
                }

                // no cursors left, we must have exhausted all the items
                if(sms == null && mms == null) { break; }
                // If only one head exists it is taken without comparing, since the compare below
                // needs both heads non-null.
                if(sms_elem != null && mms_elem == null) {
                    elems.add(sms_elem); sms_elem = null;
                } else if(sms_elem == null && mms_elem != null) {
                    elems.add(mms_elem); mms_elem = null;
                } else if(sortAscending.compare(sms_elem, mms_elem) >= 0) {
                    // if the times are equal, SMS is taken first
                    elems.add(sms_elem); sms_elem = null;
                } else {
                    // MMS before SMS
                    elems.add(mms_elem); mms_elem = null;
                }
            }
        } finally {
            // Closes whichever cursor is still open when the count is reached early or an
            // exception escapes; exhausted cursors were already closed and set to null.
            if(sms != null) { sms.close(); }
            if(mms != null) { mms.close(); }
        }
        // The merge leaves items in the cursors' newest-first order; this sort applies the
        // caller's comparator to the final list.
        Collections.sort(elems, sortAscending);
        return elems;
    }

    /**
     * Reads the MMS table directly, by thread or by id, and builds MMSMessage objects.
     */
    private static class MmsQuery extends MessageQuery<MMSMessage> {

        /**
         * MMS dates are in seconds; multiplying by 1000 gives normalized_date in milliseconds,
         * matching SMS dates and the millisecond Message.time divided by 1000 in the bounds below.
         */
        private static final String[] PROJECTION = new String[] {
            "_id",
            "date * 1000 as normalized_date",
            "read",
            "msg_box",
            "tr_id"
        };

        private final Context mContext;
        private final int colId;
        private final int colDate;
        private final int colRead;
        private final int colType;
        private final int colTransactionId;

        public static MmsQuery all(Context context, long threadId) {

            String selection = "thread_id = ?";
            String[] selectionArgs = new String[] {
                Long.toString(threadId)
            };
            return getCursor(context, threadId, Telephony.Mms.CONTENT_URI, selection, selectionArgs);
        }

        public static MmsQuery recent(Context context, Message message) {
            // MMS dates are stored in seconds, so the bound is widened by one second.
            String selection = "thread_id = ? and date > ?";
            // Example: a message at 1,234,567 ms gives 1234 s and the bound date > 1233, so MMS
            // from second 1234 on are returned, including ones earlier in that same second.
            String[] selectionArgs = new String[] {
                Long.toString(message.threadId),
                Long.toString((message.time/1000) - 1L)
            };

            return getCursor(context, message.threadId, Telephony.Mms.CONTENT_URI, selection, selectionArgs);
        }

        public static MmsQuery older(Context context, Message message) {

            // MMS dates are stored in seconds, so the bound is widened by one second.
            String selection = "thread_id = ? and date < ?";
            // Example: a message at 1,234,567 ms gives date < 1235, keeping everything up to and
            // including second 1234.
            String[] selectionArgs = new String[] {
                Long.toString(message.threadId),
                Long.toString((message.time/1000) + 1L)
            };
            return getCursor(context, message.threadId, Telephony.Mms.CONTENT_URI, selection, selectionArgs);
        }

        public static MmsQuery single(Context context, long threadId, long messageId) {
            // Looks up by id only; threadId is just stored on the built message, not used as a
            // filter.
            Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, Long.toString(messageId));
            return getCursor(context, threadId, uri, null, null);
        }

        private static MmsQuery getCursor(
                Context context, long threadId, Uri uri, String selection, String[] selectionArgs) {

            // _id breaks ties between messages with equal dates so the order stays the same across
            // queries.
            String sortOrder = "normalized_date DESC, _id DESC";
            Cursor cursor = context.getContentResolver().query(uri, PROJECTION, selection, selectionArgs, sortOrder);
            // A null cursor from the provider becomes a null query, which every caller checks
            // before use.
            return cursor == null ? null : new MmsQuery(cursor, threadId, context);
        }

        private MmsQuery(Cursor cursor, long threadId, Context context) {

            super(cursor, threadId);
            mContext = context;
            // Column indexes are resolved once per cursor so getMessage() reads each row without
            // name lookups.
            colId = cursor.getColumnIndex("_id");
            colDate = cursor.getColumnIndex("normalized_date");
            colRead = cursor.getColumnIndex("read");
            colType = cursor.getColumnIndex("msg_box");
            colTransactionId = cursor.getColumnIndex("tr_id");
        }

        /**
         * Reads the row the cursor currently points at; call only after moveToNext() has returned
         * true.
         */
        @Override
        public MMSMessage getMessage() {

            long messageId = cursor.getLong(colId);
            int type = cursor.getInt(colType);
            boolean read = (cursor.getInt(colRead) == 1);
            long time = cursor.getLong(colDate);
            String txnId = cursor.getString(colTransactionId);

            return new MMSMessage(
                    mContext, messageId, type, read, time, threadId, txnId
            );
        }
    }

    /**
     * Reads SMS rows through the per-thread conversation URI or by id and builds SMSMessage
     * objects; SMS dates are used as stored, with no conversion.
     */
    private static class SmsQuery extends MessageQuery<SMSMessage> {

        private static final String[] PROJECTION = new String[] {
            "_id",
            "address",
            "body",
            "type",
            "date",
            "read"
        };

        public static SmsQuery all(Context context, long threadId) {
            // No selection is needed because the thread URI already limits rows to the thread.
            return getCursor(context, threadId, getThreadUri(threadId), null, null);
        }

        public static SmsQuery recent(Context context, Message message) {

            String selection = "date > ?";
            // date > time - 1 is the same as date >= time, so the anchor message itself is
            // included; e.g. time 5000 gives date > 4999.
            String[] selectionArgs = new String[] {
                Long.toString(message.time - 1)
            };

            return getCursor(context, message.threadId, getThreadUri(message.threadId), selection, selectionArgs);
        }

        public static SmsQuery older(Context context, Message message) {

            String selection = "date < ?";
            // date < time + 1 is the same as date <= time, again including the anchor; e.g. time
            // 5000 gives date < 5001.
            String[] selectionArgs = new String[] {
                Long.toString(message.time + 1)
            };

            return getCursor(context, message.threadId, getThreadUri(message.threadId), selection, selectionArgs);
        }

        public static SmsQuery single(Context context, Uri uri) {

            return getCursor(context, 0L, uri, null, null);
        }

        public static SmsQuery single(Context context, long threadId, long messageId) {
            Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
            return getCursor(context, threadId, uri, null, null);
        }

        private static SmsQuery getCursor(
                Context context, long threadId, Uri uri, String selection, String[] selectionArgs) {

            // Same newest-first order with an _id tie-break as the MMS query, which
            // loadNumMessages() relies on when merging.
            String sortOrder = "date DESC, _id DESC";
            Cursor cursor = context.getContentResolver().query(uri, PROJECTION, selection, selectionArgs, sortOrder);
            return cursor == null ? null : new SmsQuery(cursor, threadId);
        }

        private static Uri getThreadUri(long threadId) {
            return ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
        }

        private final int colId, colAddress, colBody, colType, colRead, colDate;

        private SmsQuery(Cursor cursor, long threadId) {

            super(cursor, threadId);
            colId = cursor.getColumnIndex("_id");
            colAddress = cursor.getColumnIndex("address");
            colBody = cursor.getColumnIndex("body");
            colType = cursor.getColumnIndex("type");
            colRead = cursor.getColumnIndex("read");
            colDate = cursor.getColumnIndex("date");
        }

        @Override
            public SMSMessage getMessage() {

            long messageId = cursor.getLong(colId);
            int type = cursor.getInt(colType);
            boolean read = (cursor.getInt(colRead) == 1);
            long time = cursor.getLong(colDate);
            String body = cursor.getString(colBody);
            String from = cursor.getString(colAddress);

            return new SMSMessage(messageId, body, type, read, time, from, threadId);
        }
    }

    /**
     * Owns one cursor plus the thread id given to every message it builds; subclasses map the
     * current row to a message.
     */
    private static abstract class MessageQuery<Type extends Message> {

        protected final Cursor cursor;
        protected final long threadId;

        protected MessageQuery(Cursor cursor, long threadId) {
            this.cursor = cursor;
            this.threadId = threadId;
        }

        /**
         * Drains the cursor from its current position and closes it even if building a message
         * throws, so the query cannot be used again afterwards.
         */
        public List<Type> getAllMessages() {
            List<Type> list = new ArrayList<Type>();
            try {
                while(this.moveToNext()) {
                    list.add(this.getMessage());
                }
            } finally {
                this.close();
            }
            return list;
        }

        public boolean moveToNext() {
            return this.cursor.moveToNext();
        }

        public void close() {
            this.cursor.close();
        }

        abstract Type getMessage();
    }

    /**
     * Polled by query() during and after loading; returning true discards all results.
     */
    public interface CancelCheck {

        boolean isCancelled();
    }
}

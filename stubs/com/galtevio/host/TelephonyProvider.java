/*
 * Each call opens the database through db(), whose helper every instance built on the same
 * application context shares. query turns a URI into a table and a where clause joined with the
 * caller's. insert, update and delete then recount the threads they touched through updateThread
 * and notify observers.
 */
package com.galtevio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the system SMS/MMS provider, which the host (Robolectric) does not have. One SQLite
 * database serves the authorities "sms", "mms" and "mms-sms" with the platform's tables and URIs:
 * sms rows, MMS pdu/part/addr rows with part files, threads keyed by canonical addresses, and the
 * combined conversations. Date, type, read and thread_id are filled in on insert as the platform
 * does, each thread's count, date, snippet and read state follow its messages, and every write
 * notifies content://mms-sms/ (an insert also the new row). Register it once per authority:
 * Robolectric.buildContentProvider(TelephonyProvider.class).create("sms") (and "mms", "mms-sms").
 */
public class TelephonyProvider extends ContentProvider {

    private static final String SMS = "sms";
    private static final String MMS = "mms";
    private static final String MMS_SMS = "mms-sms";

    private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");

    private static final int SMS_ALL = 1;
    private static final int SMS_ID = 2;
    private static final int SMS_BOX = 3;
    private static final int SMS_THREAD = 4;
    private static final int MMS_ALL = 10;
    private static final int MMS_ID = 11;
    private static final int MMS_BOX = 12;
    private static final int MMS_MSG_PART = 13;
    private static final int MMS_MSG_ADDR = 14;
    private static final int MMS_PART = 15;
    private static final int MMS_PART_ID = 16;
    private static final int THREAD_ID = 20;
    private static final int CONVERSATIONS = 21;
    private static final int CONVERSATION = 22;
    private static final int CONVERSATION_RECIPIENTS = 23;
    private static final int CANONICAL_ADDRESSES = 24;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(SMS, null, SMS_ALL);
        MATCHER.addURI(SMS, "#", SMS_ID);
        MATCHER.addURI(SMS, "conversations/#", SMS_THREAD);
        MATCHER.addURI(SMS, "*", SMS_BOX);
        MATCHER.addURI(MMS, null, MMS_ALL);
        MATCHER.addURI(MMS, "#", MMS_ID);
        MATCHER.addURI(MMS, "#/part", MMS_MSG_PART);
        MATCHER.addURI(MMS, "#/addr", MMS_MSG_ADDR);
        MATCHER.addURI(MMS, "part", MMS_PART);
        MATCHER.addURI(MMS, "part/#", MMS_PART_ID);
        MATCHER.addURI(MMS, "*", MMS_BOX);
        MATCHER.addURI(MMS_SMS, "threadID", THREAD_ID);
        MATCHER.addURI(MMS_SMS, "conversations", CONVERSATIONS);
        MATCHER.addURI(MMS_SMS, "conversations/#", CONVERSATION);
        MATCHER.addURI(MMS_SMS, "conversations/#/recipients", CONVERSATION_RECIPIENTS);
        MATCHER.addURI(MMS_SMS, "canonical-addresses", CANONICAL_ADDRESSES);
    }

    /** Box names of the URIs, indexed by the box number (sms "type", mms "msg_box"). */
    private static final List<String> SMS_BOXES = Arrays.asList(
            "all", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList(
            "all", "inbox", "sent", "drafts", "outbox");

    private static final List<String> TEXT_PART_TYPES = Arrays.asList(
            "text/plain", "application/smil", "text/html");

    /**
     * One database per application, so the providers of the three authorities share it (a new
     * application, e.g. the next test's, gets its own).
     */
    private static Helper helper;
    private static Context helperContext;

    private static synchronized Helper getHelper(Context context) {
        if (helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new Helper(helperContext);
        }
        return helper;
    }

    private SQLiteDatabase db() {
        return getHelper(getContext()).getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI but a part's gives null in this stub, whereas the system SMS and MMS providers
        // also return a type for message and box URIs.
        if (MATCHER.match(uri) == MMS_PART_ID) {
            Cursor c = db().query("part", new String[] { "ct" }, "_id = ?", idArg(uri), null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        String where = null;
        String[] whereArgs = null;
        int match = MATCHER.match(uri);
        switch (match) {
            case SMS_ALL:
            case SMS_ID:
            case MMS_ALL:
            case MMS_ID:
            case MMS_MSG_PART:
            case MMS_PART_ID:
                table = rowsTable(match, uri);
                where = rowsWhere(match, null);
                whereArgs = rowsWhereArgs(match, uri, null);
                break;
            case SMS_BOX:
                table = "sms";
                if (box(SMS_BOXES, uri) > 0) {
                    where = "type = ?";
                    whereArgs = new String[] { String.valueOf(box(SMS_BOXES, uri)) };
                }
                break;
            case SMS_THREAD:
                table = "sms";
                where = "thread_id = ?";
                whereArgs = idArg(uri);
                break;
            case MMS_BOX:
                table = "pdu";
                if (box(MMS_BOXES, uri) > 0) {
                    where = "msg_box = ?";
                    whereArgs = new String[] { String.valueOf(box(MMS_BOXES, uri)) };
                }
                break;
            case MMS_MSG_ADDR:
                table = "addr";
                where = "msg_id = ?";
                whereArgs = new String[] { uri.getPathSegments().get(0) };
                break;
            case MMS_PART:
                table = "part";
                break;
            case THREAD_ID:
                return threadIdCursor(uri.getQueryParameters("recipient"));
            case CONVERSATIONS:
                if ("true".equals(uri.getQueryParameter("simple"))) {
                    table = "threads";
                } else {
                    // The newest message of each thread: SQLite takes the other columns of a
                    // group from the row that holds its max().
                    table = "(SELECT *, MAX(normalized_date) FROM mms_sms GROUP BY thread_id)";
                }
                break;
            case CONVERSATION:
                table = "mms_sms";
                where = "thread_id = ?";
                whereArgs = idArg(uri);
                break;
            case CONVERSATION_RECIPIENTS:
                table = "threads";
                where = "_id = ?";
                whereArgs = new String[] { uri.getPathSegments().get(1) };
                break;
            case CANONICAL_ADDRESSES:
                table = "canonical_addresses";
                break;
            default:
                return null;
        }
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, projection,
                and(where, selection), null, null, sortOrder, null);
        Cursor c = db().rawQuery(sql, concat(whereArgs, selectionArgs));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // No caller check is made, so any app may write here; the system provider accepts writes
        // to the SMS and MMS tables only from the default SMS app.
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        SQLiteDatabase db = db();
        Uri result;
        Long threadId = null;
        switch (MATCHER.match(uri)) {
            case SMS_ALL:
            case SMS_BOX: {
                int type = box(SMS_BOXES, uri);
                if (type > 0) {
                    values.put("type", type);
                } else if (!values.containsKey("type")) {
                    values.put("type", 1);
                }
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis());
                }
                // Only received messages start unread.
                if (!values.containsKey("read")) {
                    values.put("read", values.getAsInteger("type") == 1 ? 0 : 1);
                }
                threadId = values.getAsLong("thread_id");
                if ((threadId == null || threadId == 0) && values.getAsString("address") != null) {
                    threadId = getOrCreateThreadId(db, Arrays.asList(values.getAsString("address")));
                    values.put("thread_id", threadId);
                }
                result = ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
                break;
            }
            case MMS_ALL:
            case MMS_BOX: {
                int msgBox = box(MMS_BOXES, uri);
                if (msgBox > 0) {
                    values.put("msg_box", msgBox);
                } else if (!values.containsKey("msg_box")) {
                    values.put("msg_box", 1);
                }
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis() / 1000L);
                }
                if (!values.containsKey("read")) {
                    values.put("read", values.getAsInteger("msg_box") == 1 ? 0 : 1);
                }
                threadId = values.getAsLong("thread_id");
                result = ContentUris.withAppendedId(Uri.parse("content://mms"), db.insert("pdu", null, values));
                break;
            }
            case MMS_MSG_PART: {
                values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
                long id = db.insert("part", null, values);
                if (!TEXT_PART_TYPES.contains(values.getAsString("ct"))) {
                    ContentValues data = new ContentValues(1);
                    // Part files go to this app's own private parts folder, named by row id,
                    // whereas the system provider keeps them in its own data folder.
                    data.put("_data", new File(getContext().getDir("parts", Context.MODE_PRIVATE),
                            "PART_" + id).getPath());
                    db.update("part", data, "_id = ?", new String[] { String.valueOf(id) });
                }
                result = Uri.parse("content://mms/part/" + id);
                break;
            }
            case MMS_MSG_ADDR: {
                String msgId = uri.getPathSegments().get(0);
                values.put("msg_id", Long.parseLong(msgId));
                result = Uri.parse("content://mms/" + msgId + "/addr/" + db.insert("addr", null, values));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (threadId != null && threadId != 0) {
            updateThread(db, threadId, false);
        }
        getContext().getContentResolver().notifyChange(result, null);
        notifyChange(threadId);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        int match = MATCHER.match(uri);
        if (match == CONVERSATION) {
            // Both kinds of message of the thread, e.g. marking them read.
            String[] threadArg = idArg(uri);
            String threadWhere = and("thread_id = ?", selection);
            String[] args = concat(threadArg, selectionArgs);
            int count = db.update("sms", values, threadWhere, args) + db.update("pdu", values, threadWhere, args);
            updateThread(db, ContentUris.parseId(uri), false);
            notifyChange(ContentUris.parseId(uri));
            return count;
        }
        String table = rowsTable(match, uri);
        String where = rowsWhere(match, selection);
        String[] whereArgs = rowsWhereArgs(match, uri, selectionArgs);
        // The rows' threads before and after, e.g. when a message moves to another thread.
        Set<Long> threads = threadsOf(db, table, where, whereArgs);
        int count = db.update(table, values, where, whereArgs);
        threads.addAll(threadsOf(db, table, where, whereArgs));
        for (long threadId : threads) {
            updateThread(db, threadId, false);
        }
        notifyChange(threads.size() == 1 ? threads.iterator().next() : null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        int match = MATCHER.match(uri);
        if (match == CONVERSATION) {
            String[] threadArg = idArg(uri);
            int count = db.delete("sms", and("thread_id = ?", selection), concat(threadArg, selectionArgs));
            count += deletePdus(db, and("thread_id = ?", selection), concat(threadArg, selectionArgs));
            updateThread(db, ContentUris.parseId(uri), true);
            notifyChange(ContentUris.parseId(uri));
            return count;
        }
        String table = rowsTable(match, uri);
        String where = rowsWhere(match, selection);
        String[] whereArgs = rowsWhereArgs(match, uri, selectionArgs);
        Set<Long> threads = threadsOf(db, table, where, whereArgs);
        int count;
        if (table.equals("pdu")) {
            count = deletePdus(db, where, whereArgs);
        } else if (table.equals("part")) {
            count = deleteParts(db, where, whereArgs);
        } else {
            count = db.delete(table, where, whereArgs);
        }
        for (long threadId : threads) {
            updateThread(db, threadId, true);
        }
        notifyChange(threads.size() == 1 ? threads.iterator().next() : null);
        return count;
    }

    /**
     * A part's data is the file named in its _data column.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor c = db().query("part", new String[] { "_data" }, "_id = ?", idArg(uri), null, null, null);
        String path;
        try {
            path = c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The table of a message or part URI, as query, update and delete take them.
     */
    private static String rowsTable(int match, Uri uri) {
        switch (match) {
            case SMS_ALL:
            case SMS_ID:
                return "sms";
            case MMS_ALL:
            case MMS_ID:
                return "pdu";
            case MMS_MSG_PART:
            case MMS_PART_ID:
                return "part";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The caller's selection joined with what a message or part URI itself selects: its row, or
     * its message's parts.
     */
    private static String rowsWhere(int match, String selection) {
        if (match == MMS_MSG_PART) {
            return and("mid = ?", selection);
        }
        return match == SMS_ID || match == MMS_ID || match == MMS_PART_ID ? and("_id = ?", selection) : selection;
    }

    private static String[] rowsWhereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match == MMS_MSG_PART) {
            return concat(new String[] { uri.getPathSegments().get(0) }, selectionArgs);
        }
        return match == SMS_ID || match == MMS_ID || match == MMS_PART_ID ? concat(idArg(uri), selectionArgs) : selectionArgs;
    }

    private int deletePdus(SQLiteDatabase db, String where, String[] whereArgs) {
        Cursor c = db.query("pdu", new String[] { "_id" }, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                String[] msgId = new String[] { c.getString(0) };
                deleteParts(db, "mid = ?", msgId);
                db.delete("addr", "msg_id = ?", msgId);
            }
        } finally {
            c.close();
        }
        return db.delete("pdu", where, whereArgs);
    }

    private int deleteParts(SQLiteDatabase db, String where, String[] whereArgs) {
        Cursor c = db.query("part", new String[] { "_data" }, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
        return db.delete("part", where, whereArgs);
    }

    /**
     * The thread whose recipients are exactly these addresses, created when there is none. Each
     * address is matched to a canonical address as a phone number (or, for anything else, as
     * the same text), and added as a new one when none matches.
     */
    private static long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String recipient : recipients) {
            ids.add(getOrCreateCanonicalAddressId(db, recipient));
        }
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids = ?",
                new String[] { recipientIds }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    private static long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        boolean isPhoneNumber = !address.contains("@");
        Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String other = c.getString(1);
                if (isPhoneNumber ? PhoneNumberUtils.compare(address, other) : address.equalsIgnoreCase(other)) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues(1);
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    private Cursor threadIdCursor(List<String> recipients) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
        if (!recipients.isEmpty()) {
            SQLiteDatabase db = db();
            cursor.addRow(new Object[] { getOrCreateThreadId(db, recipients) });
        }
        return cursor;
    }

    /**
     * Sets the thread's message count, date, snippet and read state from its messages. A delete
     * that leaves the thread empty removes it.
     */
    private static void updateThread(SQLiteDatabase db, long threadId, boolean deleteIfEmpty) {
        String[] arg = new String[] { String.valueOf(threadId) };
        Cursor c = db.rawQuery("SELECT COUNT(*), MAX(normalized_date), SUM(read = 0) FROM mms_sms"
                + " WHERE thread_id = ? AND (type IS NULL OR type != 3) AND (m_type IS NULL OR m_type NOT IN (134, 136))", arg);
        try {
            c.moveToFirst();
            int count = c.getInt(0);
            if (count == 0 && deleteIfEmpty) {
                db.delete("threads", "_id = ?", arg);
                return;
            }
            ContentValues values = new ContentValues();
            values.put("message_count", count);
            if (count > 0) {
                values.put("date", c.getLong(1));
                values.put("read", c.getInt(2) > 0 ? 0 : 1);
            }
            Cursor s = db.rawQuery("SELECT snippet FROM mms_sms WHERE thread_id = ?"
                    + " ORDER BY normalized_date DESC, _id DESC LIMIT 1", arg);
            try {
                values.put("snippet", s.moveToFirst() ? s.getString(0) : null);
            } finally {
                s.close();
            }
            db.update("threads", values, "_id = ?", arg);
        } finally {
            c.close();
        }
    }

    private static Set<Long> threadsOf(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        Set<Long> threads = new LinkedHashSet<Long>();
        if (table.equals("sms") || table.equals("pdu")) {
            Cursor c = db.query(true, table, new String[] { "thread_id" }, where, whereArgs, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    if (!c.isNull(0)) {
                        threads.add(c.getLong(0));
                    }
                }
            } finally {
                c.close();
            }
        }
        return threads;
    }

    private void notifyChange(Long threadId) {
        getContext().getContentResolver().notifyChange(MMS_SMS_URI, null);
        if (threadId != null) {
            getContext().getContentResolver().notifyChange(
                    Uri.parse("content://mms-sms/conversations/" + threadId), null);
        }
    }

    private static int box(List<String> boxes, Uri uri) {
        return uri.getPathSegments().isEmpty() ? 0 : Math.max(0, boxes.indexOf(uri.getLastPathSegment()));
    }

    private static String[] idArg(Uri uri) {
        return new String[] { uri.getLastPathSegment() };
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : a + " AND (" + b + ")";
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "mmssms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                    + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                    + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                    + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                    + " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
                    + " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                    + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                    + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                    + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                    + " text_only INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                    + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT,"
                    + " cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                    + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT,"
                    + " snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                    + " archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                    + " has_attachment INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            // Both kinds of message in one: msg_box is null for SMS rows, type for MMS rows, and
            // normalized_date is in milliseconds for both (MMS dates are in seconds).
            db.execSQL("CREATE VIEW mms_sms AS"
                    + " SELECT _id, thread_id, address, body, type, NULL AS msg_box, NULL AS m_type,"
                    + " NULL AS tr_id, date, date AS normalized_date, read, seen, locked, error_code,"
                    + " body AS snippet, 'sms' AS transport_type FROM sms"
                    + " UNION ALL SELECT _id, thread_id, NULL, NULL, NULL, msg_box, m_type, tr_id, date,"
                    + " date * 1000, read, seen, locked, 0, sub, 'mms' FROM pdu");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

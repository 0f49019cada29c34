/*
 * Data rows reach the phones and phone_lookup answers only through a raw contact that a name row
 * has tied to a contact, because both queries join data to raw_contacts to contacts on contact_id.
 */
package com.galtevio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the system contacts provider, which the host (Robolectric) does not have: one
 * SQLite database (in memory) with the platform's contacts, raw_contacts and data tables and the
 * URIs the app reads and writes: raw_contacts and data (query, insert, update of data/#),
 * data/phones, phone_lookup/<number> and contacts/#/photo. As the platform aggregates, a raw contact joins the
 * contact of the same display name when its name row is written, or becomes a contact of its own;
 * a contact's photo is the first photo row of its raw contacts. Register it with
 * Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int DATA_ID = 3;
    private static final int PHONE_LOOKUP = 4;
    private static final int CONTACT_PHOTO = 5;
    private static final int PHONES = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
    }

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                        + " last_time_contacted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                // The account's raw contacts when the URI names an account.
                String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
                if (accountName != null) {
                    selection = "(account_name = ? AND account_type = ?)" + (selection == null ? "" : " AND (" + selection + ")");
                    selectionArgs = concat(new String[] { accountName,
                            uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE) }, selectionArgs);
                }
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                // The phone rows with their contact's id and name.
                return db.query("data JOIN raw_contacts ON raw_contact_id = raw_contacts._id"
                        + " JOIN contacts ON contact_id = contacts._id", projection,
                        "mimetype = ? AND deleted = 0" + (selection == null ? "" : " AND (" + selection + ")"),
                        concat(new String[] { PHONE }, selectionArgs), null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            case CONTACT_PHOTO:
                return db.rawQuery("SELECT data15 FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id"
                        + " WHERE contact_id = ? AND mimetype = ? AND data15 IS NOT NULL ORDER BY data._id LIMIT 1",
                        new String[] { uri.getPathSegments().get(1), PHOTO });
            default:
                // Any other URI, contacts and contacts/# among them, gives null here, while the
                // platform provider answers them.
                return null;
        }
    }

    /**
     * The contacts with a phone number that matches the looked-up one, as PhoneLookup answers.
     */
    private Cursor lookup(String number, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = db.rawQuery("SELECT contact_id, data1, data2, data3, display_name,"
                + " (SELECT photo._id FROM data photo JOIN raw_contacts r ON photo.raw_contact_id = r._id"
                + "  WHERE r.contact_id = c._id AND photo.mimetype = ? AND photo.data15 IS NOT NULL)"
                + " FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id"
                + " JOIN contacts c ON contact_id = c._id WHERE mimetype = ? AND deleted = 0",
                new String[] { PHOTO, PHONE });
        try {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(getContext(), number, phones.getString(1))) {
                    continue;
                }
                MatrixCursor.RowBuilder row = result.newRow();
                row.add(ContactsContract.PhoneLookup._ID, phones.getLong(0));
                row.add(ContactsContract.PhoneLookup.NUMBER, phones.getString(1));
                row.add(ContactsContract.PhoneLookup.TYPE, phones.getString(2));
                row.add(ContactsContract.PhoneLookup.LABEL, phones.getString(3));
                row.add(ContactsContract.PhoneLookup.DISPLAY_NAME, phones.getString(4));
                row.add(ContactsContract.PhoneLookup.PHOTO_ID, phones.getLong(5));
            }
        } finally {
            phones.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(uri, db.insert("raw_contacts", "account_name", values));
            case DATA:
                long rawContactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                // Only a name row that is inserted aggregates here; a name changed later through
                // data/# leaves the raw contact and the contact's display_name as they were,
                // unlike the platform, which aggregates again and recomputes the name.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                    aggregate(rawContactId, values.getAsString(StructuredName.DISPLAY_NAME));
                }
                return ContentUris.withAppendedId(uri, db.insert("data", null, values));
            default:
                return null;
        }
    }

    /**
     * Joins the raw contact to the contact of that name, or makes it a contact of its own.
     */
    private void aggregate(long rawContactId, String displayName) {
        long contactId;
        Cursor named = db.query("contacts", new String[] { "_id" }, "display_name = ?",
                new String[] { displayName }, null, null, "_id");
        try {
            if (named.moveToFirst()) {
                contactId = named.getLong(0);
            } else {
                ContentValues contact = new ContentValues();
                contact.put("display_name", displayName);
                contactId = db.insert("contacts", null, contact);
            }
        } finally {
            named.close();
        }
        ContentValues raw = new ContentValues();
        raw.put("contact_id", contactId);
        db.update("raw_contacts", raw, "_id = ?", new String[] { String.valueOf(rawContactId) });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data/# is updated, by its id alone, with the selection ignored; the platform
        // provider also updates raw_contacts, data and contacts by selection.
        if (MATCHER.match(uri) != DATA_ID) {
            return 0;
        }
        return db.update("data", values, "_id = ?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is returned for every URI, while the platform provider deletes
        // the matched rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, while the platform gives the MIME type of each URI it serves.
        return null;
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}

/*
 * Keeps one table of failed media SMS downloads behind a lazily created, process-wide instance.
 * save inserts a row and returns it as a Failure carrying the generated id, and delete removes a
 * row by that id. Failure is Parcelable so it can be put into intents and rebuilt with the same
 * id. onCreate defines the schema, with an autoincrement _id and a uri column that may not be
 * null.
 */
package com.galtevio.mediasms;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtevio.utils.HelloDatabase;

/**
 * Persists failed media SMS downloads (sender, SMS body and link), so that the retry and cancel
 * notifications can refer to them by row id.
 */
public class MediaSmsFailureDatabase extends HelloDatabase {
    private static final String DB_NAME = "media_sms_failures";
    private static final int DB_VERSION = 1;

    private static MediaSmsFailureDatabase instance;

    private final SQLiteDatabase database;

    /**
     * Synchronized so two threads racing on first use cannot build two instances. Only the
     * application context is kept, so the singleton holds no reference to an activity.
     */
    public synchronized static MediaSmsFailureDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MediaSmsFailureDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private MediaSmsFailureDatabase(Context context) {
        database = getDatabase(context, DB_NAME, DB_VERSION);
    }

    public Failure save(String number, String body, Uri uri) {
        ContentValues cv = new ContentValues(3);
        cv.put(Table.NUMBER, number);
        cv.put(Table.BODY, body);
        // uri must not be null: toString would throw here, and the column is declared not null
        // anyway. insertOrThrow throws an SQLException instead of returning -1 when the insert
        // fails, so the Failure never carries an invalid id.
        cv.put(Table.URI, uri.toString());
        long id = database.insertOrThrow(Table.TABLE_NAME, null, cv);
        return new Failure(id, number, body, uri);
    }

    public void delete(long id) {
        // Deleting an id that no longer exists removes nothing and raises no error.
        database.delete(Table.TABLE_NAME, Table.ID + " = ?", new String[] { String.valueOf(id) });
    }

    @Override
    protected void onCreate(SQLiteDatabase database) {
        // With autoincrement, SQLite does not reuse the id of a deleted row, so an old row id
        // cannot come to name a newer failure.
        database.execSQL("create table " + Table.TABLE_NAME + " ("
                + Table.ID + " integer primary key autoincrement, "
                + Table.NUMBER + " text, "
                + Table.BODY + " text, "
                + Table.URI + " text not null"
                + ");");
    }

    public static class Failure implements Parcelable {
        public static final Parcelable.Creator<Failure> CREATOR = new Parcelable.Creator<Failure>() {
            public Failure createFromParcel(Parcel source) {
                // Read order must match writeToParcel: id, number, body, uri.
                long id = source.readLong();
                String number = source.readString();
                String body = source.readString();
                Uri uri = source.readParcelable(Uri.class.getClassLoader());
                return new Failure(id, number, body, uri);
            }

            public Failure[] newArray(int size) {
                return new Failure[size];
            }
        };

        public final long id;
        public final String number;
        public final String body;
        public final Uri uri;

        private Failure(long id, String number, String body, Uri uri) {
            this.id = id;
            this.number = number;
            this.body = body;
            this.uri = uri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(number);
            dest.writeString(body);
            dest.writeParcelable(uri, flags);
        }
    }

    private static class Table {
        static final String TABLE_NAME = "media_sms_failures";

        static final String ID = "_id";
        static final String NUMBER = "number";
        static final String BODY = "body";
        static final String URI = "uri";
    }
}

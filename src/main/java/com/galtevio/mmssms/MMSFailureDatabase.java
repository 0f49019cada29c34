/*
 * Stores failed MMS downloads in a single-table SQLite database behind a lazily created,
 * process-wide instance. save inserts a row and returns a Failure carrying its new id, delete
 * removes a row by that id, and getAll reads every row back. Failure is Parcelable so that a
 * record can travel inside an intent extra and be deleted later by its id.
 */
package com.galtevio.mmssms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.HelloDatabase;

import java.util.ArrayList;
import java.util.List;

public class MMSFailureDatabase extends HelloDatabase {
	private static final String DB_NAME = "mms_failures";
	private static final int DB_VERSION = 1;

	private static MMSFailureDatabase instance;

	private final SQLiteDatabase database;

	public synchronized static MMSFailureDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new MMSFailureDatabase(context);
		}
		return instance;
	}

	private MMSFailureDatabase(Context context) {
		database = getDatabase(context, DB_NAME, DB_VERSION);
	}

	/**
	 * Columns are read by position, so the indices must follow the projection order of id, uri,
	 * sender. An empty table yields an empty list.
	 */
	public List<Failure> getAll() {
		Cursor cursor = database.query(Table.TABLE_NAME,
				new String[] { Table.ID, Table.URI, Table.SENDER }, null, null, null, null, null);
		try {
			List<Failure> failures = new ArrayList<Failure>(cursor.getCount());
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				Uri uri = Uri.parse(cursor.getString(1));
				String sender = cursor.getString(2);
				failures.add(new Failure(id, uri, sender));
			}
			return failures;
		} finally {
			cursor.close();
		}
	}

	public Failure save(Uri uri, String sender) {
		ContentValues cv = new ContentValues(2);
		cv.put(Table.URI, uri.toString());
		cv.put(Table.SENDER, sender);
		// insertOrThrow throws on a failed insert instead of returning -1, so every returned
		// Failure carries a real row id.
		long id = database.insertOrThrow(Table.TABLE_NAME, null, cv);
		return new Failure(id, uri, sender);
	}

	public void delete(long id) {
		// Deleting an id that has no row, such as a second cancel for the same failure, is logged
		// as a non-fatal exception rather than thrown.
		int rowsDeleted = database.delete(Table.TABLE_NAME, Table.ID + " = " + id, null);
		if (rowsDeleted == 0) {
			CrashlyticsWrapper.logException(new UnrecognizedFailureIdException());
		}
	}

	private static class UnrecognizedFailureIdException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	@Override
	protected void onCreate(SQLiteDatabase database) {
		// The uri column is required, while sender may be null.
		String createTable = "create table " + Table.TABLE_NAME + " ("
				+ Table.ID + " integer primary key autoincrement, "
				+ Table.URI + " text not null, "
				+ Table.SENDER + " text"
				+ ");";

		database.execSQL(createTable);
	}

	public static class Failure implements Parcelable {
		public static Parcelable.Creator<Failure> CREATOR = new Parcelable.Creator<Failure>() {
			public Failure createFromParcel(Parcel source) {
				long id = source.readLong();
				Uri uri = source.readParcelable(Uri.class.getClassLoader());
				String sender = source.readString();
				return new Failure(id, uri, sender);
			}
			public Failure[] newArray(int size) {
				return new Failure[size];
			}
		};

		public final long id;
		public final Uri uri;
		public final String sender;

		private Failure(long id, Uri uri, String sender) {
			this.id = id;
			this.uri = uri;
			this.sender = sender;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order of id, uri, then sender must match the read order in
			// CREATOR.createFromParcel, or the fields will be misread.
			dest.writeLong(id);
			dest.writeParcelable(uri, flags);
			dest.writeString(sender);
		}
	}

	private static class Table {
		static final String TABLE_NAME = "mms_failures";

		static final String ID = "_id";
		static final String URI = "uri";
		static final String SENDER = "sender";
	}
}

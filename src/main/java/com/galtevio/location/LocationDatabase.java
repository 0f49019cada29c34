/*
 * Keeps a SQLite store of message locations and their geocoded labels, keyed by message id plus
 * transaction id. One lazily created instance holds a single database handle opened through
 * HelloDatabase, whose creation hook builds both tables. Location rows hold coordinates. Label
 * rows add a locale, so one message can carry one cached label per language. Each public method
 * except getLocations catches and logs its own failures, so callers get nothing stored or a null
 * result instead of an exception.
 */
package com.galtevio.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galtevio.mmssms.Message;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.HelloDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationDatabase extends HelloDatabase {
	private static final String DB_NAME = "location";
	private static final int DB_VERSION = 1;

	/**
	 * Shared instance, assigned only inside the synchronized getInstance, so concurrent first
	 * calls still build just one.
	 */
	private static LocationDatabase instance;

	private final SQLiteDatabase database;
	private final Context appContext;

	public static synchronized LocationDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new LocationDatabase(context);
		}

		return instance;
	}

	private LocationDatabase(Context context) {
		// The application context is kept rather than the caller's, so the long-lived singleton
		// does not pin an activity.
		appContext = context.getApplicationContext();
		database = getDatabase(appContext, DB_NAME, DB_VERSION);
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		Location.create(db);
		Label.create(db);
	}

	/**
	 * Both tables declare their primary key with 'on conflict replace'. A second store for the
	 * same message and transaction id therefore overwrites the first row instead of making
	 * insertOrThrow fail.
	 */
	public void storeLocation(long messageId, String transactionId,
			RawLocation location) {
		try {
			final ContentValues cv = new ContentValues(4);
			cv.put(Location.COL_MESSAGE_ID, messageId);
			cv.put(Location.COL_TRANSACTION_ID, transactionId);
			cv.put(Location.COL_LATITUDE, location.latitude);
			cv.put(Location.COL_LONGITUDE, location.longitude);
			database.insertOrThrow(Location.TABLE_NAME, null, cv);
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	public RawLocation getLocation(long messageId, String transactionId) {
		try {
			// The filter matches the full composite key, so the cursor holds zero or one row; zero
			// rows fall through to the null return.
			final Cursor c = database.query(Location.TABLE_NAME,
					new String[] { Location.COL_LATITUDE, Location.COL_LONGITUDE },
					Location.COL_MESSAGE_ID + " = ? and "
							+ Location.COL_TRANSACTION_ID + " = ?",
					new String[] { String.valueOf(messageId), transactionId },
					null, null, null);

			try {
				if (c.moveToNext()) {
					return new RawLocation(
							c.getDouble(c.getColumnIndexOrThrow(Location.COL_LATITUDE)),
							c.getDouble(c.getColumnIndexOrThrow(Location.COL_LONGITUDE))
					);
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}

		return null;
	}

	/**
	 * Fetches locations for many messages in one query by OR-ing one '(message_id = ? and
	 * transaction_id = ?)' clause per message, with arguments added in the same pair order. For
	 * two messages the selection is '(...) or (...)' with four arguments. Rows are mapped back to
	 * their Message through lookupMap, and messages with no stored row are absent from the result.
	 */
	public Map<Message, RawLocation> getLocations(List<Message> messages) {
		final List<String> selection = new ArrayList<String>();
		final DualKeyMap<Long, String, Message> lookupMap =
				new DualKeyMap<Long, String, Message>();
		final List<String> args = new ArrayList<String>(messages.size() * 2);
		for (Message message : messages) {
			selection.add("(" + Location.COL_MESSAGE_ID + " = ? and "
					+ Location.COL_TRANSACTION_ID + " = ?)");
			args.add(String.valueOf(message.id));
			args.add(message.getTransactionId());

			// Result rows carry only the two ids, so this index lets each row find the Message
			// object it belongs to.
			lookupMap.put(message.id, message.getTransactionId(), message);
		}

		final Map<Message, RawLocation> locationMap = new HashMap<Message, RawLocation>();
		// An empty list returns before querying, because joining zero clauses gives an empty
		// selection, which SQLite applies as no filter and would return every row.
		if (messages.isEmpty()) {
			return locationMap;
		}
		try {
			final Cursor c = database.query(Location.TABLE_NAME, new String[] {
					Location.COL_MESSAGE_ID,
					Location.COL_TRANSACTION_ID,
					Location.COL_LATITUDE,
					Location.COL_LONGITUDE
					},
					TextUtils.join(" or ", selection),
					args.toArray(new String[0]), null, null, null);

			try {
				final int messageIdCol = c.getColumnIndex(Location.COL_MESSAGE_ID);
				final int transactionIdCol = c.getColumnIndex(Location.COL_TRANSACTION_ID);
				final int latitudeCol = c.getColumnIndex(Location.COL_LATITUDE);
				final int longitudeCol = c.getColumnIndex(Location.COL_LONGITUDE);
				while (c.moveToNext()) {
					long messageId = c.getLong(messageIdCol);
					String transactionId = c.getString(transactionIdCol);
					double longitude = c.getDouble(longitudeCol);
					double latitude = c.getDouble(latitudeCol);

					Message message = lookupMap.get(messageId, transactionId);
					locationMap.put(message, new RawLocation(latitude, longitude));
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}

		return locationMap;
	}

	/**
	 * Stores a label under message, transaction and the locale's toString form; an existing label
	 * for the same three values is replaced.
	 */
	public void storeLabel(long messageId, String transactionId, Locale locale,
			String body) {
		try {
			final ContentValues cv = new ContentValues(4);
			cv.put(Label.COL_MESSAGE_ID, messageId);
			cv.put(Label.COL_TRANSACTION_ID, transactionId);
			cv.put(Label.COL_LOCALE, locale.toString());
			cv.put(Label.COL_BODY, body);
			database.insertOrThrow(Label.TABLE_NAME, null, cv);
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	/**
	 * Locales are compared by their toString form, so a label stored for en_US is not returned for
	 * en, and the caller has to geocode again.
	 */
	public String getLabel(long messageId, String transactionId, Locale locale) {
		try {
			final Cursor c = database.query(Label.TABLE_NAME,
					new String[] { Label.COL_BODY },
					Label.COL_MESSAGE_ID + " = ? and "
							+ Label.COL_TRANSACTION_ID + " = ? and "
							+ Label.COL_LOCALE + " = ?",
					new String[] { String.valueOf(messageId), transactionId,
							locale.toString() },
					null, null, null);

			try {
				if (c.moveToNext()) {
					return c.getString(c.getColumnIndexOrThrow(Label.COL_BODY));
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}

		return null;
	}

	private static class Location {
		static final String TABLE_NAME = "locations";

		static final String COL_MESSAGE_ID = "message_id";
		static final String COL_TRANSACTION_ID = "transaction_id";
		static final String COL_LATITUDE = "latitude";
		static final String COL_LONGITUDE = "longitude";

		static void create(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME
					+ " ("
					+ COL_MESSAGE_ID + " long not null"
					+ ", " + COL_TRANSACTION_ID + " string not null"
					+ ", " + COL_LATITUDE + " double not null"
					+ ", " + COL_LONGITUDE + " double not null"
					+ ", primary key (" + COL_MESSAGE_ID + ", "
					+ COL_TRANSACTION_ID + ") on conflict replace"
					+ ");");
		}
	}

	/**
	 * Same key as Location plus the locale, which allows one label per message per language.
	 */
	private static class Label {
		static final String TABLE_NAME = "labels";

		static final String COL_MESSAGE_ID = "message_id";
		static final String COL_TRANSACTION_ID = "transaction_id";
		static final String COL_LOCALE = "locale";
		static final String COL_BODY = "body";

		static void create(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME
					+ " ("
					+ COL_MESSAGE_ID + " long not null"
					+ ", " + COL_TRANSACTION_ID + " string not null"
					+ ", " + COL_LOCALE + " string not null"
					+ ", " + COL_BODY + " string not null"
					+ ", primary key (" + COL_MESSAGE_ID
					+ ", " + COL_TRANSACTION_ID
					+ ", " + COL_LOCALE
					+ ") on conflict replace);");
		}
	}

	// Simple HashMap of HashMaps
	private static class DualKeyMap<K1, K2, V> {
		private final Map<K1, Map<K2, V>> map = new HashMap<K1, Map<K2, V>>();

		public void put(K1 k1, K2 k2, V v) {
			// Null keys are rejected. getLocations fills this map before its try block, so the
			// exception reaches its caller.
			if (k1 == null || k2 == null) {
				throw new IllegalArgumentException("neither of the keys can be null");
			}

			final Map<K2, V> values;
			// The inner map is created on first use of an outer key; a later put for the same key
			// pair overwrites the value.
			if (map.containsKey(k1)) {
				values = map.get(k1);
			} else {
				values = new HashMap<K2, V>();
				map.put(k1, values);
			}
			values.put(k2, v);
		}

		public V get(K1 k1, K2 k2) {
			final Map<K2, V> values = map.get(k1);
			return values != null ? values.get(k2) : null;
		}
	}
}

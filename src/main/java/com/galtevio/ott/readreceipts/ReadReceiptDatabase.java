/*
 * Stores read-receipt state in three tables: messages received from others, sent messages whose
 * receipt has not arrived, and the most recent read sent message per number. Numbers are stored
 * with every '+' removed, and lookups strip it the same way. Posted work runs on one background
 * HandlerThread and starts ReadReceiptService when receipts are waiting to be sent. Database
 * errors are logged and swallowed, so the public methods fail quietly.
 */
package com.galtevio.ott.readreceipts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.galtevio.mmssms.MessageMutationEvents;
import com.galtevio.ott.DbMessage;
import com.galtevio.ott.OttUtils;
import com.galtevio.settings.Settings;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.HelloDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ReadReceiptDatabase extends HelloDatabase {
	private static final String DB_NAME = "read_receipts";
	private static final int DB_VERSION = 1;

	/**
	 * Single shared instance, created lazily under the class lock by getInstance.
	 */
	private static ReadReceiptDatabase instance;

	private final Context appContext;
	private final SQLiteDatabase database;
	private final Handler backgroundHandler;

	public static synchronized ReadReceiptDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ReadReceiptDatabase(context);
		}
		return instance;
	}

	/**
	 * Receipts are handled only when a verified number exists and the setting is switched on.
	 */
	public static boolean isEnabled(Context context) {
		return OttUtils.hasVerifiedNumber(context) && Settings.readReceipts.getValue(context);
	}

	private ReadReceiptDatabase(Context context) {
		appContext = context.getApplicationContext();
		database = getDatabase(appContext, DB_NAME, DB_VERSION);
		// One background thread runs the posted mark-as-read work in order, off the caller's
		// thread.
		HandlerThread handlerThread = new HandlerThread(ReadReceiptDatabase.class.getSimpleName(),
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		backgroundHandler = new Handler(handlerThread.getLooper());
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		Sent.create(db);
		Read.create(db);
		Received.create(db);
	}

	/**
	 * Starts the service only when markReceivedAsRead reports that receipts are waiting.
	 */
	public void postMarkReceivedAsRead(final String number) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				if (markReceivedAsRead(number)) {
					appContext.startService(ReadReceiptService.newIntent(appContext));
				}
			}
		});
	}

	/**
	 * Returns true when this call marked at least one unread message from the number as read.
	 * Otherwise it counts received rows already marked read for any number, so the service still
	 * runs when earlier receipts are pending. It returns false when the number cannot be
	 * normalized or a query fails.
	 */
	public boolean markReceivedAsRead(String number) {
		String normalized = E164NormalizedNumber.get(number);
		if (normalized != null) {
			try {
				ContentValues cv = new ContentValues(1);
				cv.put(Received.IS_READ, true);
				int changed = database.update(Received.TABLE_NAME, cv, Received.PHONE + " = ? and not "
						+ Received.IS_READ, new String[] { clean(normalized) });
				if (changed > 0) {
					return true;
				}
				Integer count = queryOne(Received.TABLE_NAME, new String[] { "count(*)" }, Received.IS_READ,
						null, new ReturningCursorable<Integer>() {
							@Override
							public Integer onNext(Cursor cursor) {
								return cursor.getInt(0);
							}
						});
				return count != null && count > 0;
			} catch (Exception e) {
				CrashlyticsWrapper.logException(e);
			}
		}
		return false;
	}

	/**
	 * Only '+' is stripped here, so rows match later lookups only when the sender is already
	 * normalized. A repeated remote id is ignored through the table's conflict clause.
	 */
	public void addReceivedMessage(String sender, String remoteId) {
		try {
			ContentValues cv = new ContentValues(2);
			cv.put(Received.PHONE, clean(sender));
			cv.put(Received.REMOTE_ID, remoteId);
			database.insertOrThrow(Received.TABLE_NAME, null, cv);
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	/**
	 * Rows marked read are the receipts still to send. The result is empty when none exist or the
	 * query fails.
	 */
	Collection<String> getPendingReadMessages() {
		final Collection<String> remoteIds = new ArrayList<String>();
		queryAll(Received.TABLE_NAME, new String[] { Received.REMOTE_ID }, Received.IS_READ,
				new String[] {}, new Cursorable() {
					@Override
					public void onNext(Cursor cursor) {
						remoteIds.add(cursor.getString(0));
					}
				});
		return remoteIds;
	}

	/**
	 * Deletes received rows whose remote id is in the given collection, one placeholder per id.
	 */
	void removePendingReadMessages(Collection<String> remoteIds) {
		String inPlaceholders = makeInPlaceholders(remoteIds.size());
		String[] values = remoteIds.toArray(new String[0]);
		clean(values);
		try {
			database.delete(Received.TABLE_NAME, Received.REMOTE_ID + inPlaceholders, values);
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	/**
	 * Messages with a zero timestamp are not stored, since read order is decided by timestamp. A
	 * repeated number and remote id pair replaces the earlier row.
	 */
	public void addSentMessage(Context context, String recipient, DbMessage dbm, String remoteId) {
		long timestamp = dbm.getTime(context);
		if (timestamp != 0) {
			try {
				ContentValues cv = new ContentValues(5);
				cv.put(Sent.PHONE, clean(recipient));
				cv.put(Sent.LOCAL_ID, dbm.id);
				cv.put(Sent.REMOTE_ID, remoteId);
				cv.put(Sent.TIMESTAMP, timestamp);
				cv.put(Sent.IS_SMS, dbm.isSms);
				database.insertOrThrow(Sent.TABLE_NAME, null, cv);
			} catch (Exception e) {
				CrashlyticsWrapper.logException(e);
			}
		}
	}

	public void removeSentMessage(String recipient, String remoteId) {
		try {
			database.delete(Sent.TABLE_NAME, Sent.PHONE + " = ? and " + Sent.REMOTE_ID + " = ?",
					new String[] { clean(recipient), remoteId });
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	public void removeAllSentMessages(String recipient) {
		try {
			database.delete(Sent.TABLE_NAME, Sent.PHONE + " = ?", new String[] { clean(recipient) });
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	/**
	 * The primary key on number and remote id allows at most one row, and null means none was
	 * found or the query failed.
	 */
	private MessageId findSentMessage(String recipient, String remoteId) {
		return queryOne(Sent.TABLE_NAME, new String[] { Sent.LOCAL_ID, Sent.IS_SMS, Sent.TIMESTAMP,
				Sent.REMOTE_ID }, Sent.PHONE + " = ? and " + Sent.REMOTE_ID + " = ?", new String[] {
				clean(recipient), remoteId }, new ReturningCursorable<MessageId>() {
			@Override
			public MessageId onNext(Cursor cursor) {
				return new MessageId(cursor.getLong(cursor.getColumnIndex(Sent.LOCAL_ID)),
						cursor.getInt(cursor.getColumnIndex(Sent.IS_SMS)) > 0, cursor.getLong(cursor
								.getColumnIndex(Sent.TIMESTAMP)), cursor.getString(cursor
								.getColumnIndex(Sent.REMOTE_ID)));
			}
		});
	}

	/**
	 * A receipt for a sent message makes it the number's latest read message only if it is newer
	 * than the stored one. Older unread sent messages to that number are then dropped as read too.
	 * Example: a stored read at timestamp 1000 and a receipt for a message at 2000 compares as -1,
	 * so the read row is replaced.
	 */
	public void markSentAsRead(String recipient, String remoteId) {
		final String cleanedRecipient = clean(recipient);
		database.beginTransaction();
		try {
			// Cleaning an already cleaned number again changes nothing.
			MessageId sent = findSentMessage(cleanedRecipient, remoteId);
			if (sent == null) {
				// Returning here skips setTransactionSuccessful, so the finally block ends the
				// transaction without committing.
				return;
			}
			MessageId read = getMostRecentlyRead(cleanedRecipient);
			boolean shouldUpdateRead = read == null || read.compareTo(sent) < 0;
			if (shouldUpdateRead) {
				ContentValues cv = new ContentValues(4);
				cv.put(Read.PHONE, cleanedRecipient);
				cv.put(Read.LOCAL_ID, sent.localId);
				cv.put(Read.IS_SMS, sent.isSms);
				cv.put(Read.TIMESTAMP, sent.timestamp);
				// The read table keys on the number and replaces on conflict, so this overwrites
				// the previous latest read.
				database.insertOrThrow(Read.TABLE_NAME, null, cv);
				database.delete(Sent.TABLE_NAME, Sent.PHONE + " = ? and " + Sent.TIMESTAMP + " < ?",
						new String[] { cleanedRecipient, Long.toString(sent.timestamp) });
			}
			// The receipted message itself is removed whether or not it became the latest read.
			database.delete(Sent.TABLE_NAME, Sent.PHONE + " = ? and " + Sent.REMOTE_ID + " = ?",
					new String[] { cleanedRecipient, remoteId });
			database.setTransactionSuccessful();
			if (shouldUpdateRead) {
				// Both the newly read message and the one it superseded are broadcast, so both are
				// shown again with their new state.
				MessageMutationEvents.broadcast(sent.getUri());
				if (read != null) {
					MessageMutationEvents.broadcast(read.getUri());
				}
			}
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * At most one row exists per number. The remote id is not stored here, so it comes back null.
	 */
	public MessageId getMostRecentlyRead(String recipient) {
		return queryOne(Read.TABLE_NAME, new String[] { Read.LOCAL_ID, Read.IS_SMS, Read.TIMESTAMP },
				Read.PHONE + " = ?", new String[] { clean(recipient) }, new ReturningCursorable<MessageId>() {
					@Override
					public MessageId onNext(Cursor cursor) {
						return new MessageId(cursor.getLong(cursor.getColumnIndex(Read.LOCAL_ID)),
								cursor.getInt(cursor.getColumnIndex(Read.IS_SMS)) > 0, cursor.getLong(cursor
										.getColumnIndex(Read.TIMESTAMP)), null);
					}
				});
	}

	/**
	 * Deletes rows in all three tables whose number is outside the given set. The values are
	 * cleaned first so they match the stored form.
	 */
	void cleanup(Collection<String> allNumbers) {
		String inPlaceholders = makeInPlaceholders(allNumbers.size());
		String[] values = allNumbers.toArray(new String[0]);
		clean(values);

		try {
			database.delete(Read.TABLE_NAME, Read.PHONE + " not " + inPlaceholders, values);
			database.delete(Received.TABLE_NAME, Received.PHONE + " not " + inPlaceholders, values);
			database.delete(Sent.TABLE_NAME, Sent.PHONE + " not " + inPlaceholders, values);
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	/**
	 * For example, size 3 gives " in (?,?,?) ". The surrounding spaces let it follow a column name
	 * or "not" directly.
	 */
	private String makeInPlaceholders(int size) {
		String[] placeholders = new String[size];
		Arrays.fill(placeholders, "?");
		return " in (" + TextUtils.join(",", placeholders) + ") ";
	}

	private String clean(String normalized) {
		return normalized.replace("+", "");
	}

	/**
	 * Rewrites the array in place.
	 */
	private void clean(String[] normalized) {
		for (int i = 0, length = normalized.length; i < length; i++) {
			normalized[i] = clean(normalized[i]);
		}
	}

	/**
	 * Reads only the first row. An empty result and a failed query both return null.
	 */
	private <T> T queryOne(String table, String[] columns, String selection,
			String[] selectionArgs, ReturningCursorable<T> cursorable) {
		try {
			Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
			try {
				if (cursor.moveToNext()) {
					return cursorable.onNext(cursor);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
		return null;
	}

	private void queryAll(String table, String[] columns, String selection,
			String[] selectionArgs, Cursorable cursorable) {
		try {
			Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
			try {
				while (cursor.moveToNext()) {
					cursorable.onNext(cursor);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
	}

	private static interface Cursorable {
		public void onNext(Cursor cursor);
	}

	private static interface ReturningCursorable<T> {
		public T onNext(Cursor cursor);
	}

	/**
	 * Remote id is the key and duplicates are ignored. The number index serves the per-number
	 * update in markReceivedAsRead.
	 */
	private static class Received {
		static final String TABLE_NAME = "received_messages";

		static final String PHONE = "phone_number";
		static final String REMOTE_ID = "remote_id";
		static final String IS_READ = "is_read";

		static void create(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME + " (" + PHONE + " long not null, " + REMOTE_ID
					+ " text not null, " + IS_READ + " boolean not null default 0, primary key ("
					+ REMOTE_ID + ") on conflict ignore);");
			db.execSQL("create index i_" + TABLE_NAME + "_" + PHONE + " on " + TABLE_NAME + "(" + PHONE
					+ ")");
		}
	}

	/**
	 * One row per number and remote id pair, and a repeated insert replaces the row.
	 */
	private static class Sent {
		static final String TABLE_NAME = "sent_unread_messages";

		static final String PHONE = "phone_number";
		static final String LOCAL_ID = "local_id";
		static final String REMOTE_ID = "remote_id";
		static final String TIMESTAMP = "timestamp";
		static final String IS_SMS = "is_sms";

		static void create(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME + " (" + PHONE + " long not null, " + REMOTE_ID
					+ " text not null, " + LOCAL_ID + " long not null, " + TIMESTAMP + " long not null, "
					+ IS_SMS + " boolean not null, primary key (" + PHONE + ", " + REMOTE_ID
					+ ") on conflict replace);");
		}
	}

	/**
	 * Keyed on number alone, so each number keeps exactly its latest read message.
	 */
	private static class Read {
		static final String TABLE_NAME = "sent_read_messages";

		static final String PHONE = "phone_number";
		static final String LOCAL_ID = "local_id";
		static final String TIMESTAMP = "timestamp";
		static final String IS_SMS = "is_sms";

		public static void create(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_NAME + " (" + PHONE + " long not null, " + LOCAL_ID
					+ " long not null, " + TIMESTAMP + " long not null, " + IS_SMS
					+ " boolean not null, primary key (" + PHONE + ") on conflict replace);");
		}
	}
}

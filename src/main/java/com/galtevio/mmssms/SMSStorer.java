/*
 * Writes SMS rows into the system SMS provider's inbox or sent box and returns the new row's Uri.
 * storeReceived and storeSent both go through store, which throws SMSStorerException when the
 * provider reports an id of zero. storeBulkSMS runs storeSent over a list on a background thread
 * and hands the stored Uris, each with its body's hash code, to SMSPending. markAsFailed later
 * rewrites a stored row's type and broadcasts the change.
 */
package com.galtevio.mmssms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.galtevio.utils.BackgroundThread;
import com.galtevio.utils.CrashlyticsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SMSStorer {
	
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	private static final Uri SMS_SENT = Uri.parse("content://sms/sent");
	
	public static Uri storeReceived(Context context, String from, String body) throws SMSStorerException {
		return store(context, from, body, SMS_INBOX);
	}
	
	public static Uri storeSent(Context context, String address, String body) throws SMSStorerException {
		return store(context, address, body, SMS_SENT);
	}
	
	/**
	 * Sets the row's type column to 5, then broadcasts the Uri through MessageMutationEvents so
	 * listeners learn of the change.
	 */
	public static void markAsFailed(Context context, Uri uri) {
		ContentValues values = new ContentValues();
		values.put("type", 5);
		
		context.getContentResolver().update(uri, values, null, null);
		MessageMutationEvents.broadcast(uri);
	}
	
	public static class SMSStorerException extends Exception {
		private static final long serialVersionUID = 1L;

		public SMSStorerException(String string) {
			super(string);
		}
	}
	
	public interface BulkSMSResultHandler {
		void onStoreFailed();
	}
	
	/**
	 * Must be called on a thread with a Looper, because the Handler made here binds to the
	 * caller's looper and onStoreFailed is posted back to it. Storing stops at the first failing
	 * row. Rows already inserted stay in the provider, and nothing is added to SMSPending.
	 */
	static void storeBulkSMS(final Context context, final List<SMSSender.BulkSMS> bulk, final BulkSMSResultHandler resultHandler) {
		// A copy, so the reversing below leaves the caller's list untouched.
		final List<SMSSender.BulkSMS> newBulk = new ArrayList<SMSSender.BulkSMS>(bulk);

		final Handler handler = new Handler();
		// Rows are inserted from last to first, and the stored list is reversed again afterwards
		// so SMSPending gets the caller's order. For bulk [a, b, c] the inserts run c, b, a, and
		// SMSPending receives a, b, c.
		Collections.reverse(newBulk);
		
		Runnable r = new Runnable() {
			public void run() {
				List<StoredSMS> stored = new ArrayList<StoredSMS>();
				try {
					for (SMSSender.BulkSMS sms : newBulk) {
						Uri uri = storeSent(context, sms.number, sms.body);
						stored.add(new StoredSMS(uri, sms.body.hashCode()));
					}
					Collections.reverse(stored);
					SMSPending.add(context, stored);
				} catch (SMSStorerException e) {
					CrashlyticsWrapper.logException(e);
					handler.post(new Runnable() {
						public void run() {
							resultHandler.onStoreFailed();
						}
					});
				}
			}
		};
		new BackgroundThread(r, "Store bulk sms").start();
	}
	
	/**
	 * Pairs a stored row's Uri with the hashCode of its body, as built in storeBulkSMS.
	 */
	static class StoredSMS {
		final Uri uri;
		final int hashCode;
		
		StoredSMS(Uri uri, int hashCode) {
			this.uri = uri;
			this.hashCode = hashCode;
		}
	}
	
	// Fails if the provider reports an id of zero for the inserted row.
	private static Uri store(Context context, String address, String body, Uri uri) throws SMSStorerException {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("seen", 1); // Mark as seen.
		
		Uri partUri = context.getContentResolver().insert(uri, values);
		// parseId reads the last path segment of the returned Uri as the row id, and an id of zero
		// counts as a failed insert.
		if (ContentUris.parseId(partUri) == 0) {
			throw new SMSStorerException("inserted partUri is zero");
		}
		return partUri;
	}
}

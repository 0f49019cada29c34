package com.galtevio.ott;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.flurry.android.FlurryAgent;
import com.galtevio.android.provider.Telephony;
import com.galtevio.chat.ChatThreadQuery;
import com.galtevio.mmssms.MMSStorer;
import com.galtevio.mmssms.SMSMessage;
import com.galtevio.mmssms.SMSStorer;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.IOUtils;

/**
 * Simple wrapper for a row in the SMS or MMS message DB
 * so that an SMS message from either can be resent
 */
public class DbMessage implements Parcelable {

	/**
	 * Must read in writeToParcel's order: one byte for isSms (nonzero means SMS), then the id.
	 */
	public static final Parcelable.Creator<DbMessage> CREATOR = new Parcelable.Creator<DbMessage>() {
		public DbMessage createFromParcel(Parcel in) {
			return new DbMessage(in.readByte() != 0, in.readLong());
		}

		public DbMessage[] newArray(int size) {
			return new DbMessage[size];
		}
	};
	
	private static final String EVENT_SMS_FALLBACK = "OTT sms fallback";
	
	public final boolean isSms;
	public final long id;
	
	public DbMessage(boolean isSms, long id) {
		this.isSms = isSms;
		this.id = id;
	}
	
	/**
	 * Looks up the message in the standard DB and marks it as failed
	 */
	public void markFailed(Context context) {
		if (isSms) {
			SMSStorer.markAsFailed(context, getUri());
		} else {
			MMSStorer.markAsFailed(context, getUri());
		}
	}

	/**
	 * Looks up the message in the standard SMS DB and resends it
	 * as an SMS if possible
	 * @return true if the message was queued for sending, false
	 *                  if SMS fallback wasn't possible
	 */
	public boolean resendAsSms(Context context) {
		// Only SMS rows can be resent; callers check isSms first, as Checker does.
		if (!isSms) {
			throw new UnsupportedOperationException("Cannot resend MMS / Media SMS messages");
		}

		SMSMessage m = ChatThreadQuery.findSmsMessage(context, getUri());
		if (m == null) {
			// The row no longer exists, so there is nothing to resend.
			return false;
		} else {
			boolean sent = m.resendAutomaticallyAsSms(context);
			if (sent) {
				FlurryAgent.logEvent(EVENT_SMS_FALLBACK);
			}
			
			return sent;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		DbMessage other = (DbMessage) obj;
		return id == other.id && isSms == other.isSms;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds both halves of the long into the hash. 1231 and 1237 are the values
		// Boolean.hashCode gives for true and false.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (isSms ? 1231 : 1237);
		return result;
	}
	
	/**
	 * @return the time (in seconds since epoch) of this message, or 
	 *             zero on failure
	 */
	public long getTime(Context context) {
		try {
			// Any failure, including a missing row or missing column, ends in the return of 0
			// below.
			Cursor c = context.getContentResolver().query(getUri(), 
					new String[] { "date" }, null, null, null);
			if (c != null) {
				try {
					if (c.moveToNext()) {
						long time = c.getLong(c.getColumnIndex("date"));
						// SMS dates are stored in milliseconds, MMS dates in seconds
						if (isSms) {
							// Integer division truncates, e.g. 5250 ms becomes 5 s.
							time /= 1000;
						}
						
						return time;
					}
				} finally {
					IOUtils.closeQuietly(c);
				}
			}
		} catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
		
		return 0;
	}

	private Uri getUri() {
		// SMS and MMS ids are separate spaces, so the same id names different rows; equals
		// compares both fields for this reason.
		return ContentUris.withAppendedId(isSms ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, id);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (isSms ? 1 : 0));
		dest.writeLong(id);
	}

}

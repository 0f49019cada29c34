/*
 * Identifies a local SMS or MMS row with its timestamp and remote id. It can build the content URI
 * for that row and orders ids by recency.
 */
package com.galtevio.ott.readreceipts;

import android.content.ContentUris;
import android.net.Uri;

import com.galtevio.android.provider.Telephony;
import com.galtevio.mmssms.Message;
import com.galtevio.mmssms.SMSMessage;

public class MessageId implements Comparable<MessageId> {
	final long localId;
	final boolean isSms;
	final long timestamp;
	final String remoteId;

	public MessageId(long localId, boolean isSms, long timestamp, String remoteId) {
		this.localId = localId;
		this.isSms = isSms;
		this.timestamp = timestamp;
		this.remoteId = remoteId;
	}

	/**
	 * Compares only the local id and the SMS/MMS kind; the timestamp and remote id are ignored.
	 */
	public boolean equalsMessage(Message message) {
		return message.id == localId && isSms == (message instanceof SMSMessage);
	}

	public Uri getUri() {
		return ContentUris.withAppendedId(isSms ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, localId);
	}

	/**
	 * Compares one MessageId to another. Recency is determined by:
	 * <ol>
	 * <li>timestamp</li>
	 * <li>local id</li>
	 * <li>MMS > SMS</li>
	 * </ol>
	 */
	@Override
	public int compareTo(MessageId another) {
		if (timestamp < another.timestamp) {
			return -1;
		} else if (timestamp > another.timestamp) {
			return 1;
		} else if (localId < another.localId) {
			return -1;
		} else if (localId > another.localId) {
			return 1;
		} else if (isSms && !another.isSms) {
			return -1;
		} else if (!isSms && another.isSms) {
			return 1;
		}
		return 0;
	}
}

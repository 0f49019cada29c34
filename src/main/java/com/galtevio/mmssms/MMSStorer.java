/*
 * Writes an incoming retrieved MMS (type 132) or an outgoing send request (type 128) into the
 * platform MMS content provider, then updates the stored row as sending proceeds. store inserts
 * each part first under a temporary millisecond-based id, then the message row, then one address
 * row per sender, to and cc address, and finally re-points the parts at the real message id and
 * notifies observers. Each URI returned by those inserts is kept in an InsertedUris list so a
 * failure can delete them again. Whether the provider has a text_only column is probed once and
 * cached in static state.
 */
package com.galtevio.mmssms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.galtevio.google.android.mms.pdu.EncodedStringValue;
import com.galtevio.google.android.mms.pdu.MultimediaMessagePdu;
import com.galtevio.google.android.mms.pdu.PduBody;
import com.galtevio.google.android.mms.pdu.PduPart;
import com.galtevio.google.android.mms.pdu.RetrieveConf;
import com.galtevio.google.android.mms.pdu.SendConf;
import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MMSStorer {
	private static final Uri MMS_URI = Uri.parse("content://mms");
	private static final Uri CHANGE_NOTIFICATION_URI = Uri.parse("content://mms-sms/");
	private static final List<String> TEXT_ONLY_CONTENT_TYPES = Arrays.asList(
			"text/plain", "application/smil", "text/html"
		);
	private static Boolean cachedCanStoreTextOnly = null;

	/**
	 * Returns a Result holding the stored message URI, its thread id, the sender string and the
	 * transaction id. Any exception raised once part storage begins is wrapped in
	 * MMSStorerException after rollback.
	 */
	public static Result store(Context context, MultimediaMessagePdu pdu) throws MMSStorerException {
		// 132: retrieve conf, 128: send req
		switch (pdu.getMessageType()) {
		case 132:
		case 128:
			break;
		default:
			throw new IllegalArgumentException(
					"Tried to store unsupported PDU message type: " + pdu.getMessageType()
				);
		}
		String ownNumber = MMSSMSUtils.getOwnNumber();
		String transactionId = null;
		long mmsId = System.currentTimeMillis(); // Temporary ID for the parts
		ContentValues values = new ContentValues();
		EncodedStringValue from = pdu.getFrom();
		EncodedStringValue[] to = pdu.getTo();
		EncodedStringValue[] cc = null;
		// A set, so an address that appears in several fields counts once when the thread is
		// chosen.
		Set<String> participants = new HashSet<String>();
		if (to != null) {
			// The own number is left out so the thread is keyed by the other people in the
			// conversation; PhoneNumberUtils.compare lets differently formatted copies of it
			// match.
			addParticipants(participants, to, ownNumber);
		}
		switch (pdu.getMessageType()) {
		case 132:
			values.put("msg_box", 1);
			values.put("read", 0);
			RetrieveConf retrieveConf = (RetrieveConf) pdu;
			addIntToContentValues(values, "d_rpt", retrieveConf.getDeliveryReport());
			addIntToContentValues(values, "rr", retrieveConf.getReadReport());
			addTextStringToContentValues(values, "m_id", retrieveConf.getMessageId());
			byte[] transactionIdBytes = retrieveConf.getTransactionId();
			if (transactionIdBytes != null) {
				transactionId = toIsoString(transactionIdBytes);
			}
			addTextStringToContentValues(values, "tr_id", transactionIdBytes);
			addTextStringToContentValues(values, "m_cls", retrieveConf.getMessageClass());
			String fromString = from.getString();
			participants.add(fromString);
			cc = retrieveConf.getCc();
			if (cc != null) {
				addParticipants(participants, cc, ownNumber);
			}
			// Own number unknown and two participants: keep only the sender
			if (ownNumber == null && participants.size() == 2) {
				for (Iterator<String> i = participants.iterator(); i.hasNext(); ) {
					String s = i.next();
					if(!s.equals(fromString)) {
						i.remove();
					}
				}
			}
			break;
		case 128:
			SendReq sendReq = (SendReq) pdu;
			values.put("msg_box", 4);
			values.put("read", 1);
			// The outgoing transaction id is derived from the temporary id, e.g. mmsId 255 gives
			// "Tff".
			transactionId = "T" + Long.toHexString(mmsId);
			values.put("tr_id", transactionId);
			addTextStringToContentValues(values, "m_cls", sendReq.getMessageClass());
			break;
		}
		// The provider's date column is written in seconds, not milliseconds.
		values.put("date", System.currentTimeMillis() / 1000L);
		values.put("seen", 1);
		values.put("ct_t", "application/vnd.wap.multipart.related"); // Always
		values.put("m_type", pdu.getMessageType());
		values.put("resp_st", 128); // Default to this
		// addIntToContentValues drops zero values, so an unset version or priority leaves the
		// column out entirely.
		addIntToContentValues(values, "v", pdu.getMmsVersion());
		addIntToContentValues(values, "pri", pdu.getPriority());
		PduBody body = pdu.getBody();
		InsertedUris insertedUris = new InsertedUris();
		long threadId;
		Uri mmsUri;
		try {
			// Example: a smil part plus a text/plain part stays text-only; any third part, or a
			// single image/jpeg part, makes it false.
			boolean textOnly = true;
			if (body != null) {
				int partNum = body.getPartsNum();
				// textOnly is false if there are more than two parts:
				if (partNum > 2) {
					textOnly = false;
				}
				for(int i = 0; i < partNum; i++) {
					PduPart part = body.getPart(i);
					// storePart runs before the content type check and throws on a null type, so
					// the null case in the condition below never flips textOnly.
					insertedUris.add(storePart(context, mmsId, part));
					String contentType = getPartContentType(part);
					if (contentType != null &&
						!"application/smil".equals(contentType) &&
						!"text/plain".equals(contentType)
					) {
						textOnly = false;
					}
				}
			}
			// The column is written only when the provider's table reports it.
			if (canStoreTextOnly(context)) {
				values.put("text_only", textOnly ? 1 : 0);
			}
			threadId = MMSSMSUtils.getOrCreateThreadId(
				participants.toArray(new String[participants.size()])
			);
			values.put("thread_id", threadId);
			addEncodedStringToContentValues(values, "sub", "sub_cs", pdu.getSubject());
			// The insert assigns the real message id, which the address rows and the part update
			// below depend on.
			mmsUri = context.getContentResolver().insert(MMS_URI, values);
			if (mmsUri == null) {
				throw new NullPointerException("Storing MMS failed. No Uri was returned from inserting");
			}
			insertedUris.add(mmsUri);
			String mmsIdString = mmsUri.getLastPathSegment().trim();
			// storeAddr returns null for a null address and InsertedUris.add ignores null, so a
			// missing sender adds nothing to the rollback list.
			insertedUris.add(storeAddr(context, mmsIdString, 137, from));
			if (to != null) {
				for (EncodedStringValue v : to) {
					insertedUris.add(storeAddr(context, mmsIdString, 151, v));
				}
			}
			if (cc != null) {
				for (EncodedStringValue v : cc) {
					insertedUris.add(storeAddr(context, mmsIdString, 130, v));
				}
			}
			// Point the parts stored under the temporary ID at the inserted message:
	        ContentValues contentValues = new ContentValues(1);
	        contentValues.put("mid", mmsIdString);
	        // This must follow the message insert because it needs the real id; without it the
	        // parts would stay attached to the temporary timestamp id and not belong to any
	        // message.
	        context.getContentResolver().update(
        		Uri.parse("content://mms/" + mmsId + "/part"),
        		contentValues,
        		null,
        		null
    		);
	        context.getContentResolver().notifyChange(CHANGE_NOTIFICATION_URI, null);
		}
		catch (Exception e) {
			// Our operation failed, remove any stored entries and possible data:
			insertedUris.rollback(context);
        	throw new MMSStorerException(e);
		}
		return new Result(mmsUri, threadId, from.getString(), transactionId);
	}

	/**
	 * When numberToExclude is null every address is added.
	 */
	private static void addParticipants(Set<String> participants, EncodedStringValue[] addresses, String numberToExclude) {
		for (EncodedStringValue v : addresses) {
			String number = v.getString();
			if (numberToExclude == null || !PhoneNumberUtils.compare(number, numberToExclude)) {
				participants.add(v.getString());
			}
		}
	}

	/**
	 * Collects the URIs of rows created during one store call so they can be deleted together if a
	 * later step fails.
	 */
	private static class InsertedUris {
		private final List<Uri> storedUris = new ArrayList<Uri>();

		public void add(Uri uri) {
			if (uri != null) {
				storedUris.add(uri);
			}
		}

		public void rollback(Context context) {
			// Each delete has its own try, so one failing delete does not stop the remaining ones.
			for (Uri uri : storedUris) {
				try {
					context.getContentResolver().delete(uri, null, null);
				}
				catch (Exception e) {
					// Nothing we can do about it
				}
			}
		}
	}

	public static class Result {
		public final Uri mmsUri;
		public final long threadId;
		public final String from;
		public final String transactionId;

		public Result(Uri mmsUri, long threadId, String from, String transactionId) {
			this.mmsUri = mmsUri;
			this.threadId = threadId;
			this.from = from;
			this.transactionId = transactionId;
		}
	}

	/**
	 * Status 128 marks the message with msg_box 2 and records the server's message id; any other
	 * status, or a null sendConf, sets msg_box 5. The listener is notified on the main thread
	 * after the update.
	 */
	public static void updateWithSendConf(Context context, Uri mmsUri, SendConf sendConf) {
		ContentValues values = new ContentValues();
		if (sendConf != null) {
			int respStatus = sendConf.getResponseStatus();
			values.put("resp_st", respStatus);
			if (respStatus == 128) {
				addTextStringToContentValues(values, "m_id", sendConf.getMessageId());
				values.put("msg_box", 2);
			}
			else {
				values.put("msg_box", 5);
			}
		}
		else {
			values.put("msg_box", 5);
		}
		context.getContentResolver().update(mmsUri, values, null, null);
		MessageMutationEvents.broadcast(mmsUri);
	}

	/**
	 * The same new date in seconds is set on both the request and the stored row so they agree;
	 * unlike updateWithSendConf this does not notify the listener.
	 */
	public static void updateForResending(Context context, SendReq sendReq, Uri mmsUri) {
		ContentValues values = new ContentValues(2);
		values.put("msg_box", 2);
		long date = System.currentTimeMillis() / 1000L;
		sendReq.setDate(date);
		values.put("date", date);
		context.getContentResolver().update(mmsUri, values, null, null);
	}

	/**
	 * Same as a null send confirmation: msg_box 5 and no resp_st change.
	 */
	public static void markAsFailed(Context context, Uri mmsUri) {
		updateWithSendConf(context, mmsUri, null);
	}

	private static void addTextStringToContentValues(ContentValues values, String fieldName, byte[] value) {
		if (value != null) {
			values.put(fieldName, toIsoString(value));
		}
	}

	/**
	 * The text and its character set are written together or not at all.
	 */
	private static void addEncodedStringToContentValues(ContentValues values, String fieldName, String charsetFieldName, EncodedStringValue value) {
		if (value != null) {
			values.put(fieldName, toIsoString(value.getTextString()));
			values.put(charsetFieldName, value.getCharacterSet());
		}
	}

	private static void addIntToContentValues(ContentValues values, String fieldName, int value) {
		if (value != 0) {
			values.put(fieldName, value);
		}
	}

	/**
	 * Inserts one part row and returns its URI. Text content types go into the text column; all
	 * others are written as a stream to the part URI. Throws MMSStorerException when the content
	 * type is null, the insert returns null or an id of 0, or writing fails.
	 */
	private static Uri storePart(Context context, long mmsId, PduPart part) throws MMSStorerException {
		ContentValues values = new ContentValues();
		values.put("mid", mmsId);
		int charset = part.getCharset();
		if (charset != 0) {
			values.put("chset", charset);
		}
		String contentType = getPartContentType(part);
		if (contentType == null) {
			throw new MMSStorerException(
				"Illegal content type for MMS message part: " + contentType
			);
		}
		// Some implementations uses a different content type for jpeg than we use internally:
		if ("image/jpg".equals(contentType)) {
			contentType = "image/jpeg";
		}
		values.put("ct", contentType);
		// If it's a SMIL part, make sure we start with the SMIL:
		if ("application/smil".equals(contentType)) {
			values.put("seq", -1);
		}
		if (part.getFilename() != null) {
			values.put("fn", new String(part.getFilename()));
		}
		if (part.getName() != null) {
			values.put("name", new String(part.getName()));
		}
		addTextStringToContentValues(values, "cd", part.getContentDisposition());
		addTextStringToContentValues(values, "cid", part.getContentId());
		addTextStringToContentValues(values, "cl", part.getContentLocation());
		// text/html is stored as text here even though store treats it as not text-only.
		boolean isText = TEXT_ONLY_CONTENT_TYPES.contains(contentType);
		if (isText) {
			// Text parts are stored as a string in the text field:
			values.put("text", new EncodedStringValue(part.getData()).getString());
		}
		Uri partUri = context.getContentResolver().insert(
			Uri.parse("content://mms/" + mmsId + "/part"),
			values
		);
		if (partUri == null) {
			throw new MMSStorerException("inserted partUri is null");
		}

		// An id of 0 is rejected as well as a null URI, since data would otherwise be written to
		// an unusable part.
		if (ContentUris.parseId(partUri) == 0L) {
			throw new MMSStorerException("inserted partUri is zero");
		}
		if (!isText) {
			// If it's not text we store data to file. If it's text, we
			// already stored it above.
			OutputStream os = null;
			InputStream is = null;
			try {
				os = context.getContentResolver().openOutputStream(partUri);
				byte[] data = part.getData();
				// Parts without in-memory data are copied from their data URI in 8192-byte chunks.
				if (data == null) {
					Uri dataUri = part.getDataUri();
					if (dataUri == null || dataUri == partUri) {
						// Rollback by deleting the created partUri from the database:
						context.getContentResolver().delete(partUri, null, null);
						throw new MMSStorerException("dataUri is null or the same as the partUri");
					}
					is = context.getContentResolver().openInputStream(dataUri);
					IOUtils.copy(is, os, 8192);
				}
				else {
					os.write(data);
				}
			}
			catch (IOException e) {
				throw new MMSStorerException(e);
			}
			finally {
				// Both streams are closed whether or not writing succeeded; is stays null on the
				// in-memory path.
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(is);
			}
		}
		return partUri;
	}

	/**
	 * Returns null and inserts nothing when the address is null.
	 */
	private static Uri storeAddr(Context context, String mmsId, int type, EncodedStringValue address) {
		Uri uri = null;
		if (address != null) {
			ContentValues values = new ContentValues(3);
			values.put("address", toIsoString(address.getTextString()));
			values.put("charset", address.getCharacterSet());
			values.put("type", type);
			uri = context.getContentResolver().insert(
				Uri.parse("content://mms/" + mmsId + "/addr"), values
			);
		}
		return uri;
	}

	private static String getPartContentType(PduPart part) {
		return part.getContentType() == null ? null : toIsoString(part.getContentType());
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so the string has the same length as the
	 * input bytes.
	 */
	private static String toIsoString(byte[] bytes) {
		String s = "";
		try {
			s = new String(bytes, "iso-8859-1");
		}
		catch (UnsupportedEncodingException e) {
			// Ignore, shouldn't happen...
		}
		return s;
	}

	/**
	 * The probe runs once per process; a null cursor is cached as false, so the column is then
	 * never written.
	 */
	private static boolean canStoreTextOnly(Context context) {
		if (cachedCanStoreTextOnly == null) {
			Cursor cursor = context.getContentResolver()
				.query(MMS_URI, null, null, null, "_id LIMIT 1");
			if (cursor != null) {
				cachedCanStoreTextOnly = cursor.getColumnIndex("text_only") != -1;
				cursor.close();
			}
			else {
				cachedCanStoreTextOnly = false;
			}
		}
		return cachedCanStoreTextOnly.booleanValue();
	}

	public static class MMSStorerException extends Exception {
		private static final long serialVersionUID = 1L;

		public MMSStorerException(String string) {
	        super(string);
        }

		public MMSStorerException(Throwable e) {
	        super(e);
        }
	}
}

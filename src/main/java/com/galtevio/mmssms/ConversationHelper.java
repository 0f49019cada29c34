package com.galtevio.mmssms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.galtevio.android.provider.Telephony;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.tabs.ChatTab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ConversationHelper {
	/**
	 * Shared with the unread counts below, so the list and its unread counts agree on which rows
	 * are included.
	 */
	private static final String SMS_BASE_SELECTION = "thread_id > 0 AND (type != 3)";
	private static final String MMS_BASE_SELECTION = "thread_id > 0 AND msg_box != 3 AND m_type IN (128, 132, 130)";
	
	/**
	 * Null means nothing is cached. Only setCache fills it, and it is guarded by the class lock.
	 */
	private static List<ChatTab> conversations;

	public static synchronized void resetCache() {
		conversations = null;
	}

	public static synchronized void setCache(List<ChatTab> conversations) {
		ConversationHelper.conversations = conversations;
	}

	/**
	 * The LinkedHashSet keeps the first-seen order of the conversations and drops an address that
	 * occurs in several of them. A conversation whose Addresses is null adds nothing.
	 */
	public static LinkedHashSet<Address> getConversationAddresses(Context context) {
		LinkedHashSet<Address> addresses = new LinkedHashSet<Address>();
		for (ChatTab conversation : getCachedConversations(context)) {
			Addresses a = conversation.getAddresses();
			if (a != null) {
				addresses.addAll(a.getAddresses());
			}
		}
		return addresses;
	}

	/**
	 * On a cache miss this builds a fresh list but does not store it. The query runs outside the
	 * lock, so a slow load never blocks resetCache or setCache. With no cancel check the result is
	 * never null.
	 */
	public static List<ChatTab> getCachedConversations(Context context) {
		synchronized (ConversationHelper.class) {
			if (conversations != null) {
				return conversations;
			}
		}
		return getConversations(context, null);
	}

	/**
	 * Returns null whenever cancellation is seen at any checkpoint, including after a partial
	 * build. Callers must treat null as cancelled, not as empty.
	 */
	public static List<ChatTab> getConversations(Context context, CancelCheck cancelCheck) {
		List<ChatTab> conversations = buildFromCombinedTables(context, cancelCheck);

		if (!cancelled(cancelCheck)) {
			// Null here means the combined query could not run. An empty list is kept as is and
			// does not trigger the fallback.
			if (conversations == null) {
				// The combined conversations table could not be used, build from the separate tables
				conversations = buildFromIndividualTables(context, cancelCheck);
				if (cancelled(cancelCheck)) {
					return null;
				}
			}

			// Set the unread counts on the conversations
			setThreadUnreadCounts(context, conversations, cancelCheck);
			if (!cancelled(cancelCheck)) {
				return conversations;
			}
		}
		return null;
	}

	/**
	 * Retrieves the conversations from the combined conversations table.
	 * @param context
	 * @param cancelCheck
	 * @return The summaries of the conversations, or <code>null</code> if it was canceled or the table could not be queried
	 */
	private static List<ChatTab> buildFromCombinedTables(Context context, CancelCheck cancelCheck) {
		List<ChatTab> conversations = new ArrayList<ChatTab>();

		String[] projection = {"_id", "address", "thread_id", "read", "msg_box", "normalized_date"};
		
		// Newest rows come first. The _id tie-break makes the order stable when two messages share
		// a date.
		String sortOrder = "normalized_date DESC, _id DESC";

		// A NullPointerException or SQLiteException means the provider cannot serve this URI.
		// Returning null makes the caller fall back to the separate tables.
		Cursor cursor; try {
			String selection = "thread_id > 0";
			cursor = context.getContentResolver().query(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, projection, selection, null, sortOrder);
		} catch (NullPointerException e) {
			return null;
		} catch (SQLiteException e) {
			// Swallow this error and fall back to building ourselves
			return null;
		}
		if (cursor != null) {
			try {
				if (!cancelled(cancelCheck)) {
					int idIndex = cursor.getColumnIndex("_id");
					int addressIndex = cursor.getColumnIndex("address");
					int threadIndex = cursor.getColumnIndex("thread_id");
					int readIndex = cursor.getColumnIndex("read");
					int msgBoxIndex = cursor.getColumnIndex("msg_box");
					int dateIndex = cursor.getColumnIndex("normalized_date");
	
					while (cursor.moveToNext()) {
						long messageId = cursor.getLong(idIndex);
						long threadId = cursor.getLong(threadIndex);
						boolean readStatus = cursor.getInt(readIndex) == 1;
						long date = cursor.getLong(dateIndex);
						// Only in the combined table is msg_box null for SMS rows. MMS rows keep a
						// null number.
						boolean isSms = cursor.isNull(msgBoxIndex); // Only in the combined table is the msgBox null for sms
						String fromNumber = isSms ? cursor.getString(addressIndex) : null;
						// SMS rows without an address are skipped, so they never produce a
						// conversation entry.
						if (isSms && fromNumber == null) {
							continue;
						}
						conversations.add(new ChatTab(threadId, messageId, date, readStatus, isSms, fromNumber));
	
						// Do this check at the end so we at least make some progress
						if (cancelled(cancelCheck)) {
							// The partial list returned here is discarded by getConversations,
							// because it re-checks cancellation.
							return conversations;
						}
					}
					return conversations;
				}
			} finally {
				cursor.close();
			}
		}
		// Reached when the cursor is null or cancellation happened before reading, so null covers
		// both cases.
		return null;
	}
	
	/**
	 * Builds a list of {@link ChatTab} by querying the individual tables
	 * @param context
	 * @param cancelCheck
	 * @return The list or <code>null</code> if it was canceled
	 */
	private static List<ChatTab> buildFromIndividualTables(Context context, CancelCheck cancelCheck) {
		// We use a HashMap so that we can check if the thread ID is in the HashMap and if it is
		// only replace it if the message is newer
		Map<Long, ChatTab> seendThreadIds = new HashMap<Long, ChatTab>();

		// Add all SMS messages
		addSMSToSeenThreadIds(context, seendThreadIds, cancelCheck);
		if (!cancelled(cancelCheck)) {
			// Add all MMS messages
			addMMSToSeenThreadIds(context, seendThreadIds, cancelCheck);
			if (!cancelled(cancelCheck)) {
				ArrayList<ChatTab> summaries = new ArrayList<ChatTab>(seendThreadIds.values());
				// The final order comes from ChatTab's natural ordering, not from the query sort.
				Collections.sort(summaries);
				return summaries;
			}
		}
		return null;
	}
	
	/**
	 * Fetches the summary of the SMS messages
	 * @param context
	 * @param seendThreadIds
	 * @param cancelCheck
	 */
	private static void addSMSToSeenThreadIds(Context context, Map<Long, ChatTab> seendThreadIds, CancelCheck cancelCheck) {
		// Sort by descending date, then descending id
		String sortOrder = "date DESC, _id DESC";
		// Projection to only query for what we're interested in
		String[] projection = {"_id", "address", "thread_id", "read", "date"};
		Cursor smsCursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, projection, SMS_BASE_SELECTION, null, sortOrder);

		if (smsCursor != null) {
			try {
				if (!cancelled(cancelCheck)) {
					int idIndex = smsCursor.getColumnIndex("_id");
					int addressIndex = smsCursor.getColumnIndex("address");
					int threadIndex = smsCursor.getColumnIndex("thread_id");
					int readIndex = smsCursor.getColumnIndex("read");
					int dateIndex = smsCursor.getColumnIndex("date");
					
					while (smsCursor.moveToNext()) {
						long threadId = smsCursor.getLong(threadIndex);
						long date = smsCursor.getLong(dateIndex);
						ChatTab item = seendThreadIds.get(threadId);
						// The cursor is date DESC, so the first row seen for a thread wins and
						// later ones are skipped. SMS rows are added before MMS rows. On an equal
						// time, the SMS entry is kept.
						if (item != null && item.getTime() >= date) {
							continue;
						}
						// This is the most recent message for this thread
						String fromNumber = smsCursor.getString(addressIndex);
						// A row without an address does not claim the thread. An older row with an
						// address may then become the thread's entry.
						if (fromNumber != null) {
							long messageId = smsCursor.getLong(idIndex);
							boolean readStatus = smsCursor.getInt(readIndex) == 1;
							item = new ChatTab(threadId, messageId, date, readStatus, true, fromNumber);
							seendThreadIds.put(threadId, item);
						}
						// Do this check at the end so we at least make some progress
						if (cancelled(cancelCheck)) {
							return;
						}
					}
				}
			} finally {
				smsCursor.close();
			}
		}
	}
	
	/**
	 * Fetches the summary of the MMS messages
	 * @param context
	 * @param seendThreadIds
	 * @param cancelCheck
	 */
	private static void addMMSToSeenThreadIds(Context context, Map<Long, ChatTab> seendThreadIds, CancelCheck cancelCheck) {
		// Sort by descending date, then descending id
		String sortOrder = "date DESC, _id DESC";
		// Projection to only query for what we're interested in
		String[] projection = {"_id", "thread_id", "read", "date"};
		Cursor mmsCursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, projection, MMS_BASE_SELECTION, null, sortOrder);
		if (mmsCursor != null) {
			try {
				if (!cancelled(cancelCheck)) {
					int idIndex = mmsCursor.getColumnIndex("_id");
					int threadIndex = mmsCursor.getColumnIndex("thread_id");
					int readIndex = mmsCursor.getColumnIndex("read");
					int dateIndex = mmsCursor.getColumnIndex("date");
					
					while (mmsCursor.moveToNext()) {
						long threadId = mmsCursor.getLong(threadIndex);
						// MMS dates are stored in seconds
						long date = mmsCursor.getLong(dateIndex) * 1000L;
						ChatTab item = seendThreadIds.get(threadId);
						if (item != null && item.getTime() >= date) {
							continue;
						}
						// This is the most recent message for this thread
						long messageId = mmsCursor.getLong(idIndex);
						boolean readStatus = mmsCursor.getInt(readIndex) == 1;
						item = new ChatTab(threadId, messageId, date, readStatus, false, null);
						seendThreadIds.put(threadId, item);
						// Do this check at the end so we at least make some progress
						if (cancelled(cancelCheck)) {
							return;
						}
					}
				}
			} finally {
				mmsCursor.close();
			}
		}
	}
	
	/**
	 * Sets the unread count on the given conversation summaries
	 * @param context
	 * @param summaries
	 * @param cancelCheck
	 */
	private static void setThreadUnreadCounts(Context context, List<ChatTab> summaries, CancelCheck cancelCheck) {
		Map<Long, Integer> threadIdToCount = new HashMap<Long, Integer>();
		ContentResolver cr = context.getContentResolver();
		// Counts unread rows per thread across both tables. The selection is the same one used to
		// build the list.
		addUnreadThreadCounts(cr, Telephony.Sms.CONTENT_URI, "thread_id", SMS_BASE_SELECTION + " AND read = 0",
				threadIdToCount);
		// If cancelled here, no summary gets a count at all.
		if (!cancelled(cancelCheck)) {
			addUnreadThreadCounts(cr, Telephony.Mms.CONTENT_URI, "thread_id", MMS_BASE_SELECTION + " AND read = 0",
				threadIdToCount);
			// Loop through all the summaries and set the unread count
			for (ChatTab summary : summaries) {
				// Each count is removed once it is used. The loop stops early when every counted
				// thread is assigned. Counts for threads not in the list are ignored.
				if (!threadIdToCount.isEmpty()) {
					Integer count = threadIdToCount.remove(summary.getThreadId());
					if (count != null) {
						summary.setUnreadCount(count);
					}
				} else {
					break;
				}
			}
		}
	}
	
	/**
	 * Adds the unread count from the given table
	 * @param cr
	 * @param uri
	 * @param threadIdColumnName
	 * @param selection
	 * @param threadIdToCount
	 */
	private static void addUnreadThreadCounts(ContentResolver cr, Uri uri, String threadIdColumnName, 
			String selection, Map<Long, Integer> threadIdToCount) {
		String[] projection = {threadIdColumnName};
		Cursor cursor = cr.query(uri, projection, selection, null, null);
		if (cursor != null) {
			try {
				int threadIndex = cursor.getColumnIndex(threadIdColumnName);
				while (cursor.moveToNext()) {
					long threadId = cursor.getLong(threadIndex);
					Integer current = threadIdToCount.get(threadId);
					// Each row adds one. The first row for a thread starts its count at 1.
					int newCount = current != null ? current + 1 : 1;
					threadIdToCount.put(threadId, newCount);
				}
			} finally {
				cursor.close();
			}
		}
	}
	
	/**
	 * Simple interface to allow a defined way for things to be canceled
	 */
	public interface CancelCheck {
		boolean isCancelled();
	}
	
	/**
	 * Checks if there is a {@link CancelCheck} and, if there is, whether or not the thing being
	 * performed has been canceled
	 * @param check
	 * @return <code>true</code> if a {@link CancelCheck} is passed in and it returns <code>true</code>
	 */
	private static boolean cancelled(CancelCheck check) {
		// A null check never cancels.
		return check != null && check.isCancelled();
	}
}

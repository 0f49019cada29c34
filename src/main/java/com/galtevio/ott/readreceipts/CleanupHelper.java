/*
 * Prunes read-receipt rows at most once per process, on a low-priority background thread. It
 * collects the normalized numbers of cached one-to-one conversations and passes them to the
 * database cleanup. That cleanup deletes stored rows for every number outside this set.
 */
package com.galtevio.ott.readreceipts;

import android.content.Context;
import android.os.Process;

import com.galtevio.contacts.Addresses;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.tabs.ChatTab;
import com.galtevio.utils.E164NormalizedNumber;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanupHelper {
	private static boolean hasCleanedThreads = false;

	public synchronized static void gcThreads(final Context appContext) {
		if (!hasCleanedThreads && ReadReceiptDatabase.isEnabled(appContext)) {
			// The flag is set before the thread starts, so a second call never starts another
			// thread, even if the first run fails.
			hasCleanedThreads = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);
					List<ChatTab> tabs = ConversationHelper.getCachedConversations(appContext);
					Set<String> allNumbers = new HashSet<String>();
					for (ChatTab tab : tabs) {
						Addresses addresses = tab.getAddresses();
						if (addresses != null && !addresses.isGroup()) {
							String number = addresses.getAddress().number;
							if (number != null) {
								String normalized = E164NormalizedNumber.get(number);
								if (normalized != null) {
									allNumbers.add(normalized);
								}
							}
						}
					}
					// With an empty set, the not-in deletes would match every stored number, so no
					// cleanup runs.
					if (!allNumbers.isEmpty()) {
						ReadReceiptDatabase.getInstance(appContext).cleanup(allNumbers);
					}
				}
			}, "gc read receipts");
			thread.start();
		}

	}
}

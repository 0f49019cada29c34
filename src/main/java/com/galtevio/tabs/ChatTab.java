/*
 * Holds the summary of one conversation thread: the latest message's id, time, read flag, SMS flag
 * and address, plus an unread count set from outside. Participants are resolved lazily on first
 * request and cached. compareTo orders tabs newest first.
 */
package com.galtevio.tabs;

import com.galtevio.contacts.Addresses;
import com.galtevio.mmssms.MMSSMSUtils;

public class ChatTab implements Comparable<ChatTab> {

    /**
     * Sentinel meaning "looked up, nothing found". It is compared by identity and reported to
     * callers as null.
     */
    private static final Addresses NONE = new Addresses(new String[0]);

    private final long threadId;
    private final long latestMessageId;
    private final long latestMessageTime;
    private final boolean latestMessageRead;
    private final boolean latestMessageIsSms;
    private final String latestMessageAddress;

    /**
     * Mutable and not part of the ordering; the owner sets it after construction.
     */
    private int unreadCount;
    private Addresses addresses;

    public ChatTab(
            long threadId,
            long latestMessageId,
            long latestMessageTime,
            boolean latestMessageRead,
            boolean latestMessageIsSms,
            String latestMessageAddress) {
        this.threadId = threadId;
        this.latestMessageId = latestMessageId;
        this.latestMessageTime = latestMessageTime;
        this.latestMessageRead = latestMessageRead;
        this.latestMessageIsSms = latestMessageIsSms;
        this.latestMessageAddress = latestMessageAddress;
    }

    /**
     * Synchronized and cached, so the lookup runs at most once per instance. After the first call
     * the field is either a result or NONE.
     */
    public synchronized Addresses getAddresses() {
        if (addresses == null) {
            // For SMS the latest message's single address is used without a query. Any other
            // thread is resolved by querying with the thread id.
            if (latestMessageIsSms) {
                if (latestMessageAddress != null) {
                    addresses = new Addresses(new String[]{latestMessageAddress});
                }
            } else {
                addresses = MMSSMSUtils.getAddressesForThreadId(threadId);
            }
            // in some cases this can happen; in those cases use an empty
            // addresses, so we don't keep querying for them
            if (addresses == null) {
                addresses = NONE;
            }
        }
        return addresses == NONE ? null : addresses;
    }

    public long getTime() {
        return latestMessageTime;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isMostRecentMessageRead() {
        return latestMessageRead;
    }

    /**
     * Newest time sorts first. For example, times 200 and 100 give compareLong(100, 200) = -1, so
     * the tab at 200 comes first. Equal times fall back to the higher message id. If that also
     * ties, a non-SMS tab sorts before an SMS tab, and two tabs of the same kind compare as 0.
     */
    @Override
    public int compareTo(ChatTab other) {
        // most recent messages first.
        int result = compareLong(other.latestMessageTime, latestMessageTime);
        if (result == 0) {
            result = compareLong(other.latestMessageId, latestMessageId);
        }
        if (result == 0) {
            // If the messages arrive at the same time, put non-SMS messages first.
            if (other.latestMessageIsSms) {
                result = latestMessageIsSms ? 0 : -1;
            } else {
                result = latestMessageIsSms ? 1 : 0;
            }
        }
        return result;
    }

    private static int compareLong(long x, long y) {
        return x < y ? -1 : (x == y ? 0 : 1);
    }

}

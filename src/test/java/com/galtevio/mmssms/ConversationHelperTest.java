/*
 * Stores messages straight into the installed SMS host and reads conversations back through
 * ConversationHelper and MMSSMSUtils. The tests check order, unread counts, addresses, and when a
 * thread id starts to count as existing.
 */
package com.galtevio.mmssms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galtevio.host.SmsHost;
import com.galtevio.tabs.ChatTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationHelperTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SmsHost.install(context);
    }

    @Test
    public void conversationsComeNewestFirstWithUnreadCounts() throws Exception {
        MMSStorer.store(context, MMSPduBuilder.createMediaSmsRetrieveConf("+15550003333",
                new MMSPduBuilder.ImageData(new byte[] { 1, 2, 3 }, "image/jpeg"), false, "a picture"));
        SMSStorer.storeReceived(context, "+15550001111", "one");
        SMSStorer.storeReceived(context, "+15550001111", "two");
        SMSStorer.storeSent(context, "+15550002222", "three");

        // Three numbers give three tabs, newest first. The sent SMS to 2222 leads with no unread,
        // the two received texts from 1111 count 2, and the MMS from 3333, stored first, comes
        // last with 1.
        List<ChatTab> tabs = ConversationHelper.getConversations(context, null);
        assertEquals(3, tabs.size());
        assertEquals(MMSSMSUtils.getOrCreateThreadId("+15550002222"), tabs.get(0).getThreadId());
        assertEquals(0, tabs.get(0).getUnreadCount());
        assertEquals(MMSSMSUtils.getOrCreateThreadId("+15550001111"), tabs.get(1).getThreadId());
        assertEquals(2, tabs.get(1).getUnreadCount());
        assertEquals(MMSSMSUtils.getOrCreateThreadId("+15550003333"), tabs.get(2).getThreadId());
        assertEquals(1, tabs.get(2).getUnreadCount());
        assertArrayEquals(new String[] { "+15550003333" }, tabs.get(2).getAddresses().getPhoneNumbers());

        // Marking a thread read drops its unread count to 0, and it stays second in the list.
        MMSSMSUtils.markThreadAsRead(context.getContentResolver(), tabs.get(1).getThreadId());
        assertEquals(0, ConversationHelper.getConversations(context, null).get(1).getUnreadCount());
    }

    @Test
    public void aThreadExistsOnceItHoldsAMessage() throws Exception {
        String[] number = new String[] { "+1 555-000-1111" };
        // A formatted number and its plain form share one thread id. getOrCreateThreadId hands out
        // that id, but getExistingThreadId returns NO_THREAD_ID until a message is stored.
        long threadId = MMSSMSUtils.getOrCreateThreadId(number);
        assertEquals(threadId, MMSSMSUtils.getOrCreateThreadId("+15550001111"));
        assertEquals(MMSSMSUtils.NO_THREAD_ID, MMSSMSUtils.getExistingThreadId(number));

        SMSStorer.storeReceived(context, "+15550001111", "hello");
        assertEquals(threadId, MMSSMSUtils.getExistingThreadId(number));
        // The addresses come back in the formatted form first given, not the plain form used when
        // storing.
        assertArrayEquals(number, MMSSMSUtils.getAddressesForThreadId(threadId).getPhoneNumbers());
    }
}

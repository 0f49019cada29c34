/*
 * Robolectric tests that fill one thread with an incoming MMS and three texts from a single
 * number, then read it back through ChatThreadQuery. setUp runs before each test, stores the MMS
 * first and the texts a few milliseconds apart, and then looks up the thread id that every query
 * uses. The tests check three things: full and unread reads in oldest-first order with sender
 * addresses, the most-recent query, and paging to older messages from a given one.
 */
package com.galtevio.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.MMSPduBuilder;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSStorer;
import com.galtevio.mmssms.Message;
import com.galtevio.mmssms.SMSStorer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatThreadQueryTest {

    /**
     * The one address all four messages share, so they all fall into a single thread.
     */
    private static final String NUMBER = "+15551234567";

    private Context context;
    private long threadId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SmsHost.install(context);
        // The MMS is stored first: its date is in whole seconds, so it is the oldest.
        MMSStorer.store(context, MMSPduBuilder.createMediaSmsRetrieveConf(NUMBER,
                new MMSPduBuilder.ImageData(new byte[] { 1, 2, 3 }, "image/jpeg"), false, "a picture"));
        // Each text a few milliseconds after the one before, as texts come.
        Thread.sleep(5);
        SMSStorer.storeSent(context, NUMBER, "one");
        Thread.sleep(5);
        SMSStorer.storeReceived(context, NUMBER, "two");
        Thread.sleep(5);
        SMSStorer.storeReceived(context, NUMBER, "three");
        // Looked up after the stores, so the thread for this number already holds all four
        // messages.
        threadId = MMSSMSUtils.getOrCreateThreadId(NUMBER);
    }

    /**
     * The texts' bodies, and "mms" for the MMS (MMSMessage keeps the parts it loaded by id, for
     * the whole process).
     */
    private static List<String> bodies(List<Message> messages) {
        List<String> bodies = new ArrayList<String>();
        for (Message message : messages) {
            bodies.add(message instanceof MMSMessage ? "mms" : message.getBody());
        }
        return bodies;
    }

    @Test
    public void aThreadReadsBackOldestFirstWithItsUnreadMessages() {
        // ALL gives the four messages in the order they were stored: the MMS, then "one", "two"
        // and "three".
        List<Message> all = ChatThreadQuery.query(context, threadId, ChatThreadQuery.QueryType.ALL);
        assertEquals(List.of("mms", "one", "two", "three"), bodies(all));
        // The received MMS carries the sender's number, while the sent text "one" has no sender
        // address at all.
        assertEquals(NUMBER, all.get(0).getSenderAddress().number);
        assertEquals(null, all.get(1).getSenderAddress());

        // UNREAD leaves out only "one", the text stored as sent; the received MMS and the two
        // received texts remain.
        assertEquals(List.of("mms", "two", "three"),
                bodies(ChatThreadQuery.query(context, threadId, ChatThreadQuery.QueryType.UNREAD)));
    }

    @Test
    public void theMostRecentMessagesMergeSmsAndMms() {
        // With a count of 2, only the two newest texts come back; the MMS, being oldest, appears
        // only in a larger window.
        assertEquals(List.of("two", "three"), bodies(ChatThreadQuery.numMostRecentQuery(context, threadId, 2)));
        List<Message> recent = ChatThreadQuery.numMostRecentQuery(context, threadId, 3);
        assertEquals(List.of("one", "two", "three"), bodies(recent));
        // Paging back from "one", the oldest of the three recent messages, with a count of 2 gives
        // the MMS and "one" itself, as asserted here.
        assertEquals(List.of("mms", "one"), bodies(ChatThreadQuery.olderQuery(context, recent.get(0), 2)));
    }
}

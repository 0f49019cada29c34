/*
 * Covers the choices a failed SMS offers in the chat. storeFailed writes a sent row, marks it
 * failed and reads it back as a Message. chooseFailureOption opens the failure dialog on a fresh
 * activity and clicks an item by position. Item 0 resends when retry is allowed and deletes when
 * it is not.
 */
package com.galtevio.mmssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;

import com.galtevio.chat.ChatThreadQuery;
import com.galtevio.host.SmsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SMSMessageTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SmsHost.install(context);
    }

    private Message storeFailed(String number, String body) throws Exception {
        Uri uri = SMSStorer.storeSent(context, number, body);
        SMSStorer.markAsFailed(context, uri);
        // Looked up by the thread id for the number and the row id parsed from the URI the insert
        // returned.
        return ChatThreadQuery.findMessage(context, MMSSMSUtils.getOrCreateThreadId(number),
                ContentUris.parseId(uri), true);
    }

    /**
     * The choice the chat offers for a failed message (ChatEntryMessage's error icon).
     */
    private static void chooseFailureOption(Message message, boolean allowRetry, int item) {
        // A set-up activity is needed to host the dialog that showFailureOptions opens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        message.showFailureOptions(activity, allowRetry);
        // Clicks the dialog shown most recently, which is the one just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void aFailedTextIsSentAgainUnderItsOwnRow() throws Exception {
        Message failed = storeFailed("+15551234567", "try again");
        assertTrue(failed.failed);

        chooseFailureOption(failed, true, 0);

        // Read without waiting, so the resend has already reached SmsManager by the time the click
        // returns.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15551234567", sent.getDestinationAddress());
        assertEquals("try again", String.join("", sent.getParts()));
        // Found under the same id: the resend reuses the row, clears its failed flag and gives it
        // a time no earlier than the original.
        Message resent = ChatThreadQuery.findMessage(context, failed.threadId, failed.id, true);
        assertEquals(false, resent.failed);
        assertTrue(resent.time >= failed.time);
    }

    @Test
    public void aDeletedMessageIsGoneFromItsThread() throws Exception {
        Message failed = storeFailed("+15551234567", "gone");

        chooseFailureOption(failed, false, 0);

        assertNull(ChatThreadQuery.findMessage(context, failed.threadId, failed.id, true));
        // Deleting the thread's only message also removes the thread, so no thread id exists for
        // the number afterwards.
        assertEquals(MMSSMSUtils.NO_THREAD_ID, MMSSMSUtils.getExistingThreadId(new String[] { "+15551234567" }));
    }
}

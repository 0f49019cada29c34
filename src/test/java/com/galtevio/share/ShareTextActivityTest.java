/*
 * Checks that ShareTextActivity sends shared text to a picked conversation and then opens its
 * thread. Before each test it seeds one SMS conversation with a single number and one group
 * conversation whose latest message is a sent MMS. The list shows the editable text at position 0,
 * then a header, then conversations newest first. The SMS (date 2000) is newer than the MMS (date
 * 1), so position 2 is the single number and position 3 is the group. One test sends by SMS, the
 * other by MMS.
 */
package com.galtevio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSSendService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTextActivityTest {

    /**
     * The same array feeds getOrCreateThreadId for the MMS row and for the check, so both resolve
     * to one thread.
     */
    private static final String[] GROUP = {"+16502530601", "+16502530602"};
    private static final String ONE = "+16502530603";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void addConversations() {
        SmsHost.install(context);
        ContentValues sms = new ContentValues();
        sms.put("address", ONE);
        sms.put("body", "Hi");
        // A larger date than the MMS row's 1, which puts this conversation first in the list.
        sms.put("date", 2000L);
        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // A group conversation's latest message is an MMS.
        ContentValues mms = new ContentValues();
        mms.put("thread_id", MMSSMSUtils.getOrCreateThreadId(GROUP));
        mms.put("m_type", 128);
        mms.put("date", 1L);
        context.getContentResolver().insert(Uri.parse("content://mms/sent"), mms);
    }

    @Test
    public void sendsTheEditedTextToOneNumberBySms() {
        ShareTextActivity activity = start();
        ListView list = activity.findViewById(R.id.list_view);
        // The first row is the EditText itself, filled with the shared text.
        EditText editText = (EditText) list.getAdapter().getView(0, null, list);

        // Emptied text makes a tap on a conversation show a toast instead of sending.
        editText.setText("");
        click(list, 2);
        assertEquals(context.getString(R.string.send_enter_text), ShadowToast.getTextOfLatestToast());

        editText.setText("Look at this");
        click(list, 2);
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // The SMS goes out asynchronously, so the test waits for the shadow to record it.
        Await.until(() -> smsManager.getLastSentMultipartTextMessageParams() != null);
        assertEquals(ONE, smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Text may be split into parts, so the parts are joined before comparing.
        assertEquals("Look at this", String.join("", smsManager.getLastSentMultipartTextMessageParams().getParts()));
        assertOpens(activity, MMSSMSUtils.getOrCreateThreadId(ONE));
    }

    @Test
    public void sendsToAGroupAsMms() {
        ShareTextActivity activity = start();
        // Position 3 is the group, which makes the send go to MMSSendService rather than
        // SmsManager.
        click(activity.findViewById(R.id.list_view), 3);

        Intent send = shadowOf(activity).getNextStartedService();
        assertEquals(MMSSendService.class.getName(), send.getComponent().getClassName());
        assertOpens(activity, MMSSMSUtils.getOrCreateThreadId(GROUP));
    }

    private ShareTextActivity start() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        ShareTextActivity activity = Robolectric.buildActivity(ShareTextActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The text, the conversations' header, then the newest conversation first.
        Await.until(() -> list.getAdapter().getCount() == 4);
        return activity;
    }

    private static void click(ListView list, int position) {
        // performItemClick goes through the list's item-click listener, which is how this activity
        // takes row picks.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private static void assertOpens(ShareTextActivity activity, long threadId) {
        assertTrue(activity.isFinishing());
        // A missing thread id extra reads as 0 and fails the comparison.
        assertEquals(threadId, shadowOf(activity).getNextStartedActivity()
                .getLongExtra("com.galtevio.DispatchActivity.thread_id", 0));
    }
}

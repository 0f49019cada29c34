/*
 * Checks the header at the top of an open chat, once for a one-to-one thread and once for a group
 * thread, on a phone set up by ChatHost. header looks up the chat fragment in the main screen's
 * content area, then that fragment's child header fragment, and waits until the title bar is
 * visible. installAppFor registers an app so the dial and add-contact intents resolve. The
 * one-to-one test opens and closes the details, starts the dialer and the contacts app, and
 * deletes the thread; the group test lists both participants and opens one participant's own
 * thread.
 */
package com.galtevio.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.contacts.Contact;
import com.galtevio.mmssms.MMSSMSUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatHeaderTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh host whose constructor
     * installs the SMS provider and one camera.
     */
    private final ChatHost host = new ChatHost();

    private static View header(MainActivity activity) {
        ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        View header = chat.getChildFragmentManager().findFragmentById(R.id.header).getView();
        Await.until(() -> header.findViewById(R.id.title_bar).getVisibility() == View.VISIBLE);
        return header;
    }

    /** An app on the phone that takes the intent. */
    private void installAppFor(Intent intent, String name) {
        // Only the package and activity names are filled in, which is enough for the package
        // manager shadow to match the intent to an app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = name;
        shadowOf(host.context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void aOneToOneHeaderCallsAndAddsTheContactAndDeletesTheChat() {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ChatHost.ANN));
        Intent addContact = Contact.insertOrEditContactIntent(ChatHost.ANN);
        // Both apps are registered before the chat opens, so the call and contact buttons have an
        // app to start.
        installAppFor(dial, "Dialer");
        installAppFor(addContact, "Contacts");
        host.sms("inbox", ChatHost.ANN, "Call me", System.currentTimeMillis());
        // The inbox text above has already created this thread, so its existing id comes back.
        long threadId = MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN);
        MainActivity activity = host.open(threadId);
        View header = header(activity);

        assertEquals(MMSSMSUtils.formatNumberForDisplay(ChatHost.ANN),
                ((TextView) header.findViewById(R.id.title)).getText().toString());
        header.findViewById(R.id.title_bar).performClick();
        assertEquals(View.VISIBLE, header.findViewById(R.id.details).getVisibility());

        header.findViewById(R.id.button_call).performClick();
        assertEquals(dial.getData(), shadowOf(activity).getNextStartedActivity().getData());
        header.findViewById(R.id.button_contact).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, started.getAction());
        assertEquals(ChatHost.ANN, started.getStringExtra("phone"));
        // Closed details take no taps.
        header.findViewById(R.id.title_bar).performClick();
        // One second of main-looper time is allowed to pass before the details are expected to be
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, header.findViewById(R.id.details).getVisibility());
        header.findViewById(R.id.title_bar).performClick();

        header.findViewById(R.id.trash).performClick();
        // Confirms the delete; afterwards the thread is awaited to have no id, with 0 as the value
        // expected for no thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Await.until(() -> MMSSMSUtils.getExistingThreadId(new String[] { ChatHost.ANN }) == 0);
    }

    @Test
    public void aGroupHeaderListsTheParticipantsAndOpensTheirOwnChats() {
        // A thread of two numbers is what makes this a group chat.
        long threadId = MMSSMSUtils.getOrCreateThreadId(new String[] { ChatHost.ANN, ChatHost.BOB });
        host.mms(threadId, ChatHost.ANN, "t0", "text/plain", "Hi all", System.currentTimeMillis());
        MainActivity activity = host.open(threadId);
        View header = header(activity);
        header.findViewById(R.id.title_bar).performClick();

        ListView participants = header.findViewById(R.id.details).findViewById(R.id.list_view);
        // One row per participant, with ANN first.
        assertEquals(2, participants.getCount());
        View first = participants.getAdapter().getView(0, null, participants);
        assertEquals(MMSSMSUtils.formatNumberForDisplay(ChatHost.ANN), ((TextView) first).getText().toString());

        // Tapping a participant is expected to switch the main screen to that number's own thread.
        participants.performItemClick(first, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN), MainActivity.getActiveThreadId());
    }
}

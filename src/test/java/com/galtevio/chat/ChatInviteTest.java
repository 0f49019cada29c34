/*
 * Checks the invite button of an open chat against a backend server started for each test. setUp
 * installs the SMS host and a camera, starts the server, registers this install with the secret
 * from CurrentInstall and saves the id that comes back. tearDown stops the server and resets the
 * invite experiment flag. A one-to-one chat sends one invite after its dialog, while a group chat
 * starts the invite screen, which sends to both numbers with no dialog when the flag is set. Sent
 * invites are counted as rows in the sent SMS box.
 */
package com.galtevio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.galtevio.CurrentInstall;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.analytics.Leanplum;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.host.CameraHost;
import com.galtevio.host.SmsHost;
import com.galtevio.invite.InviteActivity;
import com.galtevio.mmssms.MMSSMSUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatInviteTest {

    private static final String NUMBER = "+16502531001";
    private static final String[] GROUP = {"+16502531002", "+16502531003"};
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        SmsHost.install(context);
        // The main screen opens the camera.
        CameraHost.addCameras(1);
        server = BackendServer.start();
        // The saved id is the one the server issued, so the app acts as an install the server has
        // registered.
        CurrentInstall.saveInstallId(context, server.installs.register(CurrentInstall.getOrCreateSecret(context), null).id);
    }

    @After
    public void tearDown() {
        server.stop();
        // The flag is static, so it is reset here to keep later tests from seeing it set.
        Leanplum.removeInviteConfirmation = false;
    }

    @Test
    public void aOneToOneChatsInviteButtonSendsAfterItsDialog() {
        ContentValues values = new ContentValues();
        values.put("address", NUMBER);
        values.put("body", "Hi");
        // An inbox text creates the one-to-one thread that the chat then opens.
        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);

        MainActivity activity = openChatAndTapInvite(MMSSMSUtils.getOrCreateThreadId(NUMBER));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The singular wording is used when one invite is sent.
        assertEquals("1 invite sent", ShadowToast.getTextOfLatestToast());
        Await.until(() -> sentTexts() == 1);
    }

    @Test
    public void aGroupChatOpensTheInviteScreenWithItsNumbersCheckedWhichSendsUnconfirmedUnderTheExperiment() {
        ContentValues mms = new ContentValues();
        mms.put("thread_id", MMSSMSUtils.getOrCreateThreadId(GROUP));
        // A sent MMS row gives the group thread a message, so the chat has something to show.
        mms.put("m_type", 128);
        context.getContentResolver().insert(Uri.parse("content://mms/sent"), mms);

        MainActivity chat = openChatAndTapInvite(MMSSMSUtils.getOrCreateThreadId(GROUP));
        Intent invite = shadowOf(chat).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());

        // With the flag set, no confirmation dialog is expected when Done is tapped.
        Leanplum.removeInviteConfirmation = true;
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The summary, the section's header, then the chat's two numbers.
        Await.until(() -> list.getAdapter().getCount() == 4);
        // Clearing earlier dialogs lets the null check below show that the Done tap opened none.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.done).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Await.until(activity::isFinishing);
        assertEquals("2 invites sent", ShadowToast.getTextOfLatestToast());
        Await.until(() -> sentTexts() == 2);
    }

    private MainActivity openChatAndTapInvite(long threadId) {
        Intent intent = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_THREAD_ID, threadId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The button is looked up again on each poll until it exists and is shown.
        Await.until(() -> {
            View button = activity.findViewById(R.id.invite_button);
            return button != null && button.isShown();
        });
        activity.findViewById(R.id.invite_button).performClick();
        return activity;
    }

    /** The invite texts are stored as sent messages on a background thread. */
    private int sentTexts() {
        // The cursor is closed by try-with-resources; every row in the sent box counts, and
        // neither test stores a sent text before its invites.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null)) {
            return cursor.getCount();
        }
    }
}

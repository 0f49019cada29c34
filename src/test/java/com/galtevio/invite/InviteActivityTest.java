/*
 * Robolectric tests of the invite flow. One test opens the invite screen with the intent that
 * sign-in starts. It passes the back-press warning and the send confirmation, then checks the
 * toast and the texts stored as sent. The other test checks that the invite reminder notification
 * is posted once and that it opens the invite screen. setUp builds the SMS host, starts a backend
 * server, registers this install with it, and seeds inbox texts and contacts. This gives the
 * screen five people to offer. The server is stopped after each test.
 */
package com.galtevio.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.auth.OttAuthLauncherActivity;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.host.ContactsHost;
import com.galtevio.host.ContactsProvider;
import com.galtevio.host.SmsHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
public class InviteActivityTest {

    /**
     * Senders of the seeded inbox texts. None of them matches a contact number, so the expected
     * invite count is 3 + 2 = 5.
     */
    private static final String[] NUMBERS = {"+16502530801", "+16502530802", "+16502530803"};
    private static final String[] CONTACTS = {"+16505550141", "+16505550142"};
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Creates the SMS provider, so it must come before the inbox inserts below.
        SmsHost.install(context);
        server = BackendServer.start();
        // The install id saved here matches one the server registered, so the app's requests reach
        // a known install.
        CurrentInstall.saveInstallId(context, server.installs.register(CurrentInstall.getOrCreateSecret(context), null).id);
        for (String number : NUMBERS) {
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", "Hi");
            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        // The contacts provider has to exist before ContactsHost.add writes through the content
        // resolver.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        ContactsHost.add(context, "Dana Whitfield", CONTACTS[0]);
        ContactsHost.add(context, "Eli Moreno", CONTACTS[1]);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void invitesThePeopleYouTextAndYourContactsAfterConfirmingAndSaysHowMany() {
        // Sign-in starts it with the people you text checked.
        Intent invite = shadowOf(Robolectric.buildActivity(OttAuthLauncherActivity.class,
                OttAuthLauncherActivity.newIntent(context, "test", false, true)).setup().get()).getNextStartedActivity();
        // Replays the intent captured from the sign-in launcher, so the invite screen gets the
        // same extras that sign-in gives it.
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The summary, the section's header, then its three people and two contacts.
        Await.until(() -> list.getAdapter().getCount() == 7);

        // Pressing back raises a warning with the none-selected message. Its negative button
        // closes the warning so the test can go on to the done button.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.invite_confirm_none_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        activity.findViewById(R.id.done).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.invite_confirm_before_send_title), shadowOf(confirm).getTitle().toString());
        // Accepting the before-send confirmation starts the sends, and the activity then finishes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Await.until(activity::isFinishing);
        // The toast counts all five people: three inbox senders plus two contacts.
        assertEquals("5 invites sent", ShadowToast.getTextOfLatestToast());
        // The texts are stored on a background thread, then go out in batches.
        Set<String> invited = new HashSet<>();
        // Polls with the same set each time, so an address already seen is not counted twice.
        Await.until(() -> readInvited(invited) == 5);
        Set<String> expected = new HashSet<>(Arrays.asList(NUMBERS));
        expected.addAll(Arrays.asList(CONTACTS));
        assertEquals(expected, invited);
    }

    @Test
    public void theReminderComesOnceInTwoWeeksAndOpensTheInviteScreen() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        InviteNotification.tryToShowInviteNotification(context);
        assertEquals(1, shadowOf(manager).size());
        // The notification's content intent must open InviteActivity and carry INVITE_SOURCE, so
        // the screen can tell it was opened from the reminder.
        Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(InviteActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(InviteNotification.INVITE_SOURCE, opens.getStringExtra(InviteActivity.INVITE_SOURCE_TAG));

        InviteNotification.clearInviteNotification(context);
        // Even after the notification is cleared, a second try right away posts nothing.
        InviteNotification.tryToShowInviteNotification(context);
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * Adds each sent text's address to the set, and asserts on the way that each body holds the
     * invite link. Returns the number of distinct addresses collected so far.
     */
    private int readInvited(Set<String> invited) {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/sent"),
                new String[] {"address", "body"}, null, null, null)) {
            while (cursor.moveToNext()) {
                assertTrue(cursor.getString(1).contains("https://site-one.example/i/"));
                invited.add(cursor.getString(0));
            }
        }
        return invited.size();
    }
}

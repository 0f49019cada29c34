/*
 * Checks the notification FriendJoinedService raises when a contact joins. join adds the number's
 * hash to this install's known hashes, signs that number in and posts it as joined. It then
 * delivers the resulting pushes and runs the service until it stops itself. A number with an SMS
 * thread is notified once, a stranger is not, and a second join of the same friend within the day
 * is not notified again.
 */
package com.galtevio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.SmsHost;
import com.galtevio.host.Started;
import com.galtevio.mmssms.SMSStorer;
import com.galtevio.net.PhoneNumberHash;
import com.galtevio.ott.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendJoinedServiceTest {

    private static final String ME = "+16502530000";
    private static final String FRIEND = "+16502530001";
    private static final String STRANGER = "+16502530002";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private BackendServer server;
    private Client me;

    @Before
    public void signIn() throws Exception {
        Phone.newProcess();
        SmsHost.install(context);
        server = BackendServer.start();
        me = Client.signInApp(server, context, ME);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The number signs in on its own phone; the app had asked the server about it.
     */
    private void join(String number) throws Exception {
        // Records the hash as one this install has asked the server about, the condition the join
        // push relies on.
        me.install.knownHashes.add(PhoneNumberHash.getPhoneNumberHash(number));
        Client.signIn(server, number).call("POST", "/api/friends/joined");
        Phone.deliverPushes(server, context);
        // Waits until the service has stopped itself, so its work is done before the notifications
        // are checked.
        final FriendJoinedService service = Started.run(FriendJoinedService.class);
        Await.until(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNumberWithAThreadIsNotifiedOnceADayAndAnUnknownNumberNot() throws Exception {
        // A received SMS gives the friend a thread; the stranger has none.
        SMSStorer.storeReceived(context, FRIEND, "hey");

        join(STRANGER);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        join(FRIEND);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The title ends in "joined Hello"; only the ending is checked, so the leading name is not
        // pinned down.
        assertTrue(shadowOf(shown).getContentTitle().toString().endsWith("joined Hello"));

        // Clears the shown notification so the last check can only see a new one.
        notifications.cancelAll();
        join(FRIEND);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}

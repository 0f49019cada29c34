/*
 * Follows read receipts from opening a chat to the friend's read list on the server, including the
 * offline path. There ReadReceiptService stops with the receipt still pending and
 * ConnectivityChangeReceiver is enabled. The receipt is sent later, after a connectivity broadcast
 * or, following boot, an alarm. receive posts a friend's text and runs the message check, read
 * opens MainActivity on the friend's thread and runs the service that starts, and readEntries asks
 * the server. goOffline and goOnline switch the site URL and the active network together.
 */
package com.galtevio.ott.readreceipts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtevio.MainActivity;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.CameraHost;
import com.galtevio.host.SmsHost;
import com.galtevio.host.Started;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.net.UriHelper;
import com.galtevio.ott.Phone;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReadReceiptServiceTest {

    private static final String ME = "+16502530000";
    private static final String FRIEND = "+16502530001";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured once at construction, so goOnline can restore the same NetworkInfo after goOffline
     * nulls it.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private BackendServer server;
    private Client friend;

    @Before
    public void signIn() throws Exception {
        Phone.newProcess();
        SmsHost.install(context);
        // The main screen opens the camera.
        CameraHost.addCameras(1);
        server = BackendServer.start();
        // ME signs in through the app, so the receipts come from this install.
        Client.signInApp(server, context, ME);
        friend = Client.signIn(server, FRIEND);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The friend's text reaches the app.
     */
    private String receive(String text) throws Exception {
        // The server's id for the message, later matched against message_id in the read entries.
        String id = friend.call("POST", "/api/ott_messages", "message_text", text, "recipient_phone_numbers[]", ME).getString("id");
        Phone.checkMessages(server, context);
        return id;
    }

    /**
     * The friend's chat is opened and shows the texts.
     */
    private ReadReceiptService read() {
        // EXTRA_THREAD_ID opens the friend's conversation directly, and setup() takes the screen
        // to resumed, so the texts are shown.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_THREAD_ID, MMSSMSUtils.getOrCreateThreadId(FRIEND))).setup();
        // Returns the service so callers can wait for it to stop itself.
        return Started.run(ReadReceiptService.class);
    }

    private JSONArray readEntries() {
        try {
            // Rethrows as AssertionError so the call can sit inside Await lambdas, which can't
            // throw checked exceptions.
            return friend.call("GET", "/api/ott_messages").getJSONArray("read");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The site can't be reached: the network is down.
     */
    private void goOffline() throws Exception {
        // Binding port 0 gets a free port, and closing the socket right away leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(UriHelper.SITE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private void goOnline() {
        // Restores the live server's URL and the NetworkInfo saved at construction.
        System.setProperty(UriHelper.SITE_URL_PROPERTY, server.url());
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    @Test
    public void aReadMessageIsPostedAndOfflineItWaitsForTheNetwork() throws Exception {
        String id = receive("hi");
        read();
        // The receipt is posted after the service starts, so this polls until the friend sees
        // exactly one read entry.
        Await.until(() -> readEntries().length() == 1);
        assertEquals(id, readEntries().getJSONObject(0).getString("message_id"));
        assertEquals(ME, readEntries().getJSONObject(0).getString("recipient"));
        // The friend's receipt for the message now reads "read".
        assertEquals("read", friend.call("GET", "/api/ott_messages").getJSONArray("receipts").getJSONObject(0).getString("state"));

        String second = receive("again");
        goOffline();
        final ReadReceiptService service = read();
        // Offline, the service still stops itself, leaving the receipt pending.
        Await.until(() -> shadowOf(service).isStoppedBySelf());
        ComponentName receiver = new ComponentName(context, ConnectivityChangeReceiver.class);
        // The connectivity receiver is enabled while a receipt waits.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(receiver));

        goOnline();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the enabled receiver's handling of the broadcast before the started service
        // is run.
        shadowOf(Looper.getMainLooper()).idle();
        Started.run(ReadReceiptService.class);
        // The pending receipt is now sent, so the new message is the second entry.
        Await.until(() -> readEntries().length() == 2);
        assertEquals(second, readEntries().getJSONObject(1).getString("message_id"));
        // Disabled again once nothing waits.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void aRetryWaitingAtShutdownIsRestartedAfterBoot() throws Exception {
        String id = receive("hi");
        goOffline();
        final ReadReceiptService service = read();
        Await.until(() -> shadowOf(service).isStoppedBySelf());

        goOnline();
        // Boot is followed by firing the next scheduled alarm, after which the service started
        // from it is run.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Started.run(ReadReceiptService.class);
        // The receipt left pending before the reboot reaches the server.
        Await.until(() -> readEntries().length() == 1);
        assertEquals(id, readEntries().getJSONObject(0).getString("message_id"));
    }
}

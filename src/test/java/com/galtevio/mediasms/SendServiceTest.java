/*
 * Tests the sending side of media messages against a local backend. Each test queues a send
 * through Messaging and runs the SendService the app started until it stops itself. It then checks
 * the shadow SMS manager, the MMS provider, the location database, the backend and the local
 * stored-result broadcasts. A picture goes as an SMS link to a number without the app and in-app
 * to a signed-in friend; a refused upload stays failed until resent, and a tap goes as video under
 * its own link.
 */
package com.galtevio.mediasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.galtevio.CurrentInstall;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.SmsHost;
import com.galtevio.invite.Invite;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSMessage;
import com.galtevio.mmssms.Messaging;
import com.galtevio.ott.SentMessages;
import com.galtevio.settings.Settings;
import com.galtevio.utils.E164NormalizedNumber;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendServiceTest {
    /**
     * OWN is the signed-in app's number. FRIEND gets its own backend account in the in-app test,
     * and STRANGER never does.
     */
    static final String OWN = "+15550001111";
    static final String STRANGER = "+15550002222";
    static final String FRIEND = "+16502530003";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each ACTION_STORED broadcast adds one entry: the token, a space, then true or false. One
     * good store therefore reads as a one-element list such as "abc true".
     */
    private final List<String> stored = new ArrayList<String>();
    private BackendServer server;
    private Client app;
    private ShadowSmsManager smsManager;

    @Before
    public void setUp() throws Exception {
        SmsHost.install(context);
        server = BackendServer.start();
        app = Client.signInApp(server, context, OWN);
        // OTT sending is switched on before every test, yet STRANGER is still reached by SMS, so
        // the recipient decides the path.
        Settings.ott.setValue(context, true);
        smsManager = shadowOf(SmsManager.getDefault());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stored.add(intent.getStringExtra(SendService.EXTRA_STORE_TOKEN) + " "
                        + intent.getBooleanExtra(SendService.EXTRA_STORE_SUCCESSFUL, false));
            }
        }, new IntentFilter(SendService.ACTION_STORED));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Uri picture() throws Exception {
        File image = new File(context.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(image);
        // A 40 by 30 PNG in the cache dir gives the sender a file Uri. In the in-app test the
        // backend later reports its content type as image/jpeg.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(image);
    }

    /**
     * Runs the service the app started, until it stops itself.
     */
    static void runStartedService(Application context) {
        Intent intent = shadowOf(context).getNextStartedService();
        SendService service = Robolectric.buildService(SendService.class, intent).create().startCommand(0, 1).get();
        Await.until(() -> shadowOf(service).isStoppedBySelf());
    }

    static String lastSms(ShadowSmsManager smsManager, String to) {
        // Only the last multipart send is read, and its parts are joined, so a text split across
        // several SMS compares as one string.
        ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
        assertEquals(to, sent.getDestinationAddress());
        return String.join("", sent.getParts());
    }

    @Test
    public void pictureWithCaptionAndLocationGoesToANumberWithoutTheAppAsAnSmsWithItsLink() throws Exception {
        String token = Messaging.broadcastImage(context, picture(), "Look", new RawLocation(52.52, 13.405),
                List.of(STRANGER));
        runStartedService(context);

        String text = lastSms(smsManager, STRANGER);
        assertTrue(text, text.startsWith("Look\nhttps://site-one.example/a/"));
        assertEquals(List.of(token + " true"), stored);
        // Once the stored broadcast has gone out, the token no longer counts as in progress.
        assertFalse(SendService.isStoreInProgress(token));
        String[] row = SmsHost.lastMms(context, "_id", "tr_id", "msg_box");
        // The transaction id marks a media SMS that is not a tap, and 2 is the box this test
        // expects for the sent message.
        assertTrue(TransactionId.isMediaSms(row[1]) && !TransactionId.isTap(row[1]));
        assertEquals("2", row[2]);
        assertEquals(52.52, LocationDatabase.getInstance(context).getLocation(Long.parseLong(row[0]), row[1]).latitude, 0);
    }

    @Test
    public void pictureToASignedInNumberGoesInApp() throws Exception {
        Client friend = Client.signIn(server, FRIEND);
        // As the people picker leaves the number: normalised, and known to be in-app.
        E164NormalizedNumber.get(FRIEND);
        Invite.forceOtt(context, FRIEND);
        Messaging.broadcastImage(context, picture(), null, null, List.of(FRIEND));
        runStartedService(context);

        JSONObject waiting = friend.call("GET", "/api/ott_messages").getJSONArray("messages").getJSONObject(0);
        assertEquals(OWN, waiting.getString("from"));
        assertEquals("image/jpeg", waiting.getString("content_type"));
        assertNull(smsManager.getLastSentMultipartTextMessageParams());
        // SentMessages maps the backend message id and recipient back to the local MMS row.
        assertEquals(Long.parseLong(SmsHost.lastMms(context, "_id")[0]),
                SentMessages.getInstance(context).getDbMessage(waiting.getString("id"), FRIEND).id);
    }

    @Test
    public void pictureTheSiteRefusesIsLeftFailedAndItsResendGoesOut() throws Exception {
        String installId = CurrentInstall.getInstallId(context);
        // With an install id the backend does not recognise, the upload is refused.
        CurrentInstall.saveInstallId(context, "an install the site does not know");
        Messaging.broadcastImage(context, picture(), "Look", null, List.of(STRANGER));
        runStartedService(context);

        String[] row = SmsHost.lastMms(context, "_id", "thread_id", "tr_id", "msg_box");
        // The refused message is left with msg_box 5, and no SMS is sent.
        assertEquals("5", row[3]);
        assertNull(smsManager.getLastSentMultipartTextMessageParams());

        // The real install id is restored before the resend, so the second upload goes through and
        // the same message moves to box 2.
        CurrentInstall.saveInstallId(context, installId);
        new MMSMessage(context, Long.parseLong(row[0]), 5, true, 0, Long.parseLong(row[1]), row[2]).resend(context);
        runStartedService(context);

        assertTrue(lastSms(smsManager, STRANGER).startsWith("Look\nhttps://site-one.example/a/"));
        assertEquals("2", SmsHost.lastMms(context, "msg_box")[0]);
    }

    @Test
    public void tapGoesAsItsVideoUnderATapLink() throws Exception {
        File video = new File(context.getCacheDir(), "tap.mp4");
        byte[] bytes = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
        FileOutputStream out = new FileOutputStream(video);
        out.write(bytes);
        out.close();
        String token = Messaging.sendTap(context, Uri.fromFile(video), STRANGER, false);
        runStartedService(context);

        assertEquals(List.of(token + " true"), stored);
        assertTrue(TransactionId.isTap(SmsHost.lastMms(context, "tr_id")[0]));
        // The link is taken back out of the sent SMS and looked up on the backend under the app's
        // own account.
        Uri link = MediaSms.findUri(context, lastSms(smsManager, STRANGER));
        JSONObject media = app.call("GET", "/api/media_sms", "url", link.toString());
        assertTrue(media.getBoolean("is_tap"));
        assertEquals("video/mp4", media.getString("content_type"));
    }
}

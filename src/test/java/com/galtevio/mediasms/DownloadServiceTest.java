/*
 * Tests receiving media SMS end to end against a local backend. A sender's upload produces the SMS
 * text, and the test delivers that text as an incoming SMS broadcast. It then runs the download
 * service the receiver started and reads the MMS and SMS providers, the location database and the
 * notifications. Each test starts with the SMS host installed and the app signed in, and the
 * server is stopped afterwards.
 */
package com.galtevio.mediasms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.SmsHost;
import com.galtevio.location.LocationDatabase;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.net.UriHelper;
import com.galtevio.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;

/**
 * Receiving an SMS that holds a media link: SMSBroadcastReceiver hands it to DownloadService.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The incoming SMS claims this number, and the thread and notification checks look up that
     * number's thread.
     */
    private static final String SENDER = "+16502530004";

    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        SmsHost.install(context);
        server = BackendServer.start();
        Client.signInApp(server, context, "+15550001111");
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The SMS text that the sender's phone got for its upload of a picture: caption, place and
     * link.
     */
    private String uploaded(byte[] jpeg) {
        final StringBuilder smsText = new StringBuilder();
        new Uploader(context).upload("image/jpeg", new ByteArrayInputStream(jpeg), false, "Look",
                new RawLocation(52.52, 13.405), "Berlin", Collections.<String>emptySet(), new Uploader.Callback() {
            @Override
            public void onSuccess(String text, String ottMessageId, Set<String> ottRecipients) {
                smsText.append(text);
            }

            @Override
            public void onFailure() {
            }
        });
        // The upload reports only through its callback, so the test polls until text arrives.
        // onFailure adds nothing, so a failed upload leaves the wait unmet.
        Await.until(() -> smsText.length() > 0);
        // Caption, place and link each sit on their own line, and the link must use the site's /a/
        // path.
        assertTrue(smsText.toString(), smsText.toString().startsWith("Look\nBerlin\nhttps://site-one.example/a/"));
        return smsText.toString();
    }

    private void receive(String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] { SmsHost.deliverPdu(SENDER, text) });
        // The broadcast is ordered and needs RECEIVE_SMS. Idling the main looper lets the receiver
        // run, and the receiver is expected to have started the download service by then.
        context.sendOrderedBroadcast(sms, "android.permission.RECEIVE_SMS");
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
    }

    private void runStartedService() {
        Intent intent = shadowOf(context).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1. The service marks its end by stopping
        // itself, and the wait polls for that.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        Await.until(() -> shadowOf(service).isStoppedBySelf());
    }

    private Cursor query(String uri, String... columns) {
        // Rows come newest first by _id, and the cursor is left on the first row. On an empty
        // result the cursor sits before any row, so callers that only read getCount still work.
        Cursor c = context.getContentResolver().query(Uri.parse(uri), columns, null, null, "_id DESC");
        c.moveToFirst();
        return c;
    }

    /**
     * Checks the newest MMS: it is not a tap, its msg_box is 1, and it is in the sender's thread.
     * The caption comes from the text/plain part and the image bytes from the image/jpeg part. The
     * location must be stored under the message id and transaction id, and a notification must be
     * tagged sms with the thread id.
     */
    private void assertPictureMessageStored(byte[] jpeg) throws Exception {
        long threadId = MMSSMSUtils.getOrCreateThreadId(SENDER);
        Cursor row = query("content://mms", "_id", "tr_id", "msg_box", "thread_id");
        long id = row.getLong(0);
        String transactionId = row.getString(1);
        assertFalse(TransactionId.isTap(transactionId));
        assertEquals(1, row.getInt(2));
        assertEquals(threadId, row.getLong(3));
        row.close();
        Cursor parts = query("content://mms/" + id + "/part", "_id", "ct", "text");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        String caption = null;
        // The do-while reads the row that query already moved to, so the first part is not
        // skipped.
        do {
            if ("image/jpeg".equals(parts.getString(1))) {
                InputStream in = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + parts.getLong(0)));
                IOUtils.copy(in, image, 8192);
                in.close();
            } else if ("text/plain".equals(parts.getString(1))) {
                caption = parts.getString(2);
            }
        } while (parts.moveToNext());
        parts.close();
        assertEquals("Look", caption);
        assertArrayEquals(jpeg, image.toByteArray());
        RawLocation location = LocationDatabase.getInstance(context).getLocation(id, transactionId);
        assertEquals(52.52, location.latitude, 0);
        assertEquals(13.405, location.longitude, 0);
        assertNotNull(shadowOf(notifications).getNotification("sms", (int) threadId));
    }

    private byte[] jpeg() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap at quality 90 gives real JPEG bytes, which must match byte for
        // byte after the round trip.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void linkInAnSmsBecomesAPictureMessageWithItsCaptionAndLocation() throws Exception {
        byte[] jpeg = jpeg();
        receive(uploaded(jpeg));

        assertPictureMessageStored(jpeg);
        // Once the link SMS has become an MMS, it must not also be kept as a text message.
        assertEquals(0, query("content://sms").getCount());
    }

    @Test
    public void linkTheSiteDoesNotKnowIsKeptAsAText() {
        // The link has the recognised /a/ shape, but the site has nothing under it, so the
        // download finds nothing and the text is stored as plain SMS.
        receive("See https://site-one.example/a/unknown");

        Cursor sms = query("content://sms/inbox", "body", "thread_id");
        assertEquals("See https://site-one.example/a/unknown", sms.getString(0));
        assertEquals(MMSSMSUtils.getOrCreateThreadId(SENDER), sms.getLong(1));
        assertEquals(0, query("content://mms").getCount());
        assertNotNull(shadowOf(notifications).getNotification("sms", (int) sms.getLong(1)));
    }

    @Test
    public void failedDownloadOffersRetryWhichFetchesIt() throws Exception {
        byte[] jpeg = jpeg();
        String text = uploaded(jpeg);
        // The site cannot be reached: nothing listens on its port.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        System.setProperty(UriHelper.SITE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        receive(text);

        assertEquals(0, query("content://mms").getCount());
        Notification failed = shadowOf(notifications).getNotification("media_sms_receive_failure", 1);
        // The failure notification, tagged media_sms_receive_failure with id 1, has two actions,
        // and the test sends the first one as the retry.
        assertEquals(2, failed.actions.length);

        System.setProperty(UriHelper.SITE_URL_PROPERTY, server.url());
        failed.actions[0].actionIntent.send();
        runStartedService();

        assertPictureMessageStored(jpeg);
        assertNull(shadowOf(notifications).getNotification("media_sms_receive_failure", 1));
    }
}

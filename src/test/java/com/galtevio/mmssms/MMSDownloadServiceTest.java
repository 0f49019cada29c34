/*
 * Runs MMS receiving through a simulated network. The other phone's captioned photo goes to the
 * MMSC, the push it produces is broadcast to this phone, and the download service the receiver
 * started fetches the message. The connectivity shadow's startResult is set before the push, and
 * the failure test changes it between the first attempt and the retry. Checks poll the provider,
 * the failure database and the notifications until they match.
 */
package com.galtevio.mmssms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galtevio.google.android.mms.pdu.EncodedStringValue;
import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.host.SmsHost;
import com.galtevio.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMmsConnectivityManager.class)
public class MMSDownloadServiceTest {
    private static final String SENDER = "+15550004444";
    /**
     * Built once for the class: an 8 by 8 RGB image encoded with ImageIO, whose bytes must come
     * back unchanged from the stored part.
     */
    private static final byte[] JPEG = jpeg();

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            // An encoding failure is rethrown as an AssertionError, so class setup fails instead
            // of tests running without image bytes.
            throw new AssertionError(e);
        }
    }

    private MmsNetwork network;

    @Before
    public void setUp() throws Exception {
        network = new MmsNetwork();
    }

    @After
    public void tearDown() {
        // Each test makes a new network in setUp, so its MMSC is stopped afterwards.
        network.mmsc.stop();
    }

    /**
     * The other phone's photo with a caption reaches the MMSC, which pushes its notification to
     * this phone; the receiver starts the download, which the test runs.
     */
    private void pushMessageFromOtherPhone() throws Exception {
        SendReq sent = MMSPduBuilder.createCaptionedImage(new String[] { MmsNetwork.OWN_NUMBER }, "Hello",
                new MMSPduBuilder.ImageData(JPEG, "image/jpeg"), MMSPduBuilder.SendRequestType.MMS);
        sent.setFrom(new EncodedStringValue(SENDER));
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", network.mmsc.deliver(sent));
        // Robolectric registers a manifest receiver with its actions only: add the MMS type of
        // its filters.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) network.context).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof MMSBroadcastReceiver) {
                wrapper.intentFilter.addDataType("application/vnd.wap.mms-message");
            }
        }
        // The broadcast asks for no permission. Idling the main looper runs the receiver, which
        // starts the download service.
        network.context.sendOrderedBroadcast(push, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        startService(shadowOf((Application) network.context).getNextStartedService());
    }

    private static void startService(Intent intent) {
        // Unlike the media SMS helpers, this does not wait for the service to stop, so callers
        // poll for results.
        Robolectric.buildService(MMSDownloadService.class, intent).create().startCommand(0, 1);
    }

    private void waitForInbox() throws Exception {
        MmsNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String[] row = SmsHost.lastMms(network.context, "msg_box");
                // row is null while no MMS is stored; the wait ends when the newest row has
                // msg_box 1.
                return row != null && "1".equals(row[0]);
            }
        });
    }

    @Test
    public void pushedMessageIsDownloadedIntoTheSendersThread() throws Exception {
        pushMessageFromOtherPhone();
        waitForInbox();

        String[] row = SmsHost.lastMms(network.context, "_id", "thread_id");
        assertEquals(String.valueOf(MMSSMSUtils.getOrCreateThreadId(SENDER)), row[1]);
        Cursor parts = network.context.getContentResolver().query(Uri.parse("content://mms/" + row[0] + "/part"),
                new String[] { "_id", "ct", "text" }, "ct != ?", new String[] { "application/smil" }, "_id");
        parts.moveToFirst();
        assertEquals("image/jpeg", parts.getString(1));
        InputStream in = network.context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + parts.getLong(0)));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        IOUtils.copy(in, image, 8192);
        in.close();
        assertArrayEquals(JPEG, image.toByteArray());
        parts.moveToNext();
        assertEquals("Hello", parts.getString(2));
        parts.close();
        NotificationManager manager = (NotificationManager) network.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void failedDownloadOffersRetryWhichDownloadsIt() throws Exception {
        // With 3, the test expects the first download to end in a failure record; 0 below lets the
        // retry go through.
        ShadowMmsConnectivityManager.startResult = 3;
        pushMessageFromOtherPhone();
        final NotificationManager manager = (NotificationManager) network.context.getSystemService(Context.NOTIFICATION_SERVICE);
        final MMSFailureDatabase failures = MMSFailureDatabase.getInstance(network.context);
        MmsNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The record and its notification are polled together, and the notification uses
                // the record's id under the receive_failure tag.
                return failures.getAll().size() == 1
                        && shadowOf(manager).getNotification("receive_failure", (int) failures.getAll().get(0).id) != null;
            }
        });
        assertEquals(SENDER, failures.getAll().get(0).sender);
        final int id = (int) failures.getAll().get(0).id;
        Notification failure = shadowOf(manager).getNotification("receive_failure", id);
        assertEquals("Retry", failure.actions[0].title.toString());

        ShadowMmsConnectivityManager.startResult = 0;
        // The intent saved in the Retry action is started directly as the service, not sent.
        startService(shadowOf(failure.actions[0].actionIntent).getSavedIntent());

        waitForInbox();
        MmsNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // After a successful retry, the failure record is gone and its notification
                // cancelled.
                return failures.getAll().isEmpty() && shadowOf(manager).getNotification("receive_failure", id) == null;
            }
        });
    }
}

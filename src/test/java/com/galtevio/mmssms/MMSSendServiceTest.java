/*
 * Sends MMS through MMSSendService against the MMSC, SMS/MMS provider and connected MMS network
 * that MmsNetwork sets up, then checks the stored row and what the MMSC received. Each test builds
 * an intent with getSendText or getSendImage and runs it through send. It then uses waitForBox to
 * poll the provider until the latest MMS reaches the expected msg_box.
 * ShadowMmsConnectivityManager.startResult, reset to 0 by MmsNetwork, decides whether the MMS APN
 * comes up.
 */
package com.galtevio.mmssms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galtevio.google.android.mms.pdu.SendReq;
import com.galtevio.host.SmsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMmsConnectivityManager.class)
public class MMSSendServiceTest {
    /**
     * Built fresh for each test; its constructor starts the MMSC, which is why tearDown stops it.
     */
    private MmsNetwork network;

    @Before
    public void setUp() throws Exception {
        network = new MmsNetwork();
    }

    @After
    public void tearDown() {
        network.mmsc.stop();
    }

    private void send(Intent intent) {
        // Creates the service and starts it once with the intent; the sending then happens in the
        // background, hence the polling that follows each call.
        Robolectric.buildService(MMSSendService.class, intent).create().startCommand(0, 1);
    }

    private void waitForBox(final String box) throws Exception {
        MmsNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String[] row = SmsHost.lastMms(network.context, "msg_box", "m_id");
                // Box 2 is the sent box in Android's Telephony columns. For it the row must also
                // carry an m_id, so a sent row only counts once the MMSC's message id has been
                // stored, not merely once the box changes.
                return row != null && box.equals(row[0]) && (!box.equals("2") || row[1] != null);
            }
        });
    }

    @Test
    public void groupTextIsSentAndKeepsTheMessageId() throws Exception {
        send(MMSSendService.getSendText(network.context, "Hi all", new String[] { "+15550002222", "+15550003333" }));

        waitForBox("2");
        SendReq received = network.mmsc.getReceived().get(0);
        assertEquals(2, received.getTo().length);
        assertEquals(MmsNetwork.OWN_NUMBER, received.getFrom().getString());
        // The text is read from part index 1 of the body the MMSC received, decoded as UTF-8.
        assertEquals("Hi all", new String(received.getBody().getPart(1).getData(), "UTF-8"));
        assertEquals("M1", SmsHost.lastMms(network.context, "m_id")[0]);
        // The row's thread id must match the one getOrCreateThreadId gives for the same two
        // recipients, so a group text lands in one shared thread.
        assertEquals(String.valueOf(MMSSMSUtils.getOrCreateThreadId(new String[] { "+15550002222", "+15550003333" })),
                SmsHost.lastMms(network.context, "thread_id")[0]);
    }

    @Test
    public void photoTheMmscRefusesIsLeftFailed() throws Exception {
        File image = new File(network.context.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(image);
        // A real 40x30 PNG is written so that the image send has a file to read; the MMSC refuses
        // the message for the recipient "nobody".
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        send(MMSSendService.getSendImage(network.context, Uri.fromFile(image), "Look", new String[] { "nobody" }));

        waitForBox("5");
        // The MMSC's response status is stored on the row, and the refused message is not kept
        // among the received ones.
        assertEquals("227", SmsHost.lastMms(network.context, "resp_st")[0]);
        assertEquals(0, network.mmsc.getReceived().size());
    }

    @Test
    public void messageSentWithNoMmsApnIsLeftFailed() throws Exception {
        // Stopping the MMSC before the send makes the message end in box 5 rather than leaving the
        // wait to time out.
        network.mmsc.stop();
        send(MMSSendService.getSendText(network.context, "Hi", new String[] { "+15550002222" }));

        waitForBox("5");
    }

    @Test
    public void failedMessageIsResent() throws Exception {
        // A start result of 3 makes the first attempt end in box 5, giving a failed row to resend.
        ShadowMmsConnectivityManager.startResult = 3;
        send(MMSSendService.getSendText(network.context, "Later", new String[] { "+15550002222" }));
        waitForBox("5");

        ShadowMmsConnectivityManager.startResult = 0;
        String[] failed = SmsHost.lastMms(network.context, "_id", "thread_id");
        // Rebuilds the failed message from its row id and thread id; resend only starts a service.
        // The next line takes that started intent and runs it through send, now with start result
        // 0.
        new MMSMessage(network.context, Long.parseLong(failed[0]), 5, true, 0, Long.parseLong(failed[1]), null)
                .resend(network.context);
        // The resent message reaches box 2 and the MMSC's first received message carries the
        // original text.
        send(shadowOf((Application) network.context).getNextStartedService());

        waitForBox("2");
        assertEquals("Later", new String(network.mmsc.getReceived().get(0).getBody().getPart(1).getData(), "UTF-8"));
    }
}

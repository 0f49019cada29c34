/*
 * Tests PduPersister against the provider from SmsHost.installProvider: a captioned image is
 * persisted, read back as a row, loaded and composed again for resending. A second test watches
 * provider notifications and checks that no message ever shows in its thread without its parts.
 */
package com.galtevio.google.android.mms.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.galtevio.android.provider.Telephony;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSPduBuilder;
import com.galtevio.mmssms.MMSSMSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PduPersisterTest {

    /**
     * The resend path: a stored send request loads back with its transaction id, its text as data
     * and its image behind a data URI, which the composer reads.
     */
    @Test
    public void persistedSendRequestLoadsBackAndComposesForResending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmsHost.installProvider();
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        // The built request holds three parts in order: SMIL, the image, then the caption text.
        SendReq request = MMSPduBuilder.createCaptionedImage(new String[] { "+15550002222" }, "Look",
                new MMSPduBuilder.ImageData(jpeg, "image/jpeg"), MMSPduBuilder.SendRequestType.MEDIA_SMS);
        PduPersister persister = PduPersister.getPduPersister(context);

        Uri uri = persister.persist(request, Telephony.Mms.Sent.CONTENT_URI, true, true, null);

        Cursor row = context.getContentResolver().query(uri, new String[] { "msg_box", "tr_id", "thread_id" }, null, null, null);
        assertNotNull(row);
        row.moveToFirst();
        // The row records box 2, the request's transaction id and the thread of the recipient's
        // number.
        assertEquals(2, row.getInt(0));
        assertEquals(new String(request.getTransactionId()), row.getString(1));
        assertEquals(MMSSMSUtils.getOrCreateThreadId("+15550002222"), row.getLong(2));
        row.close();

        SendReq loaded = (SendReq) persister.load(uri);
        assertEquals("+15550002222", loaded.getTo()[0].getString());
        assertArrayEquals(request.getTransactionId(), loaded.getTransactionId());
        // The loaded parts keep their order, so the caption is part 2.
        assertEquals(3, loaded.getBody().getPartsNum());
        assertEquals("Look", new String(loaded.getBody().getPart(2).getData(), "UTF-8"));
        // The image loads as a URI pointing at the part rather than as bytes.
        assertNotNull(loaded.getBody().getPart(1).getDataUri());

        // The composer is given a context so it can read the image through its data URI; the
        // result carries the original JPEG bytes.
        SendReq resent = (SendReq) new PduParser(new PduComposer(context, loaded).make()).parse();
        assertEquals("application/smil", new String(resent.getBody().getPart(0).getContentType()));
        assertArrayEquals(jpeg, resent.getBody().getPart(1).getData());
        assertEquals("Look", new String(resent.getBody().getPart(2).getData(), "UTF-8"));
    }

    /**
     * Every write notifies content://mms-sms/, and a chat reloading then must find each message of
     * its thread with its parts (a tap without its part crashed the chat loader).
     */
    @Test
    public void messageJoinsItsThreadOnlyWithItsParts() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        SmsHost.installProvider();
        final long threadId = MMSSMSUtils.getOrCreateThreadId("+15550003333");
        final List<Long> messagesWithoutParts = new ArrayList<Long>();
        context.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        Cursor messages = context.getContentResolver().query(
                                Uri.parse("content://mms-sms/conversations/" + threadId), new String[] { "_id" },
                                null, null, null);
                        // Each message id listed for the thread is checked for part rows; any with
                        // none is recorded.
                        while (messages.moveToNext()) {
                            Cursor parts = context.getContentResolver().query(
                                    Uri.parse("content://mms/" + messages.getLong(0) + "/part"), null, null, null, null);
                            if (parts.getCount() == 0) {
                                messagesWithoutParts.add(messages.getLong(0));
                            }
                            parts.close();
                        }
                        messages.close();
                    }
                });
        // A TAP request holding one image part.
        SendReq tap = MMSPduBuilder.createImage(new String[] { "+15550003333" },
                new MMSPduBuilder.ImageData(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 }, "image/jpeg"),
                MMSPduBuilder.SendRequestType.TAP);

        PduPersister.getPduPersister(context).persist(tap, Telephony.Mms.Sent.CONTENT_URI, true, true, null);

        assertTrue("messages shown without parts: " + messagesWithoutParts, messagesWithoutParts.isEmpty());
        Cursor messages = context.getContentResolver().query(
                Uri.parse("content://mms-sms/conversations/" + threadId), null, null, null, null);
        // After the persist the thread lists exactly one message.
        assertEquals(1, messages.getCount());
        messages.close();
    }
}

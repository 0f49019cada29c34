package com.galtevio.mediasms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.galtevio.CurrentInstall;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.location.RawLocation;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The link path between two phones: what Uploader posts, Downloader fetches back through the link
 * that the SMS text holds.
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private final StringBuilder outcome = new StringBuilder();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        CurrentInstall.saveInstallId(context,
                server.installs.register(CurrentInstall.getOrCreateSecret(context), null).id);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadedPictureComesBackThroughTheLinkOfItsSmsText() {
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, 45, (byte) 0xFF, (byte) 0xD9 };
        new Uploader(context).upload("image/jpeg", new ByteArrayInputStream(jpeg), false, "Look",
                new RawLocation(52.52, 13.405), "Berlin", Collections.<String>emptySet(), new Uploader.Callback() {
            @Override
            public void onSuccess(String smsText, String ottMessageId, Set<String> ottRecipients) {
                outcome.append(smsText);
                assertTrue(ottRecipients.isEmpty());
            }

            @Override
            public void onFailure() {
                outcome.append("failure");
            }
        });
        Await.until(() -> outcome.length() > 0);
        String smsText = outcome.toString();
        assertTrue(smsText, smsText.startsWith("Look\nBerlin\nhttps://site-one.example/a/"));

        Uri link = MediaSms.findUri(context, smsText);
        final Object[] got = new Object[5];
        new Downloader(context).download(link.toString(), CurrentInstall.getInstallId(context), new RecordingCallback() {
            @Override
            public void onSuccess(byte[] imageData, String contentType, boolean isTap, String caption, RawLocation location) {
                got[0] = imageData;
                got[1] = contentType;
                got[2] = isTap;
                got[3] = caption;
                got[4] = location;
                super.onSuccess(imageData, contentType, isTap, caption, location);
            }
        });
        Await.until(() -> outcome.length() > smsText.length());
        assertEquals(smsText + "success", outcome.toString());
        assertArrayEquals(jpeg, (byte[]) got[0]);
        assertEquals("image/jpeg", got[1]);
        assertEquals(false, got[2]);
        assertEquals("Look", got[3]);
        assertEquals(52.52, ((RawLocation) got[4]).latitude, 0);
        assertEquals(13.405, ((RawLocation) got[4]).longitude, 0);
    }

    @Test
    public void linkTheSiteDidNotIssueIsSavedAsSms() {
        new Downloader(context).download("https://site-one.example/a/unknown", null, new RecordingCallback());
        Await.until(() -> outcome.length() > 0);
        assertEquals("sms", outcome.toString());
    }

    @Test
    public void uploadTheSiteRefusesFails() {
        CurrentInstall.saveInstallId(context, "an install the site does not know");
        new Uploader(context).upload(null, null, false, "Here", new RawLocation(1, 2), null,
                Collections.<String>emptySet(), new Uploader.Callback() {
            @Override
            public void onSuccess(String smsText, String ottMessageId, Set<String> ottRecipients) {
                outcome.append("success");
            }

            @Override
            public void onFailure() {
                outcome.append("failure");
            }
        });
        Await.until(() -> outcome.length() > 0);
        assertEquals("failure", outcome.toString());
    }

    private class RecordingCallback implements Downloader.Callback {
        @Override
        public void onSuccess(byte[] imageData, String contentType, boolean isTap, String caption, RawLocation location) {
            outcome.append("success");
        }

        @Override
        public void onSaveAsSms() {
            outcome.append("sms");
        }

        @Override
        public void onFailure() {
            outcome.append("failure");
        }
    }
}

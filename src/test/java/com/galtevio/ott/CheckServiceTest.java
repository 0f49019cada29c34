/*
 * Runs the whole inbound path for in-app messages against a local BackendServer. The friend sends
 * a text and a captioned JPEG, and Phone.checkMessages delivers the pushes and runs CheckService
 * until it stops itself. The test then reads the SMS and MMS providers and the notification
 * shadow, and asks both clients for their view of the server. Setup resets the per-process
 * singletons and installs the SMS host before the server starts and both numbers sign in; teardown
 * stops the server.
 */
package com.galtevio.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.SmsHost;
import com.galtevio.mmssms.MMSSMSUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckServiceTest {

    /**
     * ME signs in through the app with signInApp, FRIEND only as a plain server client, so
     * messages flow from FRIEND to the app.
     */
    private static final String ME = "+16502530000";
    private static final String FRIEND = "+16502530001";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private Client me;
    private Client friend;

    @Before
    public void signIn() throws Exception {
        // Must run first, so singletons left by an earlier test's application are not reused.
        Phone.newProcess();
        SmsHost.install(context);
        server = BackendServer.start();
        me = Client.signInApp(server, context, ME);
        friend = Client.signIn(server, FRIEND);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the first matching row's single column as a string, or null when nothing matches;
     * later rows are ignored, e.g. the body of the first SMS in the thread.
     */
    private String query(String uri, String column, String selection, String... args) {
        Cursor c = context.getContentResolver().query(Uri.parse(uri), new String[] { column }, selection, args, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void aPushFetchesStoresNotifiesAndAcknowledgesATextAndAPicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        friend.call("POST", "/api/ott_messages", "message_text", "hello", "recipient_phone_numbers[]", ME);
        // The caption and the is_tap flag travel as form fields beside the image bytes; the
        // recipients array in the answer confirms the server accepted ME.
        JSONObject upload = friend.upload("/api/media_sms", jpeg.toByteArray(), "image/jpeg", "content_type", "image/jpeg",
                "is_tap", "0", "caption", "Look", "recipient_phone_numbers[]", ME);
        assertEquals(ME, upload.getJSONArray("recipients").getString(0));

        // When this returns, CheckService has stopped itself, so everything it stored, showed and
        // acknowledged is already visible.
        Phone.checkMessages(server, context);

        // Both the SMS and the MMS are looked up under FRIEND's thread id.
        String thread = String.valueOf(MMSSMSUtils.getOrCreateThreadId(FRIEND));
        assertEquals("hello", query("content://sms/inbox", "body", "thread_id = ?", thread));
        String mms = query("content://mms/inbox", "_id", "thread_id = ?", thread);
        // MMS parts are told apart by content type: the text/plain part holds the caption and the
        // image/jpeg part proves the image was stored.
        assertEquals("Look", query("content://mms/" + mms + "/part", "text", "ct = ?", "text/plain"));
        assertEquals("image/jpeg", query("content://mms/" + mms + "/part", "ct", "ct = ?", "image/jpeg"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        // An empty message list for ME shows the check acknowledged both messages, so the server
        // no longer hands them out.
        assertEquals(0, me.call("GET", "/api/ott_messages").getJSONArray("messages").length());
        JSONArray receipts = friend.call("GET", "/api/ott_messages").getJSONArray("receipts");
        // One receipt per message sent; only the first's state and the second's recipient are
        // checked.
        assertEquals(2, receipts.length());
        assertEquals("delivered", receipts.getJSONObject(0).getString("state"));
        assertEquals(ME, receipts.getJSONObject(1).getString("recipient"));
    }
}

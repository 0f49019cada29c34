/*
 * Covers outgoing texts sent through SendTextService with a local BackendServer and the SMS
 * manager's shadow. A text to a signed-in number is carried by the server, and one the server
 * refuses falls back to SMS. Receipts picked up by a later message check either resend the text as
 * SMS or record a read. The send helper starts the service and finds the row it wrote to the sent
 * box. It then checks that the row is tracked in SendingMessages before the service stops and is
 * gone afterwards.
 */
package com.galtevio.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.host.SmsHost;
import com.galtevio.host.Started;
import com.galtevio.invite.Invite;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SendTextServiceTest {

    private static final String ME = "+16502530000";
    private static final String FRIEND = "+16502530001";
    /**
     * OTHER_FRIEND signs in only in the receipts test; STRANGER never signs in, which is what
     * makes the server refuse him.
     */
    private static final String OTHER_FRIEND = "+16502530002";
    private static final String STRANGER = "+16502530003";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private Client me;
    private Client friend;
    private ShadowSmsManager smsManager;

    @Before
    public void signIn() throws Exception {
        // Clears the per-process singletons so SendingMessages and SentMessages start empty for
        // each test.
        Phone.newProcess();
        SmsHost.install(context);
        // Taken before any send so every SMS fallback in the test is recorded on this shadow.
        smsManager = shadowOf(SmsManager.getDefault());
        server = BackendServer.start();
        me = Client.signInApp(server, context, ME);
        friend = Client.signIn(server, FRIEND);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sends the text through the service and returns its row once the server answered.
     */
    private DbMessage send(String text, String recipient) {
        context.startService(SendTextService.newIntent(context, text, recipient));
        // The intent is queued first; Started.run then gives the running service instance that the
        // test polls for its stop.
        final SendTextService service = Started.run(SendTextService.class);
        // The sent row is found by its body, so each test uses distinct texts such as "one" and
        // "two" to avoid matching an earlier row.
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/sent"), new String[] { "_id" },
                "body = ?", new String[] { text }, null);
        assertTrue(c.moveToFirst());
        // Built from the found row's _id; this is the value compared against SendingMessages and
        // SentMessages.
        DbMessage dbm = new DbMessage(true, c.getLong(0));
        c.close();
        assertTrue(SendingMessages.getInstance().containsMessage(dbm));
        // The service stops itself only after the server answered.
        Await.until(() -> shadowOf(service).isStoppedBySelf());
        // Once the service has stopped, the message must have left SendingMessages.
        assertFalse(SendingMessages.getInstance().containsMessage(dbm));
        return dbm;
    }

    private String lastSms() {
        // The SMS fallback happens after the service's server call, so this polls until a
        // multipart send is recorded. The result is the destination and the joined parts, e.g.
        // "+16502530003 hi".
        Await.until(() -> smsManager.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sms = smsManager.getLastSentMultipartTextMessageParams();
        return sms.getDestinationAddress() + " " + String.join("", sms.getParts());
    }

    @Test
    public void aTextToASignedInNumberGoesThroughTheServer() throws Exception {
        DbMessage dbm = send("hi", FRIEND);

        JSONObject message = friend.call("GET", "/api/ott_messages").getJSONArray("messages").getJSONObject(0);
        assertEquals("hi", message.getString("text"));
        assertEquals(ME, message.getString("from"));
        // SentMessages maps the server's message id plus the recipient back to the local row.
        assertEquals(dbm, SentMessages.getInstance(context).getDbMessage(message.getString("id"), FRIEND));
    }

    @Test
    public void aRecipientTheServerRefusesGetsTheTextAsSms() {
        send("hi", STRANGER);
        assertEquals(STRANGER + " hi", lastSms());
        // The refusal is also cached, so later sends know this number can't take in-app messages.
        assertFalse(Invite.cachedCanSendOttTo(context, STRANGER));
    }

    @Test
    public void failedReceiptsAreResentAsSmsAndDeliveredAndReadOnesRecorded() throws Exception {
        send("one", FRIEND);
        Client otherFriend = Client.signIn(server, OTHER_FRIEND);
        // Sent after the other friend signs in, so this text goes through the server as well.
        DbMessage toOtherFriend = send("two", OTHER_FRIEND);
        // The other friend's phone fetches, acknowledges and reads the text; the friend signs out.
        String id = otherFriend.call("GET", "/api/ott_messages").getJSONArray("messages").getJSONObject(0).getString("id");
        // The ack opts into read receipts with read_receipts=1, and the read call then marks the
        // message read.
        otherFriend.call("POST", "/api/ott_messages/ack", "message_ids[][]", id, "read_receipts", "1");
        otherFriend.call("POST", "/api/ott_messages/read", "message_ids[][]", id);
        friend.install.verifiedNumber = null;

        // Pushes for both the failed receipt and the read reach the app here.
        Phone.checkMessages(server, context);

        // The undeliverable "one" is resent to FRIEND as plain SMS.
        assertEquals(FRIEND + " one", lastSms());
        assertEquals(ContentUris.withAppendedId(Uri.parse("content://sms"), toOtherFriend.id),
                ReadReceiptDatabase.getInstance(context).getMostRecentlyRead(OTHER_FRIEND).getUri());
        JSONObject check = me.call("GET", "/api/ott_messages");
        // Both lists are empty for ME, so the check consumed every receipt and read.
        assertEquals(0, check.getJSONArray("receipts").length());
        assertEquals(0, check.getJSONArray("read").length());
        // After the read, the mapping from the server id to the local row is dropped.
        assertEquals(null, SentMessages.getInstance(context).getDbMessage(id, OTHER_FRIEND));
    }
}

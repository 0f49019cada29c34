/*
 * Tests of sending invites and checking eligibility against a local BackendServer. Before each
 * test, an SMS provider is created, the server is started, and this install is registered and
 * saved as the app's install. The sending test checks that a number belonging to a registered
 * member is skipped. It also checks that the others get texts with the server's invite link, and
 * that a second send to an already invited number reports none sent. The eligibility test checks
 * the status the server returns for each address, and that the same statuses are read back from
 * disk after the server stops.
 */
package com.galtevio.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galtevio.CurrentInstall;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Installs;
import com.galtevio.contacts.Address;
import com.galtevio.host.TelephonyProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private Installs.Install install;

    @Before
    public void startServer() throws Exception {
        Robolectric.buildContentProvider(TelephonyProvider.class).create("sms");
        server = BackendServer.start();
        install = server.installs.register(CurrentInstall.getOrCreateSecret(context), null);
        CurrentInstall.saveInstallId(context, install.id);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sendsTheServersInviteTextsBySmsAndEachNumberOnlyOnce() {
        // Another install with this verified number makes the first address a member, so only 3 -
        // 1 = 2 invites go out.
        server.installs.register("member's secret", null).verifiedNumber = "+16502530101";
        List<Address> addresses = Arrays.asList(new Address("+16502530101"), new Address("+16502530102"),
                new Address("+16502530103"));

        Invite.sendInvites(context, addresses, "test", new ToastingSendInvitesResultHandler(context));
        // Sending is asynchronous, so the test waits for the toast.
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("2 invites sent", ShadowToast.getTextOfLatestToast());

        // The texts are stored as sent messages on a background thread, then go out in batches.
        Map<String, String> texts = new HashMap<>();
        Await.until(() -> readSentTexts(texts) == 2);
        for (String number : new String[] {"+16502530102", "+16502530103"}) {
            // Each body must be the fixed invite sentence followed by a link whose path ends in
            // two word segments.
            assertTrue(texts.get(number), texts.get(number).matches(
                    "Chat with me for free on Hello: https://site-one\\.example/i/\\w+/\\w+"));
        }

        // Clears the last toast so the wait below sees only the toast from the second send.
        ShadowToast.reset();
        // Sends again to an address invited above, which must result in the none-sent toast.
        Invite.sendInvites(context, addresses.subList(1, 2), "test", new ToastingSendInvitesResultHandler(context));
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.invite_none_sent_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eligibilityComesFromTheServerAndIsKeptOnDisk() {
        server.installs.register("member's secret", null).verifiedNumber = "+16502530201";
        // Gives this install a verified number on the server and locally, and marks its secret as
        // uploaded, before the eligibility lookup runs.
        install.verifiedNumber = "+16502530200";
        CurrentInstall.saveVerifiedNumber(context, "+16502530200");
        CurrentInstall.setSecretUploaded(context);
        Address member = new Address("+16502530201");
        Address friend = new Address("+16502530202");
        List<Address> addresses = Arrays.asList(member, friend);

        final Map<Address, Invite.Status> answer = new HashMap<>();
        Invite.retrieveEligibility(context, addresses, new Invite.CheckEligibilityResultHandler() {
            @Override
            public void onEligibilityUpdated(Map<Address, Invite.Status> eligibility) {
                answer.putAll(eligibility);
            }
        });
        Await.until(() -> !answer.isEmpty());
        // The address registered by another install comes back as OTT, and the unknown one as
        // ELIGIBLE.
        assertEquals(Invite.Status.OTT, answer.get(member));
        assertEquals(Invite.Status.ELIGIBLE, answer.get(friend));

        // With the server stopped, the statuses can only come from what the lookup stored on disk.
        server.stop();
        assertEquals(answer, Invite.getDiskStatus(context, addresses));
    }

    /**
     * Maps each sent address to its body, so a later row for the same address replaces the earlier
     * one. Returns the number of distinct addresses.
     */
    private int readSentTexts(Map<String, String> texts) {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/sent"),
                new String[] {"address", "body"}, null, null, null)) {
            while (cursor.moveToNext()) {
                texts.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return texts.size();
    }
}

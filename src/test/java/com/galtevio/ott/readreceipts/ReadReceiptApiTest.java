/*
 * Checks how ReadReceiptApi's answer affects the stored verified number: a server refusal reports
 * failure and clears the number, while no network reports a network failure and keeps it. The send
 * helper runs a real HTTP client with no retries and blocks until one of the three callbacks has
 * set an answer. The second half stops the server, points the site URL at its old address and
 * removes the active network. Teardown copes with the server already being stopped and clears the
 * URL override.
 */
package com.galtevio.ott.readreceipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galtevio.CurrentInstall;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.backend.Client;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.UriHelper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadReceiptApiTest {

    private static final String ME = "+16502530000";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private Client me;

    @Before
    public void signIn() throws Exception {
        server = BackendServer.start();
        me = Client.signInApp(server, context, ME);
    }

    @After
    public void stopServer() {
        // The test nulls server after stopping it itself, so only a still-running server is
        // stopped here.
        if (server != null) {
            server.stop();
        }
        // Removes the override so later tests reach the default site.
        System.clearProperty(UriHelper.SITE_URL_PROPERTY);
    }

    /**
     * Sends the ids through the app's ReadReceiptApi and returns the callback that answered.
     */
    private String send(String id) {
        HelloAsyncHttpClient client = new HelloAsyncHttpClient(context);
        // No retries, so a single failed request answers at once.
        client.setMaxRetriesAndTimeout(0, 0);
        // Set from the client's callback and read by the polling thread, hence an AtomicReference.
        final AtomicReference<String> answer = new AtomicReference<>();
        new ReadReceiptApi(context, client).send(Collections.singletonList(id), new ReadReceiptApi.Callback() {
            @Override public void onSuccess() {
                answer.set("success");
            }
            @Override public void onFailure() {
                answer.set("failure");
            }
            @Override public void onNetworkFailure() {
                answer.set("network failure");
            }
        });
        // Each callback sets its own label, so the returned string tells which of the three fired.
        Await.until(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void aRefusalClearsTheVerifiedNumberAndAnOfflineFailureKeepsIt() {
        // The number was signed in on another install.
        me.install.verifiedNumber = null;
        // The refusal comes from the install having lost its number; id "1" need not name a real
        // message.
        assertEquals("failure", send("1"));
        assertNull(CurrentInstall.getVerifiedNumber(context));

        // Restores the number so the offline case can show that it is kept.
        CurrentInstall.saveVerifiedNumber(context, ME);
        // The server is gone and the network with it.
        String url = server.url();
        server.stop();
        server = null;
        System.setProperty(UriHelper.SITE_URL_PROPERTY, url);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("network failure", send("1"));
        assertEquals(ME, CurrentInstall.getVerifiedNumber(context));
    }
}

/*
 * Checks that MobileNetworkHelper does not call its listener at once when bringing up the MMS APN
 * answers 1. Instead it waits for a connectivity broadcast showing the MMS network connected.
 * runWithMobileNetwork records each callback in results. The test detects the waiting by counting
 * CONNECTIVITY_ACTION receivers, then marks the MMS network connected and broadcasts, and
 * idleUntil pumps the main looper until a callback arrives.
 */
package com.galtevio.mmssms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtevio.host.Mmsc;
import com.galtevio.host.TelephonyCarriersProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMmsConnectivityManager.class)
public class MobileNetworkHelperTest {
    private Mmsc mmsc;
    private Context context;
    /**
     * Callbacks in arrival order, so the final comparison with "[success]" also proves there was
     * exactly one success and no failure.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mmsc = Mmsc.start();
        Robolectric.buildContentProvider(TelephonyCarriersProvider.class).create("telephony");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    private void runWithMobileNetwork() {
        MobileNetworkHelper.runWithMobileNetworkEnabled(context, "127.0.0.1", new MobileNetworkHelper.Listener() {
            public void onSuccess() {
                results.add("success");
            }

            public void onFailure() {
                results.add("failure");
            }
        });
    }

    private void idleUntil(int count) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s; it returns without asserting, so the caller's
        // assertion reports a timeout.
        for (int i = 0; i < 250 && results.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startedApnSucceedsOnceTheMmsNetworkConnects() throws Exception {
        ShadowMmsConnectivityManager.startResult = 1;
        // Receivers already registered from the manifest; a larger count later means the helper
        // has registered its own receiver and is waiting.
        int manifestReceivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
        runWithMobileNetwork();
        // The helper waits for the MMS network to connect.
        for (int i = 0; i < 250 && shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size() == manifestReceivers; i++) {
            Thread.sleep(20);
        }
        // Runs any pending main-thread work so that a callback fired too early would be in results
        // before asserting that none came.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.size());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only now is the MMS network connected, which also makes the shadow's route request
        // succeed for the helper.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(1);

        assertEquals("[success]", results.toString());
    }
}

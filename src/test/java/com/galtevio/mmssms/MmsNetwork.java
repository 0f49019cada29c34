package com.galtevio.mmssms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galtevio.host.Mmsc;
import com.galtevio.host.SmsHost;
import com.galtevio.host.TelephonyCarriersProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/**
 * What an MMS job runs on: this phone (its number), the SMS/MMS provider, the carrier table, the
 * stand-in MMSC, and a mobile network whose MMS APN is up (ShadowMmsConnectivityManager).
 */
class MmsNetwork {
    static final String OWN_NUMBER = "+15550001111";

    final Context context = RuntimeEnvironment.getApplication();
    final Mmsc mmsc;

    MmsNetwork() throws Exception {
        mmsc = Mmsc.start();
        SmsHost.installProvider();
        Robolectric.buildContentProvider(TelephonyCarriersProvider.class).create("telephony");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(OWN_NUMBER);
        ShadowMmsConnectivityManager.startResult = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper while the background work and the MMSC answer, until the condition
     * holds (at most 10 s).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}

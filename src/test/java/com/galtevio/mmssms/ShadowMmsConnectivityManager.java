package com.galtevio.mmssms;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetAddress;

/**
 * What Robolectric's ConnectivityManager cannot do, done as the network would: bringing up the
 * MMS APN answers startResult, and a host route is granted while the MMS network is connected.
 */
@Implements(ConnectivityManager.class)
public class ShadowMmsConnectivityManager extends ShadowConnectivityManager {
    static int startResult;

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        return startResult;
    }

    @Implementation
    protected boolean requestRouteToHostAddress(int networkType, InetAddress hostAddress) {
        NetworkInfo info = getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        return info != null && info.isConnected();
    }
}

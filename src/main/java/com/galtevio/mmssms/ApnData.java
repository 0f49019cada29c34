package com.galtevio.mmssms;

import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * The MMS settings of an APN: the MMSC address, and the proxy that MMS traffic goes through, if
 * any.
 */
public class ApnData {
    /**
     * The port a proxy without one uses.
     */
    private static final int DEFAULT_PROXY_PORT = 80;

    private final String mmsc;
    private final String proxyHost;
    private final String proxyPort;

    ApnData(String mmsc, String proxyHost, String proxyPort) {
        this.mmsc = mmsc;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getMmsc() {
        return mmsc;
    }

    /**
     * Null when the APN has no MMS proxy. A port that is missing or not a number gives 80.
     */
    public HttpHost getProxy() {
        if (TextUtils.isEmpty(proxyHost)) {
            return null;
        }
        int port;
        try {
            port = Integer.parseInt(proxyPort);
        } catch (NumberFormatException e) {
            port = DEFAULT_PROXY_PORT;
        }
        return new HttpHost(proxyHost.trim(), port);
    }
}

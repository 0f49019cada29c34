/*
 * Routes traffic for one host over the device's MMS mobile network and reports success or failure
 * to a listener on the main thread. runWithMobileNetworkEnabled builds a helper, which arms a
 * 60-second timeout on the main handler and asks the system to start the MMS network feature on a
 * private background HandlerThread. If the feature is already active, route setup is queued at
 * once; if the request has only started, a connectivity receiver waits for the MMS network to
 * connect before queueing it. Route setup resolves the host (or the APN proxy) and asks
 * ConnectivityManager for a route to it. Every outcome, including the timeout, ends in shutdown.
 * Shutdown is guarded by the shutdown flag under the object's monitor, so the listener gets at
 * most one call and no background work runs after it.
 */
package com.galtevio.mmssms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galtevio.analytics.Event;
import com.galtevio.utils.CrashlyticsWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

public class MobileNetworkHelper {

    /**
     * Sixty seconds, counted from routeOverMobileNetwork. If nothing has called shutdown by then,
     * the timeout runnable reports failure.
     */
    private static final long TIMEOUT_MS = 60 * 1000;
    private static final String MMS_FEATURE = "enableMMS";

    /**
     * Return codes of startUsingNetworkFeature that the switch handles. Any other value is logged
     * with its code and treated as failure.
     */
    private static final int APN_ALREADY_ACTIVE = 0;
    private static final int APN_REQUEST_STARTED = 1;
    private static final String ERROR_TYPE_TIMEOUT = "timeout";
    private static final String ERROR_TYPE_START_USING_NETWORK = "startUsingNetwork";
    private static final String ERROR_TYPE_HOST_LOOKUP = "hostLookup";
    private static final String ERROR_TYPE_ENSURE_ROUTE = "ensureRoute";

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler;
    private final Handler backgroundHandler;
    private final String host;

    /**
     * Non-null only while the helper waits for the MMS network to connect. unregisterReceiver
     * clears it, so unregistering twice does nothing.
     */
    private ConnectivityReceiver connectivityReceiver;
    private final HandlerThread thread;
    /**
     * Read and written only under this object's monitor. Once it is true, background runnables,
     * receiver registration and route queueing all do nothing.
     */
    private boolean shutdown = false;

    /**
     * Returns false when there is no active network, as well as when the active network is not
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static void runWithMobileNetworkEnabled(Context context, String host, Listener listener) {
        MobileNetworkHelper mnh = new MobileNetworkHelper(context, host, listener);
        mnh.routeOverMobileNetwork();
    }

    /**
     * When the APN data has a proxy, the route is requested to the proxy's host name instead of
     * the given host.
     */
    private static String getHostToRoute(String host) {
        HttpHost proxy = ApnHelper.getApnData().getProxy();
        return proxy != null ? proxy.getHostName() : host;
    }

    /**
     * First calls requestRouteToHostAddress through reflection, which takes an InetAddress. If
     * that method is missing, throws, or returns false, it falls back to requestRouteToHost with
     * the address packed into an int. A missing method is logged only on API 14 and above.
     */
    private static boolean ensureRouteToHost(Context context, InetAddress address) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method requestRouteToIPv6Host = cm.getClass().getMethod(
                    "requestRouteToHostAddress", int.class, InetAddress.class);
            boolean success = (Boolean) requestRouteToIPv6Host.invoke(cm, ConnectivityManager.TYPE_MOBILE_MMS, address);
            if (success) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            if (Build.VERSION.SDK_INT >= 14) {
                CrashlyticsWrapper.logException(e);
            }
        } catch (IllegalAccessException e) {
            CrashlyticsWrapper.logException(e);
        } catch (IllegalArgumentException e) {
            CrashlyticsWrapper.logException(e);
        } catch (InvocationTargetException e) {
            CrashlyticsWrapper.logException(e);
        }
        return cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, getIPv4AddressInt(address));
    }

    /**
     * Swallows UnknownHostException and returns null. requestMobileRoute treats null as a
     * host-lookup error.
     */
    private static InetAddress lookupHost(String hostname) {
        InetAddress address = null;
        try {
            address = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
        }
        return address;
    }

    private static int getIPv4AddressInt(InetAddress address) {
        ByteBuffer bb = ByteBuffer.wrap(address.getAddress());
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * The host is resolved against the APN proxy once, here. The thread must be started before
     * getLooper so that backgroundHandler has a live looper, and that looper also receives the
     * connectivity broadcasts.
     */
    private MobileNetworkHelper(Context context, String host, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.host = getHostToRoute(host);
        thread = new HandlerThread(MobileNetworkHelper.class.getSimpleName());
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The timeout is posted before any work, so a stalled startUsingNetworkFeature or a missing
     * broadcast still ends in onFailure.
     */
    private void routeOverMobileNetwork() {
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                Event.logEvent("Mobile routing error", "type", ERROR_TYPE_TIMEOUT);
                shutdown(false);
            }
        }, TIMEOUT_MS);

        backgroundHandler.post(new BackgroundRunnable() {
            protected void runUnlessShutdown() {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                int result = connectivityManager.startUsingNetworkFeature(
                        ConnectivityManager.TYPE_MOBILE, MMS_FEATURE);
                // APN_ALREADY_ACTIVE goes straight to route setup. APN_REQUEST_STARTED waits for a
                // connectivity broadcast.
                switch (result) {
                    case APN_ALREADY_ACTIVE:
                        queueRoute();
                        break;
                    case APN_REQUEST_STARTED:
                        registerReceiver(connectivityManager);
                        break;
                    default:
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("type", ERROR_TYPE_START_USING_NETWORK);
                        params.put("code", Integer.toString(result));
                        Event.logEvent("Mobile routing error", params);
                        shutdown(false);
                }
            }
        });
    }

    /**
     * Checks shutdown under the lock so that a timeout that has already fired does not leave a
     * receiver registered. Passing backgroundHandler delivers onReceive on the helper's own
     * thread.
     */
    private synchronized void registerReceiver(ConnectivityManager connectivityManager) {
        if (!shutdown) {
            connectivityReceiver = new ConnectivityReceiver(connectivityManager);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter, null, backgroundHandler);
        }
    }

    /**
     * Sets shouldBeUnregistered before unregistering, so a broadcast already dispatched to this
     * receiver ignores itself. Both onReceive and shutdown call this method.
     */
    private synchronized void unregisterReceiver() {
        if (connectivityReceiver != null) {
            connectivityReceiver.shouldBeUnregistered = true;
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Only the first call has any effect. The order matters: the receiver is dropped, then the
     * pending runnables on both handlers (including the timeout) are removed, the thread is
     * stopped, and only then is the result posted. Posting last keeps removeCallbacksAndMessages
     * from discarding the listener call.
     */
    private synchronized void shutdown(final boolean success) {
        if (!shutdown) {
            shutdown = true;
            unregisterReceiver();
            mainHandler.removeCallbacksAndMessages(null);
            backgroundHandler.removeCallbacksAndMessages(null);
            thread.quit();
            mainHandler.post(new Runnable() {
                public void run() {
                    if (success) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Lookup and routing can block, so they run on the background thread. Their boolean result
     * goes straight into shutdown.
     */
    private synchronized void queueRoute() {
        if (!shutdown) {
            backgroundHandler.post(new BackgroundRunnable() {
                protected void runUnlessShutdown() {
                    shutdown(requestMobileRoute());
                }
            });
        }
    }

    /**
     * The flag is checked under the lock, but the body runs outside it, so slow network calls do
     * not hold the monitor. If a timeout arrives mid-body, the body's own later shutdown call is
     * ignored.
     */
    private abstract class BackgroundRunnable implements Runnable {
        public void run() {
            synchronized (MobileNetworkHelper.this) {
                if (shutdown) {
                    return;
                }
            }
            runUnlessShutdown();
        }

        protected abstract void runUnlessShutdown();
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        private final ConnectivityManager connectivityManager;
        private boolean shouldBeUnregistered;

        public ConnectivityReceiver(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (MobileNetworkHelper.this) {
                // Drops broadcasts that arrive after unregistering or shutdown, since one may
                // already be queued on the handler.
                if (shouldBeUnregistered || shutdown) return;
            }
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE_MMS);
            // Only a connected MMS network moves things on. Other connectivity changes leave the
            // receiver registered and waiting.
            if (networkInfo != null && networkInfo.isConnected()) {
                unregisterReceiver();
                queueRoute();
            }
        }
    }

    /**
     * Returns false, and logs the error type, when the host cannot be resolved or no route can be
     * obtained.
     */
    private boolean requestMobileRoute() {
        boolean success;
        InetAddress address = lookupHost(host);
        if (address == null) {
            Event.logEvent("Mobile routing error", "type", ERROR_TYPE_HOST_LOOKUP);
            success = false;
        } else {
            success = ensureRouteToHost(context, address);
            if (!success) {
                Event.logEvent("Mobile routing error", "type", ERROR_TYPE_ENSURE_ROUTE);
            }
        }
        return success;
    }

    public interface Listener {
        void onSuccess();
        void onFailure();
    }
}

/*
 * Wraps the in-app billing service of the com.android.vending package for the donation screen. The
 * constructor binds the service, or reports a start failure at once when no service resolves. Once
 * connected, a background task queries SKU details and hands a sku-to-price map to the start
 * listener on the UI thread. getDonatePendingIntent asks the connected service for a buy intent,
 * and handleActivityResult interprets the purchase result for the donate listener and analytics.
 * destroy marks the helper dead, unbinds and cancels the query; a connection that arrives after
 * destroy unbinds itself.
 */
package com.galtevio.donate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.galtevio.analytics.Event;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateHelper {

    /**
     * Service action and package, used both to find the billing service and to bind it.
     */
    private static final String BILLING_PACKAGE = "com.android.vending";
    private static final String BILLING_SERVICE =
            "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Bundle keys and JSON field names used in the billing API's requests and responses.
     */
    private static final String BILLING_DETAILS_LIST = "DETAILS_LIST";
    private static final String BILLING_PRODUCTID = "productId";
    private static final String BILLING_PRICE = "price";
    private static final String BILLING_RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BILLING_BUY_INTENT = "BUY_INTENT";
    private static final String BILLING_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String BILLING_ITEM_ID_LIST = "ITEM_ID_LIST";

    private static final int BILLING_API_VERSION = 3;
    /**
     * Result code 0 means success. Code 6 is what getResponseCode returns for a value of
     * unexpected type.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    interface OnDonateListener {
        void onSuccess();
        void onFailure();
    }

    interface OnStartListener {
        void onSuccess(Map<String, String> prices);
        void onFailure();
    }

    private final Context context;
    private final ArrayList<String> skus;
    private final String billingType;
    private final OnStartListener startListener;
    private final OnDonateListener donateListener;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, destroy skips unbindService.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The connection can arrive after destroy, for example when the screen closed while
            // binding was pending. destroy saw no service then, so the binding is released here
            // instead.
            if (isDestroyed) {
                context.unbindService(serviceConnection);
                return;
            }

            billingService = IInAppBillingService.Stub.asInterface(service);
            // The remote details query runs off the UI thread; its result is delivered in
            // onPostExecute.
            pricesTask = new CancelableAsyncTask<Void, Void, Map<String, String>>() {
                @Override
                protected Map<String, String> doInBackground(Void... params) {
                    Bundle query = new Bundle();
                    query.putStringArrayList(BILLING_ITEM_ID_LIST, skus);
                    Bundle details;
                    try {
                        details = billingService.getSkuDetails(BILLING_API_VERSION,
                                context.getPackageName(), billingType, query);
                    } catch (RemoteException e) {
                        CrashlyticsWrapper.logException(e);
                        return null;
                    }

                    // A missing code counts as OK, so a bundle without RESPONSE_CODE still has its
                    // details list read.
                    int response = getResponseCode(details.get(BILLING_RESPONSE_CODE));
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        Map<String, String> prices = new HashMap<String, String>();
                        ArrayList<String> detailsList =
                                details.getStringArrayList(BILLING_DETAILS_LIST);
                        // Each entry is a JSON string. One malformed entry discards the whole
                        // result instead of returning a partial map.
                        for (String detail : detailsList) {
                            try {
                                JSONObject json = new JSONObject(detail);
                                String sku = json.getString(BILLING_PRODUCTID);
                                String price = json.getString(BILLING_PRICE);
                                prices.put(sku, price);
                            } catch (JSONException e) {
                                CrashlyticsWrapper.logException(e);
                                return null;
                            }
                        }
                        return prices;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Map<String, String> prices) {
                    // Null covers remote, JSON and non-OK failures. An empty map, as when the
                    // store knows none of the SKUs, also counts as failure.
                    if (prices == null || prices.isEmpty()) {
                        startListener.onFailure();
                    } else {
                        startListener.onSuccess(prices);
                    }
                    pricesTask = null;
                }
            }.executeInParallel();
        }
    };

    private IInAppBillingService billingService;
    /**
     * Set by destroy and read in onServiceConnected, so that a late connection is unbound.
     */
    private boolean isDestroyed = false;
    /**
     * Running price query. It is cleared on completion, so destroy only cancels a live query.
     */
    private CancelableAsyncTask<Void, Void, Map<String, String>> pricesTask;

    /**
     * Only checks that some service answers the billing action in that package; nothing is bound.
     */
    public static boolean hasBillingService(Context context) {
        return getBillingIntent(context) != null;
    }

    private static Intent getBillingIntent(Context context) {
        Intent serviceIntent = new Intent(BILLING_SERVICE);
        serviceIntent.setPackage(BILLING_PACKAGE);
        List<ResolveInfo> services =
                context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // Returns the same intent that is used for binding, or null when the package manager finds
        // no matching service.
        return (services == null || services.isEmpty()) ? null : serviceIntent;
    }

    DonateHelper(
            Context context,
            ArrayList<String> skus,
            String billingType,
            OnStartListener startListener,
            OnDonateListener donateListener) {
        this.context = context;
        this.skus = skus;
        this.billingType = billingType;
        this.startListener = startListener;
        this.donateListener = donateListener;

        // Binding is asynchronous, and prices arrive later through serviceConnection. With no
        // billing service, the start listener fails synchronously, inside this constructor.
        Intent billingIntent = getBillingIntent(context);
        if (billingIntent != null) {
            context.bindService(billingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            startListener.onFailure();
        }
    }

    /**
     * Every exception thrown here is logged and reported as a donate failure, and the method
     * returns null. This includes a RemoteException and a call made before the service connected.
     */
    PendingIntent getDonatePendingIntent(String sku) {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(BILLING_API_VERSION,
                    context.getPackageName(), sku, billingType, null);
            int response = getResponseCode(buyIntentBundle.get(BILLING_RESPONSE_CODE));
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return (PendingIntent) buyIntentBundle.getParcelable(BILLING_BUY_INTENT);
            } else {
                donateListener.onFailure();
            }
        } catch (Exception e) {
            CrashlyticsWrapper.logException(e);
            donateListener.onFailure();
        }
        return null;
    }

    /**
     * Success needs both RESULT_OK and an OK response code. RESULT_OK with another code, such as
     * 1, fails and logs "1". A user cancel is silent, and any other result code fails.
     */
    void handleActivityResult(int resultCode, Intent data) {
        if (data == null) {
            donateListener.onFailure();
            return;
        }

        Bundle extras = data.getExtras();
        int response = getResponseCode(extras.get(BILLING_RESPONSE_CODE));
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            donateListener.onSuccess();
            // The purchase data only feeds analytics. A missing or malformed payload does not undo
            // the success already reported.
            String purchaseData = extras.getString(BILLING_INAPP_PURCHASE_DATA);
            if (purchaseData != null) {
                try {
                    JSONObject json = new JSONObject(purchaseData);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sku", json.optString(BILLING_PRODUCTID));
                    Event.logEvent("Donate purchase successful", params);
                } catch (JSONException e) {
                    CrashlyticsWrapper.logException(e);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            donateListener.onFailure();
            Map<String, String> params = new HashMap<String, String>();
            params.put("code", String.valueOf(response));
            Event.logEvent("Donate purchase failed", params);
        } else if (resultCode != Activity.RESULT_CANCELED) {
            donateListener.onFailure();
            Event.logEvent("Donate request failed");
        }
    }

    /**
     * Unbinds only when connected. A bind still pending is released later in onServiceConnected,
     * through isDestroyed.
     */
    void destroy() {
        isDestroyed = true;
        if (billingService != null) {
            context.unbindService(serviceConnection);
        }
        if (pricesTask != null) {
            pricesTask.cancel(true);
        }
    }

    // A missing response code counts as OK; an unexpected type counts as an error
    private int getResponseCode(Object value) {
        if (value == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (int) ((Long) value).longValue();
        } else {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
    }

}

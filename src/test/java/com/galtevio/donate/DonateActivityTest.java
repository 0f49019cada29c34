/*
 * Robolectric tests of the donate screen and notification against an in-app billing service. setUp
 * makes the store's billing bind intent resolve to a store package, and each screen test then
 * binds either a bare billing Stub or PricingStore as that service. In the tests, a store with
 * nothing to sell leaves the error view and no buttons, while PricingStore yields two priced
 * buttons. Only a purchase returned with RESULT_OK and response code 0 sets PREF_DONATE_PURCHASED.
 * The notification test checks when DonateNotification shows an offer. close() tears down the
 * screen only when a test built one.
 */
package com.galtevio.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.galtevio.R;
import com.galtevio.backend.Await;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that open the screen, so it stays null in the notification test and
     * close() skips it.
     */
    private ActivityController<DonateActivity> screen;

    @Before
    public void setUp() {
        // The store app with its billing service.
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Matches the action and package of the billing bind, so resolving that intent finds the
        // store registered above.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, store);
    }

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theStandInStoreSellsNothing() {
        // A Stub that overrides nothing; the screen ends on its error view with no donate buttons.
        bindStore(new IInAppBillingService.Stub());
        // Assigned inline so close() can end the activity after the test.
        DonateActivity activity = (screen = Robolectric.buildActivity(DonateActivity.class).setup()).get();

        // Billing answers arrive after setup, so the test waits for the error view to show.
        Await.until(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.donate_buttons)).getChildCount());
    }

    @Test
    public void showsThePricesAndStaysUnpaidUntilAPurchaseIsConfirmed() throws Exception {
        bindStore(new PricingStore());
        DonateActivity activity = (screen = Robolectric.buildActivity(DonateActivity.class).setup()).get();

        // PricingStore prices the subscriptions in the order they are asked about: $1.99 for the
        // first, $2.99 for the second.
        Await.until(() -> activity.findViewById(R.id.donate).getVisibility() == View.VISIBLE);
        ViewGroup buttons = activity.findViewById(R.id.donate_buttons);
        assertEquals(2, buttons.getChildCount());
        assertEquals("$1.99 a month", ((TextView) buttons.getChildAt(0).findViewById(R.id.price)).getText().toString());
        assertEquals("$2.99 a month", ((TextView) buttons.getChildAt(1).findViewById(R.id.price)).getText().toString());

        // Cancelled, then answered with an error code: still unpaid.
        buy(activity, buttons, Activity.RESULT_CANCELED, null);
        buy(activity, buttons, Activity.RESULT_OK, purchase(6));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DonateActivity.PREF_DONATE_PURCHASED, false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.donate).getVisibility());

        // Response code 0 with RESULT_OK sets the purchased preference and shows the thank-you
        // view.
        buy(activity, buttons, Activity.RESULT_OK, purchase(0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DonateActivity.PREF_DONATE_PURCHASED, false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thank_you).getVisibility());
    }

    @Test
    public void theNotificationOffersDonatingFiveWeeksAfterTheWelcomeThenEveryThreeMonths() {
        // 36 days ago is past five weeks (35 days); the final 1000L makes the product long, since
        // 3,110,400,000 ms would overflow an int.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("welcome_modal_dismissed_time", System.currentTimeMillis() - 36 * 24 * 3600 * 1000L).commit();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        // The first try posts a notification tagged "donate_notification" with id 0, whose content
        // intent opens DonateActivity.
        DonateNotification.tryToShowNotification(context);
        Intent open = shadowOf(shadowOf(notifications).getNotification("donate_notification", 0).contentIntent).getSavedIntent();
        assertEquals(DonateActivity.class.getName(), open.getComponent().getClassName());
        // After the first one is cleared, an immediate second try posts nothing, as the next offer
        // is not yet due.
        notifications.cancelAll();
        DonateNotification.tryToShowNotification(context);
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Makes bindService to the store's billing component hand back the given stub as its binder.
     */
    private void bindStore(IInAppBillingService.Stub store) {
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    /**
     * Clicks the first (cheapest) button, takes the intent sender it started, and feeds the given
     * result back under that request's code.
     */
    private static void buy(DonateActivity activity, ViewGroup buttons, int resultCode, Intent result) {
        buttons.getChildAt(0).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, result);
    }

    /**
     * A purchase answer for donate_monthly_small carrying the given response code, where 0 means
     * success and anything else fails.
     */
    private static Intent purchase(int responseCode) {
        return new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"donate_monthly_small\"}");
    }

    /**
     * A store that prices each subscription asked about and offers to buy it.
     */
    private class PricingStore extends IInAppBillingService.Stub {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                // details.size() is read before each add, so the first SKU gets $1.99 and the
                // second $2.99.
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"$" + (details.size() + 1) + ".99\"}");
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            // A buy answer with response code 0 and an immutable PendingIntent for the BUY action
            // that carries the SKU.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                    new Intent("com.android.vending.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }
}

/*
 * Shows a donation screen with one in-app subscription button for each entry in a bundled XML
 * resource, priced by the store's billing service. onCreate shows a thank-you view when a purchase
 * flag is stored. Otherwise it runs a background task that fills the subscription map from the XML
 * and then, on the UI thread, starts a DonateHelper whose start callback inflates one row per
 * subscription. Tapping a row asks the helper for a purchase PendingIntent and launches it. The
 * result returns through onActivityResult to the helper, whose donate callback stores the purchase
 * flag; onDestroy releases the helper and cancels the load task.
 */
package com.galtevio.donate;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.IOUtils;
import com.galtevio.utils.ListenableScrollView;
import com.galtevio.utils.ThemeUtils;
import com.galtevio.utils.TransitionUtils;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DonateActivity extends BaseFragmentActivity {

    /**
     * Preference key for the purchased flag. DonateNotification also reads it and stops posting
     * reminders once it is set.
     */
    static final String PREF_DONATE_PURCHASED = "donate_purchased";

    /**
     * Intent action that marks launches coming from the donate notification, so those clicks can
     * be counted. It is built from this class's package name.
     */
    static final String ACTION_DONATE_NOTIF =
            DonateActivity.class.getPackage().getName() + ".donate_notification";

    /**
     * XML names read by loadSubscriptions: the root's type attribute, and the button and sku
     * attributes of each subscription element.
     */
    private static final String SUBSCRIPTION_TAG = "subscription";
    private static final String SUBSCRIPTION_TYPE = "type";
    private static final String SUBSCRIPTION_SKU = "sku";
    private static final String SUBSCRIPTION_BUTTON = "button";
    /**
     * Resource type passed to getIdentifier, so a button name resolves to a theme attribute id.
     */
    private static final String ATTR = "attr";

    /**
     * Request code that routes the purchase flow's result in onActivityResult to the helper.
     */
    private static final int REQUEST_DONATE = 100;

    /**
     * Billing item type taken from the XML root. It is passed to DonateHelper and used for both
     * price queries and buy intents.
     */
    private String subscriptionType;
    /**
     * Maps button name to SKU. LinkedHashMap keeps the XML order, which is the order the rows are
     * added; a repeated button name keeps only its last SKU.
     */
    private LinkedHashMap<String, String> subscriptions = new LinkedHashMap<String, String>();
    private DonateHelper helper;
    /**
     * Pending XML load. It is cleared on completion, so onDestroy only cancels a load that is
     * still running.
     */
    private CancelableAsyncTask<Void, Void, Void> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        // Counts the visit as a notification click only when the launching intent carries the
        // notification action.
        DonateNotification.tryToLogNotificationClick(getIntent().getAction());

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final View header = findViewById(R.id.header);

        final View headerBorder = findViewById(R.id.header_border);
        // The border starts fully transparent and fades in as the content scrolls under the
        // header.
        ViewHelper.setAlpha(headerBorder, 0f);

        ListenableScrollView scrollView = (ListenableScrollView) findViewById(R.id.scroll_view);
        scrollView.setOnScrollListener(new ListenableScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Opacity grows linearly with the scroll offset until it reaches the header
                // height. With a 200 px header, t = 50 gives 0.25, and any t of 200 or more stays
                // at 1.
                ViewHelper.setAlpha(headerBorder, Math.min(1f, ((float) t / header.getHeight())));
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored purchase skips billing entirely: the spinner is hidden and only the thank-you
        // view shows.
        if (prefs.getBoolean(PREF_DONATE_PURCHASED, false)) {
            findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
            findViewById(R.id.thank_you).setVisibility(View.VISIBLE);
        } else {
            // XML parsing runs off the UI thread. The helper is created in onPostExecute, on the
            // UI thread, only after subscriptions and subscriptionType have been filled.
            loadTask = new CancelableAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    loadSubscriptions();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    startHelper();
                    loadTask = null;
                }
            }.executeInParallel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the purchase flow's result is forwarded; that flow is launched from a row, and rows
        // exist only after the helper has started.
        if (requestCode == REQUEST_DONATE) {
            helper.handleActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the billing service and cancels its price query. Nulling the field keeps a
        // second destroy from running.
        if (helper != null) {
            helper.destroy();
            helper = null;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        TransitionUtils.setExitTransition(this);
    }

    /**
     * Runs on the background thread. If parsing or reading fails, the exception is logged,
     * subscriptionType stays null and the map stays empty, so the helper then starts with no SKUs.
     * The stream is closed in every case.
     */
    private void loadSubscriptions() {
        InputStream stream = getResources().openRawResource(R.raw.subscriptions);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(stream);
            Element root = document.getDocumentElement();
            subscriptionType = root.getAttribute(SUBSCRIPTION_TYPE);
            // getElementsByTagName matches all descendants, not only direct children of the root.
            NodeList nodes = root.getElementsByTagName(SUBSCRIPTION_TAG);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                subscriptions.put(
                        element.getAttribute(SUBSCRIPTION_BUTTON),
                        element.getAttribute(SUBSCRIPTION_SKU));
            }
        } catch (ParserConfigurationException e) {
            CrashlyticsWrapper.logException(e);
        } catch (SAXException e) {
            CrashlyticsWrapper.logException(e);
        } catch (IOException e) {
            CrashlyticsWrapper.logException(e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * The helper binds the billing service in its constructor. The start callback fires either at
     * once from that constructor, when no billing service resolves, or later with the queried
     * prices.
     */
    private void startHelper() {
        DonateHelper.OnStartListener startListener = new DonateHelper.OnStartListener() {
            @Override
            public void onSuccess(Map<String, String> prices) {
                LayoutInflater inflater = LayoutInflater.from(DonateActivity.this);
                ViewGroup parent = (ViewGroup) findViewById(R.id.donate_buttons);
                // Every SKU must have a price. The first one with no price switches to the error
                // view and stops adding rows.
                for (Map.Entry<String, String> entry : subscriptions.entrySet()) {
                    String button = entry.getKey();
                    String sku = entry.getValue();
                    if (prices.containsKey(sku)) {
                        createButton(inflater, parent, sku, button, prices.get(sku));
                    } else {
                        onFailure();
                        return;
                    }
                }
                findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
                findViewById(R.id.donate).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure() {
                findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
                findViewById(R.id.error).setVisibility(View.VISIBLE);
            }
        };

        // On a successful purchase, the view swaps to the thank-you message and the flag is
        // stored, so later visits and the notification check skip billing. apply writes the flag
        // asynchronously.
        DonateHelper.OnDonateListener donateListener = new DonateHelper.OnDonateListener() {
            @Override
            public void onSuccess() {
                findViewById(R.id.donate).setVisibility(View.INVISIBLE);
                findViewById(R.id.thank_you).setVisibility(View.VISIBLE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DonateActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREF_DONATE_PURCHASED, true);
                editor.apply();
            }

            @Override
            public void onFailure() {
                // Failures in getting a buy intent or in the purchase result all end up here as a
                // short toast.
                showFailureToast();
            }
        };

        // The SKU list follows the map's insertion order, which is the XML order.
        ArrayList<String> skus = new ArrayList<String>(subscriptions.values());
        helper = new DonateHelper(this, skus, subscriptionType, startListener, donateListener);
    }

    /**
     * Inflates the row for one subscription, wires its click to the purchase flow, and adds it to
     * parent.
     */
    private void createButton(
            LayoutInflater inflater,
            ViewGroup parent,
            final String sku,
            String button,
            String price) {
        View view = inflater.inflate(R.layout.donate_row, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the helper returns null after a failed request, it has already called
                // onFailure, which shows the toast.
                PendingIntent pending = helper.getDonatePendingIntent(sku);
                if (pending != null) {
                    try {
                        startIntentSenderForResult(pending.getIntentSender(), REQUEST_DONATE,
                                null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        CrashlyticsWrapper.logException(e);
                        showFailureToast();
                    }
                }

                // Logged on every tap, whether or not the purchase flow started.
                Event.logEvent("Donate button clicked");
            }

        });

        // The button name refers to a theme attribute that resolves to the drawable
        int buttonId = getResources().getIdentifier(button, ATTR, getPackageName());
        // getIdentifier gives the attribute id, or 0 when no such attribute exists. This line
        // converts it to the drawable id for the current theme.
        buttonId = ThemeUtils.getResourceId(this, buttonId);
        ((ImageView) view.findViewById(R.id.button)).setImageResource(buttonId);
        ((TextView) view.findViewById(R.id.price)).setText(getString(R.string.donate_price, price));
        parent.addView(view);
    }

    private void showFailureToast() {
        Toast.makeText(this, R.string.generic_failure_try_again, Toast.LENGTH_SHORT).show();
    }

}

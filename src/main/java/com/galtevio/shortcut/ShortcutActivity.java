/*
 * Screen where the user picks contacts to get home screen shortcuts for. Opening it cancels the
 * shortcut notification, logs when it was launched from that notification, and stores a preference
 * that keeps the notification from being shown later. Each resume reloads conversation addresses
 * and then all contacts on a background task into ShortcutAdapter, and pause cancels that task.
 * Done creates shortcuts for the selection through Shortcut.create, logs the count, finishes and
 * shows the home screen.
 */
package com.galtevio.shortcut;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.AddressUtils;
import com.galtevio.contacts.Contact;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.utils.BitmappableImageView;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.ViewTreeObserverUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShortcutActivity extends BaseFragmentActivity {

    /**
     * Package name plus tag with no separator, e.g. "com.galtevio.shortcutshortcut_notification".
     */
    static final String ACTION_SHORTCUT_NOTIF =
            ShortcutActivity.class.getPackage().getName() + ShortcutNotification.SHORTCUT_NOTIF_TAG;

    private ListView listView;
    private View progressBar;
    private View doneButton;
    private View header;

    private ShortcutAdapter adapter;
    private CancelableAsyncTask<Void, Void, Set<Address>> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_people_picker);
        ((TextView) findViewById(R.id.title)).setText(R.string.shortcut_activity_heading);

        // Same tag and id as ShortcutNotification posts with, so reaching this screen by any route
        // removes the notification.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ShortcutNotification.SHORTCUT_NOTIF_TAG,
                ShortcutNotification.SHORTCUT_NOTIF_ID);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only the notification's intent carries this action.
        if (ACTION_SHORTCUT_NOTIF.equals(action)) {
            Event.logEvent("Shortcut notification clicked");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Written only when absent, and an existing value is left alone. tryToShowNotification
        // reads this key with a default of true, so visiting this screen first suppresses the
        // notification later.
        if (!sharedPreferences.contains("should_show_shortcut_notification")) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("should_show_shortcut_notification", false);
            editor.apply();
        }

        adapter = new ShortcutAdapter();

        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShortcuts();
            }
        });

        header = findViewById(R.id.header);
        // Measures the header after the first layout and pads the list by its height. The listener
        // then removes itself so later layouts leave the padding alone.
        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = header.getMeasuredHeight();
                listView.setPadding(0, height, 0, 0);
                ViewTreeObserverUtils.removeOnGlobalLayoutListener(header.getViewTreeObserver(), this);
            }
        });

        final View headerBorder = findViewById(R.id.header_border);

        progressBar = findViewById(R.id.progress_bar);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header border's alpha follows how far the first row has scrolled under the
                // header. With the padding equal to the header height of 120 px, a resting first
                // row has top 120 and alpha 0, and a top of 60 gives 0.5. A top of 0 or less, or
                // any later first row, gives 1.
                View topView = listView.getChildAt(0);
                float alpha = 1.0F;
                if (firstVisibleItem == 0 && topView != null) {
                    int topViewOffset = topView.getTop();
                    alpha = Math.min(1.0F, (float) -topViewOffset / header.getHeight() + 1.0F);
                }
                ViewHelper.setAlpha(headerBorder, alpha);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        buildContacts();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Images are reloaded by rows when the list is rebuilt on resume.
        BitmappableImageView.resetCache();
        // Cancels the in-flight load; buildContacts starts a fresh one on the next resume.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * reset clears rows but keeps the selection. After loading, clearInvalidSelected drops picks
     * whose addresses are no longer listed, so valid picks survive a pause and resume.
     */
    private void buildContacts() {
        adapter.reset();
        progressBar.setVisibility(View.VISIBLE);
        // Done stays hidden until the list is loaded.
        doneButton.setVisibility(View.INVISIBLE);

        loadTask = new CancelableAsyncTask<Void, Void, Set<Address>>() {
            @Override
            protected Set<Address> doInBackground(Void... v) {
                return loadContacts();
            }

            @Override
            protected void onPostExecute(Set<Address> addresses) {
                adapter.addSection(ShortcutActivity.this, getString(R.string.shortcut_activity_subheading),
                        addresses);
                adapter.clearInvalidSelected();

                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            }
        }.executeInParallel();
    }

    /**
     * Runs on the background thread. Conversation addresses come first in their given order,
     * followed by contacts not already present. LinkedHashSet keeps that order and drops
     * duplicates by Address equality, and numbers for which makeUsableAddress returns null are
     * skipped.
     */
    private Set<Address> loadContacts() {
        final Set<Address> addresses = new LinkedHashSet<>();

        for (Address address : ConversationHelper.getConversationAddresses(this)) {
            Address shortAddress = AddressUtils.makeUsableAddress(address.number, null);
            if (shortAddress != null) {
                // Called only here on the background thread; the returned contact is discarded.
                shortAddress.getContact();
                addresses.add(shortAddress);
            }
        }

        for (Contact contact : Contact.getAllContacts(false)) {
            Address address = AddressUtils.makeUsableAddress(contact.getNumber(), contact);
            if (address != null && !addresses.contains(address)) {
                addresses.add(address);
            }
        }

        return addresses;
    }

    private void showShortcutNoneSelectedToast() {
        Toast toast = Toast.makeText(this, R.string.shortcut_toast_none_selected, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void createShortcuts() {
        List<Address> selected =  adapter.getSelected();
        if (selected.isEmpty()) {
            showShortcutNoneSelectedToast();
        } else {
            createShortcuts(selected);
        }
    }


    /**
     * Shortcut.create gets the application context, since this activity finishes right after.
     */
    public void createShortcuts(List<Address> selected) {
        Shortcut.create(getApplicationContext(), selected);

        Map<String, String> params = new HashMap<>();
        params.put("total shortcuts created", String.valueOf(selected.size()));
        Event.logEvent("Shortcut created", params);
        finish();
        showLauncher();
    }

    /**
     * Sends the user to the home screen, where the new shortcuts appear.
     */
    private void showLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}

/*
 * Lets the user send text shared from another app to a contact picked from a list. The text sits
 * in an editable list header, filled from EXTRA_TEXT or restored after recreation, and the
 * activity closes at once if no text was shared. onResume rebuilds the picker adapter and onPause
 * cancels the build and clears caches. An OTT status listener, registered in onCreate and removed
 * in onDestroy, refreshes the rows. Tapping a row sends the current text to that entry's phone
 * numbers and opens the thread.
 */
package com.galtevio.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.contacts.Addresses;
import com.galtevio.emoji.EmojiFilter;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSSendService;
import com.galtevio.mmssms.Messaging;
import com.galtevio.notifications.ReviewAppService;
import com.galtevio.ott.OttStatusChangeEvents;
import com.galtevio.peoplepicker.PeoplePickerAdapter;
import com.galtevio.peoplepicker.PeoplePickerAddressesLayout;
import com.galtevio.peoplepicker.PeoplePickerSendableAdapter;
import com.galtevio.peoplepicker.entries.PeoplePickerEntrySendableAddresses;
import com.galtevio.utils.Keyboard;
import com.galtevio.utils.TransitionUtils;

public class ShareTextActivity extends BaseFragmentActivity {

    /**
     * Bundle key for the header EditText's own saved state.
     */
    private static final String EDIT_TEXT = "edit_text";

    private ListView listView;
    private View progressBar;
    private EditText editText;
    private PeoplePickerSendableAdapter adapter;

    /**
     * Clears the address layout cache before notifying, so redrawn rows are built afresh after the
     * status change.
     */
    private final OttStatusChangeEvents.Listener listener = new OttStatusChangeEvents.Listener() {
        @Override
        public void onStatusChanged() {
            PeoplePickerAddressesLayout.resetCache();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_picker);

        // Inflated with no parent because it is attached below as a list header view.
        editText = (EditText) getLayoutInflater().inflate(R.layout.people_picker_header_edit_text, null);
        editText.setFilters(new InputFilter[]{ new EmojiFilter() });

        // After recreation the edited text is restored instead of re-reading the intent, so user
        // edits survive.
        if (savedInstanceState != null) {
            editText.onRestoreInstanceState(savedInstanceState.getParcelable(EDIT_TEXT));
        } else {
            String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            // Nothing to send without the text extra; the return skips the rest of the setup.
            if (text == null) {
                finish();
                return;
            }
            editText.setText(text);
        }

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.send_text_title));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // There is no separate confirm step: tapping a row sends immediately.
        findViewById(R.id.done).setVisibility(View.GONE);

        progressBar = findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.people_picker_header_height), 0, 0);
        // Not selectable, so taps on the text row raise no item click. It occupies position 0,
        // which getItemAtPosition accounts for when mapping taps to entries.
        listView.addHeaderView(editText, null, false);

        PeoplePickerAdapter.BuildListener buildListener = new PeoplePickerAdapter.BuildListener() {
            @Override
            public void onPreBuild() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostBuild() {
                progressBar.setVisibility(View.GONE);
            }
        };

        adapter = new PeoplePickerSendableAdapter(this, buildListener);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard as soon as the user starts dragging the list.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    Keyboard.hide(listView);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the header row is no longer first on screen, focus is taken off the
                // scrolled-away text field.
                if (firstVisibleItem > 0) {
                    View focus = getCurrentFocus();
                    if (focus != null && focus.equals(editText)) {
                        editText.clearFocus();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes every clickable row is a sendable addresses entry.
                PeoplePickerEntrySendableAddresses entry = (PeoplePickerEntrySendableAddresses)
                        listView.getItemAtPosition(position);
                Addresses addresses = entry.getAddresses();

                sendText(addresses.getPhoneNumbers());
                ReviewAppService.onMessageSent(ShareTextActivity.this);
            }
        });

        OttStatusChangeEvents.addListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the current rows invalid, then starts a fresh build; the build listener shows the
        // progress bar for its duration.
        adapter.notifyDataSetInvalidated();
        adapter.build();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any build in progress; onResume starts a new one.
        adapter.cancelBuild();
        PeoplePickerAddressesLayout.resetCache();
        ConversationHelper.resetCache();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putParcelable(EDIT_TEXT, editText.onSaveInstanceState());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here so the listener, which touches this activity's adapter, is not called
        // after destruction.
        OttStatusChangeEvents.removeListener(listener);
    }

    /**
     * Empty text shows a toast and keeps the screen open. With one number the text goes through
     * Messaging.sendText. With several, e.g. three, they are all handed to MMSSendService in one
     * intent. Either way the thread for those numbers is then opened and this activity finishes.
     */
    private void sendText(String[] addresses) {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.send_enter_text, Toast.LENGTH_LONG).show();
        } else {
            if (addresses.length == 1) {
                Messaging.sendText(this, text, addresses[0], false);
            } else {
                startService(MMSSendService.getSendText(this, text, addresses));
            }

            startActivity(DispatchActivity.newTaskIntent(this, MMSSMSUtils.getOrCreateThreadId(addresses)));
            finish();
            // Applied after finish so the transition governs the switch to the opened thread.
            TransitionUtils.setEnterTransition(this);
        }
    }

}

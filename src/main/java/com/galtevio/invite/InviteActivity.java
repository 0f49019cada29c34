/*
 * Lets the user pick people to invite from a list of addresses built in the background from
 * existing conversations and device contacts, and then sends the invites. Initial selections can
 * come from phone numbers in the launching intent, from the first hundred loaded addresses when
 * the intent asks for that, or from saved state after recreation. Each resume reloads the list on
 * a background task, and pause cancels that task. The result becomes one adapter section, after
 * which the done button appears. Sending replaces the list with a progress bar, with a
 * confirmation dialog first unless a remote flag skips it, and the activity finishes on success.
 */
package com.galtevio.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.analytics.Experiment;
import com.galtevio.analytics.Leanplum;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.AddressUtils;
import com.galtevio.contacts.Contact;
import com.galtevio.invite.entries.InviteEntryAddress;
import com.galtevio.invite.entries.InviteEntryHeader;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.ott.OttStatusChangeEvents;
import com.galtevio.utils.BitmappableImageView;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.ViewTreeObserverUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InviteActivity extends BaseFragmentActivity implements InviteEntryAddress.UpdateListener {
    /**
     * Upper limit on how many loaded addresses get checked ahead of time, counted in set order, so
     * conversation addresses come before contacts.
     */
    private static final int PRECHECK_TARGET = 100;
    static final String INVITE_SOURCE_TAG = InviteActivity.class.getPackage().getName()
            + ".invite_source";
    private static final String EXTRA_INVITE_TITLE = InviteActivity.class.getPackage().getName()
            + ".invite_title";
    private static final String EXTRA_INVITE_SUMMARY = InviteActivity.class.getPackage()
            .getName() + ".invite_summary";
    private static final String EXTRA_PRECHECK_PEOPLE_YOU_TEXT = InviteActivity.class.getPackage()
            .getName() + ".precheck_people_you_text";
    /**
     * The same key holds phone-number strings in the intent but parcelable addresses in saved
     * state, and onCreate reads only one of the two, depending on whether state was saved.
     */
    static final String PRE_CHECKED_KEY = InviteActivity.class.getPackage().getName()
            + ".pre_checked_addresses";
    /**
     * Saved-state key that is separate from the intent extra, so a pending precheck outlives
     * recreation.
     */
    private static final String PRECHECK_PEOPLE_YOU_TEXT_KEY = "precheck_people_you_text";
    /**
     * True while a precheck of the first PRECHECK_TARGET addresses is still waiting for a load to
     * finish, and cleared once it has been applied.
     */
    private boolean precheckPeopleYouText = false;

    private View header;
    private ListView listView;
    private View progressBar;
    private View doneButton;

    private String activitySource;
    private InviteAdapter adapter;

    /**
     * The load that is running, or null before the first resume and after pause cancels it.
     */
    private InviteAsyncTask inviteTask = null;

    /**
     * String resource passed to the adapter on every reset, defaulting to R.string.invite_top.
     */
    private int summaryId;

    /**
     * For showing invite, as in the case when there are no existing conversations or messaging at the top of the screen.
     * People you text already checked means only the first 100 contacts will be preloaded.
     *
     * @param context     The current context.
     * @param source      A string for Flurry analytics represent where invite was called from.
     * @param precheckPeopleYouText Check first 100 people you text (if applicable).
     * @return An intent with which to start InviteActivity.
     */
    public static Intent newIntent(Context context, String source, int title, int summary, boolean precheckPeopleYouText) {
        // Delegates with no preselected numbers, then adds the title, summary and precheck extras
        // that onCreate reads with defaults.
        Intent intent = newIntent(context, source, null);
        intent.putExtra(EXTRA_INVITE_TITLE, title);
        intent.putExtra(EXTRA_INVITE_SUMMARY, summary);
        intent.putExtra(EXTRA_PRECHECK_PEOPLE_YOU_TEXT, precheckPeopleYouText);
        return intent;
    }

    /**
     * For showing invite as in the case where there are existing conversations.
     *
     * @param context     The current context.
     * @param source      A string for Flurry analytics represent where invite was called from.
     * @param preSelected A list of phone numbers as strings that represent phone numbers that
     *                    should be checked when the list is shown.
     * @return An intent with which to start InviteActivity.
     */
    public static Intent newIntent(Context context, String source, ArrayList<String> preSelected) {
        Intent intent = new Intent(context, InviteActivity.class);
        intent.putExtra(INVITE_SOURCE_TAG, source);
        // With null the extra is left out, and onCreate checks for it with hasExtra.
        if (preSelected != null) {
            intent.putStringArrayListExtra(PRE_CHECKED_KEY, preSelected);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_picker);

        Intent intent = getIntent();
        activitySource = intent.getStringExtra(INVITE_SOURCE_TAG);
        int inviteTitleResId = intent.getIntExtra(EXTRA_INVITE_TITLE, R.string.invite_title);
        summaryId = intent.getIntExtra(EXTRA_INVITE_SUMMARY, R.string.invite_top);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(inviteTitleResId);

        adapter = new InviteAdapter();
        Set<Address> preSelected;
        List<String> preSelectedPhoneNumbers;
        // After recreation the saved selection wins and the intent's numbers are ignored, so the
        // user's checks and unchecks survive.
        if (savedInstanceState != null) {
            preSelected = new HashSet<Address>(
                    savedInstanceState.getParcelableArrayList(PRE_CHECKED_KEY));
            this.precheckPeopleYouText = savedInstanceState.getBoolean(PRECHECK_PEOPLE_YOU_TEXT_KEY);
        } else {
            preSelected = new HashSet<Address>();
            if (intent.hasExtra(PRE_CHECKED_KEY)) {
                preSelectedPhoneNumbers = intent.getStringArrayListExtra(PRE_CHECKED_KEY);
                for (String preSelectedPhoneNumber : preSelectedPhoneNumbers) {
                    // Each number goes through E164NormalizedNumber.getIfPossible before it is
                    // wrapped in an Address.
                    preSelected.add(new Address(E164NormalizedNumber.getIfPossible(preSelectedPhoneNumber)));
                }
            }
            // People you text are prechecked once the list has been loaded
            if (intent.getBooleanExtra(EXTRA_PRECHECK_PEOPLE_YOU_TEXT, false)) {
                // The flag defers the precheck to onPostExecute, because there are no addresses to
                // pick from yet.
                this.precheckPeopleYouText = true; // don't select contacts at this moment; list isn't populated yet
            }
        }
        // The selection is set on the adapter before any rows exist.
        adapter.setSelected(true, preSelected);

        listView = ((ListView) findViewById(R.id.list_view));
        listView.setAdapter(adapter);

        // Setup listeners.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Invite done button clicked");
                sendInvites();
            }
        });

        header = findViewById(R.id.header);
        // After the first layout pass, the list gets top padding equal to the header's measured
        // height, and the listener removes itself so later layouts leave the padding unchanged.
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
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the first row's offset affects the border, and any other scroll position
                // leaves alpha at 1.
                View topVisibleChild = listView.getChildAt(0);
                float alpha = 1;
                if (firstVisibleItem == 0 && topVisibleChild != null) {
                    int top = topVisibleChild.getTop();
                    // With header height H = 100: a top of 100 gives 1 - 100/100 = 0, a top of 50
                    // gives 0.5, and a top at or above 0 is capped at 1, so the border fades in as
                    // the list scrolls under the header.
                    alpha = Math.min(1, 1 + ((float) -top) / header.getHeight());
                }
                ViewHelper.setAlpha(headerBorder, alpha);
            }
        });

        // Registered here and removed in onDestroy, so status changes refresh the rows for the
        // whole lifetime of the activity, including while it is paused.
        OttStatusChangeEvents.addListener(listener);

        FlurryAgent.logEvent("Invite activity shown");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, not only on creation, so returning from another
        // screen reloads conversations and contacts.
        buildInvite();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both caches are cleared on every pause, which keeps them from persisting while the
        // screen is in the background.
        BitmappableImageView.resetCache();
        ConversationHelper.resetCache();
        // A running load is cancelled and the field cleared, so the next resume starts a new task.
        if (inviteTask != null) {
            inviteTask.cancel(true);
            inviteTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current selection and any still-pending precheck are saved, so a rotation before the
        // load finishes still prechecks afterwards.
        outState.putParcelableArrayList(PRE_CHECKED_KEY, adapter.getSelected());
        outState.putBoolean(PRECHECK_PEOPLE_YOU_TEXT_KEY, precheckPeopleYouText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OttStatusChangeEvents.removeListener(listener);
    }

    private void buildInvite() {
        // The adapter is reset to an empty state with the summary. The progress bar stays visible
        // and the done button hidden until onPostExecute reverses both.
        adapter.reset(this, summaryId);
        progressBar.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        inviteTask = new InviteAsyncTask();
        inviteTask.executeInParallel();
    }

    @Override
    public void addressViewUpdated(View addressView) {
        // getPositionForView returns -1 for a view that is not in the list; that and position 0
        // are skipped because no header can come before them.
        int contactIndex = listView.getPositionForView(addressView);

        if (contactIndex <= 0) {
            // do nothing
        } else {
            // Finds the nearest header above the contact and, if its row is on screen, rebinds it
            // in place by passing its current view as convertView.
            int previousHeaderIndex = findPreviousHeaderPosition(contactIndex);
            View headerView = findViewForEntryPosition(previousHeaderIndex);
            if (headerView != null) {
                adapter.getView(previousHeaderIndex, headerView, listView);
            }
        }
    }

    private int findPreviousHeaderPosition(int position) {
        for (int i = position - 1; i >= 0; i--) {
            Object item = adapter.getItem(i);
            if (item instanceof InviteEntryHeader) {
                return i;
            }
        }
        // Reached only when no header comes before the given position.
        throw new RuntimeException("contact position is irrational - given " + position);
    }

    private View findViewForEntryPosition(int desiredPosition) {
        // Only attached child views are searched, so a header that has scrolled out of view gives
        // null and is not rebound.
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = listView.getChildAt(i);
            if (listView.getPositionForView(child) == desiredPosition) {
                return child;
            }
        }
        return null;
    }

    private final OttStatusChangeEvents.Listener listener = new OttStatusChangeEvents.Listener() {
        @Override
        public void onStatusChanged() {
            // Rebinds the visible rows so they show the new status.
            adapter.notifyDataSetChanged();
        }
    };

    private void setSendingState(boolean sending) {
        // While sending, the header and list are hidden and the progress bar takes their place;
        // false reverses all three.
        header.setVisibility(sending ? View.GONE : View.VISIBLE);
        listView.setVisibility(sending ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back, from the key or the back view, never leaves directly and always asks first.
        showInviteNoneConfirmation();
    }

    private void showInviteNoneConfirmation() {
        // The positive button finishes without sending, while the negative one has no listener and
        // only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.invite_confirm_none_selected)
                .setPositiveButton(R.string.invite_confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.invite_confirm_yes, null)
                .show();
    }

    private void sendInvites() {
        // An empty selection leads to the same leave-without-inviting prompt as back.
        final List<Address> selected = this.adapter.getSelectedOrdered();
        if (selected.isEmpty()) {
            showInviteNoneConfirmation();
        } else {
            // A remote boolean decides whether the confirmation step is skipped. When the remote
            // variables have been updated, the matching experiment treatment is forced, and
            // otherwise only an event records that they were not.
            boolean removeConfirmation = Leanplum.getBooleanAndTreatIfUpdated(this,
                    "Remove invite confirmation dialog",
                    Leanplum.removeInviteConfirmation);
            if (Leanplum.variablesUpdated()) {
                Experiment.forceTreatment("Remove invite confirmation dialog",
                        removeConfirmation ? "no_confirmation" : "control");
            } else {
                Event.logEvent("Leanplum not updated on invite send");
            }
            if (removeConfirmation) {
                confirmedSendInvites(selected);
            } else {
                // The dialog is given the number of selected addresses, and sending starts only
                // from its confirming click.
                Invite.showConfirmationDialog(this, selected.size(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmedSendInvites(selected);
                    }
                });
            }
        }
    }

    private void confirmedSendInvites(final List<Address> targets) {
        // The list is hidden before the send starts.
        setSendingState(true);
        // Each override calls super first. On success it logs the count and source and closes the
        // activity; when nothing was sent or sending failed, the list comes back so the user can
        // try again.
        Invite.sendInvites(this, targets, activitySource, new ToastingSendInvitesResultHandler(this) {
            @Override
            public void onSuccess(int numberOfInvitesSent) {
                super.onSuccess(numberOfInvitesSent);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("number sent", String.valueOf(numberOfInvitesSent));
                params.put("source", activitySource);
                Event.logEvent("Invites sent", params);

                finish();
            }

            @Override
            public void onNoneSent() {
                super.onNoneSent();
                setSendingState(false);
            }

            @Override
            public void onFailure() {
                super.onFailure();
                setSendingState(false);
            }
        });
    }

    private class InviteAsyncTask extends CancelableAsyncTask<Void, Void, Set<Address>> {
        @Override
        protected Set<Address> doInBackground(Void... params) {
            // LinkedHashSet keeps insertion order and drops duplicates, so conversation addresses
            // come first and a contact already present keeps its earlier place.
            Set<Address> peopleYouText = new LinkedHashSet<Address>();

            // Getting the addresses of existing conversations
            Set<Address> conversationAddresses = ConversationHelper.getConversationAddresses(InviteActivity.this);
            for (Address address : conversationAddresses) {
                // Addresses for which makeUsableAddress returns null are left out.
                Address usableAddress = AddressUtils.makeUsableAddress(address.number, null);
                if (usableAddress != null) {
                    usableAddress.getContact(); // call to load the contact information
                    peopleYouText.add(usableAddress);
                }
            }

            // Getting a list of contacts with phone numbers on the device
            List<Contact> contacts = Contact.getAllContacts(false);
            for (Contact contact : contacts) {
                Address contactAddress = AddressUtils.makeUsableAddress(contact.getNumber(), contact);
                if (contactAddress != null && !peopleYouText.contains(contactAddress)) {
                    peopleYouText.add(contactAddress);
                }
            }

            // The reversed copy is used only for the disk-status lookup, and the returned set
            // keeps its original order for display and precheck.
            List<Address> ordered = new ArrayList<Address>(peopleYouText);

            // Disk status is looked up in reverse order
            Collections.reverse(ordered);

            Invite.getDiskStatus(InviteActivity.this, ordered);
            return peopleYouText;
        }

        @Override
        protected void onPostExecute(Set<Address> peopleYouText) {
            // All loaded addresses go into one section under the people-you-text label.
            adapter.addSection(InviteActivity.this, getString(R.string.invite_people_you_text_call_label), peopleYouText, InviteActivity.this);

            if (precheckPeopleYouText) {
                // Takes the first PRECHECK_TARGET addresses in set order. For example, with 130
                // loaded, items 0 to 99 are selected and the loop breaks at the 101st.
                int i = 0;
                Set<Address> preSelected = new HashSet<Address>();
                for (Address address : peopleYouText) {
                    if (i++ < PRECHECK_TARGET) {
                        preSelected.add(address);
                    } else {
                        break;
                    }
                }
                adapter.setSelected(true, preSelected);
                // Cleared after one use, so a reload on a later resume does not check again the
                // addresses the user has unchecked.
                precheckPeopleYouText = false;
            }

            // The selection is adjusted only after this load's addresses have been added and any
            // precheck applied, and only then are the rows refreshed and the done button shown.
            adapter.clearInvalidSelected();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);

            // An empty result is still shown as an empty list, with only an event logged.
            if (peopleYouText.isEmpty()) {
                Event.logEvent("Invite list empty");
            }
        }
    }
}

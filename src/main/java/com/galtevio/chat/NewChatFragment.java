/*
 * Recipients are read back as the RecipientSpan spans in the recipient field's text, so text no
 * span covers is never sent to. A picked suggestion or a well-formed typed number is converted by
 * the tokenizer into such a span. Every edit of the field makes the sibling composer recheck its
 * one-recipient views. The suggestion adapter loads the contacts in batches, filters them on a
 * worker thread and publishes the matches on the UI thread.
 */
package com.galtevio.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.chat.recipients.RecipientSpan;
import com.galtevio.chat.recipients.RecipientsTokenizer;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.peoplepicker.UsableContactAddressLoader;
import com.galtevio.tabs.ChatTabEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The new-conversation screen: a recipient field above the composer. A picked contact suggestion
 * becomes a recipient, and so does a typed number once the message field takes the focus. The
 * composer sends to the recipients; the host activity, a ChatTabEntry.Listener, then opens the
 * thread.
 */
public class NewChatFragment extends Fragment implements ComposerFragment.Listener {

    private static final String ARG_ADDRESSES = "addresses";

    private static final String ARG_DEFAULT_TEXT = "default_text";

    private MultiAutoCompleteTextView recipientsField;

    private RecipientsTokenizer tokenizer;

    private ComposerFragment composer;

    private SuggestionsAdapter suggestions;

    /**
     * addresses may be null, which presets no recipient; a non-null defaultText replaces whatever
     * the composer holds.
     */
    public static NewChatFragment newInstance(String[] addresses, String defaultText) {
        NewChatFragment fragment = new NewChatFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray(ARG_ADDRESSES, addresses);
        bundle.putString(ARG_DEFAULT_TEXT, defaultText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_chat, container, false);

        recipientsField = (MultiAutoCompleteTextView) v.findViewById(R.id.recipients);
        tokenizer = new RecipientsTokenizer(getActivity(), recipientsField.getPaint());
        recipientsField.setTokenizer(tokenizer);
        suggestions = new SuggestionsAdapter();
        recipientsField.setAdapter(suggestions);

        // Each preset number is appended as a finished token, in order, before the composer is
        // told of the chat.
        String[] addresses = getArguments().getStringArray(ARG_ADDRESSES);
        if (addresses != null) {
            for (String number : addresses) {
                recipientsField.append(tokenizer.terminateToken(addressText(new Address(number))));
            }
        }

        // The composer sits in the activity's layout beside this fragment, not as a child. Typed
        // text from the last chat survives only if that chat had the same thread id and no default
        // text is given.
        composer = (ComposerFragment) getFragmentManager().findFragmentById(R.id.composer);
        composer.setChat(MMSSMSUtils.NEW_THREAD_ID, getArguments().getString(ARG_DEFAULT_TEXT), this);
        composer.getView().setVisibility(View.VISIBLE);

        // Added after the presets are appended, so those appends don't fire it; setChat above
        // already ran onAddressesChange with them in place.
        recipientsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Going from one recipient to two, for example, hides the tap camera cell and the
                // location checkbox.
                composer.onAddressesChange();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new adapter, and so a new loader, is made with each view, so the old one is stopped
        // here.
        suggestions.loader.cancel();
    }

    /**
     * The text the tokenizer turns into a recipient: the name, spanned by its address.
     */
    private static CharSequence addressText(Address address) {
        SpannableString text = new SpannableString(address.getName());
        // Exclusive at both ends, so text typed right before or after the name does not join the
        // span.
        text.setSpan(address, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    @Override
    public Addresses getAddresses() {
        Editable text = recipientsField.getText();
        List<Address> addresses = new ArrayList<Address>();
        // An empty field gives an empty Addresses, which the composer treats as no recipients and
        // does not send.
        for (RecipientSpan span : text.getSpans(0, text.length(), RecipientSpan.class)) {
            addresses.add(span.address);
        }
        return new Addresses(addresses);
    }

    /**
     * The placeholder arguments are ignored: the new thread is opened whatever was sent.
     */
    @Override
    public void sentMessage(long newThreadId, boolean showPlaceholder, PlaceholderType placeholderType,
            String placeholderText) {
        ((ChatTabEntry.Listener) getActivity()).onChatClick(newThreadId, true);
    }

    /**
     * Leaving the recipient field for the message turns a number typed after the last recipient
     * into one.
     */
    @Override
    public void onTextViewFocus() {
        Editable text = recipientsField.getText();
        // The token runs from after the last recipient to the end. For example, trailing " 5551234
        // " trims to "5551234", passes the check and becomes a recipient; a half-typed name fails
        // it and stays plain text.
        int start = tokenizer.findTokenStart(text, text.length());
        String typed = text.subSequence(start, text.length()).toString().trim();
        if (PhoneNumberUtils.isWellFormedSmsAddress(typed)) {
            text.replace(start, text.length(), tokenizer.terminateToken(addressText(new Address(typed))));
        }
    }

    /**
     * Suggests the contacts whose name or number holds the typed text.
     */
    private class SuggestionsAdapter extends BaseAdapter implements Filterable,
            UsableContactAddressLoader.Listener {

        private final List<Address> contacts = new ArrayList<Address>();

        /**
         * Replaced whole, only in publishResults on the UI thread, so getCount and getItem never
         * see a half-built list.
         */
        private List<Address> matches = new ArrayList<Address>();

        /**
         * Started by the constructor; cancelled in onDestroyView.
         */
        private final UsableContactAddressLoader loader = new UsableContactAddressLoader(this);

        SuggestionsAdapter() {
            loader.run();
        }

        @Override
        public void onBatchLoaded(List<Address> batch) {
            // Locked because performFiltering reads the list on the Filter's worker thread while
            // batches may still arrive.
            synchronized (contacts) {
                contacts.addAll(batch);
            }
        }

        @Override
        public void onFinishedLoading() {
        }

        @Override
        public int getCount() {
            return matches.size();
        }

        @Override
        public Address getItem(int position) {
            return matches.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            Address address = getItem(position);
            ((TextView) convertView).setText(address.getName() + "  "
                    + MMSSMSUtils.formatNumberForDisplay(address.number));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Address> found = new ArrayList<Address>();
                    // A null constraint yields no matches.
                    if (constraint != null) {
                        // Names match case-insensitively in the default locale; numbers match as a
                        // plain substring, so "an" finds "Dana" and "555" finds any number
                        // containing it.
                        String typed = constraint.toString().toLowerCase(Locale.getDefault());
                        synchronized (contacts) {
                            for (Address address : contacts) {
                                if (address.getName().toLowerCase(Locale.getDefault()).contains(typed)
                                        || address.number.contains(typed)) {
                                    found.add(address);
                                }
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    matches = (List<Address>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // MultiAutoCompleteTextView passes this text through the tokenizer's
                    // terminateToken when a suggestion is picked, so the pick becomes a recipient
                    // like a preset one.
                    return addressText((Address) resultValue);
                }
            };
        }
    }
}

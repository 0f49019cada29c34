/*
 * Contact list adapter whose rows can be toggled, holding the selection as a set of Addresses that
 * lasts across rebuilds. Selected addresses are loaded ahead of conversation addresses and flagged
 * for prepending. toggleSelected asks the SelectionListener before adding and refreshes the views.
 * getSelectedAddresses walks the built rows to return selections in display order. build snapshots
 * that order before each rebuild, so the next load starts with the same selections.
 */
package com.galtevio.peoplepicker;

import android.content.Context;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.AddressUtils;
import com.galtevio.contacts.Addresses;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.peoplepicker.entries.PeoplePickerEntry;
import com.galtevio.peoplepicker.entries.PeoplePickerEntryHeader;
import com.galtevio.peoplepicker.entries.PeoplePickerEntrySelectableAddresses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PeoplePickerSelectableAdapter extends PeoplePickerAdapter implements PeoplePickerSelectionManager {
    private final SelectionListener selectionListener;
    /**
     * Membership relies on Addresses equality. A selection whose row never appears in the list
     * stays here but is left out of getSelectedAddresses.
     */
    private final Set<Addresses> selected = new HashSet<Addresses>();
    /**
     * Selections to load before conversations: the constructor's list at first, then a
     * display-order snapshot taken in build. May be null.
     */
    private List<Addresses> ensureLoadedUpFront;

    public PeoplePickerSelectableAdapter(Context context, BuildListener buildListener, SelectionListener selectionListener, List<Addresses> selected) {
        super(context, buildListener, PeoplePickerEntryHeader.class, PeoplePickerEntrySelectableAddresses.class);
        this.selectionListener = selectionListener;
        if (selected != null) {
            this.selected.addAll(selected);
        }
        ensureLoadedUpFront = selected;
    }

    @Override
    public void build() {
        // An empty adapter has no rows to read order from, so the previous list is kept.
        if (!isEmpty()) {
            ensureLoadedUpFront = getSelectedAddresses();
        }
        super.build();
    }

    public ArrayList<Addresses> getSelectedAddresses() {
        // Loop thru the full list and find all the selected addresses. If we find them all, break;
        ArrayList<Addresses> addresses = new ArrayList<Addresses>(selected.size());
        if (!selected.isEmpty()) {
            Set<Addresses> remaining = new HashSet<Addresses>(selected);
            int count = getCount();
            for (int i = 0; i < count; i++) {
                PeoplePickerEntry entry = getItem(i);
                if (entry instanceof PeoplePickerEntrySelectableAddresses) {
                    Addresses toCheck = ((PeoplePickerEntrySelectableAddresses)entry).getAddresses();
                    if (remaining.contains(toCheck)) {
                        remaining.remove(toCheck);
                        addresses.add(toCheck);

                        // Stopping once remaining is empty avoids scanning the rest of a long
                        // list; two selections found in rows 0 and 1 end the loop at row 1.
                        if (remaining.isEmpty()) {
                            break;
                        }
                    }
                }
            }
        }
        return addresses;
    }

    public ArrayList<String> getSelectedNumbers() {
        List<Addresses> addresses = getSelectedAddresses();
        ArrayList<String> numbers = new ArrayList<String>(addresses.size());
        if (!addresses.isEmpty()) {
            for (Addresses address : addresses) {
                numbers.add(address.getAddress().number);
            }

            // Reversed, so the earliest row comes last: with rows A then B selected, the result is
            // [B's number, A's number].
            Collections.reverse(numbers);
        }
        return numbers;
    }

    @Override
    public boolean isSelected(Addresses addresses) {
        return selected.contains(addresses);
    }

    @Override
    public void toggleSelected(Addresses addresses) {
        if (isSelected(addresses)) {
            selected.remove(addresses);
        } else {
            // The listener gets the count before this addition and can veto it. On a veto nothing
            // changes and no refresh happens.
            if (!selectionListener.onAddSelection(selected.size(), addresses)) {
                return;
            }
            selected.add(addresses);
        }

        notifyDataSetChanged();
    }

    @Override
    protected Collection<Addresses> getConversationAddresses() {
        Collection<Address> conversations = ConversationHelper.getConversationAddresses(context);
        int size = conversations.size() + (ensureLoadedUpFront == null ? 0 : ensureLoadedUpFront.size());
        // A LinkedHashSet keeps insertion order and drops duplicates, so an address that is both
        // selected and a conversation appears once, in its selected position.
        Set<Addresses> addresses = new LinkedHashSet<Addresses>(size);
        if (ensureLoadedUpFront != null) {
            for (Addresses address : ensureLoadedUpFront) {
                for (Address singleAddress : address.getAddresses()) {
                    addUsableAddress(singleAddress, addresses);
                }
            }
        }

        for (Address conversationAddress : conversations) {
            addUsableAddress(conversationAddress, addresses);
        }

        return addresses;
    }

    @Override
    protected PeoplePickerEntry createHeader(boolean peopleYouText) {
        int labelId = peopleYouText ? R.string.invite_people_you_text_label : R.string.invite_contacts_label;
        return new PeoplePickerEntryHeader(context, context.getString(labelId));
    }

    @Override
    protected PeoplePickerEntry createContact(Addresses addresses) {
        return new PeoplePickerEntrySelectableAddresses(context, addresses, this);
    }

    @Override
    protected boolean shouldPrepend(Addresses addresses) {
        return isSelected(addresses);
    }

    private void addUsableAddress(Address address, Set<Addresses> loaded) {
        Address fromContact = AddressUtils.makeUsableAddress(address.number, address.getCachedContact());
        if (fromContact != null) {
            // fromContact only decides whether the address is kept; the stored entry wraps the
            // original Address.
            Addresses addresses = new Addresses(address);
            loaded.add(addresses);
        }
    }

    public static interface SelectionListener {
        boolean onAddSelection(int currentCount, Addresses added);
    }
}

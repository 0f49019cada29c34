/*
 * Keeps the invite picker's rows and the selection they share. A reset call followed by addSection
 * calls fills inviteEntries and listedAddresses in display order, and getView hands each position
 * to its entry. The header and address rows read and change the selection through the
 * ShortcutSelectionManager methods here, so selectedAddresses is the one state they all share.
 */
package com.galtevio.invite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.invite.entries.InviteEntry;
import com.galtevio.invite.entries.InviteEntryAddress;
import com.galtevio.invite.entries.InviteEntryHeader;
import com.galtevio.shortcut.ShortcutSelectionManager;
import com.galtevio.utils.MultiTypeBaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The invite list: a summary row, then for each section a header whose checkbox selects the
 * section, then its selected addresses before the unselected ones. Selections outlive reset, so
 * they survive a reload; clearInvalidSelected drops those no longer listed.
 */
public class InviteAdapter extends MultiTypeBaseAdapter implements ShortcutSelectionManager {

    private final List<InviteEntry> inviteEntries = new ArrayList<>();
    /**
     * A set, so an address is selected at most once, and getSelected returns it in no set order.
     */
    private final Set<Address> selectedAddresses = new HashSet<>();
    /**
     * The listed addresses in list order.
     */
    private final List<Address> listedAddresses = new ArrayList<>();

    public InviteAdapter() {
        super(InviteEntryAddress.class, InviteEntryHeader.class, SummaryEntry.class);
    }

    /**
     * Empties the list down to the summary row with the given string resource.
     */
    public void reset(Context context, int summary) {
        // The summary row is added only here, so addSection calls made without a reset append
        // after the old rows.
        inviteEntries.clear();
        listedAddresses.clear();
        inviteEntries.add(new SummaryEntry(context, summary));
        notifyDataSetChanged();
    }

    public void addSection(Context context, String title, Set<Address> addresses,
                           InviteEntryAddress.UpdateListener updateListener) {
        // An empty set adds no header.
        if (!addresses.isEmpty()) {
            inviteEntries.add(new InviteEntryHeader(context, title, addresses, this));
            List<Address> ordered = new ArrayList<>();
            List<Address> unselected = new ArrayList<>();
            // Example: addresses A, B, C with only B selected give the rows B, A, C; within each
            // group the order follows the set's iteration.
            for (Address address : addresses) {
                (selectedAddresses.contains(address) ? ordered : unselected).add(address);
            }
            ordered.addAll(unselected);
            for (Address address : ordered) {
                inviteEntries.add(new InviteEntryAddress(context, address, this, updateListener));
            }
            // Kept in row order, so getSelectedOrdered follows the screen. An address in two
            // sections is listed once per section.
            listedAddresses.addAll(ordered);
        }
    }

    @Override
    public int getCount() {
        return inviteEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return inviteEntries.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return inviteEntries.get(position).getView(view);
    }

    @Override
    public boolean isSelected(Address address) {
        return selectedAddresses.contains(address);
    }

    @Override
    public void setSelected(boolean selected, Set<Address> addresses) {
        if (selected) {
            selectedAddresses.addAll(addresses);
        } else {
            selectedAddresses.removeAll(addresses);
        }
        // Redrawing the list lets every header recheck whether its whole section is selected.
        notifyDataSetChanged();
    }

    @Override
    public boolean toggleSelected(Address address) {
        // remove returns false when the address was absent, so it is added instead. The result is
        // the new state, which the row puts on its own checkbox; no redraw happens here.
        if (!selectedAddresses.remove(address)) {
            selectedAddresses.add(address);
            return true;
        }
        return false;
    }

    public ArrayList<Address> getSelected() {
        return new ArrayList<>(selectedAddresses);
    }

    /**
     * The selected addresses in list order.
     */
    public List<Address> getSelectedOrdered() {
        List<Address> selected = new ArrayList<>();
        // Walks the listed addresses rather than the set, so selected addresses no longer listed
        // are left out.
        for (Address address : listedAddresses) {
            if (selectedAddresses.contains(address)) {
                selected.add(address);
            }
        }
        return selected;
    }

    public void clearInvalidSelected() {
        // Run after the sections are added; run straight after reset, it clears every selection.
        selectedAddresses.retainAll(listedAddresses);
    }

    /**
     * The row above the sections that says what the invites do.
     */
    private static class SummaryEntry extends InviteEntry {
        private final int summary;

        SummaryEntry(Context context, int summary) {
            super(context, R.layout.invite_entry_summary);
            this.summary = summary;
        }

        @Override
        public View getView(View view) {
            view = super.getView(view);
            ((TextView) view).setText(summary);
            return view;
        }
    }
}

/*
 * List adapter for the shortcut screen. It holds the rows (an image, a header and one per address)
 * and the selection state, which address rows read and change through ShortcutSelectionManager.
 * reset clears rows and known addresses but not the selection. clearInvalidSelected trims the
 * selection to addresses in the sections added since then.
 */
package com.galtevio.shortcut;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galtevio.contacts.Address;
import com.galtevio.invite.entries.InviteEntry;
import com.galtevio.shortcut.entries.ShortcutEntryAddress;
import com.galtevio.shortcut.entries.ShortcutEntryHeader;
import com.galtevio.shortcut.entries.ShortcutEntryImage;
import com.galtevio.utils.MultiTypeBaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ShortcutAdapter extends MultiTypeBaseAdapter implements ShortcutSelectionManager {

    private final List<InviteEntry> shortcutEntries = new ArrayList<>();
    /**
     * Survives reset, so picks outlast a reload.
     */
    private final Set<Address> selectedAddresses = new HashSet<>();
    /**
     * Union of every address added since the last reset; the bound clearInvalidSelected trims to.
     */
    private final Set<Address> allAddresses = new HashSet<>();

    public ShortcutAdapter() {
        super(ShortcutEntryAddress.class, ShortcutEntryHeader.class, ShortcutEntryImage.class);
    }

    /**
     * An empty set adds nothing, not even a header. Otherwise rows go image, header, then selected
     * addresses, then unselected ones, each in input order: {A, B, C} with B selected gives image,
     * header, B, A, C.
     */
    public void addSection(Context context, String title, Set<Address> addresses) {
        if (!addresses.isEmpty()) {
            shortcutEntries.add(new ShortcutEntryImage(context));
            shortcutEntries.add(new ShortcutEntryHeader(context, title));
            List<InviteEntry> unselectedAddressEntries = new ArrayList<>();
            for (Address address : addresses) {
                InviteEntry shortcutEntryAddress = new ShortcutEntryAddress(context, address, this);
                if (selectedAddresses.contains(address)) {
                    shortcutEntries.add(shortcutEntryAddress);
                } else {
                    unselectedAddressEntries.add(shortcutEntryAddress);
                }
            }
            shortcutEntries.addAll(unselectedAddressEntries);
            allAddresses.addAll(addresses);
        }
    }

    @Override
    public int getCount() {
        return shortcutEntries.size();
    }

    public void reset() {
        allAddresses.clear();
        shortcutEntries.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return shortcutEntries.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return shortcutEntries.get(position).getView(view);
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
        // Notifies because many rows may change; toggleSelected below does not notify.
        notifyDataSetChanged();
    }

    @Override
    public boolean toggleSelected(Address address) {
        boolean previous = selectedAddresses.contains(address);
        if (previous) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        return !previous;
    }

    /**
     * Returns a copy, in HashSet iteration order.
     */
    public ArrayList<Address> getSelected() {
        return new ArrayList<>(selectedAddresses);
    }

    public void clearInvalidSelected() {
        selectedAddresses.retainAll(allAddresses);
    }

}

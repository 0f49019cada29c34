/*
 * Row that shows one Addresses value: the base class supplies or inflates the view, and getView
 * fills it with the stored addresses on every call, so recycled rows never keep an earlier entry's
 * contents.
 */
package com.galtevio.peoplepicker.entries;

import android.content.Context;
import android.view.View;

import com.galtevio.contacts.Addresses;
import com.galtevio.peoplepicker.PeoplePickerAddressesLayout;

public abstract class PeoplePickerEntryAddresses extends PeoplePickerEntry {

    private final Addresses addresses;

    protected PeoplePickerEntryAddresses(Context context, Addresses addresses, int layoutResourceId) {
        super(context, layoutResourceId);
        this.addresses = addresses;
    }

    @Override
    public View getView(View convertView) {
        // The subclass layout's root, and any convertView passed in, must be a
        // PeoplePickerAddressesLayout, or this cast throws ClassCastException.
        PeoplePickerAddressesLayout view = (PeoplePickerAddressesLayout) super.getView(convertView);
        view.loadContents(addresses);
        return view;
    }

    public Addresses getAddresses() {
        return addresses;
    }
}

/*
 * Address row that uses the sendable layout and adds nothing beyond the parent's filling of that
 * layout.
 */
package com.galtevio.peoplepicker.entries;

import android.content.Context;

import com.galtevio.R;
import com.galtevio.contacts.Addresses;

public class PeoplePickerEntrySendableAddresses extends PeoplePickerEntryAddresses {

    public PeoplePickerEntrySendableAddresses(Context context, Addresses addresses) {
        super(context, addresses, R.layout.people_picker_entry_addresses_sendable);
    }
}

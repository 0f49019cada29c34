/*
 * Address row the user can select: after the parent fills in the addresses, getView sets the check
 * box from the shared selection manager and attaches a click listener that toggles these addresses
 * in that manager.
 */
package com.galtevio.peoplepicker.entries;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.galtevio.R;
import com.galtevio.contacts.Addresses;
import com.galtevio.peoplepicker.PeoplePickerSelectionManager;

public class PeoplePickerEntrySelectableAddresses extends PeoplePickerEntryAddresses {

    private final PeoplePickerSelectionManager selectionManager;

    public PeoplePickerEntrySelectableAddresses(Context context, Addresses addresses, PeoplePickerSelectionManager selectionManager) {
        super(context, addresses, R.layout.people_picker_entry_addresses_selectable);
        this.selectionManager = selectionManager;
    }

    @Override
    public View getView(View convertView) {
        View view = super.getView(convertView);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // The checked state is read again from the selection manager on each bind, because a
        // recycled view may still show another entry's state.
        checkBox.setChecked(selectionManager.isSelected(getAddresses()));

        // A new listener replaces any earlier one each time, so a recycled row toggles this
        // entry's addresses rather than the previous entry's.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionManager.toggleSelected(getAddresses());
            }
        });

        return view;
    }
}

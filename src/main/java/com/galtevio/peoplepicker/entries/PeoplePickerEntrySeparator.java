/*
 * Separator row: it inflates the separator layout and binds no data.
 */
package com.galtevio.peoplepicker.entries;

import android.content.Context;

import com.galtevio.R;

public class PeoplePickerEntrySeparator extends PeoplePickerEntry {
    public PeoplePickerEntrySeparator(Context context) {
        super(context, R.layout.people_picker_entry_separator);
    }
}

package com.galtevio.invite.entries;

import android.content.Context;

import com.galtevio.peoplepicker.entries.PeoplePickerEntry;

/**
 * A row of the invite and shortcut pickers: the same inflate-or-reuse pattern as the people
 * picker's rows, whose getView each subclass extends to bind its own views.
 */
public abstract class InviteEntry extends PeoplePickerEntry {

    public InviteEntry(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }
}

/*
 * A list entry for the people picker: it inflates the image-entry layout through its parent and
 * loads the stored Uri into that view each time one is requested.
 */
package com.galtevio.peoplepicker.entries;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.galtevio.R;
import com.galtevio.peoplepicker.PeoplePickerImageLayout;

public class PeoplePickerEntryImage extends PeoplePickerEntry {
    private final Uri imageUri;

    public PeoplePickerEntryImage(final Context context, final Uri imageUri) {
        super(context, R.layout.people_picker_entry_image);

        this.imageUri = imageUri;
    }

    @Override
    public View getView(final View convertView) {
        // The cast throws ClassCastException unless the parent's getView returns a
        // PeoplePickerImageLayout.
        final PeoplePickerImageLayout view = (PeoplePickerImageLayout)super.getView(convertView);

        view.setImage(this.imageUri);

        return view;
    }
}

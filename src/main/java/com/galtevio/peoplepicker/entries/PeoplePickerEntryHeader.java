/*
 * Unselectable header row whose layout root is itself the text view; getView writes the stored
 * title into it each time.
 */
package com.galtevio.peoplepicker.entries;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;

public class PeoplePickerEntryHeader extends PeoplePickerEntry {

    private final String title;

    public PeoplePickerEntryHeader(Context context, String title) {
        super(context, R.layout.people_picker_entry_header_unselectable);

        this.title = title;
    }

    @Override
    public View getView(View convertView) {
        View view = super.getView(convertView);
        // No findViewById here: the inflated root of the header layout is cast directly to
        // TextView.
        TextView textView = (TextView) view;
        textView.setText(title);
        return view;
    }
}

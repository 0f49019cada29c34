/*
 * Section header row for the shortcut picker that shows a fixed title in the selectable header
 * layout.
 */
package com.galtevio.shortcut.entries;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.invite.entries.InviteEntry;

public class ShortcutEntryHeader extends InviteEntry {
    private final String title;

    public ShortcutEntryHeader(Context context, String title) {
        super(context, R.layout.shortcut_picker_entry_header_selectable);
        this.title = title;
    }

    @Override
    public View getView(View view) {
        view = super.getView(view);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        // The title is fixed at construction; a new entry is needed to change it.
        titleView.setText(title);

        return view;
    }
}

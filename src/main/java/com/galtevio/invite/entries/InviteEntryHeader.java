package com.galtevio.invite.entries;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.shortcut.ShortcutSelectionManager;

import java.util.Set;

/**
 * Section header row of the invite picker. Its checkbox shows whether every address of the section
 * is selected; tapping it selects them all, or, when all are selected, none.
 */
public class InviteEntryHeader extends InviteEntry {
    private final String title;
    private final Set<Address> addresses;
    private final ShortcutSelectionManager selectionManager;

    public InviteEntryHeader(Context context, String title, Set<Address> addresses,
                             ShortcutSelectionManager selectionManager) {
        super(context, R.layout.invite_entry_header);
        this.title = title;
        this.addresses = addresses;
        this.selectionManager = selectionManager;
    }

    @Override
    public View getView(View view) {
        view = super.getView(view);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        checkbox.setChecked(isAllSelected());

        // setSelected redraws the list, this header included.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionManager.setSelected(!isAllSelected(), addresses);
            }
        });

        return view;
    }

    private boolean isAllSelected() {
        for (Address address : addresses) {
            if (!selectionManager.isSelected(address)) {
                return false;
            }
        }
        return true;
    }
}

package com.galtevio.invite.entries;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.shortcut.ShortcutSelectionManager;
import com.galtevio.shortcut.entries.ShortcutEntryAddress;

/**
 * An address row of the invite picker: bound like the shortcut picker's row, and a tap also tells
 * the listener, so that the section header's checkbox can follow.
 */
public class InviteEntryAddress extends ShortcutEntryAddress {

    public interface UpdateListener {
        void addressViewUpdated(View addressView);
    }

    private final Address address;
    private final ShortcutSelectionManager selectionManager;
    private final UpdateListener updateListener;

    public InviteEntryAddress(Context context, Address address, ShortcutSelectionManager selectionManager,
                              UpdateListener updateListener) {
        super(context, address, selectionManager);
        this.address = address;
        this.selectionManager = selectionManager;
        this.updateListener = updateListener;
    }

    @Override
    public View getView(View view) {
        view = super.getView(view);

        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.starContact);
        // Replaces the listener the shortcut row set, doing the same toggle and then telling the
        // listener which row changed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox.setChecked(selectionManager.toggleSelected(address));
                updateListener.addressViewUpdated(v);
            }
        });

        return view;
    }
}

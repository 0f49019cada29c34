/*
 * Renders one address row in the shortcut picker: an avatar, the name, a network label and a
 * checkbox that mirrors selection state held in a shared ShortcutSelectionManager. The manager
 * owns the selection, and the row only reads from it or toggles it. Tapping anywhere on the row
 * toggles the address in the manager and sets the checkbox to the state the manager returns.
 */
package com.galtevio.shortcut.entries;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Contact;
import com.galtevio.invite.Invite;
import com.galtevio.invite.entries.InviteEntry;
import com.galtevio.shortcut.ShortcutSelectionManager;
import com.galtevio.utils.BitmappableImageView;

public class ShortcutEntryAddress extends InviteEntry {
    private final Address address;
    private final ShortcutSelectionManager selectionManager;

    public ShortcutEntryAddress(Context context, Address address, ShortcutSelectionManager selectionManager) {
        super(context, R.layout.shortcut_entry_address);
        this.address = address;
        this.selectionManager = selectionManager;
    }

    @Override
    public View getView(View view) {
        view = super.getView(view);

        BitmappableImageView imageView = (BitmappableImageView) view.findViewById(R.id.avatar);
        imageView.setBitmappable(address);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(address.getName());

        TextView numberView = (TextView) view.findViewById(R.id.number);
        // The label depends on the cached OTT check. If it is true the network is OTT, otherwise
        // SMS. An address with a contact shows that contact's phone label for the network; one
        // without a contact shows the generic network label.
        boolean canSendOtt = Invite.cachedCanSendOttTo(context, address.number);
        Contact.Network network = canSendOtt ? Contact.Network.OTT : Contact.Network.SMS;
        numberView.setText(address.hasContact() ? address.getContact().getPhoneLabel(context, network) : Contact.getNetworkLabel(context, network));

        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.starContact);
        // Read from the manager on every getView call so the checkbox reflects this address rather
        // than whatever the view showed before.
        checkbox.setChecked(selectionManager.isSelected(address));

        // The listener sits on the whole row, not the checkbox, and it is replaced on each bind so
        // it acts on this entry's address.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox.setChecked(selectionManager.toggleSelected(address));
            }
        });

        return view;
    }
}

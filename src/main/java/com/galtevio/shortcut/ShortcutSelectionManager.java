/*
 * Callbacks that address rows use to read and change which addresses are selected.
 */
package com.galtevio.shortcut;

import com.galtevio.contacts.Address;

import java.util.Set;

public interface ShortcutSelectionManager {

    boolean isSelected(Address address);

    void setSelected(boolean selected, Set<Address> addresses);

    boolean toggleSelected(Address address);

}

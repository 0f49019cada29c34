/*
 * Lets entries query and flip whether an Addresses value is selected.
 */
package com.galtevio.peoplepicker;

import com.galtevio.contacts.Addresses;

public interface PeoplePickerSelectionManager {
    boolean isSelected(Addresses addresses);
    void toggleSelected(Addresses addresses);
}

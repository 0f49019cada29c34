/*
 * Picker adapter without selection whose contact rows come from cached conversations. No row is
 * prepended and only contact rows are clickable.
 */
package com.galtevio.peoplepicker;

import android.content.Context;

import com.galtevio.R;
import com.galtevio.contacts.Addresses;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.peoplepicker.entries.PeoplePickerEntry;
import com.galtevio.peoplepicker.entries.PeoplePickerEntryHeader;
import com.galtevio.peoplepicker.entries.PeoplePickerEntrySendableAddresses;
import com.galtevio.tabs.ChatTab;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PeoplePickerSendableAdapter extends PeoplePickerAdapter {
    public PeoplePickerSendableAdapter(Context context, BuildListener buildListener) {
        super(context, buildListener, PeoplePickerEntryHeader.class, PeoplePickerEntrySendableAddresses.class);
    }

    @Override
    public boolean isEnabled(int position) {
	    // Header rows and any other entry types report disabled, so only contact rows respond to
	    // taps.
	    return getItem(position) instanceof PeoplePickerEntrySendableAddresses;
    }

    @Override
    protected Collection<Addresses> getConversationAddresses() {
        List<ChatTab> conversationTabs = ConversationHelper.getCachedConversations(context);
        // Order follows the cached conversation list. Tabs with equal addresses collapse to one
        // entry, and tabs without addresses are skipped.
        Set<Addresses> addresses = new LinkedHashSet<Addresses>(conversationTabs.size());
        for (ChatTab tab : conversationTabs) {
            Addresses tabAddresses = tab.getAddresses();
            if (tabAddresses != null) {
                addresses.add(tabAddresses);
            }
        }
        return addresses;
    }

    @Override
    protected PeoplePickerEntry createHeader(boolean peopleYouText) {
        int labelId = peopleYouText ? R.string.invite_people_you_text_label : R.string.invite_contacts_label;
        return new PeoplePickerEntryHeader(context, context.getString(labelId));
    }

    @Override
    protected PeoplePickerEntry createContact(Addresses addresses) {
        return new PeoplePickerEntrySendableAddresses(context, addresses);
    }

    @Override
    protected boolean shouldPrepend(Addresses addresses) {
        // Returning false keeps every contact out of the prepend path.
        return false;
    }
}

/*
 * Base list adapter with two sections, conversation entries first and contacts after them. build
 * clears both sections, calls onPreBuild, runs getConversationAddresses on a background task, then
 * on the main thread fills the first section (a header, then the prepended entries, then the rest)
 * and only then starts the contact loader, whose batches fill the second section. onPostBuild is
 * called when the first section fills; if it stays empty, when the first contact batch arrives;
 * and if both stay empty, when loading finishes. Subclasses create the entries and headers and
 * decide which conversations are prepended.
 */
package com.galtevio.peoplepicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;
import com.galtevio.peoplepicker.entries.PeoplePickerEntry;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.MultiTypeBaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PeoplePickerAdapter extends MultiTypeBaseAdapter implements UsableContactAddressLoader.Listener {

  public interface BuildListener {
    void onPreBuild();

    void onPostBuild();
  }

  private final BuildListener buildListener;

  private final List<PeoplePickerEntry> peopleYouText = new ArrayList<>();
  private final List<PeoplePickerEntry> contacts = new ArrayList<>();
  private CancelableAsyncTask<Void, ?, ?> tabsTask = null;
  private UsableContactAddressLoader contactsLoader = null;
  protected final Context context;

  protected PeoplePickerAdapter(Context context, BuildListener buildListener, Class<?>... viewClasses) {
    super(viewClasses);
    this.context = context;
    this.buildListener = buildListener;
  }

  @Override public int getCount() {
    // Headers are stored as entries, so they count as positions too.
    return peopleYouText.size() + contacts.size();
  }

  @Override public PeoplePickerEntry getItem(int position) {
    int peopleYouTextSize = peopleYouText.size();
    // Example: with a header plus two conversations (size 3), position 4 maps to contacts.get(1).
    if (position < peopleYouTextSize) {
      return peopleYouText.get(position);
    }
    return contacts.get(position - peopleYouTextSize);
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    return getItem(position).getView(convertView);
  }

  public void build() {
    // Cancels any earlier build so its results cannot mix with this one.
    clear();

    buildListener.onPreBuild();

    contactsLoader = new UsableContactAddressLoader(this);

    tabsTask = new CancelableAsyncTask<Void, Void, Collection<Addresses>>() {
      @Override protected Collection<Addresses> doInBackground(Void... params) {
        return PeoplePickerAdapter.this.getConversationAddresses();
      }

      @Override protected void onPostExecute(Collection<Addresses> addressesList) {

        // With no conversations, no header is added and onPostBuild is left to the contact
        // callbacks.
        if (!addressesList.isEmpty()) {
          peopleYouText.add(createHeader(true));

          List<PeoplePickerEntry> notPrepended = new ArrayList<>(addressesList.size());

          for (Addresses addresses : addressesList) {
            if (PeoplePickerAdapter.this.shouldPrepend(addresses)) {
              peopleYouText.add(createContact(addresses));
            } else {
              notPrepended.add(createContact(addresses));
            }
          }

          // Prepended entries come first; the rest keep their original relative order after them.
          peopleYouText.addAll(notPrepended);

          notifyDataSetChanged();

          buildListener.onPostBuild();
        }

        // The contact load starts only after the conversations are in place, whether or not there
        // were any.
        contactsLoader.run();
      }
    };

    tabsTask.executeInParallel();
  }

  protected abstract PeoplePickerEntry createContact(Addresses addresses);

  protected abstract PeoplePickerEntry createHeader(boolean isPeopleYouText);

  protected abstract boolean shouldPrepend(Addresses addresses);

  protected abstract Collection<Addresses> getConversationAddresses();

  @Override public void onBatchLoaded(List<Address> addresses) {
    boolean wasEmpty = contacts.isEmpty();

    // The contacts header is added with the first batch only, so an empty contact list shows no
    // header.
    if (wasEmpty) {
      contacts.add(createHeader(false));
    }

    for (Address address : addresses) {
      Addresses toAdd = new Addresses(address);
      contacts.add(createContact(toAdd));
    }

    notifyDataSetChanged();

    // Only the first batch signals the end of the build, and only when no conversation entries
    // already did.
    if(wasEmpty && peopleYouText.isEmpty()) {
      buildListener.onPostBuild();
    }
  }

  @Override public void onFinishedLoading() {
    if (peopleYouText.isEmpty() && contacts.isEmpty()) {
      buildListener.onPostBuild();
    }
  }

  private void clear() {
    cancelBuild();

    peopleYouText.clear();
    contacts.clear();
    notifyDataSetChanged();
  }

  public void cancelBuild() {
    // tabsTask and contactsLoader are set together in build, so checking one covers both; nulling
    // them makes repeated calls no-ops.
    if (tabsTask != null) {
      tabsTask.cancel(true);
      tabsTask = null;

      contactsLoader.cancel();
      contactsLoader = null;
    }
  }
}

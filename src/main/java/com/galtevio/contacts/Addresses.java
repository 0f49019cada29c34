/*
 * Holds a list of Address recipients and derives a title and an avatar from them. The collection
 * and string-array constructors sort by number, so two instances built from the same numbers in a
 * different order compare equal. The single-address and parcel constructors keep the given order.
 * getAddresses hands out a copy, so callers cannot change the held list.
 */
package com.galtevio.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtevio.utils.Bitmappable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Addresses implements Bitmappable, Parcelable {
	private final List<Address> addresses;

	public Addresses(Address address) {
		addresses = new ArrayList<Address>();
		addresses.add(address);
	}

	public Addresses(Collection<Address> addresses) {
		// Copies the collection before sorting, so the caller's collection is not reordered.
		this.addresses = new ArrayList<Address>(addresses);
		Collections.sort(this.addresses);
	}

	public Addresses(String[] addresses) {
		this.addresses = new ArrayList<Address>();
		for (String phoneNumber : addresses) {
			this.addresses.add(new Address(phoneNumber));
		}
		// Sorts with Address.compareTo; for example, "+15550002" and "+15550001" end up with
		// "+15550001" first.
		Collections.sort(this.addresses);
	}

	public int size() {
		return addresses.size();
	}

	public String[] getPhoneNumbers() {
		List<String> addresses = new ArrayList<String>();
		for (Address address : this.addresses) {
			addresses.add(address.number);
		}
		return addresses.toArray(new String[addresses.size()]);
	}

	public Address getAddress() {
		// Throws IndexOutOfBoundsException when the list is empty, which happens when an empty
		// array or collection is passed in.
		return addresses.get(0);
	}

	public Address getAddress(int i) {
		return addresses.get(i);
	}

	public List<Address> getAddresses() {
		return new ArrayList<Address>(addresses);
	}

	public boolean isGroup() {
		return size() > 1;
	}

	public String getTitle() {
		final String title;
		if (isGroup()) {
			StringBuilder titleBuilder = new StringBuilder();
			// We could use TextUtils.join but its really the same thing
			for (int i = 0; i < addresses.size(); i++) {
				if (i != 0)
					titleBuilder.append(", ");
				// Groups join first names with ", ", so contacts Ann and Bob give "Ann, Bob"; each
				// call may trigger a contact lookup.
				titleBuilder.append(addresses.get(i).getFirstName());
			}
			title = titleBuilder.toString();
		} else {
			title = getAddress().getName();
		}
		return title;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		return AvatarUtils.getCircularBitmap(context, this);
	}

	@Override
	public int hashCode() {
		// Hash and equality depend on list order as well as content, which is why the constructors
		// sort.
		return addresses.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof Addresses))
			return false;
		return addresses.equals(((Addresses) obj).addresses);
	}

	// -- -- -- Parcelable -- -- --

	public static final Creator<Addresses> CREATOR = new Creator<Addresses>() {
		@Override
		public Addresses createFromParcel(Parcel source) {
			return new Addresses(source);
		}

		@Override
		public Addresses[] newArray(int size) {
			return new Addresses[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each Address writes its own fields, and readTypedList rebuilds them through
		// Address.CREATOR in the same order without sorting them again.
		dest.writeTypedList(addresses);
	}

	private Addresses(Parcel in) {
		this.addresses = new ArrayList<Address>();
		in.readTypedList(addresses, Address.CREATOR);
	}
}

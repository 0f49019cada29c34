/*
 * Wraps one phone number and resolves a display name and avatar for it, preferring a looked-up
 * contact, then a shortcode entry, then the formatted number. The contact lookup runs lazily under
 * the object's lock and is remembered by a loaded flag. Equality, hashing and ordering use only
 * the number, and parceling carries the number, any contact and that flag.
 */
package com.galtevio.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.utils.Bitmappable;
import com.galtevio.utils.CrashlyticsWrapper;

public class Address implements Bitmappable, Comparable<Address>, Parcelable {
	public final String number;

	private Contact contact;
	/**
	 * True once a lookup has run or a contact was supplied, so a lookup that found no contact
	 * (null) is not repeated.
	 */
	private boolean loaded;

	public Address(String address) {
		if (address == null) {
			// A null number is reported but still stored, and construction continues.
			CrashlyticsWrapper.logException(new NullPointerException());
		}
		this.number = address;
	}

	public Address(String address, Contact contact) {
		this(address);
		this.contact = contact;
		// A supplied contact counts as already loaded, so getContact never queries for it, even
		// when the supplied contact is null.
		this.loaded = true;
	}

	public String getFirstName() {
		// Same fallback chain as getName, but it takes the contact's first name;
		// Addresses.getTitle uses this for group titles.
		return hasContact() ? getContact().getFirstName() : hasShortcode() ? getShortcode().getName() : MMSSMSUtils.formatNumberForDisplay(number);
	}

	public String getName() {
		return hasContact() ? getContact().getName() : hasShortcode() ? getShortcode().getName() : MMSSMSUtils.formatNumberForDisplay(number);
	}

	public synchronized Contact getContact() {
		// The contact is looked up lazily, on first use.
		if (!loaded) {
			// Calling hasContact, getName, getFirstName or getFullBitmap also triggers this
			// lookup.
			contact = Contact.lookupByPhoneNumber(number);
			loaded = true;
		}
		return contact;
	}

	/**
	 * Get a cached contact, or null if we don't have one.
	 */
	public Contact getCachedContact() {
		// Never triggers the lookup, so this stays null until getContact has run or a contact was
		// passed in.
		return contact;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		return AvatarUtils.getCircularBitmap(context, this);
	}

	/**
	 * Gets the contact's full bitmap, falling back to the shortcode's bitmap.
	 */
	public Bitmap getFullBitmap(boolean highRes) {
		Bitmap photo = null;
		if (hasContact()) {
			photo = getContact().getFullBitmap(highRes);
		}
		// The shortcode bitmap is used when there is no contact or when the contact has no full
		// bitmap.
		if (photo == null && hasShortcode()) {
			photo = getShortcode().getBitmap();
		}
		return photo;
	}

	public boolean hasShortcode() {
		// Each call repeats the shortcode lookup, and getShortcode repeats it again.
		return Shortcode.getShortcodeForNumber(number) != null;
	}

	private Shortcode getShortcode() {
		return Shortcode.getShortcodeForNumber(number);
	}

	public boolean hasContact() {
		// getContact is lazy so this check needs to be if the contact actually
		// exists.
		return getContact() != null;
	}

	@Override
	public int compareTo(Address another) {
		// Orders by the raw number string, compared character by character; Addresses sorts its
		// list with this.
		return number.compareTo(another.number);
	}

	@Override
	public int hashCode() {
		return number.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof Address))
			return false;
		return number.equals(((Address) obj).number);
	}

	// -- -- -- Parcelable -- -- --

	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
		@Override
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private Parcel constructor must read these three fields back in exactly this order.
		dest.writeString(number);
		dest.writeParcelable(contact, flags);
		dest.writeValue(loaded);
	}

	private Address(Parcel in) {
		this.number = in.readString();
		this.contact = in.readParcelable(Contact.class.getClassLoader());
		// writeValue boxed the flag as a Boolean, so it is cast back here.
		this.loaded = (Boolean) in.readValue(null);
	}
}

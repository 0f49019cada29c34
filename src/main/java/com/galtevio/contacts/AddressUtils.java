/*
 * Builds an Address from a raw phone number after E.164 normalisation, returning null when
 * normalisation yields null or the number matches a shortcode.
 */
package com.galtevio.contacts;

import com.galtevio.utils.E164NormalizedNumber;

public class AddressUtils {
	public static Address makeUsableAddress(String phoneNumber, Contact contact) {
		phoneNumber = E164NormalizedNumber.get(phoneNumber);
		Address address = null;
		if (phoneNumber != null) {
			if (contact != null) {
				address = new Address(phoneNumber, contact);
			} else {
				address = new Address(phoneNumber);
			}
			// Shortcodes are not usable addresses.
			if (address.hasShortcode())
				address = null;
		}
		return address;
	}
}

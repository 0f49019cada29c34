/*
 * Reverse-geocodes a coordinate pair into a locality name in the given locale, using the platform
 * geocoder with a single-result lookup.
 */
package com.galtevio.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.galtevio.utils.CrashlyticsWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper {
	public static String getLocationString(Context context, RawLocation location,
			Locale locale) {
		final Geocoder geocoder = new Geocoder(context, locale);
		final List<Address> addresses;

		// Network or service failures and out-of-range coordinates are both logged and turned into
		// null.
		try {
			addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
		} catch (IOException e) {
			CrashlyticsWrapper.logException(e);
			return null;
		} catch (IllegalArgumentException e) {
			CrashlyticsWrapper.logException(e);
			return null;
		}

		// Only the first address's locality is used, and that locality can be null even when an
		// address was found.
		return addresses != null && !addresses.isEmpty() ? addresses.get(0).getLocality() : null;
	}
}

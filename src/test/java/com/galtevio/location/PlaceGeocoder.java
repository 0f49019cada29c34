/*
 * Robolectric puts this shadow in place of Android's Geocoder for tests that list it in their
 * config, so place lookups give a fixed answer and reach no network.
 */
package com.galtevio.location;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder for tests: it knows one place, Berlin's centre, within about a kilometre.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {
    public static final double LATITUDE = 52.52;
    public static final double LONGITUDE = 13.405;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<Address>();
        // Both differences must be under 0.01 degrees, so 52.525, 13.40 matches and 52.54 does
        // not. A miss returns an empty list rather than null, and maxResults is not used.
        if (Math.abs(latitude - LATITUDE) < 0.01 && Math.abs(longitude - LONGITUDE) < 0.01) {
            Address berlin = new Address(Locale.getDefault());
            berlin.setLocality("Berlin");
            addresses.add(berlin);
        }
        return addresses;
    }
}

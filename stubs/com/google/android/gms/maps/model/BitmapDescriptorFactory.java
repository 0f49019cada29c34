package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps API's BitmapDescriptorFactory.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

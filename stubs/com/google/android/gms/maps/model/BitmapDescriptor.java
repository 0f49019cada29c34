package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps API's BitmapDescriptor: the image of a marker, here its drawable id.
 */
public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}

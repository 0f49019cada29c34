package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Maps API's MapsInitializer; the stand-in map classes need no set-up.
 */
public class MapsInitializer {

    public static void initialize(Context context) {
    }
}

package com.google.android.gms.maps;

/**
 * Stand-in for the Maps API's UiSettings: keeps whether the zoom controls are shown.
 */
public class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}

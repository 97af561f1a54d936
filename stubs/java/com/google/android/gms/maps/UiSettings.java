// Stand-in for the Google Maps Android API (the members the app calls, under their API names):
// the map's control switches, which change nothing since nothing is drawn.
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}

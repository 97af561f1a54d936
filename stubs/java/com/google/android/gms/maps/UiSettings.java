// Stand-in for the Google Maps Android API (obfuscated member names as the app calls them):
// the map's control switches, which change nothing since nothing is drawn.
package com.google.android.gms.maps;

public class UiSettings {
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }
}

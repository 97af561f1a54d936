// Stand-in for the Google Maps Android API (obfuscated member names as the app calls them):
// receives the map from MapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

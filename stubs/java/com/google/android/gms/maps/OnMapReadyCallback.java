// Stand-in for the Google Maps Android API (the members the app calls, under their API names):
// receives the map from MapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the Google Maps Android API (obfuscated member names as the app calls them):
// the marker icon, kept only as its resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

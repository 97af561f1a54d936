// Stand-in for the Google Maps Android API (the members the app calls, under their API names):
// the marker icon, kept only as its resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

// Stand-in for the Google Maps Android API (the members the app calls, under their API names):
// wraps a drawable resource id; nothing is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

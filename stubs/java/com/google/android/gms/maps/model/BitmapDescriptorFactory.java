// Stand-in for the Google Maps Android API (obfuscated member names as the app calls them):
// wraps a drawable resource id; nothing is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

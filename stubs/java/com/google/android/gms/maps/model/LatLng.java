// Stand-in for the Google Maps Android API (obfuscated member names as the app calls them):
// a latitude/longitude pair, readable both as .a/.b and as .latitude/.longitude.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double a, b;
    public final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        this.a = this.latitude = latitude;
        this.b = this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

// Stand-in for the Google Maps Android API (obfuscated member names as the app calls them):
// a marker on the map: position a()/getPosition(), title b(), snippet c().
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title, snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng a() {
        return position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String b() {
        return title;
    }

    public String c() {
        return snippet;
    }
}

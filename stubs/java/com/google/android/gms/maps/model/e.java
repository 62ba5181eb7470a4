// Stand-in for Google Maps' Marker (obfuscated as model.e in the app's build): a copy of the
// options it was added with, and removal from the map stand-in.
package com.google.android.gms.maps.model;

public class e {
    private final com.google.android.gms.maps.c map;
    public final LatLng position;
    public final String title;
    public final String snippet;
    public final BitmapDescriptor icon;

    public e(com.google.android.gms.maps.c map, f options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    /** remove. */
    public void a() {
        map.markers.remove(this);
    }
}

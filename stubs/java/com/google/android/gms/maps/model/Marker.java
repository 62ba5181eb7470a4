// Stand-in for Google Maps' Marker: a copy of the options it was added with, and removal from the
// map stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    /**
     * Fixed at creation; the real Marker can be moved and retitled.
     */
    public final LatLng position;
    public final String title;
    public final String snippet;
    public final BitmapDescriptor icon;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public void remove() {
        map.markers.remove(this);
    }
}

// Stand-in for Google Maps' Circle (obfuscated as model.c in the app's build): a copy of the
// options it was added with, its tag, and removal from the map stand-in.
package com.google.android.gms.maps.model;

public class c {
    private final com.google.android.gms.maps.c map;
    public final LatLng center;
    public final double radius;
    public final int strokeColor;
    public final int fillColor;
    public final boolean clickable;
    public final float zIndex;
    private Object tag;

    public c(com.google.android.gms.maps.c map, d options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        clickable = options.clickable;
        zIndex = options.zIndex;
    }

    /** remove. */
    public void b() {
        map.circles.remove(this);
    }

    /** setTag. */
    public void c(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}

// Stand-in for Google Maps' Circle: a copy of the options it was added with, its tag, and removal
// from the map stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Circle {
    private final GoogleMap map;
    /**
     * Fixed at creation; the real Circle can change its center, radius and colours after it is
     * added.
     */
    public final LatLng center;
    public final double radius;
    public final int strokeColor;
    public final int fillColor;
    public final boolean clickable;
    public final float zIndex;
    private Object tag;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        clickable = options.clickable;
        zIndex = options.zIndex;
    }

    public void remove() {
        map.circles.remove(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}

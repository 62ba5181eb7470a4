// Stand-in for Google Maps' CircleOptions.
package com.google.android.gms.maps.model;

public class CircleOptions {
    public LatLng center;
    public double radius;
    /**
     * Defaults to 0 here, while the real options default to opaque black.
     */
    public int strokeColor;
    public int fillColor;
    public boolean clickable;
    public float zIndex;

    public CircleOptions center(LatLng point) { center = point; return this; }
    public CircleOptions radius(double metres) { radius = metres; return this; }
    public CircleOptions strokeColor(int color) { strokeColor = color; return this; }
    public CircleOptions fillColor(int color) { fillColor = color; return this; }
    public CircleOptions clickable(boolean on) { clickable = on; return this; }
    public CircleOptions zIndex(float z) { zIndex = z; return this; }
}

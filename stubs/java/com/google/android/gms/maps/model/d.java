// Stand-in for Google Maps' CircleOptions (obfuscated as model.d in the app's build).
package com.google.android.gms.maps.model;

public class d {
    public LatLng center;
    public double radius;
    public int strokeColor;
    public int fillColor;
    public boolean clickable;
    public float zIndex;

    /** center. */
    public d b(LatLng point) { center = point; return this; }
    /** radius. */
    public d n(double metres) { radius = metres; return this; }
    /** strokeColor. */
    public d o(int color) { strokeColor = color; return this; }
    /** fillColor. */
    public d d(int color) { fillColor = color; return this; }
    /** clickable. */
    public d c(boolean on) { clickable = on; return this; }
    /** zIndex. */
    public d p(float z) { zIndex = z; return this; }
}

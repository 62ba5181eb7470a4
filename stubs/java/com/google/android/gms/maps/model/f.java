// Stand-in for Google Maps' MarkerOptions (obfuscated as model.f in the app's build).
package com.google.android.gms.maps.model;

public class f {
    public LatLng position;
    public float anchorU;
    public float anchorV;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;

    /** position. */
    public f q(LatLng point) { position = point; return this; }
    /** anchor. */
    public f b(float u, float v) { anchorU = u; anchorV = v; return this; }
    /** title. */
    public f s(String text) { title = text; return this; }
    /** snippet. */
    public f r(String text) { snippet = text; return this; }
    /** icon. */
    public f m(BitmapDescriptor descriptor) { icon = descriptor; return this; }
}

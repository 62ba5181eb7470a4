// Stand-in for Google Maps' OnMapReadyCallback (obfuscated as maps.e in the app's build).
package com.google.android.gms.maps;

public interface e {
    /** onMapReady. */
    void c(c map);
}

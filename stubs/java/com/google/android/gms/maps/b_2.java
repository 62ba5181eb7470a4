// Stand-in for Google Maps' CameraUpdateFactory (obfuscated as maps.b_2 in the app's build).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b_2 {
    private b_2() {
    }

    /** newLatLng. */
    public static CameraUpdate a(LatLng target) {
        return new CameraUpdate(target, null);
    }

    /** zoomTo. */
    public static CameraUpdate b(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}

// Stand-in for Google Maps' GoogleMap (obfuscated as maps.c in the app's build). The map is a
// renderer and is not rebuilt: this draws nothing, but keeps what the app adds (markers, circles,
// camera, map type, my-location layer) so that a run can show it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.f;

import java.util.ArrayList;
import java.util.List;

public class c {
    public interface OnCircleClickListener {
        void onCircleClick(com.google.android.gms.maps.model.c circle);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public final List<com.google.android.gms.maps.model.c> circles = new ArrayList<>();
    public final List<com.google.android.gms.maps.model.e> markers = new ArrayList<>();
    public LatLng cameraTarget;
    public float zoom = 2f;
    public int mapType = 1;
    public boolean myLocationEnabled;
    public OnCircleClickListener circleClickListener;
    public OnMyLocationButtonClickListener myLocationButtonClickListener;
    private final g uiSettings = new g();

    /** addCircle. */
    public com.google.android.gms.maps.model.c a(d options) {
        com.google.android.gms.maps.model.c circle = new com.google.android.gms.maps.model.c(this, options);
        circles.add(circle);
        return circle;
    }

    /** addMarker. */
    public com.google.android.gms.maps.model.e b(f options) {
        com.google.android.gms.maps.model.e marker = new com.google.android.gms.maps.model.e(this, options);
        markers.add(marker);
        return marker;
    }

    /** getCameraPosition. */
    public CameraPosition c() {
        return new CameraPosition(cameraTarget, zoom);
    }

    /** getUiSettings. */
    public g d() {
        return uiSettings;
    }

    /** moveCamera. */
    public void e(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    /** setMapType. */
    public void f(int type) {
        mapType = type;
    }

    /** setMyLocationEnabled. */
    public void g(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** setOnCircleClickListener. */
    public void h(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    /** setOnMyLocationButtonClickListener. */
    public void i(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }
}

// Stand-in for Google Maps' GoogleMap. The map is a renderer and is not rebuilt: this draws
// nothing, but keeps what the app adds (markers, circles, camera, map type, my-location layer) so
// that a run can show it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public final List<Circle> circles = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();
    public LatLng cameraTarget;
    public float zoom = 2f;
    public int mapType = 1;
    public boolean myLocationEnabled;
    public OnCircleClickListener circleClickListener;
    public OnMyLocationButtonClickListener myLocationButtonClickListener;
    private final UiSettings uiSettings = new UiSettings();

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        // cameraTarget stays null until moveCamera sets one, while the real map starts at 0,0.
        return new CameraPosition(cameraTarget, zoom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Stores the flag without any permission check; the real map throws SecurityException when
     * location permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }
}

// Stand-in for the Google Maps Android API: it keeps the map's state and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** The view is 360 / 2^zoom degrees high and wide, centred on the camera target; latitudes stay within +-90. */
    public VisibleRegion getVisibleRegion() {
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng t = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, t.latitude - half), t.longitude - half),
                new LatLng(Math.min(90, t.latitude + half), t.longitude + half)));
    }
}

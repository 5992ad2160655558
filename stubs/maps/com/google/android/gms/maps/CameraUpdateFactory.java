// Stand-in for the Google Maps Android API: it keeps the map's state and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    /** Centres on the bounds at the largest zoom (0 to 21) whose 256 * 2^zoom pixel world fits them in width x height less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double fitWidth = fitZoom(Math.max(1, width - 2 * padding), ne.longitude - sw.longitude);
        double fitHeight = fitZoom(Math.max(1, height - 2 * padding), ne.latitude - sw.latitude);
        return new CameraUpdate(centre, (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(fitWidth, fitHeight))));
    }

    private static double fitZoom(int pixels, double degrees) {
        return Math.log(pixels * 360.0 / (256 * degrees)) / Math.log(2);
    }
}

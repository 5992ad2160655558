// Stand-in for the Google Maps Android API: it keeps the map's state and draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }

    /** For tests: the resource id (Integer), hue (Float) or Bitmap this was made from. */
    public Object getSource() {
        return source;
    }
}

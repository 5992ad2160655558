// Stand-in for the Google Maps Android API: it keeps the map's state and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** Equal only to itself, as each marker on a map is distinct. */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final float rotation;
    private final BitmapDescriptor icon;

    /** Takes the options' values; map is the map's list of markers, which remove() takes this out of. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        rotation = options.rotation;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getRotation() {
        return rotation;
    }

    /** For tests: the icon it was given, or null for the default one. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** No info window is ever shown, so this does nothing. */
    public void hideInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }
}

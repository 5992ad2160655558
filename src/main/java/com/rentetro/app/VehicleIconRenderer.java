/*
 * Chooses the map marker image and rotation for each clustered MyItem from its integer icon code,
 * then copies the item's title and snippet onto the marker before the cluster renderer's own hook
 * runs.
 */
package com.rentetro.app;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * The renderer is bound to MyItem through the superclass, so the type parameter T plays no part in
 * which items it draws.
 */
public class VehicleIconRenderer<T extends ClusterItem> extends DefaultClusterRenderer<MyItem> {

    public VehicleIconRenderer (Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
        // Codes 1 and 3 use the ignition-on car image, 0 and 2 the ignition-off image, 4 the track
        // start drawable, 5 and 6 a green or red default pin; codes 2 to 6 also rotate the marker
        // by 1 degree, and any other code keeps whatever icon markerOptions already had.
        if (item.getIcon() == 1) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_car_on_2));

        } else if (item.getIcon() == 0) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_car_off_2));

        } else if (item.getIcon() == 2) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_car_off_2));
            markerOptions.rotation(1);
        } else if (item.getIcon() == 3) {
            markerOptions.rotation(1);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_car_on_2));
        } else if (item.getIcon() == 4) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_start));
            markerOptions.rotation(1);

        } else if (item.getIcon() == 5) {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            markerOptions.rotation(1);
        } else if (item.getIcon() == 6) {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            markerOptions.rotation(1);
        }
        markerOptions.snippet(item.getSnippet());
        markerOptions.title(item.getTitle());
        // The base hook runs last, after the icon, rotation, title and snippet above are set.
        super.onBeforeClusterItemRendered(item,markerOptions);
    }

}

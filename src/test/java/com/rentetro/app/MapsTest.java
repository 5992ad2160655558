/*
 * Tests the map screen. The GoogleMap keeps its markers, camera, polylines and map type, so tests
 * read them back instead of looking at pixels. The map is opened either from the menu, showing
 * every vehicle clustered, or from a list row, showing one vehicle at zoom 15. Tapping a marker's
 * info window replaces the vehicles with that vehicle's track, and the refresh item brings back
 * what was shown before. markers() waits for the renderer before each count, and the satellite
 * choice is checked to carry over to the next MapsActivity.
 */
package com.rentetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.rentetro.app.posicoes_periodo.ListPosicoesActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// The map, read back from the stand-in
public class MapsTest extends AppTest {

    static GoogleMap map(MapsActivity activity) {
        // The fragment is looked up again on each call, so the map of any MapsActivity passed in
        // can be read, including one built later in a test.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    // The renderer draws from a thread of its own through the main looper, and animates
    static List<Marker> markers(GoogleMap map, int count) throws InterruptedException {
        // The loop polls for up to 300 rounds. Each round runs pending main-looper tasks, sleeps
        // 10 ms for the renderer's own thread, and advances the clock 100 ms for animations. That
        // gives roughly 3 s of real time before giving up.
        for (int i = 0; i < 300 && map.getMarkers().size() != count; i++) {
            idle();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The count is asserted again after the loop, so a timeout fails with the expected and
        // actual counts instead of returning the wrong markers.
        assertEquals(count, map.getMarkers().size());
        return map.getMarkers();
    }

    static Marker marker(List<Marker> markers, String plate) {
        for (Marker marker : markers) {
            // Titles are HTML that start with the bold plate. Matching up to the closing tag stops
            // one plate from matching a longer plate that begins with it.
            if (marker.getTitle().startsWith("<b>" + plate + "</b>")) {
                return marker;
            }
        }
        // An AssertionError makes a missing plate fail the test in the same way an assert would.
        throw new AssertionError("no marker for " + plate);
    }

    static MapsActivity openMapFromMenu() {
        MenuActivity menu = signIn();
        menu.findViewById(R.id.btnAtalhoMapas).performClick();
        return next(menu, MapsActivity.class);
    }

    static MapsActivity openVehicleFromList(int row) {
        ListVehicles list = ListVehiclesTest.openList();
        list.list.getChildAt(row).performClick();
        return next(list, MapsActivity.class);
    }

    @Test
    public void menuMapClustersEveryVehicleWithItsIgnitionIcon() throws Exception {
        GoogleMap map = map(openMapFromMenu());
        // five vehicles: the camera fits their bounds to the screen, where each has its marker
        assertEquals(11.5, map.getCameraPosition().zoom, 0.5);
        List<Marker> markers = markers(map, 5);
        // FSP-2048 has its ignition on and GKL-3391 has it off, so each gets the matching _2
        // marker icon.
        assertEquals(R.mipmap.icon_car_on_2, marker(markers, "FSP-2048").getIcon().getSource());
        assertEquals(R.mipmap.icon_car_off_2, marker(markers, "GKL-3391").getIcon().getSource());

        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        // At zoom 5 all five vehicles merge into one cluster, and its icon is a drawn Bitmap
        // rather than a resource id.
        assertTrue(markers(map, 1).get(0).getIcon().getSource() instanceof Bitmap);
    }

    @Test
    public void infoWindowShowsPlateDetailsAndTrackHint() throws Exception {
        MapsActivity maps = openVehicleFromList(0);
        GoogleMap map = map(maps);
        Marker vehicle = markers(map, 1).get(0);
        // A vehicle opened from the list is centred on itself at the fixed zoom of 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals(vehicle.getPosition(), map.getCameraPosition().target);

        View info = map.getInfoWindowAdapter().getInfoContents(vehicle);
        assertTrue(((TextView) info.findViewById(R.id.marker_dialog_plate)).getText().toString().startsWith("FSP-2048 "));
        assertTrue(((TextView) info.findViewById(R.id.marker_dialog_message)).getText().toString().startsWith("Data Hora: "));
        assertEquals(View.VISIBLE, info.findViewById(R.id.track_layout).getVisibility());

        // Tapping the info window loads the vehicle's track. The windows of the three track
        // markers hide the track hint that the vehicle's own window showed.
        map.getOnInfoWindowClickListener().onInfoWindowClick(vehicle);
        idle();
        Marker point = markers(map, 3).get(0);
        assertEquals(View.GONE, map.getInfoWindowAdapter().getInfoContents(point).findViewById(R.id.track_layout).getVisibility());
    }

    @Test
    public void infoWindowTapDrawsTheVehiclesTrack() throws Exception {
        GoogleMap map = map(openVehicleFromList(0));
        map.getOnInfoWindowClickListener().onInfoWindowClick(markers(map, 1).get(0));
        idle();

        List<Object> icons = new ArrayList<>();
        for (Marker marker : markers(map, 3)) {
            icons.add(marker.getIcon().getSource());
        }
        // newest position first (on: green), then the middle one, then the oldest (track start)
        assertTrue(icons.contains(BitmapDescriptorFactory.HUE_GREEN));
        assertTrue(icons.contains(R.mipmap.icon_car_on_2) || icons.contains(R.mipmap.icon_car_off_2));
        assertTrue(icons.contains(R.drawable.track_start));
        // A single polyline joins all three track positions.
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void refreshReloadsTheVehiclesShown() throws Exception {
        MapsActivity fromMenu = openMapFromMenu();
        GoogleMap map = map(fromMenu);
        // after a vehicle's track, the refresh brings back every vehicle shown before it
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(markers(map, 5), "FSP-2048"));
        idle();
        markers(map, 3);
        shadowOf(fromMenu).clickMenuItem(R.id.action_single_refresh);
        idle();
        // Five markers again means the refresh reloaded the fleet shown before the track, not the
        // track.
        markers(map, 5);

        MapsActivity fromList = openVehicleFromList(1);
        map = map(fromList);
        markers(map, 1);
        // Clearing the map first means the one marker counted after the refresh was drawn by it.
        // Its title shows it is still row 1's vehicle.
        map.clear();
        shadowOf(fromList).clickMenuItem(R.id.action_single_refresh);
        idle();
        assertTrue(markers(map, 1).get(0).getTitle().startsWith("<b>GKL-3391</b>"));
    }

    @Test
    public void satelliteViewTogglesAndIsKept() {
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class);
        // Written before setup so the activity finds the value when it starts, without going
        // through signIn.
        session().edit().putString("identificaMenu", "menuActivity").commit();
        MapsActivity maps = controller.setup().get();
        shadowOf(maps).clickMenuItem(R.id.action_map_satelite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(maps).getMapType());
        // The first activity is paused before the second one is built. The second must then start
        // with the satellite type chosen here.
        controller.pause();

        MapsActivity again = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(again).getMapType());
        shadowOf(again).clickMenuItem(R.id.action_map_satelite);
        // A second click toggles back to the normal type.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(again).getMapType());
    }

    @Test
    public void positionsByPeriodFromTheMapAndBackToTheList() throws Exception {
        MapsActivity maps = openVehicleFromList(3);
        markers(map(maps), 1);
        shadowOf(maps).clickMenuItem(R.id.action_ppp);
        // Row 3 is the vehicle whose id 504 is stored for the positions screen. Its plate comes
        // back as the first position listed.
        assertEquals("504", session().getString("idVeiculo", null));

        ListPosicoesActivity positions = next(maps, ListPosicoesActivity.class);
        assertEquals("DMR-5510", ListPosicoesActivity.vList_posicoes.get(0).getPlate());
        positions.onBackPressed();
        // Back from the positions screen leads to the vehicle list that the map was opened from.
        assertEquals(ListVehicles.class.getName(), started(positions));
    }
}

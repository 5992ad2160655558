/*
 * Tests the vehicle list screen. openList signs in, taps the list button on the menu, takes the
 * ListVehicles that was started and builds its row views. Each test then acts on that screen:
 * reading rows, refreshing, searching, tapping a row, or using the menu and the back and up keys.
 * ListVehicles.vList is static and is shared with the screen, so tests clear it or read it
 * directly. After a row is tapped, vList holds only that row's vehicle, which the map then shows.
 */
package com.rentetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// The vehicle list; search by plate; a row opens the map
public class ListVehiclesTest extends AppTest {

    static ListVehicles openList() {
        MenuActivity menu = signIn();
        menu.findViewById(R.id.btnListaVeiculos).performClick();
        ListVehicles list = next(menu, ListVehicles.class);
        // No layout pass runs here, so without populateItems the ListView would have no child
        // views and getChildAt would return null in every test that reads rows.
        shadowOf(list.list).populateItems();
        return list;
    }

    @Test
    public void listShowsEveryVehicleOfTheGroup() {
        ListVehicles list = openList();

        assertEquals(5, list.list.getChildCount());
        // Row 2 is the third vehicle, whose address could not be resolved, so the row shows the
        // placeholder text. MenuTest expects the same text at vList index 2.
        View row = list.list.getChildAt(2);
        assertEquals("EJT-7702", text(row, R.id.plate));
        assertEquals("Endereço não encontrado.", text(row, R.id.address));
        assertTrue(text(row, R.id.speed).endsWith("km/h"));
        assertEquals(R.mipmap.icon_car_on, shadowOf(((ImageView) row.findViewById(R.id.ignitionIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void swipeAndToolbarRefreshReload() {
        ListVehicles list = openList();
        // Clearing the static list first means a size of 5 afterwards can only come from the
        // reload triggered below, not from the first load.
        ListVehicles.vList.clear();

        list.onRefresh();
        // onRefresh only starts the load, so pending work must run before the size is read.
        idle();
        assertEquals(5, ListVehicles.vList.size());

        ListVehicles.vList.clear();
        shadowOf(list).clickMenuItem(R.id.action_single_refresh);
        idle();
        assertEquals(5, ListVehicles.vList.size());
        // A toolbar refresh must also leave the swipe spinner stopped.
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void searchKeepsThePlatesHoldingTheText() {
        ListVehicles list = openList();
        // The lower-case query matches FSP-2048 and none of the other four plates, so the match
        // ignores case. Passing false means the query is not submitted, so the adapter filters as
        // the text changes.
        list.searchView.setQuery("fsp", false);
        assertEquals(1, list.adapter.getCount());
        assertEquals("FSP-2048", list.adapter.getItem(0).getPlate());

        // The close button belongs to the platform SearchView and has no id in the app's R, so its
        // id is looked up by its android name. Clicking it clears the query and all five rows come
        // back.
        int close = list.getResources().getIdentifier("android:id/search_close_btn", null, null);
        list.searchView.findViewById(close).performClick();
        assertEquals(5, list.adapter.getCount());
    }

    @Test
    public void tappingARowOpensThatVehicleOnTheMap() {
        ListVehicles list = openList();
        list.list.getChildAt(1).performClick();

        // Row 1 is GKL-3391. After the tap, vList has been replaced by that single vehicle.
        assertEquals(1, ListVehicles.vList.size());
        assertEquals("GKL-3391", ListVehicles.vList.get(0).getPlate());
        next(list, MapsActivity.class);
        // pDialog is static, so it can still be checked after the map has opened. It must have
        // been dismissed by then.
        assertFalse(ListVehicles.pDialog.isShowing());
    }

    @Test
    public void aboutLogoutBackAndUp() {
        ListVehicles list = openList();
        shadowOf(list).clickMenuItem(R.id.action_about);
        assertEquals("Transportes Bandeirantes Ltda",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.myFranchiseName)).getText().toString());

        shadowOf(list).clickMenuItem(R.id.action_logout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(session().getString("user", null));
        assertTrue(list.isFinishing());
        // The parent is read from the manifest declaration because the up navigation that logout
        // performs is not started here.
        assertEquals(LoginActivity.class.getName(), NavUtils.getParentActivityName(list));

        // The first screen was finished by logout, so back and up each get a freshly opened list.
        ListVehicles back = openList();
        back.onBackPressed();
        assertEquals(MenuActivity.class.getName(), started(back));
        ListVehicles up = openList();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(MenuActivity.class.getName(), started(up));
    }

    @Test
    public void refusedSessionAndFailingServerShowTheirDialogs() {
        assertRefusedSessionGoesToLogin(ListVehicles.class);
        // Credentials are written before the no-server check, as in MenuTest, so the screen opens
        // signed in and the failure being tested is the load's own.
        session().edit().putString("user", USER).putString("password", PASSWORD).commit();
        ListVehicles list = assertNoServerShowsTheError(ListVehicles.class);
        assertLeavingBeforeTheErrorShowsNoDialog(ListVehicles.class);

        // a swipe after the failed load loads the list
        list.mSwipeRefreshLayout.setRefreshing(true);
        list.onRefresh();
        idle();
        // ListView.getCount counts adapter items, so no row views need to be built here, unlike
        // the child reads that follow openList.
        assertEquals(5, list.list.getCount());
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());
    }
}

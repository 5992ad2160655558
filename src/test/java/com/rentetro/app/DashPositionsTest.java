/*
 * Covers the dashboard, the vehicle picker the menu opens for positions by period, and the
 * positions list with its refresh, back navigation and load failures. Tests sign in through
 * AppTest, click menu buttons or the picker dialog, then open the started activity and read its
 * views. picker and openPositions chain, so one call goes from the menu to the list. Session
 * preferences carry the chosen vehicle id and the identificaMenu value that decides where Back
 * goes.
 */
package com.rentetro.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.rentetro.app.posicoes_periodo.ListPosicoesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// The dashboard; positions by period from the menu; the positions list
public class DashPositionsTest extends AppTest {

    // Opens the menu's vehicle picker and selects the spinner's item at index
    static Spinner picker(MenuActivity menu, int index) {
        // The button opens an alert holding the spinner; selecting an item does not confirm it, OK
        // does.
        menu.findViewById(R.id.btListaPosicao).performClick();
        Spinner spinner = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinnerVehicle);
        spinner.setSelection(index);
        return spinner;
    }

    /**
     * The figures come from the test server's data for the signed-in user's group.
     */
    @Test
    public void dashboardShowsTheGroupsFigures() {
        MenuActivity menu = signIn();
        menu.findViewById(R.id.btnDash).performClick();
        DashActivity dash = next(menu, DashActivity.class);

        View root = dash.getWindow().getDecorView();
        assertEquals("5", text(root, R.id.txtTotalVeiculos));
        assertEquals("2", text(root, R.id.txtVeiculosParad));
        assertEquals("3", text(root, R.id.txtVeiculosMov));
        assertEquals("274949", text(root, R.id.txtTotalKm));
        assertEquals("3", text(root, R.id.txtExcessosVel));
        assertEquals("104", text(root, R.id.txtVelMaxAtingida));

        // Back and the action bar's Up both start the menu again.
        dash.onBackPressed();
        assertEquals(MenuActivity.class.getName(), started(dash));
        shadowOf(dash).clickMenuItem(android.R.id.home);
        assertEquals(MenuActivity.class.getName(), started(dash));
    }

    // Picks the spinner's item at index, clicks OK and opens the positions it starts
    static ListPosicoesActivity openPositions(MenuActivity menu, int index) {
        picker(menu, index);
        clickDialogButton(BUTTON_POSITIVE);
        return next(menu, ListPosicoesActivity.class);
    }

    /**
     * Returns the resource id that the row's ignition drawable was created from, so it can be
     * compared with R.mipmap values.
     */
    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.txtIgnitionIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickingAPlateOpensItsPositions() {
        MenuActivity menu = signIn();
        Spinner spinner = picker(menu, 3);
        // Six entries: the placeholder "Veículos!" at index 0, then the vehicles.
        assertEquals(6, spinner.getCount());
        assertEquals("Veículos!", spinner.getItemAtPosition(0));
        assertEquals("EJT-7702", spinner.getSelectedItem());
        clickDialogButton(BUTTON_POSITIVE);

        // Index 3 maps to vehicle id 503, stored under idVeiculo, which the positions screen is
        // opened with.
        assertEquals("503", session().getString("idVeiculo", null));
        assertEquals(ListPosicoesActivity.class.getName(), started(menu));
    }

    /**
     * OK on the placeholder starts nothing and leaves the menu open; Cancel closes the dialog and
     * starts nothing.
     */
    @Test
    public void pickerIgnoresThePlaceholderAndCancels() {
        MenuActivity menu = signIn();
        picker(menu, 0);
        clickDialogButton(BUTTON_POSITIVE);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());

        picker(menu, 2);
        clickDialogButton(BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void positionsListEveryPositionNewestFirst() {
        ListPosicoesActivity positions = openPositions(signIn(), 3);

        ListView list = positions.findViewById(R.id.listview_posicao);
        // Three positions for vehicle 503, the newest at row 0 and the oldest at row 2.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("EJT-7702", text(row, R.id.txtRotulo).trim());
        // A position without an address shows this fallback text.
        assertEquals("Endereço não encontrado.", text(row, R.id.txtAdress));
        assertEquals("55", text(row, R.id.txtVelociadade));
        assertEquals("-23.6255", text(row, R.id.txtLat));
        assertEquals("-46.6101", text(row, R.id.txtLong));
        assertEquals("Fiat Strada - Ana", text(row, R.id.txtComplemento));
        assertEquals("Bateria 12,6 V", text(row, R.id.txtTelemetria));
        assertEquals("14/05/2024 09:34:05", text(row, R.id.txtDataHora));
        // Row 0 has the ignition on and row 2 has it off.
        assertEquals(R.mipmap.icon_car_on, icon(row));
        View last = list.getAdapter().getView(2, null, list);
        assertEquals("Av. Industrial, 600 - Jardim, Santo André - SP", text(last, R.id.txtAdress));
        assertEquals(R.mipmap.icon_car_off, icon(last));

        // swipe: the layout's refresh listener is the activity; while it loads, the rows shown stay as they are
        Object before = list.getAdapter();
        // The refresh load runs in the background. Until the main looper delivers its result, the
        // old adapter and rows stay in place.
        Object first = list.getAdapter().getItem(0);
        positions.onRefresh();
        background.runAll();
        assertSame(first, list.getAdapter().getItem(0));
        idle();
        // After idle the result installs a new adapter holding the same three positions.
        assertNotSame(before, list.getAdapter());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void backAndUpGoWhereThePositionsWereOpenedFrom() {
        ListPosicoesActivity positions = openPositions(signIn(), 3);
        positions.onBackPressed();
        assertEquals(MenuActivity.class.getName(), started(positions));
        shadowOf(positions).clickMenuItem(android.R.id.home);
        assertEquals(MenuActivity.class.getName(), started(positions));

        // With identificaMenu set to listVehicles, Back and Up go to ListVehicles instead of the
        // menu.
        session().edit().putString("identificaMenu", "listVehicles").commit();
        positions = Robolectric.buildActivity(ListPosicoesActivity.class).setup().get();
        idle();
        positions.onBackPressed();
        assertEquals(ListVehicles.class.getName(), started(positions));
        shadowOf(positions).clickMenuItem(android.R.id.home);
        assertEquals(ListVehicles.class.getName(), started(positions));
    }

    @Test
    public void refusedAndFailedLoadsShowTheirDialogs() {
        signIn();
        // Signing in fills the session; vehicle 501 and the menu origin are added so the screen
        // can load without the picker.
        session().edit().putString("idVeiculo", "501").putString("identificaMenu", "menuActivity").commit();
        ListPosicoesActivity positions = assertNoServerShowsTheError(ListPosicoesActivity.class);
        // A load that fails after Back must not put a dialog over the closed screen.
        assertLeavingBeforeTheErrorShowsNoDialog(ListPosicoesActivity.class);

        // a swipe after the failed load loads the positions
        SwipeRefreshLayout swipe = positions.findViewById(R.id.activity_main_swipe_refresh_layout_posicao);
        // Refreshing is switched on by hand, as a swipe would do, so the test can check that it
        // stops after the load.
        swipe.setRefreshing(true);
        positions.onRefresh();
        idle();
        assertEquals(3, ((ListView) positions.findViewById(R.id.listview_posicao)).getCount());
        assertFalse(swipe.isRefreshing());

        // For a changed password the server answers with code 2, which leads to the login screen
        // after OK.
        assertRefusedSessionGoesToLogin(ListPosicoesActivity.class);
    }

    @Test
    public void leavingTheDashboardWhileItLoadsClosesItsDialog() {
        MenuActivity menu = signIn();
        menu.findViewById(R.id.btnDash).performClick();
        // Built without next, so idle never runs and the load stays pending, keeping its dialog
        // open.
        ActivityController<DashActivity> dash = Robolectric.buildActivity(DashActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        dash.pause().stop().destroy();
        // Destroying the activity while it loads closes the loading dialog.
        assertFalse(loading.isShowing());
    }
}

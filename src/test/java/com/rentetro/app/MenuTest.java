/*
 * Tests the menu screen. signIn ends on the menu, whose adapter and static vList hold the group's
 * five vehicles. Other tests cover a refused session, a failing load after which the positions
 * picker starts nothing, and the about dialog showing the group's name, phone and mail saved at
 * login. The last tests cover logout, which asks first, clears the credentials and finishes the
 * menu, and the back key, which asks before leaving.
 */
package com.rentetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// The menu loads the fleet; about, logout, leave
public class MenuTest extends AppTest {

    @Test
    public void menuLoadsTheGroupsFleet() {
        MenuActivity menu = signIn();

        assertEquals(5, menu.adapter.getCount());
        assertEquals(5, MenuActivity.vList.size());
        assertEquals("FSP-2048", MenuActivity.vList.get(0).getPlate());
        // Index 2 is the vehicle whose address could not be resolved, so it holds the placeholder
        // text.
        assertEquals("Endereço não encontrado.", MenuActivity.vList.get(2).getAddress());
    }

    @Test
    public void refusedSessionIsClearedAndSendsToLogin() {
        assertRefusedSessionGoesToLogin(MenuActivity.class);
    }

    @Test
    public void noServerShowsTheErrorDialogAndThePickerIsEmpty() {
        // Credentials are saved by hand so the menu opens as signed in while its load fails.
        session().edit().putString("user", USER).putString("password", PASSWORD).commit();
        MenuActivity menu = assertNoServerShowsTheError(MenuActivity.class);

        // After the failed load the picker has no vehicle to offer, so confirming its dialog must
        // start no activity.
        menu.findViewById(R.id.btListaPosicao).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheSessionsGroup() {
        MenuActivity menu = signIn();
        shadowOf(menu).clickMenuItem(R.id.action_about);

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transportes Bandeirantes Ltda", ((TextView) about.findViewById(R.id.myFranchiseName)).getText().toString());
        assertEquals("(11) 3456-7890", ((TextView) about.findViewById(R.id.myFranchisePhone)).getText().toString());
        assertEquals("frota@bandeirantes.example", ((TextView) about.findViewById(R.id.myFranchiseMail)).getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndGoesUpToLogin() {
        MenuActivity menu = signIn();
        shadowOf(menu).clickMenuItem(R.id.action_logout);
        assertEquals("Finalizar sessão?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Only the positive button of the confirmation clears the session.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertNull(session().getString("user", null));
        assertNull(session().getString("password", null));
        assertTrue(menu.isFinishing());
        // navigateUpFromSameTask goes to the manifest's parent, which Robolectric doesn't start
        assertEquals(LoginActivity.class.getName(), NavUtils.getParentActivityName(menu));
    }

    @Test
    public void backAsksBeforeLeaving() {
        MenuActivity menu = signIn();
        menu.onBackPressed();

        assertEquals("Sair?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

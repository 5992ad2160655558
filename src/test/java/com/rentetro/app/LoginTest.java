/*
 * Tests sign-in. After signIn with the right credentials, the session preferences must hold the
 * user and password together with the user id, group id, timezone and the group's name, phone and
 * mail. With a wrong password, the server's message appears in a dialog, no activity is started
 * and no user is saved.
 */
package com.rentetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

// Sign in
public class LoginTest extends AppTest {

    @Test
    public void rightCredentialsSaveTheSessionAndOpenTheMenu() {
        signIn();

        SharedPreferences sp = session();
        assertEquals(USER, sp.getString("user", null));
        assertEquals(PASSWORD, sp.getString("password", null));
        assertEquals("10", sp.getString("user_id", null));
        assertEquals("1", sp.getString("group_id", null));
        assertEquals("America/Sao_Paulo", sp.getString("timezone", null));
        assertEquals("Transportes Bandeirantes Ltda", sp.getString("group_name", null));
        assertEquals("(11) 3456-7890", sp.getString("group_phone", null));
        assertEquals("frota@bandeirantes.example", sp.getString("group_mail", null));
    }

    @Test
    public void refusedCredentialsShowTheServersMessageAndStay() {
        // The activity is built by hand instead of using signIn, so the wrong password can be
        // typed and nothing after the click is assumed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.txtUser)).setText(USER);
        ((TextView) login.findViewById(R.id.txtPassword)).setText("errada");
        login.findViewById(R.id.btnEntrar).performClick();
        idle();

        assertEquals("Usuário ou senha inválidos.", dialogMessage());
        // Starting no activity means the form stays open for another try.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(session().getString("user", null));
    }
}

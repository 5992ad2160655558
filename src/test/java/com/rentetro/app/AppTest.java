package com.rentetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

// Runs the app under Robolectric against the stub server, started once for the whole run
// unless rentetro.server already names one
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String USER = "joao@bandeirantes.example";
    static final String PASSWORD = "senha123";
    static final String NO_SERVER = "http://127.0.0.1:1/webserverapp";
    static StubServer server;
    static final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startServer() throws IOException {
        // start.sh points the app at a server of its own through this setting
        if (server == null && System.getProperty("rentetro.server") == null) {
            server = new StubServer("stubs/server/data.txt");
            System.setProperty("rentetro.server", "http://127.0.0.1:" + server.start(0));
        }
        // AsyncTasks wait for idle(), as a request waits for the network
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    // Lets the screen settle, then the background work and what it posts back, until all is done
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
    }

    static MenuActivity signIn() {
        return signIn(USER, PASSWORD);
    }

    // Signs in through the login form, as a user would, and opens the menu it starts
    static MenuActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.txtUser)).setText(user);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnEntrar).performClick();
        idle();
        return next(login, MenuActivity.class);
    }

    // Opens the activity that the given one started last
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    // Clicks a button of the dialog shown last; its listener runs through the main looper
    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Opens the activity with the app pointed at an address where no server listens
    static <T extends Activity> T assertNoServerShowsTheError(Class<T> type) {
        String url = LoginActivity.jsonURL;
        LoginActivity.jsonURL = NO_SERVER;
        try {
            T activity = Robolectric.buildActivity(type).setup().get();
            idle();
            assertEquals("Erro ao tentar acessar o servidor, verifique sua conexão e tente novamente.", dialogMessage());
            return activity;
        } finally {
            LoginActivity.jsonURL = url;
        }
    }

    // Leaves the activity with Back while its load, which then fails, is still running
    static void assertLeavingBeforeTheErrorShowsNoDialog(Class<? extends Activity> type) {
        String url = LoginActivity.jsonURL;
        LoginActivity.jsonURL = NO_SERVER;
        try {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            idle();
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            LoginActivity.jsonURL = url;
        }
    }

    // Opens the activity with a session the server refuses (codigo 2): OK clears it and opens the login
    static void assertRefusedSessionGoesToLogin(Class<? extends Activity> type) {
        session().edit().putString("user", USER).putString("password", "trocada").commit();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        idle();
        assertEquals("Usuário ou senha inválidos.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(session().contains("user"));
        assertFalse(session().contains("password"));
        assertEquals(LoginActivity.class.getName(), started(activity));
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}

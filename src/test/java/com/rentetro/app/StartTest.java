/*
 * Asks the package manager which activity of this app answers MAIN with the LAUNCHER category, and
 * starts it with that intent as the launcher would. It then checks that the result is
 * LoginActivity showing the user and password fields and the Entrar button.
 */
package com.rentetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    // The start: the manifest's launcher opens the sign-in form
    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the query to this app, and the first activity resolved is the one
        // taken.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // The class comes from the manifest entry rather than being named, so the test fails if
        // the launcher entry points at another activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches the window, without which isShown would report false even for views
        // that are present.
        Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();

        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.txtUser).isShown());
        assertTrue(activity.findViewById(R.id.txtPassword).isShown());
        assertEquals("Entrar", ((Button) activity.findViewById(R.id.btnEntrar)).getText().toString());
    }
}

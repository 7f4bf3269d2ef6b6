/*
 * Covers the launcher, the login screen and the saved login under Robolectric, using the base
 * class's server and helpers. A first start goes to login, and a successful login writes the
 * autologin preferences and sets the rights flags on LoginUser. After that, the launcher uses the
 * saved login to go straight to the main screen. A user whose password has expired must set a new
 * one in a dialog before the main screen opens.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pelvomex.officebox.common.LoginUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: start, log in, saved login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void launcherWithoutSavedLoginOpensLoginScreen() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The result is not asserted. If nothing starts, nextStarted on the next line fails
        // instead.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
    }

    @Test
    public void loginSavesPrefsAndOpensMainWithRights() {
        LoginActivity login = typeLogin("alice", "alice1234");
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A successful typed login turns on autologin and stores the login id in the default
        // shared preferences.
        assertTrue(sp.getBoolean("autologin", false));
        assertEquals("alice", sp.getString("login_id", ""));
        // All three folder rights are static flags on LoginUser. This user has every one of them.
        assertTrue(LoginUser.SHARED_FOLDER && LoginUser.GUEST_FOLDER && LoginUser.MY_DESKTOP);

        // The launcher now logs in by itself from the saved login.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
    }

    @Test
    public void emptyFieldAndWrongPasswordShowTheirToasts() {
        LoginActivity login = typeLogin("alice", "");
        // An empty password is caught on the device, so the toast is there without waiting.
        assertEquals(string(R.string.toast_input_password), lastToast());
        typeLogin("alice", "nope");
        // A wrong password needs a server answer, so this toast is polled.
        assertTrue(waitFor(() -> string(R.string.err_password).equals(lastToast())));
        assertNotNull(login);
    }

    @Test
    public void expiredPasswordAsksForANewOneAndLogsIn() {
        LoginActivity login = typeLogin("bob", "bob12345");
        // This user's password has expired, so login answers with a change-password dialog instead
        // of opening main.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Autologin stays off until the new password has been accepted.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("autologin", false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_new)).setText("newpass99");
        ((EditText) dialog.findViewById(R.id.edt_confirm)).setText("newpass99");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The new password replaces the stored one, so later autologins use it.
        assertEquals("newpass99", PreferenceManager.getDefaultSharedPreferences(login).getString("login_pwd", ""));
    }
}

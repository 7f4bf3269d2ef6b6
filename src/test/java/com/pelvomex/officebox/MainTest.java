/*
 * Covers the sign-up web page, the left menu of the main screen with logout, and the PIN lock, all
 * under Robolectric. The menu rows that are shown depend on the logged-in user's rights, and each
 * row swaps the fragment in content_frame. The PIN lock is keyed per user in the default
 * preferences, and the static flag CommonInfo.PINCODE_RELEASE marks whether the lock has been
 * passed. The PIN tests move activities through pause, stop and restart with an ActivityController
 * and pass results between activities by hand.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.LogFragment;
import com.pelvomex.officebox.fragment.PrefFragment;
import com.pelvomex.officebox.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2 sign-up page, J3 main screen and logout, J4 PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void signupOnAFirstStartOpensTheTypedServersSignupPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edt_url)).setText(server.hostForApp());
        ((CheckBox) login.findViewById(R.id.cb_check)).setChecked(true);
        // The sign-up page is opened from the typed server address.
        login.clickEventSignup(null);
        Intent next = nextStarted(login);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertFalse(web.isFinishing());
        WebView view = web.findViewById(R.id.webview);
        // The page URL is https plus the typed host plus /app/signup.
        assertEquals("https://" + server.hostForApp() + "/app/signup", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void leftMenuShowsRowsByRightsOpensSectionsAndLogsOut() {
        // This user has neither shared-folder nor desktop rights, so those two menu rows are
        // hidden.
        MainActivity main = loginToMain("carol", "carol1234");
        assertTrue(waitFor(() -> shown(main) instanceof FolderFragment));
        assertEquals(View.GONE, main.findViewById(R.id.layout_shared).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_desktop).getVisibility());

        tap(main.findViewById(R.id.layout_log));
        assertTrue(waitFor(() -> shown(main) instanceof LogFragment));
        // A touch that a scrolling parent takes over opens nothing.
        View pref = main.findViewById(R.id.layout_pref);
        long now = android.os.SystemClock.uptimeMillis();
        // A DOWN followed by a CANCEL stands for a parent taking the gesture. Since no UP arrives,
        // the row must not open its section.
        pref.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pref.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // The condition is always false, so this just lets the 500 limit run out and gives any
        // wrongly posted click time to act before the check.
        waitFor(() -> false, 500);
        assertTrue(shown(main) instanceof LogFragment);
        tap(main.findViewById(R.id.layout_pref));
        assertTrue(waitFor(() -> shown(main) instanceof PrefFragment));
        assertEquals("carol", ((TextView) main.findViewById(R.id.setting_txt_id)).getText().toString());

        tap(main.findViewById(R.id.layout_logout));
        // Logout asks for confirmation first, and the positive button goes on with it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The default here is true, so the check passes only if logout wrote autologin as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("autologin", true));
    }

    private static void typePin(Activity pin, int... digits) {
        // Indexing is by digit value, so typePin(pin, 1, 2, 3, 4) clicks txt1 through txt4.
        int[] keys = {R.id.txt0, R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4, R.id.txt5, R.id.txt6, R.id.txt7, R.id.txt8, R.id.txt9};
        for (int d : digits) {
            pin.findViewById(keys[d]).performClick();
        }
    }

    @Test
    public void pinIsAskedAfterTheLaunchersAutoLoginButNotAfterATypedLogin() {
        // These seeded preferences look like a previous login with autologin on and this user's
        // PIN lock switched on. commit writes them before the launcher reads them.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("login_company", server.hostForApp()).putString("login_id", "alice")
                .putString("login_pwd", "alice1234").putBoolean("autologin", true)
                .putBoolean("use_pincde_alice", true).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(intro)).setup().get();
        // An autologin from the launcher makes the main screen start the PIN screen right away.
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), ask.getComponent().getClassName());
        // The PIN screen started after autologin offers a logout button.
        assertTrue(ask.getBooleanExtra("logout_btn", false));

        // After a typed login, main starts nothing, so no PIN is asked.
        assertEquals(null, shadowOf(loginToMain("alice", "alice1234")).getNextStartedActivity());
    }

    @Test
    public void pinSetInSettingsIsAskedWhenTheAppComesBack() {
        LoginActivity login = typeLogin("alice", "alice1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted(login));
        MainActivity main = controller.setup().get();
        main.initPrefFragment();
        assertTrue(waitFor(() -> shown(main) instanceof PrefFragment));

        ((CheckBox) main.findViewById(R.id.checkbox)).setChecked(true);
        // Checking the PIN box starts the PIN screen for a result. That intent is replayed by hand
        // below.
        Intent setting = shadowOf(main).getNextStartedActivityForResult().intent;
        // Started activities are cleared so that later getNextStartedActivity checks see only what
        // main starts on its return.
        shadowOf(main).clearNextStartedActivities();
        controller.pause().stop();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, setting).setup().get();
        typePin(pin, 1, 2, 3, 4);
        // The same four digits are typed twice, once to set the PIN and once to confirm it, and
        // then the screen finishes.
        typePin(pin, 1, 2, 3, 4);
        assertTrue(pin.isFinishing());
        // Robolectric does not pass results between activities by itself, so the PIN screen's
        // result is handed to main here.
        shadowOf(main).receiveResult(setting, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        controller.restart().start().resume();
        // Coming back from setting the PIN does not ask for it again.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("use_pincde_alice", false));

        // The app goes to the background and comes back: the PIN is asked.
        controller.pause().stop();
        // Clearing the release flag makes the return look like a fresh one from the background, so
        // main asks for the PIN.
        CommonInfo.PINCODE_RELEASE = false;
        controller.restart().start().resume();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), ask.getComponent().getClassName());
        PinActivity lock = Robolectric.buildActivity(PinActivity.class, ask).setup().get();
        // A wrong PIN keeps the screen open and shows the mismatch message.
        typePin(lock, 9, 9, 9, 9);
        assertFalse(lock.isFinishing());
        assertEquals(string(R.string.pincode_diff), ((TextView) lock.findViewById(R.id.txt)).getText().toString());
        typePin(lock, 1, 2, 3, 4);
        assertTrue(lock.isFinishing());
        // The correct PIN finishes the screen and sets the release flag.
        assertTrue(CommonInfo.PINCODE_RELEASE);
    }
}

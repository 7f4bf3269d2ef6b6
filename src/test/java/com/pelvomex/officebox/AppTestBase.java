package com.pelvomex.officebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import android.support.v4.content.FileProvider;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.PrintInfo;
import com.pelvomex.officebox.server.ServerConn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import fileserver.StandInServer;

/** Starts the stand-in server for each test and drives the app's screens as a user does. */
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, tmp.newFolder("server"));
        PrintInfo.URL = server.baseUrl();
        ServerConn.URL = "";
        CommonInfo.NOW_LOADING = false;
        LoginUser.sortType = 2;
        LoginUser.sortDesc = true;
        // FileProvider keeps its roots per authority in a static cache; each test has other folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((HashMap<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * loopj and Retrofit answer on the main looper, which Robolectric keeps paused: run it, with its
     * clock moving on as the real time does, so delayed posts run too.
     */
    protected static boolean waitFor(BooleanSupplier done) {
        return waitFor(done, 30000);
    }

    protected static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types host, id and password into the login screen and presses Log in. */
    protected LoginActivity typeLogin(String id, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edt_url)).setText(server.hostForApp());
        ((EditText) login.findViewById(R.id.login_edt_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_edt_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        return login;
    }

    /** Logs in and opens the main screen that the login started. */
    protected MainActivity loginToMain(String id, String password) {
        LoginActivity login = typeLogin(id, password);
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Left-menu rows navigate on the release of a touch. */
    protected static void tap(View row) {
        long now = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}

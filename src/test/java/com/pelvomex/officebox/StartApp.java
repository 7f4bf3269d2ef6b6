/*
 * Runs the app end to end under Robolectric against a StandInServer so its screens can be looked
 * at; it asserts nothing. The server's base URL is written into PrintInfo.URL before any activity
 * is built, and finally stops the server however the run ends. From the launcher it follows one
 * started intent at a time, building each next activity by hand. After each screen settles, shot
 * saves a PNG of it.
 */
package com.pelvomex.officebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import com.pelvomex.officebox.common.PrintInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import fileserver.StandInServer;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the stand-in server, then the launcher activity under Robolectric; types the host and the
 * id and password given with -Did= and -Dpassword= into the login screen, and writes a PNG of each
 * screen it reaches into the folder given with -Dshots= (default target/shots).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // System properties choose the output folder, the server port and the data folder; port
        // defaults to 0.
        File shots = new File(System.getProperty("shots", "target/shots"));
        shots.mkdirs();
        StandInServer server = StandInServer.start(Integer.getInteger("port", 0),
                new File(System.getProperty("data", "target/standin-data")));
        // Set before any activity is built, so every screen built afterwards sees this URL.
        PrintInfo.URL = server.baseUrl();
        try {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            // The intro screen starts either the login or the main screen; the class name of its
            // next intent tells which.
            AppTestBase.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
            Intent next = shadowOf(intro).getNextStartedActivity();
            // Any class name other than LoginActivity is built as MainActivity.
            Activity screen = next.getComponent().getClassName().equals(LoginActivity.class.getName())
                    ? Robolectric.buildActivity(LoginActivity.class, next).setup().visible().get()
                    : Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
            if (screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.login_edt_url)).setText(server.hostForApp());
                ((EditText) screen.findViewById(R.id.login_edt_id)).setText(System.getProperty("id", "alice"));
                ((EditText) screen.findViewById(R.id.login_edt_password)).setText(System.getProperty("password", "alice1234"));
                shot(screen, new File(shots, "1-login.png"));
                screen.findViewById(R.id.login_btn_login).performClick();
                Activity login = screen;
                AppTestBase.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
                next = shadowOf(login).getNextStartedActivity();
                // No started activity after the wait means the login did not go through; the last
                // toast is printed as the reason, and finally still stops the server.
                if (next == null) {
                    System.out.println("The login did not go through: " + AppTestBase.lastToast());
                    return;
                }
                screen = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
            }
            // The condition never holds, so this serves as a fixed pause of 3000 before the main
            // screen is captured.
            AppTestBase.waitFor(() -> false, 3000);
            shot(screen, new File(shots, "2-main.png"));
            ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            AppTestBase.waitFor(() -> false, 500);
            shot(screen, new File(shots, "3-left-menu.png"));
            System.out.println("Screens written to " + shots.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Measures and lays out the decor view at exactly 480x800 before drawing, so the capture has a
     * definite size even if the window was never laid out. It draws into an ARGB_8888 bitmap of
     * that size and writes it as PNG, a lossless format for which the quality argument of 100 is
     * ignored.
     */
    private static void shot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Robolectric tests of the settings screen and the profile screen, run against the server that
 * AppTestBase provides as server. Each test logs in as alice and opens a screen through the main
 * activity's views or menu. It then checks what that screen shows and what reached the server's
 * data folder or the app's saved state. The main field is shared: openMain sets it and text reads
 * from it, so a test that recreates the activity must reassign main before any lookup. The Gallery
 * provider is registered under the media store authority, so a picked gallery URI resolves to a
 * file the test wrote.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.ProjectFragment;
import com.pelvomex.officebox.server.HttpUtils;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

/** J18 settings, J19 profile picture. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * The main screen under test, set by openMain or directly by a test and read by text; after a
     * recreate it must be pointed at the new instance.
     */
    private MainActivity main;

    /**
     * Acts on whichever alert dialog was shown last, so it must directly follow the click that
     * opens the confirmation it is meant to accept.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The id must name a TextView inside main's current view tree, otherwise the cast or the null
     * lookup fails.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the content frame holds a FolderFragment, the screen these tests start from;
     * the wait's result is not asserted, so a slow start shows up later as a failing lookup.
     */
    private void openMain() {
        main = loginToMain("alice", "alice1234");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderFragment);
    }

    /** What the server answers to a request carrying this cookie. */
    private String answerWith(Cookie cookie) throws Exception {
        // Sends the request outside the app's own HTTP client, so the answer depends only on the
        // cookie added below.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/app/user/diskinfo").openConnection();
        // A Cookie request header carries only name=value; without it the server would see no
        // session at all.
        c.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
        // The \A delimiter matches only at the start of input, so the Scanner returns the whole
        // body as one token.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // An empty body yields no token, so the empty string is returned rather than letting
            // next throw.
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Checks the settings fields, then its three actions in order: clearing the cache, opening the
     * home page and logging out.
     */
    @Test
    public void settingsShowAccountVersionDiskUseClearTheCacheAndLogOut() throws Exception {
        // A file of 3 * 1024 * 1024 bytes in alice's box gives a known disk use: it shows as
        // 3.00MB, and 3 out of 1024 MB is about 0.29%, shown as 0.3% in the expected line.
        File big = new File(server.dataDir(), "box/my/alice/big.bin");
        big.getParentFile().mkdirs();
        Files.write(big.toPath(), new byte[3 * 1024 * 1024]);
        openMain();
        tap(main.findViewById(R.id.layout_pref));
        // The disk line fills only after the server answers, so waiting for non-empty text also
        // orders the field reads below after that answer.
        assertTrue(waitFor(() -> main.findViewById(R.id.setting_txt_disk) != null
                && text(R.id.setting_txt_disk).length() > 0));
        assertEquals(string(R.string.main_title_pref), main.txtTitle.getText().toString());
        assertEquals(server.hostForApp(), text(R.id.setting_txt_url));
        assertEquals("alice", text(R.id.setting_txt_id));
        assertEquals("3.1.2", text(R.id.setting_txt_version));
        assertEquals("3.00MB / 1.00GB (0.3%)", text(R.id.setting_txt_disk));

        // The file sits in a numbered subfolder, so the empty-listing check below also requires
        // nested folders to be removed, not just files.
        File cached = new File(CommonInfo.getUserCacheDir(), "7/notes.csv");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached".getBytes("UTF-8"));
        // The row opens a confirmation dialog whose message is checked before it is accepted.
        main.findViewById(R.id.setting_layout_cahce).performClick();
        assertEquals(string(R.string.msg_cache_delete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        // Waits for the completion toast before listing the cache folder.
        assertTrue(waitFor(() -> string(R.string.delete_cache_complete).equals(lastToast())));
        assertEquals(0, new File(CommonInfo.getUserCacheDir()).list().length);

        // Only the ACTION_VIEW action and an http scheme prefix are checked, not a specific
        // address.
        main.findViewById(R.id.setting_layout_home).performClick();
        Intent home = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertTrue(home.getData().toString().startsWith("http"));

        // Log out: the login screen opens, automatic login is off and the session has ended.
        Cookie session = HttpUtils.getCookie().getCookies().get(0);
        // The session cookie is tried first, so a reply holding usedtext proves the session was
        // live before logging out.
        assertTrue(answerWith(session).contains("\"usedtext\""));
        main.findViewById(R.id.setting_layout_logout).performClick();
        yes();
        assertTrue(waitFor(() -> main.isFinishing()));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // getBoolean defaults to true here, so the check passes only if logout wrote false, not if
        // the key is merely absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("autologin", true));
        // The same cookie sent after logout must now get result_code 01 instead of disk info,
        // showing the session ended on the server and not only in the app.
        assertTrue(answerWith(session).contains("\"result_code\":\"01\""));
    }

    /**
     * Logs in through the login screen, opens settings, recreates the main activity as a
     * configuration change does, and logs out from there; the recreated instance is the one that
     * must finish.
     */
    @Test
    public void logOutAfterTheDeviceTurnedLeavesTheNewMainScreen() throws Exception {
        // typeLogin returns the login screen; the wait below lasts until it has started the next
        // activity or finished itself.
        LoginActivity login = typeLogin("alice", "alice1234");
        waitFor(() -> nextStarted(login) != null || login.isFinishing());
        // An ActivityController is kept rather than just the activity, so the same activity can be
        // recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        main = controller.get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderFragment);
        tap(main.findViewById(R.id.layout_pref));
        assertTrue(waitFor(() -> main.findViewById(R.id.setting_txt_disk) != null
                && text(R.id.setting_txt_disk).length() > 0));

        // The device turns: the kept settings screen now works on the new main screen.
        main = controller.recreate().get();
        // main now holds the recreated instance, so this lookup and the isFinishing check below
        // fail if logout acts only on the destroyed one.
        main.findViewById(R.id.setting_layout_logout).performClick();
        yes();
        assertTrue(waitFor(() -> main.isFinishing()));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------
    // J19 profile picture
    // ---------------------------------------------------------------------------------------

    /** The gallery's media store: one picture, the file in PICKED. */
    public static class Gallery extends ContentProvider {
        /**
         * The file every query reports; a test must set it before the provider is queried, since
         * query dereferences it.
         */
        static File picked;

        @Override public boolean onCreate() { return true; }

        /**
         * Ignores the URI, projection, selection and order, and answers one row with a single DATA
         * column holding picked's absolute path, so any image URI under this authority resolves to
         * that file.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{picked.getAbsolutePath()});
            return c;
        }

        /**
         * The type is fixed; insert, delete and update change nothing and report null or zero
         * rows.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Looks only at the direct children of the first view under android.R.id.content, not in
     * nested layouts, and throws an AssertionError naming the label when no Button's text matches.
     */
    private static Button button(Activity activity, String label) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof Button && ((Button) root.getChildAt(i)).getText().toString().equals(label))
                return (Button) root.getChildAt(i);
        throw new AssertionError("no button " + label);
    }

    @Test
    public void profileShowsTheNameTakesAGalleryPictureAndResets() throws Exception {
        openMain();
        // The profile menu item is expected to be visible on the project list; menuProfile is read
        // as a static field of MainActivity.
        tap(main.findViewById(R.id.layout_project));
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProjectFragment));
        assertTrue(MainActivity.menuProfile.isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        Intent open = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric records the started intent but does not launch it, so the profile activity
        // is built from it by hand.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        // The name line is expected as the id followed by the full name in parentheses.
        assertEquals("alice (Alice Han)", ((TextView) profile.findViewById(R.id.txt_name)).getText().toString());

        // A picture from the gallery becomes the server's profile image.
        byte[] picture = "\u0089PNG picked from the gallery".getBytes("ISO-8859-1");
        // The picture goes in the test's temporary folder and is handed to Gallery through its
        // static field.
        Gallery.picked = tmp.newFile("picked.png");
        Files.write(Gallery.picked.toPath(), picture);
        // Registers Gallery under the media store authority, so the content URI returned below
        // resolves through its query.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File stored = new File(server.dataDir(), "profiles/alice.img");
        button(profile, "Change image").performClick();
        Intent pick = nextStarted(profile);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick result as a gallery app would; the row id in the URI is ignored by
        // Gallery.query.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Waits until the server has stored the file and the profile screen's progress dialog has
        // closed.
        assertTrue(waitFor(() -> stored.isFile() && !profile.mProgressDialog.isShowing()));
        assertArrayEquals(picture, Files.readAllBytes(stored.toPath()));

        // Reset sends the app's own default picture in its place.
        button(profile, "Default image").performClick();
        // Success is a non-empty stored file whose bytes differ from the picked picture; the
        // default image's exact bytes are not compared.
        assertTrue(waitFor(() -> bytes(stored).length > 0 && !Arrays.equals(picture, bytes(stored))));
    }

    /**
     * Maps any IOException, such as a file not written yet, to an empty array so the read can be
     * polled inside a wait condition.
     */
    private static byte[] bytes(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }
}

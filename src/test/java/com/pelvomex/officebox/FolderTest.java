/*
 * Robolectric tests that log in as alice and seed files under her My folder in the server's data
 * directory. They drive MainActivity's folder list, dialogs and action mode, then check both the
 * rows shown and the files on disk. names() and pos() read rows from the list's adapter, so tests
 * find a row by its name and not by a fixed index. After anything that talks to the server, a test
 * waits through await(), which polls while moving the main looper's clock forward. login() sets
 * the shared main and controller fields, and resetPaging() puts back the static page size that one
 * test changes.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.fragment.FolderFragment;

import com.android.internal.os.BackgroundThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J5 browse folders, J6 rename and delete, J7 copy and move, J8 open a file. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest extends AppTestBase {

    /**
     * The activity under test. login() sets it, and a test that recreates or restores the activity
     * must set it again.
     */
    private MainActivity main;
    /**
     * Kept so tests can drive the lifecycle: recreate, pause, stop, destroy and saving state.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void resetPaging() {
        // LIST_LIMIT_COUNT is static, so it outlives a test. Without this reset, later tests in
        // the run would page two rows at a time after the paging test.
        LoginUser.LIST_LIMIT_COUNT = "1000";
    }

    /**
     * Maps a path inside alice's My folder to its file under the server's data directory, so tests
     * can seed files before a listing and check results after an action.
     */
    private File my(String path) {
        return new File(server.dataDir(), "box/my/alice/" + path);
    }

    private static File write(File f, String text) throws Exception {
        // Creates any missing parent folders so nested paths such as "docs/old/keep.txt" need one
        // call. The file is returned so callers can chain setLastModified.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Logs in as alice with a sub-folder and three files in My folder. */
    private void openMyFolder() throws Exception {
        write(my("docs/inner.csv"), "inner");
        // The three files get distinct, rising modified times: 1000000000000, 1100000000000 and
        // 1200000000000 ms. docs/inner.csv keeps its write time.
        write(my("a.csv"), "alpha").setLastModified(1000000000000L);
        write(my("b.csv"), "bravo!").setLastModified(1100000000000L);
        write(my("c.png"), "not really a picture").setLastModified(1200000000000L);
        main = login();
        // Rows appear only after the server answers, so the test waits for at least one.
        assertTrue(await(() -> names().size() > 0));
    }

    /** loginToMain, with a longer wait: the first login of a run can be slow. */
    private MainActivity login() {
        LoginActivity login = typeLogin("alice", "alice1234");
        // The login screen starts MainActivity only after its request returns, so the test waits
        // for that intent before building the activity from it.
        assertTrue(await(() -> shadowOf(login).peekNextStartedActivity() != null));
        // setup() takes the new activity through create, start and resume, so its first listing
        // request is under way.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup();
        return controller.get();
    }

    private ListView lv() {
        return (ListView) main.findViewById(R.id.lv);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns an empty list, never null, while another fragment is shown or the list or its
     * adapter is missing. This lets await conditions call it at any point during loading.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        if (!(shown() instanceof FolderFragment) || lv() == null || lv().getAdapter() == null)
            return names;
        ListAdapter a = lv().getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            names.add(((MyListItem) a.getItem(i)).getName());
        return names;
    }

    private int pos(String name) {
        int i = names().indexOf(name);
        // The failure message includes the current names, so a missing row shows what was actually
        // listed.
        assertTrue(name + " in " + names(), i >= 0);
        return i;
    }

    private void tapRow(String name) {
        int i = pos(name);
        // Asks the adapter for a fresh view of the row instead of a child of the list. The
        // position is also passed as the id.
        lv().performItemClick(lv().getAdapter().getView(i, null, lv()), i, i);
    }

    /** The row's own view, to press the buttons of its expanding menu. */
    private View row(String name) {
        // A view newly built by the adapter. Its buttons are pressed on it directly.
        return lv().getAdapter().getView(pos(name), null, lv());
    }

    /**
     * waitFor, with the main looper's clock moving on as the real one does: the list screens clear
     * their loading flag 400 ms after an answer.
     */
    static boolean await(BooleanSupplier done) {
        // Polls for up to 30 seconds of real time. Each pass moves the looper clock 50 ms and
        // sleeps 10 ms so that background threads can post their answers.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final 500 ms lets the 400 ms loading delay run out even when done was already true.
        // Checks of NOW_LOADING or the refresh icon right after then see the settled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return done.getAsBoolean();
    }

    private static void yes() {
        // Presses OK on the newest alert dialog, which must already be showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void browseMyFolderSubFolderSortAndRefresh() throws Exception {
        openMyFolder();
        // The default order lists the folder before the files.
        assertEquals(Arrays.asList("docs", "a.csv", "b.csv", "c.png"), names());
        // These menu items are static on MainActivity and reflect the folder type shown last.
        assertTrue(MainActivity.menuAdd.isVisible() && MainActivity.menuUpload.isVisible() && MainActivity.menuSort.isVisible());

        tapRow("docs");
        // Opening a sub-folder replaces the rows with its contents, and Back brings the four rows
        // back.
        assertTrue(await(() -> names().equals(Arrays.asList("inner.csv"))));
        main.onBackPressed();
        assertTrue(await(() -> names().size() == 4));

        // Sort by name: files first, the server's name order.
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        // Index 1 of the sort dialog. After it, docs moves behind the files.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(await(() -> names().equals(Arrays.asList("a.csv", "b.csv", "c.png", "docs"))));

        // 0new.csv is written straight to disk, so only a refresh can list it. In name order
        // "0new.csv" comes before "a.csv", hence index 0.
        write(my("0new.csv"), "new");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertTrue(await(() -> names().contains("0new.csv")));
        assertEquals("0new.csv", names().get(0));

        // Two folders asked for at once: each list keeps its own folder's node.
        String docs = ((MyListItem) lv().getAdapter().getItem(pos("docs"))).getNode();
        // Counted first so the test can wait for exactly two new back stack entries.
        int entries = main.getSupportFragmentManager().getBackStackEntryCount();
        // Both switches are made without waiting, so the two requests overlap.
        main.switchFolder(docs, "docs");
        main.switchFolder("1", "My");
        assertTrue(await(() -> main.getSupportFragmentManager().getBackStackEntryCount() == entries + 2));
        for (int i = 0; i < 2; i++) {
            // A list holding inner.csv must be docs, whose rows report the URL-encoded form of its
            // node. Any other list must be My folder, whose node is "1".
            String node = names().contains("inner.csv") ? URLEncoder.encode(docs, "utf-8") : "1";
            assertEquals(node, ((MyListItem) lv().getAdapter().getItem(0)).getCurrentNode());
            main.onBackPressed();
            // Waits for the reload after Back to finish before the next pass checks its rows.
            assertTrue(await(() -> !CommonInfo.NOW_LOADING));
        }
    }

    /** A selection deleted, and the app left with Back before the server answers. */
    @Test
    public void deletingAndLeavingTheAppBeforeTheAnswer() throws Exception {
        openMyFolder();
        int a = pos("a.csv");
        // A long press on a.csv starts the action mode with that row selected. No view is passed.
        lv().getOnItemLongClickListener().onItemLongClick(lv(), null, a, a);
        main.mActionModeCallback.onActionItemClicked(main.mActionMode,
                main.mActionMode.getMenu().findItem(MainActivity.ACTION_DELETE));
        yes();
        while (!CommonInfo.NOW_LOADING) // the dialog's button sends the request, not its answer yet
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Back at the root finishes the activity while the delete is still in flight.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The activity is destroyed before the answer arrives. The checks then show that the toast
        // still appears, the file is gone and the loading flag is cleared.
        controller.pause().stop().destroy();
        assertTrue(await(() -> string(R.string.delete_complete).equals(lastToast())));
        assertFalse(my("a.csv").exists());
        assertFalse(CommonInfo.NOW_LOADING);
    }

    /** After a rotation, and after the process was ended, the folder screen works on. */
    @Test
    public void theFolderScreenWorksAfterARotationAndAfterARestore() throws Exception {
        openMyFolder();
        // recreate() acts as a rotation. The old instance is gone, so main is read again.
        controller.recreate();
        main = controller.get();
        assertTrue(await(() -> names().size() == 4));
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The refresh icon shows at once on the new instance. It turns invisible only after the
        // answer and the 400 ms delay.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_main_refresh).getVisibility());
        assertTrue(await(() -> !CommonInfo.NOW_LOADING));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_main_refresh).getVisibility());

        // The framework brings the screen back from its saved state through new instances.
        Bundle saved = new Bundle();
        // Saves state as the framework would before ending the process, then builds a separate
        // activity from the same intent with that bundle.
        controller.pause().saveInstanceState(saved).stop();
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
        assertTrue(await(() -> shown() instanceof FolderFragment));
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_main_refresh).getVisibility());
        assertTrue(await(() -> names().size() == 4));
    }

    @Test
    public void sharedAndGuestFoldersShowTheirActionBarItems() throws Exception {
        // Written before login so the shared root lists the team folder.
        write(new File(server.dataDir(), "box/shared/team/plan.csv"), "plan");
        openMyFolder();
        tap(main.findViewById(R.id.layout_shared));
        assertTrue(await(() -> names().equals(Arrays.asList("team"))));
        // At the shared root, Add and Upload are hidden and Refresh is shown. Inside a shared
        // folder, Add and Upload come back.
        assertFalse(MainActivity.menuAdd.isVisible() || MainActivity.menuUpload.isVisible());
        assertTrue(MainActivity.menuRefresh.isVisible());
        tapRow("team");
        assertTrue(await(() -> names().equals(Arrays.asList("plan.csv"))));
        assertTrue(MainActivity.menuAdd.isVisible() && MainActivity.menuUpload.isVisible());

        tap(main.findViewById(R.id.layout_guest));
        // alice has no guest folders, so an empty list is expected. The title check makes sure the
        // guest listing is what is shown, not the old shared one.
        assertTrue(await(() -> shown() instanceof FolderFragment && lv().getAdapter() != null && names().isEmpty()
                && main.txtTitle.getText().toString().equals(string(R.string.guest_folder))));
        assertTrue(MainActivity.menuAdd.isVisible());
        // Guest folders offer Add but not Upload.
        assertFalse(MainActivity.menuUpload.isVisible());
    }

    @Test
    public void pagingLoadsTheNextPageUntilTheLastOne() throws Exception {
        // With two rows per page, the four entries need two pages: docs and a.csv, then b.csv and
        // c.png.
        LoginUser.LIST_LIMIT_COUNT = "2";
        openMyFolder();
        assertEquals(Arrays.asList("docs", "a.csv"), names());
        // The listener is taken from the shadow, so an idle scroll can be reported without a real
        // fling.
        AbsListView.OnScrollListener scroll = shadowOf(lv()).getOnScrollListener();
        layout();
        scroll.onScrollStateChanged(lv(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(await(() -> names().size() == 4));
        assertEquals(Arrays.asList("docs", "a.csv", "b.csv", "c.png"), names());

        // The last page was reached: a further scroll asks for nothing.
        layout();
        scroll.onScrollStateChanged(lv(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Checked without waiting, since no new request should have been started after the last
        // page.
        assertFalse(CommonInfo.NOW_LOADING);
        assertEquals(4, names().size());
    }

    /**
     * Measures and lays out the list at a fixed 480 by 2000 pixels, so its rows have positions
     * when the idle scroll is reported.
     */
    private void layout() {
        lv().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv().layout(0, 0, 480, 2000);
    }

    @Test
    public void renameRefusesIllegalNamesAndDeletesFromRowAndSelection() throws Exception {
        openMyFolder();
        // Renaming a folder carries its contents along, as papers/inner.csv shows.
        row("docs").findViewById(R.id.layout_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt)).setText("papers");
        rename.findViewById(R.id.layout_ok).performClick();
        assertTrue(await(() -> names().contains("papers")));
        assertTrue(my("papers/inner.csv").isFile());

        row("a.csv").findViewById(R.id.layout_rename).performClick();
        rename = ShadowDialog.getLatestDialog();
        // The dialog shows the name without its extension. The extension is kept on rename, so
        // "alpha" becomes alpha.csv.
        assertEquals("a", ((EditText) rename.findViewById(R.id.edt)).getText().toString());
        ((EditText) rename.findViewById(R.id.edt)).setText("a?b");
        rename.findViewById(R.id.layout_ok).performClick();
        // Checked at once with no wait: the "?" is refused on the device with a toast.
        assertEquals(string(R.string.err_rename_char), lastToast());
        row("a.csv").findViewById(R.id.layout_rename).performClick();
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt)).setText("alpha");
        rename.findViewById(R.id.layout_ok).performClick();
        assertTrue(await(() -> names().contains("alpha.csv")));
        assertFalse(my("a.csv").exists());
        // The same content under the new name shows the file was renamed, not recreated empty.
        assertEquals("alpha", new String(Files.readAllBytes(my("alpha.csv").toPath()), "UTF-8"));

        row("c.png").findViewById(R.id.layout_del).performClick();
        // A row's delete asks for confirmation first.
        yes();
        assertTrue(await(() -> !names().contains("c.png")));
        assertFalse(my("c.png").exists());

        // A long press starts the selection; a tap adds a row; the action mode deletes both.
        int papers = pos("papers");
        lv().getOnItemLongClickListener().onItemLongClick(lv(), null, papers, papers);
        // Once the action mode is on, a tap adds b.csv to the selection instead of opening it.
        tapRow("b.csv");
        main.mActionModeCallback.onActionItemClicked(main.mActionMode,
                main.mActionMode.getMenu().findItem(MainActivity.ACTION_DELETE));
        yes();
        assertTrue(await(() -> names().equals(Arrays.asList("alpha.csv"))));
        assertFalse(my("papers").exists() || my("b.csv").exists());
        assertEquals(string(R.string.delete_complete), lastToast());
    }

    @Test
    public void copyAndMoveThroughTheFolderPicker() throws Exception {
        write(my("docs/old/keep.txt"), "keep");
        openMyFolder();
        // The row's info button opens the folder picker for this one file.
        row("a.csv").findViewById(R.id.layout_info).performClick();
        pickFolder("docs");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.findViewById(R.id.copy_btn).performClick();
        assertTrue(await(() -> string(R.string.copy_complete).equals(lastToast())));
        // Copy leaves a.csv in place and adds docs/a.csv.
        assertTrue(my("a.csv").isFile() && my("docs/a.csv").isFile());

        // Several rows moved from the selection mode.
        int b = pos("b.csv");
        lv().getOnItemLongClickListener().onItemLongClick(lv(), null, b, b);
        tapRow("c.png");
        // ACTION_COPY opens the same picker. Its Move button is pressed this time.
        main.mActionModeCallback.onActionItemClicked(main.mActionMode,
                main.mActionMode.getMenu().findItem(MainActivity.ACTION_COPY));
        pickFolder("docs");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.move_btn).performClick();
        // The moved rows leave the list, so only docs and a.csv remain.
        assertTrue(await(() -> names().equals(Arrays.asList("docs", "a.csv"))));
        assertEquals(string(R.string.move_complete), lastToast());
        assertTrue(my("docs/b.csv").isFile() && my("docs/c.png").isFile() && !my("b.csv").exists());

        tapRow("docs");
        assertTrue(await(() -> names().size() == 5));
        // docs now holds old, inner.csv, the copied a.csv and the moved b.csv and c.png.
        assertTrue(names().containsAll(Arrays.asList("old", "a.csv", "b.csv", "c.png", "inner.csv")));
    }

    /** In the open folder picker: My Folder, then the named sub-folder. */
    private void pickFolder(String name) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) picker.findViewById(R.id.lv);
        // Row 0 of the picker's first list opens My folder. The test waits for its rows and the
        // Copy button.
        list.performItemClick(null, 0, 0);
        assertTrue(await(() -> list.getAdapter().getCount() > 0
                && picker.findViewById(R.id.copy_btn).getVisibility() == View.VISIBLE));
        int i = 0;
        while (!((MyListItem) list.getAdapter().getItem(i)).getName().equals(name))
            i++;
        int at = i;
        list.performItemClick(null, at, at);
        // Done when the list is empty, or when its first row no longer belongs to My folder's node
        // "1".
        assertTrue(await(() -> list.getAdapter().getCount() == 0
                || !((MyListItem) list.getAdapter().getItem(0)).getCurrentNode().equals("1")));
    }

    private Intent waitStarted() {
        // Waits for the next started activity and takes it off the queue, so a later call sees the
        // one after it.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        return nextStarted(main);
    }

    @Test
    public void tappingAFileCachesItEncryptedAndOpensAPlainCopy() throws Exception {
        openMyFolder();
        tapRow("b.csv");
        Intent view = waitStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // The viewer gets a uri from the app's FileProvider. read() checks that it points at the
        // plain working copy.
        assertEquals("com.pelvomex.officebox.fileprovider", uri.getAuthority());
        assertEquals("bravo!", read(uri));

        String id = ((MyListItem) lv().getAdapter().getItem(pos("b.csv"))).getId();
        // The cache path is the user cache dir, then the item id, then the file name.
        File cached = new File(CommonInfo.getUserCacheDir() + id + "/b.csv");
        assertTrue(cached.isFile());
        // Decoded as ISO-8859-1 so that any bytes decode. The plain text must not appear in the
        // cached file.
        assertFalse(new String(Files.readAllBytes(cached.toPath()), "ISO-8859-1").contains("bravo"));

        // The second open reads the cache: the server's copy is gone.
        assertTrue(my("b.csv").delete());
        tapRow("b.csv");
        assertEquals("bravo!", read(waitStarted().getData()));

        // The row menu: another app, mail, save image.
        row("b.csv").findViewById(R.id.layout_forward).performClick();
        // Item 1 is mail: an ACTION_SEND carrying the working copy as EXTRA_STREAM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = waitStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bravo!", read((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));

        row("c.png").findViewById(R.id.layout_forward).performClick();
        // Item 0 hands the file to another app, also through EXTRA_STREAM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent other = waitStarted();
        assertEquals("not really a picture", read((Uri) other.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Saved to the gallery; the media store indexes no such file: its scanner answers no uri,
        // and its thread lives on.
        Robolectric.setupContentProvider(SettingsTest.Gallery.class, MediaStore.AUTHORITY);
        row("c.png").findViewById(R.id.layout_forward).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(await(() -> string(R.string.save_complete).equals(lastToast())));
        assertEquals("not really a picture",
                new String(Files.readAllBytes(new File(CommonInfo.DCIMDir + "c.png").toPath()), "UTF-8"));
        // Waits for the scanner to log under its tag.
        assertTrue(await(() -> !ShadowLog.getLogsForTag("MediaScannerConnection").isEmpty()));
        boolean[] scanned = {false};
        // Queues a task on the framework's background thread and waits for it to run, showing that
        // the thread still takes work after the scan.
        BackgroundThread.getExecutor().execute(() -> scanned[0] = true);
        assertTrue(await(() -> scanned[0]));
    }

    @Test
    public void aDownloadOfAnotherSizeThanListedIsRefused() throws Exception {
        openMyFolder();
        // 5000 characters are written after the listing, so the row still carries the old size of
        // 5 bytes.
        char[] big = new char[5000];
        Arrays.fill(big, 'x');
        write(my("a.csv"), new String(big));
        tapRow("a.csv");
        // The mismatched download ends in the generic error dialog.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && string(R.string.err_unknown).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertNotNull(main);
        String id = ((MyListItem) lv().getAdapter().getItem(pos("a.csv"))).getId();
        // Nothing is cached and no viewer is started.
        assertFalse(new File(CommonInfo.getUserCacheDir() + id + "/a.csv").exists());
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }

    /** The text of the working copy uri names, after checking that it names that file of descDir. */
    private String read(Uri uri) throws Exception {
        // The last path segment names the working copy in descDir. Comparing with getUriForFile
        // checks that the uri points at exactly that file.
        File copy = new File(CommonInfo.descDir + uri.getLastPathSegment());
        assertEquals(FileProvider.getUriForFile(main, "com.pelvomex.officebox.fileprovider", copy), uri);
        return new String(Files.readAllBytes(copy.toPath()), "UTF-8");
    }
}

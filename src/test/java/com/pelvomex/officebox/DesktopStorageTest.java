/*
 * Drives the app through Robolectric against the server AppTestBase starts, checking the desktop
 * lists (PCs, drives, folders, files), storages and the credentials stored for them. Each test
 * writes files under server.dataDir, logs in as alice, taps a left-menu row and walks down by
 * tapping list rows by name through open, which waits until the fragment in content_frame lists
 * the name and CommonInfo.NOW_LOADING is false. Rows are read back by rendering each adapter view
 * and joining its txt or filename text with commas, so both names and order are asserted. Opened
 * files are checked through the copy under CommonInfo.descDir, refusals through the latest toast,
 * and copies through the files the server holds under box/my/alice.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvomex.officebox.adapter.DriveAdapter;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.fragment.DesktopFragment;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.PrefFragment;
import com.pelvomex.officebox.fragment.StorageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J15 my desktops, J16 storages and their stored credentials. */
@RunWith(RobolectricTestRunner.class)
public class DesktopStorageTest extends AppTestBase {

    /** waitFor that also lets the looper's clock run, for the 400 ms delayed progress dismissals. */
    private static boolean settle(BooleanSupplier done) {
        // Each poll moves the looper clock 100 ms on top of the 10 ms waitFor adds per loop, so a
        // 400 ms delayed post has run after about four polls; waitFor's default 30 s limit still
        // applies.
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private static Fragment shown(MainActivity main) {
        // Null until a fragment has been placed in content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ListView list(MainActivity main) {
        // Throws unless the shown fragment has a created view holding the lv list, so callers
        // check shown(main) and its view first.
        return (ListView) shown(main).getView().findViewById(R.id.lv);
    }

    /** The row texts the list on screen shows (desktop/drive/storage names or file names). */
    private static String rows(ListView lv) {
        StringBuilder b = new StringBuilder();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, lv);
            // Desktop, drive and storage rows keep their name in txt, file rows in filename; a row
            // with neither would throw here.
            TextView t = row.findViewById(R.id.txt) != null ? (TextView) row.findViewById(R.id.txt) : (TextView) row.findViewById(R.id.filename);
            // The comma join means a name that itself holds a comma would split wrongly in
            // indexOf.
            b.append(b.length() > 0 ? "," : "").append(t.getText());
        }
        return b.toString();
    }

    /** Taps the row named name once the screen's list shows it, and waits for the next screen. */
    private static void open(MainActivity main, String name) {
        // contains is a substring test on the joined text, so readiness can pass on part of a
        // longer name while indexOf below still needs the exact one.
        boolean ready = settle(() -> shown(main) != null && shown(main).getView() != null && rows(list(main)).contains(name) && !CommonInfo.NOW_LOADING);
        // The row texts and loading flag are added to the message only on failure, to show what
        // the screen held instead.
        assertTrue(name + " in " + (ready ? "" : rows(list(main)) + " loading " + CommonInfo.NOW_LOADING), ready);
        ListView lv = list(main);
        // The row view is null because the position alone is enough for performItemClick to reach
        // the list's item listener.
        lv.performItemClick(null, indexOf(lv, name), 0);
    }

    private static int indexOf(ListView lv, String name) {
        // Exact match against the split names; -1 when no row has that whole name.
        return java.util.Arrays.asList(rows(lv).split(",")).indexOf(name);
    }

    private static boolean opened(String name, String content) {
        File f = new File(CommonInfo.descDir + name);
        try {
            // Any read error counts as not yet opened, so settle keeps polling instead of failing
            // the test.
            return f.isFile() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).equals(content);
        } catch (Exception e) {
            return false;
        }
    }

    private File data(String rel) {
        return new File(server.dataDir(), rel);
    }

    @Test
    public void desktopListsPcsDrivesFoldersOpensAndCopiesAFile() throws Exception {
        Files.write(data("desktops/office-pc/D/Documents/report.txt").toPath(), "Quarter report".getBytes(StandardCharsets.UTF_8));
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_desktop));
        assertTrue(settle(() -> shown(main) instanceof DesktopFragment && rows(list(main)).length() > 0));
        // The PCs come first, then the three boxes, in this exact order.
        assertEquals("OFFICE-PC,HOME-PC,Recent Box,Cool Box,Mail Box", rows(list(main)));

        open(main, "OFFICE-PC");
        assertTrue(settle(() -> list(main).getAdapter() instanceof DriveAdapter));
        assertEquals("C,D", rows(list(main)));
        open(main, "D");
        open(main, "Documents");
        open(main, "notes.txt");
        // The content is what the server has for that file, proving the bytes reached descDir and
        // not only a file name.
        assertTrue(settle(() -> opened("notes.txt", "Notes kept on OFFICE-PC, drive D.\n")));

        // A row's link button fetches the file to the server and opens the link screen with it.
        shadowOf(main).clearNextStartedActivities(); // the viewer opened above
        // Clearing the earlier viewer intent makes the peek below see only what the link button
        // starts.
        ListView lv = list(main);
        lv.getAdapter().getView(indexOf(lv, "report.txt"), null, lv).findViewById(R.id.layout_link).performClick();
        // peek leaves the intent queued; nextStarted then takes it.
        assertTrue(settle(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent link = nextStarted(main);
        assertEquals(LinkActivity.class.getName(), link.getComponent().getClassName());
        // The tapped row's item travels as the serializable extra linkitem.
        assertEquals("report.txt", ((MyListItem) link.getSerializableExtra("linkitem")).getName());

        copyToMyFolder(main, "report.txt");
        // The copy is checked on the server side, in alice's My Folder data.
        assertEquals("Quarter report", new String(Files.readAllBytes(data("box/my/alice/report.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** The row's copy button fetches the file to the server and copies it into My Folder. */
    private static void copyToMyFolder(MainActivity main, String name) {
        // Waits for any earlier load to finish before tapping the row's button.
        assertTrue(settle(() -> !CommonInfo.NOW_LOADING));
        ListView lv = list(main);
        lv.getAdapter().getView(indexOf(lv, name), null, lv).findViewById(R.id.layout_info).performClick();
        // The copy button opens a destination picker as an AlertDialog.
        assertTrue(settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) picker.findViewById(R.id.lv)).performItemClick(null, 0, 0); // My Folder
        // The copy button appears only once a destination row has been chosen.
        assertTrue(settle(() -> picker.findViewById(R.id.copy_btn).getVisibility() == View.VISIBLE));
        picker.findViewById(R.id.copy_btn).performClick();
        // The copy_complete toast is the only sign here that the copy ended.
        assertTrue(settle(() -> string(R.string.copy_complete).equals(lastToast())));
    }

    @Test
    public void offlinePcBigFileAndRecentBox() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(data("desktops/office-pc/C/Documents/big.iso"), "rw")) {
            // setLength makes a 25,000,000-byte file without writing its bytes, large enough for
            // the app to refuse it.
            big.setLength(25_000_000L);
        }
        // Three bytes are enough; only the file name and extension matter in Recent Box.
        Files.write(data("box/autoupload/alice/photo.jpg").toPath(), new byte[]{1, 2, 3});
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_desktop));
        assertTrue(settle(() -> shown(main) instanceof DesktopFragment && rows(list(main)).length() > 0));

        open(main, "HOME-PC");
        // Tapping the offline HOME-PC shows err_remote instead of opening it.
        assertEquals(string(R.string.err_remote), lastToast());

        open(main, "Recent Box");
        assertTrue(settle(() -> shown(main) instanceof FolderFragment));
        ListView recent = list(main);
        MyListItem photo = (MyListItem) recent.getAdapter().getItem(indexOf(recent, "photo.jpg"));
        // The extension comes from the name photo.jpg, without its dot.
        assertEquals("jpg", photo.getExtension());

        // Goes back from Recent Box to the desktop list before walking into OFFICE-PC.
        main.getSupportFragmentManager().popBackStackImmediate();
        open(main, "OFFICE-PC");
        open(main, "C");
        open(main, "Documents");
        open(main, "big.iso");
        assertEquals(string(R.string.err_20), lastToast());
        // The refused download must leave the loading flag clear, or later taps would wait on it.
        assertFalse(CommonInfo.NOW_LOADING);
    }

    @Test
    public void storageListsOpensAFileAndRefusesOfflineOrBigOnes() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(data("storages/nas/Shared/big.iso"), "rw")) {
            big.setLength(25_000_000L);
        }
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_storage));
        assertTrue(settle(() -> shown(main) instanceof StorageFragment && rows(list(main)).length() > 0));
        // Storages are listed in this exact order.
        assertEquals("Team NAS,Archive,Backup", rows(list(main)));

        open(main, "Backup");
        // Backup is offline and answers with err_remote.
        assertEquals(string(R.string.err_remote), lastToast());
        open(main, "Team NAS");
        open(main, "Shared");
        open(main, "big.iso");
        // Storages use their own too-big message, err_20_storage, not the desktop one.
        assertEquals(string(R.string.err_20_storage), lastToast());
        open(main, "readme.txt");
        assertTrue(settle(() -> opened("readme.txt", "Files of the storage Team NAS.\n")));
        copyToMyFolder(main, "readme.txt");
        assertTrue(data("box/my/alice/readme.txt").isFile());
    }

    @Test
    public void storageSortsFilesBeforeFoldersAndFirstTapIsDescending() throws Exception {
        File shared = data("storages/nas/Shared");
        new File(shared, "Alpha").mkdirs();
        new File(shared, "Zeta").mkdirs();
        Files.write(new File(shared, "b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(shared, "c.csv").toPath(), "c".getBytes(StandardCharsets.UTF_8));
        // Modification times two minutes apart: Zeta oldest at t, then readme.txt, b.txt, Alpha,
        // and c.csv newest at t + 480,000 ms.
        long t = 1500000000000L;
        String[] oldestFirst = {"Zeta", "readme.txt", "b.txt", "Alpha", "c.csv"};
        for (int i = 0; i < oldestFirst.length; i++)
            new File(shared, oldestFirst[i]).setLastModified(t + i * 120_000L);
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_storage));
        assertTrue(settle(() -> shown(main) instanceof StorageFragment && rows(list(main)).length() > 0));
        open(main, "Team NAS");
        open(main, "Shared");
        // The server lists folders first, then files, each alphabetically.
        assertTrue(settle(() -> rows(list(main)).equals("Alpha,Zeta,b.txt,c.csv,readme.txt") && !CommonInfo.NOW_LOADING));

        // Each key's first choice sorts descending; files come before folders. The list is loaded
        // again in between, so each sort starts from the server's folders-first order.
        String[] sorted = {
                "b.txt,readme.txt,c.csv,Alpha,Zeta", // type: the extension, folders keep their order
                "readme.txt,c.csv,b.txt,Zeta,Alpha", // name
                "c.csv,b.txt,readme.txt,Alpha,Zeta"}; // date
        // Key 0 sorts by type, 1 by name, 2 by date; for date, files by newest first give c.csv
        // (t+480 s), b.txt (t+240 s), readme.txt (t+120 s), then folders Alpha (t+360 s) before
        // Zeta (t).
        for (int key = 0; key < 3; key++) {
            shadowOf(main).clickMenuItem(R.id.menu_sort);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(key);
            assertEquals(sorted[key], rows(list(main)));
            // Refreshing reloads the folder, so the next key starts from the server's
            // folders-first order, not the last sort.
            shadowOf(main).clickMenuItem(R.id.menu_refresh);
            // A list starting with Alpha again shows the reload has landed.
            assertTrue(settle(() -> rows(list(main)).startsWith("Alpha") && !CommonInfo.NOW_LOADING));
        }

        // A folder drawn into a file row's recycled view has no copy/move action left.
        ListView lv = list(main);
        // A file row's view, which has a copy/move action wired.
        View recycled = lv.getAdapter().getView(indexOf(lv, "b.txt"), null, lv);
        // Drawing Alpha into that same view must take the file action away.
        lv.getAdapter().getView(indexOf(lv, "Alpha"), recycled, lv);
        // performClick returns false when the view has no click listener left.
        assertFalse(recycled.findViewById(R.id.layout_info).performClick());
    }

    private static Dialog typeCredentials(String id, String pw) {
        // Waits for the dialog that holds edt_id, the credentials dialog, not just any dialog.
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edt_id) != null));
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.edt_id)).setText(id);
        ((EditText) dlg.findViewById(R.id.edt_pw)).setText(pw);
        dlg.findViewById(R.id.layout_ok).performClick();
        return dlg;
    }

    /** The stored id of the first storage row of the settings screen, "" while it has none. */
    private static String storageId(MainActivity main) {
        TextView id = main.findViewById(R.id.storage_id);
        // Null while the settings screen shows no storage row, which gives "".
        return id == null ? "" : id.getText().toString();
    }

    @Test
    public void storageAsksForCredentialsAndSettingsDeletesThem() {
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_storage));
        assertTrue(settle(() -> shown(main) instanceof StorageFragment && rows(list(main)).length() > 0));

        open(main, "Archive");
        Dialog first = typeCredentials("archive", "wrong");
        // A wrong password opens a new dialog instance with its error text shown, not the first
        // one again.
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()));
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.error_txt);
        assertEquals("The storage id or password is wrong.", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        typeCredentials("archive", "arch1234");
        // Correct credentials open Archive one level deep, listing its single folder Shared.
        assertTrue(settle(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1 && rows(list(main)).equals("Shared")));

        // Settings lists the stored credential and deletes it; the storage then asks again.
        tap(main.findViewById(R.id.layout_pref));
        assertTrue(settle(() -> shown(main) instanceof PrefFragment
                && storageId(main).equals("archive")));
        assertEquals("Archive", ((TextView) main.findViewById(R.id.storage_name)).getText().toString());
        main.findViewById(R.id.storage_list_item_layout).performClick();
        // Confirms the delete prompt with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no stored credential the row shows "-" as its id.
        assertTrue(settle(() -> storageId(main).equals("-")));

        tap(main.findViewById(R.id.layout_storage));
        assertTrue(settle(() -> shown(main) instanceof StorageFragment && rows(list(main)).contains("Archive")));
        // Remembers the current dialog so a newly opened credentials dialog can be told apart from
        // it.
        Dialog before = ShadowDialog.getLatestDialog();
        open(main, "Archive");
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Sorting an empty desktop or storage folder (the sort item shows there) keeps its screen. */
    @Test
    public void sortingAnEmptyFolderKeepsTheScreen() {
        // Empty folders on both sides, so the lists below load with no rows.
        data("desktops/office-pc/D/Empty").mkdirs();
        data("storages/nas/Empty").mkdirs();
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_desktop));
        assertTrue(settle(() -> shown(main) instanceof DesktopFragment && rows(list(main)).length() > 0));
        open(main, "OFFICE-PC");
        open(main, "D");
        open(main, "Empty");
        // Three back-stack entries: OFFICE-PC, D and Empty.
        sortEmptyFolder(main, 3);

        tap(main.findViewById(R.id.layout_storage));
        assertTrue(settle(() -> shown(main) instanceof StorageFragment && rows(list(main)).length() > 0));
        open(main, "Team NAS");
        open(main, "Empty");
        // Two back-stack entries: Team NAS and Empty.
        sortEmptyFolder(main, 2);
    }

    private static void sortEmptyFolder(MainActivity main, int depth) {
        assertTrue(settle(() -> main.getSupportFragmentManager().getBackStackEntryCount() == depth && !CommonInfo.NOW_LOADING));
        // noimage is the empty-folder view, shown instead of rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noimage).getVisibility());
        assertTrue(MainActivity.menuSort.isVisible());
        Fragment folder = shown(main);
        // Tries each of the three sort keys on the empty list.
        for (int column = 0; column < 3; column++) {
            shadowOf(main).clickMenuItem(R.id.menu_sort);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(column);
        }
        // The same fragment instance must still be shown after all three sorts.
        assertTrue(settle(() -> shown(main) == folder));
        assertEquals(View.VISIBLE, main.findViewById(R.id.noimage).getVisibility());
    }

    /** With the server gone, a file tap says err_network and leaves the list open to taps. */
    private void failedFileTapLeavesListUsable(MainActivity main, String file) {
        assertTrue(settle(() -> rows(list(main)).contains(file) && !CommonInfo.NOW_LOADING));
        // Stopping the server only after the list has loaded means just the file request fails.
        server.stop();
        list(main).performItemClick(null, indexOf(list(main), file), 0);
        assertTrue(settle(() -> string(R.string.err_network).equals(lastToast())));
        // The loading flag is clear again, so the list still takes taps.
        assertFalse(CommonInfo.NOW_LOADING);
    }

    @Test
    public void aFailedDesktopFileRequestLeavesTheListUsable() {
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_desktop));
        assertTrue(settle(() -> shown(main) instanceof DesktopFragment && rows(list(main)).length() > 0));
        open(main, "OFFICE-PC");
        open(main, "C");
        open(main, "Documents");
        failedFileTapLeavesListUsable(main, "notes.txt");
    }

    @Test
    public void aFailedStorageFileRequestLeavesTheListUsable() {
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_storage));
        assertTrue(settle(() -> shown(main) instanceof StorageFragment && rows(list(main)).length() > 0));
        open(main, "Team NAS");
        open(main, "Shared");
        failedFileTapLeavesListUsable(main, "readme.txt");
    }
}

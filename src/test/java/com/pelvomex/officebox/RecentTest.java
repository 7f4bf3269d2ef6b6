/*
 * Robolectric tests of the Recent screen, driven against the test server. cacheThreeFiles logs
 * alice in, opens two csv files from My folder and saves a picture, which fills the per-user
 * cache. It then stamps each cached file's modification time so the list order is known. Each test
 * then opens Recent and checks how entries open, forward, delete and fail, through the ListView's
 * adapter. await keeps the main looper's clock moving while it polls, so results posted back to
 * the UI can show up before the checks run.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.fragment.PrefFragment;
import com.pelvomex.officebox.fragment.RecentFragment;
import com.pelvomex.officebox.viewer.FullImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J9: the recent files, read from the encrypted cache. */
@RunWith(RobolectricTestRunner.class)
public class RecentTest extends AppTestBase {

    /**
     * Built by cacheThreeFiles from the intent the login started; every list helper reads through
     * it, so it must be set first.
     */
    private MainActivity main;

    /** waitFor, with the main looper's clock moving on as the real one does. */
    private static boolean await(BooleanSupplier done) {
        // Polls for up to 30 s of wall time. Each round advances the main looper by 50 ms so
        // delayed posts run, then sleeps 10 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last 500 ms of looper time lets anything posted just as the condition came true, such
        // as a toast or a dialog dismissal, run first. The condition is read again, so a timeout
        // yields false rather than an exception.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return done.getAsBoolean();
    }

    private ListView lv() {
        return (ListView) main.findViewById(R.id.lv);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Gives an empty list while the view or adapter doesn't exist yet, so await can poll from
        // before the screen is built.
        ListAdapter a = lv() == null ? null : lv().getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            names.add(((MyListItem) a.getItem(i)).getName());
        return names;
    }

    private View row(String name) {
        // indexOf yields -1 for an absent name, so callers pass only names already listed.
        return lv().getAdapter().getView(names().indexOf(name), null, lv());
    }

    private Intent started() {
        // Fails the test if nothing is started within await's timeout; nextStarted then takes that
        // intent.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        return nextStarted(main);
    }

    /** The text of the working copy uri names, after checking that it names that file of descDir. */
    private String read(Uri uri) throws Exception {
        // The uri's last segment is the file's name inside descDir. The equality proves the uri
        // was made by the app's FileProvider authority for exactly that copy, so a uri to the
        // cache's own file fails here.
        File copy = new File(CommonInfo.descDir + uri.getLastPathSegment());
        assertEquals(FileProvider.getUriForFile(main, "com.pelvomex.officebox.fileprovider", copy), uri);
        return new String(Files.readAllBytes(copy.toPath()), "UTF-8");
    }

    private static void yes() {
        // Presses the positive button of whichever alert dialog appeared last, such as a delete
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens three files of My folder, which caches them; the picture through Save image. */
    private void cacheThreeFiles() throws Exception {
        // Plain-text contents, so a decrypted copy can be compared word for word with what was
        // written.
        File my = new File(server.dataDir(), "box/my/alice");
        my.mkdirs();
        Files.write(new File(my, "notes.csv").toPath(), "some notes".getBytes("UTF-8"));
        Files.write(new File(my, "list.csv").toPath(), "a list".getBytes("UTF-8"));
        Files.write(new File(my, "photo.png").toPath(), "png bytes".getBytes("UTF-8"));
        LoginActivity login = typeLogin("alice", "alice1234");
        assertTrue(await(() -> shadowOf(login).peekNextStartedActivity() != null));
        // MainActivity is built from the intent the login screen started, as the app would open
        // it.
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
        assertTrue(await(() -> names().size() == 3));
        for (String name : Arrays.asList("notes.csv", "list.csv")) {
            int i = names().indexOf(name);
            // Opening a csv is what caches it; started() waits for the viewer intent, which is
            // otherwise ignored.
            lv().performItemClick(row(name), i, i);
            started();
        }
        // Item 2 of the forward dialog saves the image, and the save_complete toast shows the
        // picture has reached the cache too.
        row("photo.png").findViewById(R.id.layout_forward).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(await(() -> string(R.string.save_complete).equals(lastToast())));
        // Cached at known times: photo newest, then list, then notes.
        long t = 1500000000000L;
        // Each cache folder's first entry is taken as its file. Stamps of base + 2000, + 1000 and
        // + 0 ms make photo.png newest, then list.csv, then notes.csv.
        for (File dir : new File(CommonInfo.getUserCacheDir()).listFiles()) {
            File f = dir.listFiles()[0];
            f.setLastModified(t + (f.getName().equals("photo.png") ? 2000 : f.getName().equals("list.csv") ? 1000 : 0));
        }
    }

    @Test
    public void recentListsOpensForwardsDeletesAndClears() throws Exception {
        cacheThreeFiles();
        tap(main.findViewById(R.id.layout_recent));
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecentFragment
                && names().size() == 3));
        // Newest first, matching the stamps set in cacheThreeFiles.
        assertEquals(Arrays.asList("photo.png", "list.csv", "notes.csv"), names());

        // A picture opens in the app's viewer, another file as a decrypted working copy.
        lv().performItemClick(row("photo.png"), 0, 0);
        // The picture goes to FullImageActivity, flagged with the Recent extra.
        Intent image = started();
        assertEquals(FullImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getBooleanExtra("Recent", false));
        lv().performItemClick(row("notes.csv"), 2, 2);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("some notes", read(view.getData()));

        // Forwarding by mail sends the plain file, not the cache's cipher text.
        row("list.csv").findViewById(R.id.layout_forward).performClick();
        // Item 1 of the forward dialog is mail. "list.csv (6)" counts the six bytes of "a list",
        // the plain text rather than the cache's cipher text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a list", read((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("list.csv (6)"));

        // Another app: the list offers the apps that take the file, not this one.
        ComponentName files = new ComponentName("com.example.files", "com.example.files.Receive");
        // Registers a stand-alone activity that accepts ACTION_SEND for any type. Item 0 of the
        // forward dialog then lists only it, showing the app leaves itself out of the choices.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.addActivityIfNotPresent(files).nonLocalizedLabel = "Files";
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        pm.addIntentFilterForActivity(files, send);
        row("list.csv").findViewById(R.id.layout_forward).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Files"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

        row("list.csv").findViewById(R.id.layout_del).performClick();
        yes();
        assertTrue(await(() -> names().equals(Arrays.asList("photo.png", "notes.csv"))));
        // The cache keeps two non-empty folders: deleting one entry removes its file, and a folder
        // may stay behind empty, which emptyDirs discounts.
        assertEquals(2, new File(CommonInfo.getUserCacheDir()).listFiles(File::isDirectory).length
                - emptyDirs());

        shadowOf(main).clickMenuItem(R.id.menu_remove);
        yes();
        assertTrue(await(() -> main.findViewById(R.id.noimage).getVisibility() == View.VISIBLE));
        // Clearing all removes the cache folders as well, and the list shows noimage.
        assertEquals(0, new File(CommonInfo.getUserCacheDir()).listFiles().length);
        assertEquals(string(R.string.delete_complete), lastToast());
    }

    @Test
    public void leavingRecentWhileADeleteRunsKeepsTheAppGoing() throws Exception {
        cacheThreeFiles();
        tap(main.findViewById(R.id.layout_recent));
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecentFragment
                && names().size() == 3));
        // The cached file's path is taken from the adapter item, so the test can watch it
        // disappear from disk.
        File cached = new File(((MyListItem) lv().getAdapter().getItem(names().indexOf("list.csv"))).getPath());

        // The delete answers on the main looper only after the user has moved to Settings.
        row("list.csv").findViewById(R.id.layout_del).performClick();
        yes();
        // Settings replaces Recent at once, before the delete has answered.
        main.initPrefFragment();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(await(() -> !cached.exists()));
        // Real time for the delete's answer to be posted, then the looper runs it. The content
        // frame must still hold PrefFragment, unchanged by the late answer.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PrefFragment);

        tap(main.findViewById(R.id.layout_recent));
        // Reopening Recent lists the two survivors in their original order.
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecentFragment
                && names().equals(Arrays.asList("photo.png", "notes.csv"))));
    }

    /**
     * A file is decrypted beside the progress dialog, which shows meanwhile; a cached file that
     * can't be read any more opens nothing and says so.
     */
    @Test
    public void openingDecryptsBesideTheDialogAndALostCacheFileOpensNothing() throws Exception {
        cacheThreeFiles();
        tap(main.findViewById(R.id.layout_recent));
        assertTrue(await(() -> names().size() == 3));

        lv().performItemClick(row("notes.csv"), 2, 2);
        // The progress dialog is already showing right after the click, before the looper has run
        // anything.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("some notes", read(started().getData()));
        // The dialog is gone once the decrypted copy's viewer has started.
        assertFalse(wait.isShowing());

        // list.csv is removed from every cache folder, so its entry still lists but can't be read.
        for (File dir : new File(CommonInfo.getUserCacheDir()).listFiles())
            new File(dir, "list.csv").delete();
        lv().performItemClick(row("list.csv"), 1, 1);
        // The dialog closes, err_unknown is shown, and nothing is started.
        assertTrue(await(() -> !wait.isShowing() && string(R.string.err_unknown).equals(lastToast())));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    /** Folders of the cache left empty by a delete of one file (the file alone is removed). */
    private int emptyDirs() {
        // Counts cache folders with no entries left, the ones a single-file delete leaves behind.
        int n = 0;
        for (File d : new File(CommonInfo.getUserCacheDir()).listFiles(File::isDirectory))
            if (d.listFiles().length == 0)
                n++;
        return n;
    }
}

/*
 * Robolectric tests of uploading, from the gallery screen into the open folder and from a file
 * shared by another app, against the server inherited from AppTestBase. Before each test a fresh
 * MediaStoreStandIn is registered for the media authority. addImage writes a picture to disk and
 * inserts it there, and the provider's gate lets a test hold a gallery reload partway through its
 * read. freshProcess also clears the static upload queue and fragment manager, so one test's state
 * cannot leak into the next. Uploads and list refreshes run through posted and delayed messages,
 * so await and settle advance the main looper's clock in 50 ms steps rather than only sleeping.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.UploadManager;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.data.UploadItem;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.FragManger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import fileserver.StandInServer;

/** J10 upload from the gallery into the open folder, J11 a file shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestBase {

    /** The device's image store as UploadMedia reads it: every column, rows in the order added. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Every column a query returns, in this order; a column that addImage did not put comes
         * back as null.
         */
        static final String[] COLUMNS = {Media._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME,
                Media.DATE_TAKEN, Media.DESCRIPTION, Media.IS_PRIVATE, Media.LATITUDE, Media.LONGITUDE,
                Media.MINI_THUMB_MAGIC, Media.TITLE, Media.MIME_TYPE, Media.DATE_ADDED, Media.DISPLAY_NAME,
                Media.DATA, Media.SIZE, Media.DATE_MODIFIED, Media.ORIENTATION};
        /**
         * Inserted rows in order; insert gives each an _ID one past its position, so the first
         * image gets 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Every cursor query has returned, so tests can check that the app closed all of them.
         */
        final List<Cursor> handedOut = new ArrayList<>();
        /** While set, a reading waits after its first row, as a slow store does. */
        volatile CountDownLatch gate;
        /**
         * Set by onMove once a reader has blocked on the gate; volatile because the reader may run
         * on a different thread from the test that polls it.
         */
        volatile boolean waiting;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/*"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the 1-based count after adding, and the returned URI carries the same id:
            // the third insert gets 3.
            values.put(Media._ID, rows.size() + 1);
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(COLUMNS) {
                @Override
                public boolean onMove(int oldPosition, int newPosition) {
                    CountDownLatch g = gate;
                    // Blocks only on a backward move, when a reader goes back to an earlier row;
                    // forward reads never wait. The wait lasts at most 20 seconds, after which
                    // reading simply continues, and an interrupt becomes a RuntimeException.
                    if (g != null && newPosition < oldPosition) {
                        waiting = true;
                        try {
                            g.await(20, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return super.onMove(oldPosition, newPosition);
                }
            };
            // Recorded before any row is added, so every cursor handed to a caller appears in
            // handedOut.
            handedOut.add(c);
            for (ContentValues v : rows) {
                Object[] row = new Object[COLUMNS.length];
                // ContentValues.get returns null for a key never put, so the row gets null in that
                // column.
                for (int i = 0; i < COLUMNS.length; i++) row[i] = v.get(COLUMNS[i]);
                c.addRow(row);
            }
            return c;
        }
    }

    /**
     * A new provider per test, replacing the one registered by the previous test.
     */
    private MediaStoreStandIn media;

    @Before
    public void freshProcess() {
        media = new MediaStoreStandIn();
        // Registered under the authority media, which EXTERNAL_CONTENT_URI uses, so addImage's
        // inserts and the app's queries both reach this instance.
        ShadowContentResolver.registerProviderInternal("media", media);
        // each test is a new app process: no upload queue and no main screen yet
        UploadManager.uploadManager = null;
        UploadManager.NOW_UPLOAD = false;
        FragManger._manager = null;
    }

    /**
     * Seeding Random with the size makes the content depend only on the size: two files of equal
     * size get identical bytes.
     */
    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /** A picture in the device's pictures folder, added to the media store as a camera does. */
    private static File addImage(String name, int size) throws Exception {
        // The file goes in the public pictures folder; DATE_MODIFIED is stored in seconds, hence
        // the division of lastModified's milliseconds by 1000.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes(size));
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, name);
        v.put(Media.DATA, f.getPath());
        v.put(Media.SIZE, f.length());
        v.put(Media.MIME_TYPE, "image/jpeg");
        v.put(Media.DATE_MODIFIED, f.lastModified() / 1000);
        v.put(Media.ORIENTATION, 0);
        // Goes through the application's content resolver, so the row lands in the registered
        // MediaStoreStandIn.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /** As waitFor, with the looper's clock moving on so delayed posts (the list's 400 ms) run too. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 15 seconds of wall time, each step advancing the looper by 50 ms, and
        // returns a final check of the condition so callers can assert on it.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            step();
        return done.getAsBoolean();
    }

    private static void step() throws InterruptedException {
        // idleFor moves the paused looper's clock 50 ms forward and runs whatever falls due; the
        // 10 ms sleep lets background threads progress between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /** Runs the main looper for a while, for things that must not happen. */
    private static void settle(long ms) throws InterruptedException {
        // Keeps advancing the looper for ms of wall time with no exit condition, so late work gets
        // its chance to run before a test checks that it did not happen.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
            step();
    }

    /**
     * Returns the index of the first item with this name, or -1 when the list, its adapter or the
     * name is absent; items are cast to MyListItem, so only adapters holding those may be passed.
     */
    private static int row(ListView lv, String name) {
        ListAdapter a = lv == null ? null : lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (name.equals(((MyListItem) a.getItem(i)).getName())) return i;
        return -1;
    }

    /**
     * Null while the content frame holds any other fragment, so callers can wait for a folder
     * screen to appear.
     */
    private static ListView folderList(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderFragment
                ? (ListView) main.findViewById(R.id.lv) : null;
    }

    /** The action bar's Upload in the open folder, and the gallery it opens once loaded. */
    private static UploadActivity openGallery(MainActivity main) throws InterruptedException {
        // Taps Upload in the options menu, then builds the gallery from the intent it started; the
        // grid's adapter is set only once loading ends, hence the wait.
        shadowOf(main).clickMenuItem(R.id.menu_upload);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, nextStarted(main)).setup().get();
        assertTrue(await(() -> ((GridView) upload.findViewById(R.id.gv)).getAdapter() != null));
        return upload;
    }

    private static Notification uploadNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The latest notification posted under CommonInfo.NOTI_ID, or null if none has been
        // posted.
        return shadowOf(nm).getNotification(CommonInfo.NOTI_ID);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into the string null instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void galleryImagesUploadIntoTheOpenFolder() throws Exception {
        // Created on the server before login, so Photos appears in alice's root list.
        new File(server.dataDir(), "box/my/alice/Photos").mkdirs();
        File beach = addImage("beach.jpg", 3000);
        // Added second and so listed first in the gallery, which the check below relies on.
        File city = addImage("city.png", 300000);
        MainActivity main = loginToMain("alice", "alice1234");
        // Also waits for CommonInfo.NOW_LOADING to clear, so the row index is not read from a list
        // that is still loading.
        assertTrue(await(() -> row(folderList(main), "Photos") >= 0 && !CommonInfo.NOW_LOADING));
        ListView lv = folderList(main);
        int photos = row(lv, "Photos");
        // Kept to check that the gallery receives the node of the opened folder, not the root.
        String node = ((MyListItem) lv.getAdapter().getItem(photos)).getNode();
        // The root fragment is remembered; opening Photos must replace it with a list that has no
        // Photos row.
        Object root = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        lv.performItemClick(null, photos, photos);
        assertTrue(await(() -> folderList(main) != null && row(folderList(main), "Photos") < 0
                && main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != root));

        UploadActivity upload = openGallery(main);
        assertEquals(node, upload.getIntent().getStringExtra("node"));
        GridView gv = upload.findViewById(R.id.gv);
        assertEquals(2, gv.getAdapter().getCount());
        assertEquals("city.png", ((UploadItem) gv.getAdapter().getItem(0)).getName()); // newest first
        // Selects both images by position; menu item 0 is the action that sends them and closes
        // the gallery.
        gv.performItemClick(null, 0, 0);
        gv.performItemClick(null, 1, 1);
        shadowOf(upload).clickMenuItem(0);
        assertTrue(upload.isFinishing());

        File dir = new File(server.dataDir(), "box/my/alice/Photos");
        // Waits for the queue flag to drop and the first file to arrive; both files are then
        // compared byte for byte with their originals.
        assertTrue(await(() -> !UploadManager.NOW_UPLOAD && new File(dir, "beach.jpg").isFile()));
        assertArrayEquals(Files.readAllBytes(beach.toPath()), Files.readAllBytes(new File(dir, "beach.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(city.toPath()), Files.readAllBytes(new File(dir, "city.png").toPath()));
        // The finished notification counts the files sent, two here.
        assertEquals("2 Files uploaded", text(uploadNotification()));
        // the open folder was refreshed with both files
        assertTrue(await(() -> row(folderList(main), "beach.jpg") >= 0 && row(folderList(main), "city.png") >= 0));
    }

    @Test
    public void filesOfAForbiddenTypeOrTooLargeAreRefused() throws Exception {
        addImage("scan.bmp", 1000);
        // 2 * 1048576 + 10 bytes, just past 2 MiB, is the file the size check must refuse.
        addImage("huge.jpg", 2 * 1048576 + 10);
        addImage("small.jpg", 1000);
        // carol's allowed types, per the users.properties line the next test rewrites, are jpg,
        // jpeg, png and gif, so the bmp is refused.
        MainActivity main = loginToMain("carol", "carol1234");
        assertTrue(await(() -> folderList(main) != null));
        UploadActivity upload = openGallery(main);
        GridView gv = upload.findViewById(R.id.gv);
        // newest first: small.jpg, huge.jpg, scan.bmp
        gv.performItemClick(null, 2, 2);
        // Position 2 is scan.bmp, refused by its extension; position 1 is huge.jpg, refused by its
        // size.
        assertEquals(string(R.string.err_file_ext_check), lastToast());
        gv.performItemClick(null, 1, 1);
        assertEquals(string(R.string.err_file_size_check), lastToast());
        // Menu item 0 with nothing selected shows the seleftfile message and leaves the gallery
        // open.
        shadowOf(upload).clickMenuItem(0);
        assertEquals(string(R.string.seleftfile), lastToast());
        assertFalse(upload.isFinishing());
        // small.jpg passes both checks and stays selected.
        gv.performItemClick(null, 0, 0);
        assertTrue(((UploadItem) gv.getAdapter().getItem(0)).getSelected());

        // a shared file meets the same checks after the saved login
        File bmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "scan.bmp");
        // The share of scan.bmp is refused with a dialog rather than a toast.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent(bmp)).setup().get();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.err_file_ext_check), shadowOf(refused).getMessage().toString());
        // Accepting the dialog finishes the share screen; idling the looper runs that finish
        // before it is checked.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        // Nothing reached carol's folder on the server.
        assertEquals(0, new File(server.dataDir(), "box/my/carol").list().length);
    }

    @Test
    public void oneAllowedTypeIsCheckedAndAReloadedGalleryKeepsItsTapsOnTheRowsShown() throws Exception {
        // Restarts the server on a new data folder whose users.properties differs only in carol's
        // allowed types, now jpg alone; the source file is read relative to the working directory.
        server.stop();
        File dir = tmp.newFolder("one-type");
        String users = new String(Files.readAllBytes(new File("stubs/server/users.properties").toPath()), StandardCharsets.UTF_8)
                .replace("user.carol.file_ext=jpg,jpeg,png,gif", "user.carol.file_ext=jpg");
        Files.write(new File(dir, "users.properties").toPath(), users.getBytes(StandardCharsets.UTF_8));
        // Reassigning server makes every later use of it in this test reach the restarted
        // instance.
        server = StandInServer.start(0, dir);
        File bmp = addImage("scan.bmp", 1000);
        addImage("small.jpg", 1000);
        MainActivity main = loginToMain("carol", "carol1234");
        assertTrue(await(() -> folderList(main) != null));
        shadowOf(main).clickMenuItem(R.id.menu_upload);
        // The controller is kept so the gallery can be paused and resumed later.
        ActivityController<UploadActivity> gallery = Robolectric.buildActivity(UploadActivity.class, nextStarted(main)).setup();
        GridView gv = gallery.get().findViewById(R.id.gv);
        assertTrue(await(() -> gv.getAdapter() != null));

        // The one type allowed is jpg: scan.bmp is refused, here and when shared.
        gv.performItemClick(null, 1, 1);
        // Position 1 is scan.bmp, added before small.jpg; the refused tap must leave it
        // unselected.
        assertEquals(string(R.string.err_file_ext_check), lastToast());
        assertFalse(((UploadItem) gv.getAdapter().getItem(1)).getSelected());
        // Every cursor queried so far must already be closed once loading has ended.
        assertTrue(media.handedOut.stream().allMatch(Cursor::isClosed));

        // A picture taken while away: coming back reloads the gallery, slowly; a tap meanwhile
        // selects the row it hits.
        addImage("new.jpg", 1000);
        // Kept to tell the reloaded adapter apart, and to show that the tap during the reload
        // selects a row in the list still on screen.
        ListAdapter shown = gv.getAdapter();
        // With the gate set, the reload's cursor blocks on its first backward move until
        // countDown, holding the reload partway through.
        media.gate = new CountDownLatch(1);
        try {
            // Pausing and resuming starts the reload; the wait below lasts until the reader has
            // blocked on the gate.
            gallery.pause().resume();
            assertTrue(await(() -> media.waiting));
            gv.performItemClick(null, 0, 0);
            assertTrue(((UploadItem) shown.getItem(0)).getSelected());
        } finally {
            // Released in finally, so a failed assertion does not leave the reader blocked for the
            // full 20 seconds.
            media.gate.countDown();
        }
        // After release the grid gets a new adapter with all three images, new.jpg included.
        assertTrue(await(() -> gv.getAdapter() != shown && gv.getAdapter().getCount() == 3));
        // The cursor of the held-up reload must be closed as well.
        assertTrue(media.handedOut.stream().allMatch(Cursor::isClosed));

        // Under the one-type setting a shared bmp is refused with the same extension message.
        Robolectric.buildActivity(ShareActivity.class, shareIntent(bmp)).setup();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(string(R.string.err_file_ext_check), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static Intent shareIntent(File f) {
        return new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
    }

    @Test
    public void cancelFromTheProgressNotificationStopsTheQueue() throws Exception {
        addImage("two.jpg", 1000);
        // one.jpg, the 3 MiB file, is added last and so shows first; it is the larger of the two
        // queued uploads.
        addImage("one.jpg", 3 * 1048576);
        MainActivity main = loginToMain("alice", "alice1234");
        assertTrue(await(() -> folderList(main) != null));
        UploadActivity upload = openGallery(main);
        GridView gv = upload.findViewById(R.id.gv);
        gv.performItemClick(null, 0, 0);
        gv.performItemClick(null, 1, 1);
        shadowOf(upload).clickMenuItem(0);

        // one message at a time, until the progress notification with its cancel action shows
        long end = System.currentTimeMillis() + 15000;
        Notification n = uploadNotification();
        // Runs one main looper task at a time, so the loop stops at the first notification that
        // has actions, before the queue can finish; when the looper is idle it sleeps 2 ms to let
        // upload threads post more.
        while ((n == null || n.actions == null) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            n = uploadNotification();
        }
        // If the 15 seconds ran out with no notification at all, n is null and this line throws
        // instead of failing the assertion.
        assertNotNull(n.actions);
        // getSavedIntent exposes the intent wrapped by the first action's PendingIntent, which
        // must target MainActivity.
        Intent cancel = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), cancel.getComponent().getClassName());
        main.onNewIntent(cancel); // single top: the tap reaches the running main screen

        // Right after the cancel, NOW_UPLOAD is false and the notification's ticker reads
        // upload_failed.
        assertFalse(UploadManager.NOW_UPLOAD);
        assertEquals(string(R.string.upload_failed), uploadNotification().tickerText.toString());
        // 1.5 seconds of looper time give any queued upload of two.jpg the chance to run; it must
        // still not reach the server.
        settle(1500);
        assertFalse(new File(server.dataDir(), "box/my/alice/two.jpg").exists());
    }

    @Test
    public void sharedFileUploadsIntoTheFolderPickedWithoutTheMainScreen() throws Exception {
        new File(server.dataDir(), "box/my/alice/Docs").mkdirs();
        // Saves a login with autologin on, so the share screen can log in by itself without the
        // main screen ever being built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_company", server.hostForApp()).putString("login_id", "alice")
                .putString("login_pwd", "alice1234").putBoolean("autologin", true).commit();
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), bytes(5000));
        Intent send = shareIntent(pdf);
        // Checks that the manifest routes this send intent to ShareActivity.
        assertEquals(ShareActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(send, 0).activityInfo.name);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The folder picker is an alert dialog holding a list view; tapping My Folder loads its
        // contents into the same list.
        ListView lv = picker.findViewById(R.id.lv);
        lv.performItemClick(null, row(lv, "My Folder"), 0);
        assertTrue(await(() -> row(lv, "Docs") >= 0));
        int docs = row(lv, "Docs");
        // The Docs row is rendered on its own to check that its date area is visible in the
        // picker.
        View docsRow = lv.getAdapter().getView(docs, null, lv);
        assertEquals(View.VISIBLE, docsRow.findViewById(R.id.filedate_layout).getVisibility());
        // Kept to detect that tapping Docs loads a new adapter.
        ListAdapter myFolder = lv.getAdapter();
        lv.performItemClick(null, docs, docs);
        assertTrue(await(() -> lv.getAdapter() != myFolder));
        // The neutral button sends the file to the opened folder and closes the share screen;
        // idling the looper runs that finish before it is checked.
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());

        File up = new File(server.dataDir(), "box/my/alice/Docs/report.pdf");
        // Waits for the queue flag to drop and the file to arrive under Docs, then compares its
        // bytes with the original.
        assertTrue(await(() -> !UploadManager.NOW_UPLOAD && up.isFile()));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(up.toPath()));
        assertEquals("1 Files uploaded", text(uploadNotification()));

        // a share without a stream says it can't be opened and offers no folder
        ShareActivity empty = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).setup().get();
        // A send carrying only text and no stream finishes the share screen with the err_open
        // toast.
        assertTrue(await(() -> empty.isFinishing()));
        assertEquals(string(R.string.err_open), lastToast());
        // The latest dialog is still the earlier picker, so this share opened no new folder
        // picker.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == picker);
    }
}

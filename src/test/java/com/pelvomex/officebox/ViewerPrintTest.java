/*
 * Robolectric tests that drive the app's image viewer, its document web page and its print flow
 * against a local test server whose data directory holds the user's files. The helpers write files
 * into the user's folder, log in and wait for the folder list, find and tap rows by name, and go
 * through a row's Forward dialog to reach PrintActivity. Each test builds the next activity from
 * the intent the previous one started, then polls with waitFor or waitTicking until the cache,
 * viewer, print jobs or error dialog reach the expected state. Cached copies are checked by
 * decrypting them with the app's secure key and comparing them with the server's bytes. The tests
 * read static state such as ViewImagePosition.position, and the last test reassigns PrintInfo.URL.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.PrintInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.FileCoder;
import com.pelvomex.officebox.viewer.FullImageActivity;
import com.pelvomex.officebox.viewer.GridViewActivity;
import com.pelvomex.officebox.viewer.TouchImageView;
import com.pelvomex.officebox.viewer.ViewImagePosition;
import com.pelvomex.officebox.webview.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import fileserver.StandInServer;

/** J21 image viewer, J22 documents viewer, J23 print. */
@RunWith(RobolectricTestRunner.class)
public class ViewerPrintTest extends AppTestBase {

    /**
     * Path of a file in the test user's folder under the server's data directory; writing or
     * deleting it here changes what the app's folder list shows and what the server can send.
     */
    private File myFile(String name) {
        return new File(server.dataDir(), "box/my/alice/" + name);
    }

    /**
     * Writes an 8x8 PNG filled with a single RGB color and returns its encoded bytes; each image
     * in a test gets a different color, so its cached copy can be told apart from the others.
     */
    private byte[] putImage(String name, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Files.write(myFile(name).toPath(), out.toByteArray());
        return out.toByteArray();
    }

    /** Logs in as alice and waits for her folder to list count rows. */
    private MainActivity openMyFolder(int count) {
        MainActivity main = loginToMain("alice", "alice1234");
        // Polls until the adapter holds exactly count rows, so every file written before the call
        // must already be listed; a different count fails the assertion.
        assertTrue(waitFor(() -> {
            ListView lv = main.findViewById(R.id.lv);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == count;
        }));
        // the list's progress stays up 400 ms more, and taps wait for it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main;
    }

    /** waitFor with the main looper's clock running, for frames and delayed posts. */
    private static boolean waitTicking(BooleanSupplier done) {
        return waitFor(() -> {
            // Each poll advances the main looper's clock by 20 ms, so delayed posts and frame
            // callbacks become due while the condition is polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    private static MyListItem item(ListView lv, String name) {
        // Looks the row up by name through row, so a missing name fails with an AssertionError
        // rather than returning null.
        return (MyListItem) lv.getAdapter().getItem(row(lv, name));
    }

    /** A row's Forward, then Print in its dialog. */
    private static PrintActivity forwardToPrint(MainActivity main, ListView lv, String name) {
        int i = row(lv, name);
        // The row view is inflated fresh through getView and its forward layout is clicked, which
        // opens the dialog that ShadowAlertDialog then reports as the latest one.
        lv.getAdapter().getView(i, null, lv).findViewById(R.id.layout_forward).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // The Print entry is found by its text rather than by its position, so a change in the
        // order of the dialog items does not break the helper.
        shadowOf(dialog).clickOnItem(items.indexOf(string(R.string.print)));
        Intent next = nextStarted(main);
        assertEquals(PrintActivity.class.getName(), next.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the intent that the Print
        // choice started.
        return Robolectric.buildActivity(PrintActivity.class, next).setup().get();
    }

    /** Picks the printer of that name, once the relay has listed count of them. */
    private static void pickPrinter(PrintActivity print, int count, String printer) {
        ListView printers = print.findViewById(R.id.lv_printer);
        // The printer list fills in asynchronously from the relay, so the helper waits for the
        // expected count before it reads any row.
        assertTrue(waitFor(() -> printers.getAdapter().getCount() == count));
        for (int i = 0; i < count; i++) {
            View v = printers.getAdapter().getView(i, null, printers);
            if (printer.equals(((TextView) v.findViewById(R.id.name)).getText().toString())) {
                // Clicks the first row whose name text matches, using its index as both position
                // and id; if no row matches, the loop ends and an AssertionError is thrown.
                printers.performItemClick(v, i, i);
                return;
            }
        }
        throw new AssertionError(printer + " not listed");
    }

    private static int row(ListView lv, String name) {
        // Linear scan in adapter order; with duplicate names the first match wins.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(((MyListItem) lv.getAdapter().getItem(i)).getName()))
                return i;
        throw new AssertionError(name + " not listed");
    }

    private static void tapRow(ListView lv, String name) {
        int i = row(lv, name);
        // performItemClick reaches the list's item click listener as a real tap would, using a
        // freshly inflated view for the row.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** The encrypted cache copy of a listed file. */
    private static File cached(MyListItem item) {
        // The cache keeps each file under a folder named by the item's id, appended directly to
        // the user cache dir string, with the listed file name inside it.
        return new File(CommonInfo.getUserCacheDir() + item.getId() + "/" + item.getName());
    }

    private static byte[] decrypt(File f) throws Exception {
        File out = File.createTempFile("plain", ".dat");
        // FileCoder decrypts into a temp file using the app's secure key; the plain bytes are read
        // back so they can be compared with the server copy.
        new FileCoder(CommonInfo.getSecureKey()).decrypt(f, out);
        return Files.readAllBytes(out.toPath());
    }

    /** A horizontal fling over the viewer; dx < 0 swipes to the next image. */
    private static void fling(FullImageActivity a, int dx) {
        // All three events share down time t and are spaced 10 ms apart at y 400. For dx -400, x
        // goes 500, 300, 100: a leftward swipe.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500 + dx / 2, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500 + dx, 400, 0));
    }

    private static boolean shows(FullImageActivity a) {
        // Reads the image view of the flipper's current child; if the flipper is missing, v stays
        // null and the method returns false.
        TouchImageView v = a.findViewById(R.id.viewFlipper1) == null ? null
                : ((android.widget.ViewFlipper) a.findViewById(R.id.viewFlipper1)).getCurrentView().findViewById(R.id.imgDisplay);
        return v != null && v.getDrawable() != null;
    }

    @Test
    public void imageTapDownloadsOnceIntoTheCacheSwipesAndOpensTheGrid() throws Exception {
        putImage("a.png", 0xff0000);
        putImage("b.png", 0x00ff00);
        putImage("c.png", 0x0000ff);
        Files.write(myFile("notes.txt").toPath(), "notes".getBytes());
        MainActivity main = openMyFolder(4);
        ListView lv = main.findViewById(R.id.lv);
        List<MyListItem> images = new ArrayList<>();
        // Images are collected in list order with the txt file skipped, so first, middle and last
        // follow the adapter's sort and not the order the files were written in.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (!"txt".equals(((MyListItem) lv.getAdapter().getItem(i)).getExtension()))
                images.add((MyListItem) lv.getAdapter().getItem(i));

        // The middle image of the list is tapped: the viewer downloads it into the cache, encrypted.
        MyListItem first = images.get(0), middle = images.get(1), last = images.get(2);
        tapRow(lv, middle.getName());
        Intent next = nextStarted(main);
        assertEquals(FullImageActivity.class.getName(), next.getComponent().getClassName());
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, next).setup().get();
        // The viewer must both write the cache file and put a drawable on screen before the test
        // reads the cached bytes.
        assertTrue(waitTicking(() -> cached(middle).exists() && shows(viewer)));
        byte[] plain = Files.readAllBytes(myFile(middle.getName()).toPath());
        // The cached bytes differ from the server's bytes, yet they decrypt back to them, so the
        // cache holds only the encrypted form.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(cached(middle).toPath())));
        assertArrayEquals(plain, decrypt(cached(middle)));

        // Swipe to the next image, then back past the middle one (gone from the server now: it
        // comes from the cache) to the first.
        fling(viewer, -400);
        assertTrue(waitTicking(() -> cached(last).exists() && shows(viewer)));
        assertTrue(myFile(middle.getName()).delete());
        // With the middle file deleted from the server, showing it again can only come from the
        // encrypted cache copy.
        fling(viewer, 400);
        assertTrue(waitTicking(() -> shows(viewer)));
        fling(viewer, 400);
        assertTrue(waitTicking(() -> cached(first).exists() && shows(viewer)));
        assertArrayEquals(Files.readAllBytes(myFile(first.getName()).toPath()), decrypt(cached(first)));
        // The viewer records the index of the image on screen in a static field: 0 after swiping
        // back to the first image.
        assertEquals(0, ViewImagePosition.position);

        // The menu opens the thumbnail grid of the three images; a cell opens the viewer on it.
        viewer.onOptionsItemSelected(new RoboMenuItem());
        Intent grid = nextStarted(viewer);
        assertEquals(GridViewActivity.class.getName(), grid.getComponent().getClassName());
        assertTrue(viewer.isFinishing());
        GridViewActivity gridView = Robolectric.buildActivity(GridViewActivity.class, grid).setup().get();
        GridView cells = gridView.findViewById(R.id.grid_view);
        // The grid lists only the three images and leaves out the txt file.
        assertTrue(waitFor(() -> cells.getAdapter() != null && cells.getAdapter().getCount() == 3));
        cells.getAdapter().getView(2, null, cells).performClick();
        Intent again = nextStarted(gridView);
        // Cell 2 is the last image, and the started intent carries its MyListItem under the
        // "MyListItem" extra; the new viewer then records position 2.
        assertEquals(last.getName(), ((MyListItem) again.getSerializableExtra("MyListItem")).getName());
        FullImageActivity viewer2 = Robolectric.buildActivity(FullImageActivity.class, again).setup().get();
        assertTrue(waitTicking(() -> shows(viewer2)));
        assertEquals(2, ViewImagePosition.position);
    }

    @Test
    public void documentTapOpensTheServersViewerPageAndBackReturns() throws Exception {
        // Only the names and listing matter here; the viewer page is loaded by URL, so the file
        // contents are never parsed.
        Files.write(myFile("report.pdf").toPath(), "%PDF-1.4".getBytes());
        Files.write(myFile("memo.txt").toPath(), "memo".getBytes());
        MainActivity main = openMyFolder(2);
        ListView lv = main.findViewById(R.id.lv);
        for (String name : new String[]{"memo.txt", "report.pdf"}) {
            tapRow(lv, name);
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            // Documents open in WebActivity through startActivityForResult with request code 444.
            assertEquals(444, next.requestCode);
            WebActivity web = Robolectric.buildActivity(WebActivity.class, next.intent).setup().get();
            WebView page = web.findViewById(R.id.webview);
            // The page URL is the server base URL plus /app/docs/view/ plus the listed item's id.
            assertEquals(server.baseUrl() + "/app/docs/view/" + item(lv, name).getId(), shadowOf(page).getLastLoadedUrl());
            // the page is opened with the login's session
            assertTrue(CookieManager.getInstance().getCookie(server.baseUrl()).contains("SBSESSION"));
            // Back finishes the page with RESULT_OK; that result is handed back to the main
            // activity, and the list still holds both rows afterwards.
            web.onBackPressed();
            assertTrue(web.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
            shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
            assertEquals(2, lv.getAdapter().getCount());
        }
    }

    @Test
    public void forwardPrintSendsTheFileToTheChosenPrinter() throws Exception {
        byte[] pdf = "%PDF-1.4 quarterly report".getBytes();
        Files.write(myFile("report.pdf").toPath(), pdf);
        Files.write(myFile("memo.txt").toPath(), "memo".getBytes());
        MainActivity main = openMyFolder(2);
        ListView lv = main.findViewById(R.id.lv);
        PrintActivity print = forwardToPrint(main, lv, "report.pdf");
        pickPrinter(print, 2, "Color 3F");
        Spinner paper = print.findViewById(R.id.spn_paper);
        // Two paper sizes are offered; index 1 is sent as paper CUSTOM with size 182x257, while
        // the untouched default in the Recent test is sent as 210x297.
        assertEquals(2, paper.getAdapter().getCount());
        paper.setSelection(1);
        ((RadioButton) print.findViewById(R.id.rb_landscape)).setChecked(true);
        ((EditText) print.findViewById(R.id.edt_copies)).setText("2");
        print.findViewById(R.id.btn_print).performClick();

        // The job is recorded on the server, and the print activity finishes only after that send.
        assertTrue(waitTicking(() -> server.printJobs().size() == 1 && print.isFinishing()));
        StandInServer.PrintJob job = server.printJobs().get(0);
        assertEquals("UA-1002", job.uaid);
        assertEquals("Color 3F", job.printer);
        assertEquals("report.pdf", job.filename);
        assertEquals("CUSTOM", job.paper);
        assertEquals("182x257", job.customPaperSize);
        assertEquals("LANDSCAPE", job.orientation);
        assertEquals("2", job.copies);
        // storedAs is relative to the server's data directory, and the file there holds exactly
        // the bytes that were forwarded.
        assertArrayEquals(pdf, Files.readAllBytes(new File(server.dataDir(), job.storedAs).toPath()));
        assertEquals("Success!", lastToast());
        // Printing also leaves an encrypted copy of the file in the cache, just as viewing does.
        assertArrayEquals(pdf, decrypt(cached(item(lv, "report.pdf"))));
    }

    @Test
    public void recentViewsAndPrintsTheCachedFiles() throws Exception {
        putImage("a.png", 0xff0000);
        putImage("b.png", 0x00ff00);
        MainActivity main = openMyFolder(2);
        ListView lv = main.findViewById(R.id.lv);
        byte[] a = Files.readAllBytes(myFile("a.png").toPath());
        // Each image is opened in the viewer until it is cached and shown, then Back leaves the
        // viewer.
        for (String name : new String[]{"a.png", "b.png"}) {
            tapRow(lv, name);
            FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, nextStarted(main)).setup().get();
            assertTrue(waitTicking(() -> cached(item(lv, name)).exists() && shows(viewer)));
            viewer.onBackPressed();
        }
        // gone from the server: Recent works from the cache alone
        assertTrue(myFile("a.png").delete() && myFile("b.png").delete());

        // initRecentFragment puts a new ListView in place; the wait compares by identity so the
        // old list is not read by mistake.
        main.initRecentFragment();
        assertTrue(waitFor(() -> main.findViewById(R.id.lv) != lv));
        ListView recent = main.findViewById(R.id.lv);
        assertTrue(waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == 2));
        tapRow(recent, "a.png");
        Intent next = nextStarted(main);
        // Items opened from Recent carry the "Recent" extra set to true.
        assertTrue(next.getBooleanExtra("Recent", false));
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, next).setup().get();
        assertTrue(waitTicking(() -> shows(viewer)));

        // The files are gone from the server, so the job's bytes matching a can only come from the
        // cache.
        PrintActivity print = forwardToPrint(main, recent, "a.png");
        pickPrinter(print, 2, "Laser 2F");
        print.findViewById(R.id.btn_print).performClick();
        assertTrue(waitTicking(() -> server.printJobs().size() == 1 && print.isFinishing()));
        StandInServer.PrintJob job = server.printJobs().get(0);
        assertEquals("a.png", job.filename);
        assertEquals("210x297", job.customPaperSize);
        assertArrayEquals(a, Files.readAllBytes(new File(server.dataDir(), job.storedAs).toPath()));
    }

    @Test
    public void downloadOfAnotherSizeShowsAnErrorAndIsNotKept() throws Exception {
        putImage("photo.png", 0x123456);
        Files.write(myFile("big.pdf").toPath(), new byte[5000]);
        Files.write(myFile("gone.pdf").toPath(), new byte[5000]);
        // The list is read while the files still have their original sizes.
        MainActivity main = openMyFolder(3);
        ListView lv = main.findViewById(R.id.lv);
        // both files change on the server after the list was read
        Files.write(myFile("photo.png").toPath(), new byte[3000]);
        Files.write(myFile("big.pdf").toPath(), new byte[1000]);
        assertTrue(myFile("gone.pdf").delete());

        // photo.png is now 3000 bytes rather than its listed size, so the viewer shows
        // err_unknown, finishes when OK is pressed and leaves no cache file behind.
        tapRow(lv, "photo.png");
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, nextStarted(main)).setup().get();
        assertTrue(waitTicking(() -> errorShown()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(viewer::isFinishing));
        assertFalse(cached(item(lv, "photo.png")).exists());

        // Resetting clears the earlier dialog, so errorShown only sees a dialog raised by the
        // print that follows.
        ShadowAlertDialog.reset();
        PrintActivity print = forwardToPrint(main, lv, "big.pdf");
        pickPrinter(print, 2, "Laser 2F");
        // big.pdf is now 1000 bytes against 5000 listed: no job is sent, nothing is cached, and
        // the print screen stays open.
        print.findViewById(R.id.btn_print).performClick();
        assertTrue(waitTicking(() -> errorShown()));
        assertFalse(cached(item(lv, "big.pdf")).exists());
        assertTrue(server.printJobs().isEmpty());
        assertFalse(print.isFinishing());

        // a file the server no longer has (404) is not kept either
        ShadowAlertDialog.reset();
        PrintActivity gone = forwardToPrint(main, lv, "gone.pdf");
        pickPrinter(gone, 2, "Laser 2F");
        gone.findViewById(R.id.btn_print).performClick();
        assertTrue(waitTicking(() -> errorShown()));
        assertFalse(cached(item(lv, "gone.pdf")).exists());
        assertTrue(server.printJobs().isEmpty());
    }

    private static boolean errorShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // True only for the latest dialog, while it is showing and its message equals err_unknown.
        return d != null && d.isShowing() && string(R.string.err_unknown).equals(shadowOf(d).getMessage().toString());
    }

    @Test
    public void relayWithoutPrintersOrUnreachableSaysSo() throws Exception {
        String conf = new String(Files.readAllBytes(new File("stubs/server/users.properties").toPath()), "UTF-8");
        File users = tmp.newFile("users.properties");
        // Copies the server's users config with the printer list emptied by a plain text
        // replacement; if the exact text is not found, the file is written unchanged.
        Files.write(users.toPath(), conf.replace("printers=laser,color", "printers=").getBytes("UTF-8"));
        server.stop();
        // The server is restarted with a fresh data folder and the edited users file, and the
        // print relay URL is pointed at it.
        server = StandInServer.start(0, tmp.newFolder("noprinters"), users);
        PrintInfo.URL = server.baseUrl();
        Files.write(myFile("memo.txt").toPath(), "memo".getBytes());
        MainActivity main = openMyFolder(1);
        ListView lv = main.findViewById(R.id.lv);

        PrintActivity print = forwardToPrint(main, lv, "memo.txt");
        TextView message = print.findViewById(R.id.txt_no_printer);
        assertTrue(waitFor(() -> message.getVisibility() == View.VISIBLE));
        assertEquals(string(R.string.print_no_printer), message.getText().toString());
        // With no printers, the message shows print_no_printer and the Print button is disabled.
        assertFalse(print.findViewById(R.id.btn_print).isEnabled());

        // A relay URL the test expects to fail on connect; the same message view then shows
        // print_err_relay instead.
        PrintInfo.URL = "http://127.0.0.1:1";
        PrintActivity down = forwardToPrint(main, lv, "memo.txt");
        TextView message2 = down.findViewById(R.id.txt_no_printer);
        assertTrue(waitFor(() -> message2.getVisibility() == View.VISIBLE));
        assertEquals(string(R.string.print_err_relay), message2.getText().toString());
    }
}

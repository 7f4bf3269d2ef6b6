/*
 * Drives the app's link screens end to end under Robolectric against a local file server whose
 * data folder the tests fill directly. All three tests start in aliceWithFiles, which writes a
 * file and a folder into the user's folder, logs in and waits for the folder list to show both.
 * openLink then taps a row's Link and builds the LinkActivity that the tap started. Saved links
 * are checked from outside the app with plain HTTP GETs on the URL the screen shows. Asynchronous
 * loads are polled through await, and dialog buttons are pressed and then the main looper is idled
 * so their handlers run.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.LinksFragment;
import com.pelvomex.officebox.fragment.RecentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import fileserver.StandInServer;

/** J12: links of files and folders, from a row's Link and from Links in the left menu. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTestBase {

    /** waitFor, allowing for a slow shared machine. */
    private static boolean await(BooleanSupplier done) {
        // waitFor is called at most four times and the loop stops at the first true answer. The
        // condition is then read once more, so a result that arrives just after the last try still
        // counts.
        for (int i = 0; i < 4 && !waitFor(done); i++) ;
        return done.getAsBoolean();
    }

    private static String text(Activity a, int id) {
        // Any view id used here must be a TextView or a subclass such as EditText, or the cast
        // fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.lv);
    }

    /** Logs in as alice with report.txt and the folder Plans (holding plan.txt) in her folder. */
    private MainActivity aliceWithFiles() throws Exception {
        // The user's folder lives under the server's data directory at box/my/<id>. Files written
        // here before login show up in the first folder listing.
        File my = new File(server.dataDir(), "box/my/alice");
        Files.write(new File(my, "report.txt").toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        new File(my, "Plans").mkdirs();
        Files.write(new File(my, "Plans/plan.txt").toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        MainActivity main = loginToMain("alice", "alice1234");
        // Exactly two rows are expected, report.txt and Plans. Plans/plan.txt sits one level down
        // and is not counted.
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderFragment
                && list(main).getAdapter() != null && list(main).getAdapter().getCount() == 2));
        return main;
    }

    /** Taps the Link of the row named name and opens the link screen it starts. */
    private static LinkActivity openLink(MainActivity main, String name) {
        ListView lv = list(main);
        // Rows are matched by name, not by position, so the order the adapter sorts them in does
        // not matter.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(((MyListItem) lv.getAdapter().getItem(i)).getName())) {
                while (shadowOf(main).getNextStartedActivity() != null) ;
                // The started-activity queue was drained just above, so nextStarted below returns
                // the intent this click starts and not an earlier one. getView builds a fresh row,
                // so the click goes to that row's own Link handler.
                lv.getAdapter().getView(i, null, lv).findViewById(R.id.layout_link).performClick();
                LinkActivity link = Robolectric.buildActivity(LinkActivity.class, nextStarted(main)).setup().get();
                // The file path is filled in after the screen loads. Waiting for it keeps later
                // steps from acting on a half-built screen.
                assertTrue(await(() -> text(link, R.id.txt_filepath).length() > 0));
                return link;
            }
        }
        // Reached only when no row carries the name, which fails the test.
        throw new AssertionError("no row " + name);
    }

    /** Taps a field's row, types into the small dialog it opens and presses OK. */
    private static void answer(View row, String value) {
        // The field's row opens an editing dialog, and its EditText is found through
        // ShadowDialog's latest dialog. This works only if the click shows that dialog right away.
        row.performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.edt)).setText(value);
        dlg.findViewById(R.id.layout_ok).performClick();
    }

    /** Dialog buttons answer through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button click posted, such as a follow-up dialog
        // or a network task's start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View passwordRow(LinkActivity link) {
        // The row that opens the password dialog is the EditText's parent view. answer() needs
        // that row, because clicking the EditText itself does not open the dialog.
        return (View) link.findViewById(R.id.edt_password).getParent();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 comes back as text, for example "HTTP 404", so tests can
        // compare it directly. A second getResponseCode call returns the already-read status.
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // The loop copies in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rowLinkMakesLinksThatTheLinksListCopiesAndDeletes() throws Exception {
        MainActivity main = aliceWithFiles();

        // A file link with a password and a download limit; a count over the server's limit is
        // refused by the server, the screen shows why.
        LinkActivity link = openLink(main, "report.txt");
        // Before any save the link URL area is hidden.
        assertEquals(View.GONE, link.findViewById(R.id.link_url).getVisibility());
        answer(passwordRow(link), "pw12");
        // A count of 500 is sent as typed. The server rejects it, and the toast names its limit of
        // 100.
        answer(link.findViewById(R.id.edt_count), "500");
        link.clickEventLink(null);
        assertTrue(await(() -> "The download count can be at most 100.".equals(lastToast())));
        // The refused save leaves the URL area hidden.
        assertEquals(View.GONE, link.findViewById(R.id.link_url).getVisibility());
        answer(link.findViewById(R.id.edt_count), "5");
        link.clickEventLink(null);
        assertTrue(await(() -> text(link, R.id.txt_linkurl).length() > 0));
        String url = text(link, R.id.txt_linkurl);
        assertEquals(string(R.string.link_saved), lastToast());
        // "0/5" means no downloads yet out of the five allowed.
        assertEquals("0/5", text(link, R.id.txt_download));
        // With the password as a query parameter, the download returns the file's exact contents.
        assertEquals("quarterly numbers", get(url + "/download?password=pw12"));
        // Without the password, the link page offers a password input instead of the file.
        assertTrue(get(url).contains("type=\"password\""));

        link.onOptionsItemSelected(link.menuCopy);
        ClipboardManager clip = (ClipboardManager) link.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getText().toString());
        // Send starts a share intent whose text is the link URL, the same value that Copy put on
        // the clipboard.
        link.onOptionsItemSelected(link.menuSend);
        Intent send = nextStarted(link);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        // A folder link; the linked folder opens with its contents.
        LinkActivity folderLink = openLink(main, "Plans");
        folderLink.clickEventLink(null);
        assertTrue(await(() -> text(folderLink, R.id.txt_linkurl).length() > 0));
        // The folder link page lists the folder's contents, so plan.txt appears in its HTML.
        assertTrue(get(text(folderLink, R.id.txt_linkurl)).contains("plan.txt"));
        folderLink.findViewById(R.id.layout_file).performClick();
        LinkDetailActivity detail = Robolectric.buildActivity(LinkDetailActivity.class, nextStarted(folderLink)).setup().get();
        ListView files = detail.findViewById(R.id.lv);
        // LinkDetailActivity loads the linked folder asynchronously and shows the single file it
        // holds.
        assertTrue(await(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1));
        assertEquals("plan.txt", ((MyListItem) files.getAdapter().getItem(0)).getName());

        // Links in the left menu lists both; a row's dialog copies and deletes its link.
        main.initLinkFragment();
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LinksFragment
                && list(main).getAdapter() != null && list(main).getAdapter().getCount() == 2));
        ListView links = list(main);
        // The list order is not assumed: row is whichever of positions 0 and 1 holds report.txt.
        int row = "report.txt".equals(((MyListItem) links.getAdapter().getItem(0)).getName()) ? 0 : 1;
        links.performItemClick(null, row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = dialog.findViewById(R.id.lv);
        assertTrue(await(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1));
        entries.performItemClick(null, 0, 0);
        // The clipboard is cleared first, so the check below proves that the Negative button did
        // the copy.
        clip.setText("");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(url, clip.getText().toString());

        links.performItemClick(null, row, row);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = again.findViewById(R.id.lv);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1));
        rows.performItemClick(null, 0, 0);
        // Neutral asks for a delete confirmation in a new AlertDialog, which the next line
        // accepts.
        press(again, DialogInterface.BUTTON_NEUTRAL);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(() -> string(R.string.msg_deletelink).equals(lastToast())));
        // Only the folder link is left in the list.
        assertTrue(await(() -> list(main).getAdapter().getCount() == 1));
        // After the delete, the server no longer serves the link at all.
        assertEquals("HTTP 404", get(url));
    }

    @Test
    public void linksListSurvivesARestoreAFailedRefreshAndLeavingWhileItLoads() throws Exception {
        MainActivity first = aliceWithFiles();
        LinkActivity link = openLink(first, "report.txt");
        link.clickEventLink(null);
        assertTrue(await(() -> text(link, R.id.txt_linkurl).length() > 0));
        first.initLinkFragment();
        assertTrue(await(() -> first.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LinksFragment
                && list(first).getAdapter() != null && list(first).getAdapter().getCount() == 1));

        // The app comes back after its process was killed: the links screen is rebuilt empty and
        // Refresh fills it again.
        Bundle saved = new Bundle();
        // The saved Bundle stands for state kept across a process death. Building a new
        // MainActivity from it with the same intent mimics the system restoring it.
        first.onSaveInstanceState(saved);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup(saved).get();
        // The fragment is restored right away by setup. Its rows are not, so the list has to be
        // refreshed.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LinksFragment);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertTrue(await(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() == 1));

        // A refresh that fails leaves the shown row, and a tap on it opens its link.
        server.stop();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertTrue(await(() -> string(R.string.err_network).equals(lastToast())));
        // The row from the last good refresh is still there and still opens its dialog.
        list(main).performItemClick(null, 0, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Leaving the screen while a refresh loads: its answer comes to a closed screen.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        main.initRecentFragment();
        // The switch to the recent screen is committed before the refresh answers, so the answer
        // reaches a links fragment that is no longer shown.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(await(() -> string(R.string.err_network).equals(lastToast())));
        // The late failure shows its toast but does not bring the links screen back.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecentFragment);
    }

    @Test
    public void requiredPasswordDateAndCountAreCheckedBeforeSaving() throws Exception {
        // The default server is replaced by one started on a fresh data directory with stricter
        // link settings.
        server.stop();
        File dir = tmp.newFolder("strict");
        // users.properties is copied from the stubs with the three required-link flags switched
        // from false to true. Text replacement only works if each flag appears in exactly that
        // form.
        String users = new String(Files.readAllBytes(new File("stubs/server/users.properties").toPath()), StandardCharsets.UTF_8)
                .replace("link.required_password=false", "link.required_password=true")
                .replace("link.required_expdate=false", "link.required_expdate=true")
                .replace("link.required_count=false", "link.required_count=true");
        Files.write(new File(dir, "users.properties").toPath(), users.getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(0, dir);
        MainActivity main = aliceWithFiles();
        LinkActivity link = openLink(main, "report.txt");

        // With a password required and none typed, saving stops at once with a toast. No request
        // is awaited.
        link.clickEventLink(null);
        assertEquals(string(R.string.msg_input_password), lastToast());
        answer(passwordRow(link), "pw12");
        // The expiry can't be unlimited: the box is locked as the server's default left it.
        assertTrue(!link.findViewById(R.id.cb_limit).isEnabled());
        link.clickEventLink(null);
        // Saving without an expiry date is refused. Only the start of the toast is fixed, so it
        // may carry more text.
        assertTrue(lastToast().startsWith(string(R.string.err_over_expdate)));
        // A count over the limit falls back to the limit.
        answer(link.findViewById(R.id.edt_count), "500");
        // Here the screen itself caps the count: 500 becomes the limit of 100 as soon as the
        // dialog closes.
        assertEquals("100", text(link, R.id.edt_count));
        assertEquals(View.GONE, link.findViewById(R.id.link_url).getVisibility());
    }
}

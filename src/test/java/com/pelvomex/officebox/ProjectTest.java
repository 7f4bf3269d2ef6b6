/*
 * Exercises the project box under Robolectric. Some projects are made through the app's screens,
 * and others are posted straight to the server as another user with projectOf. Project folders sit
 * on the server's disk under box/projects/<node>, so tests write files there and read results back
 * to check what the app did. The member picker and the edit screen share the static
 * ProjectCreateActivity.userList, and CommonInfo.NOW_LOADING and ServerConn.URL are static state
 * that tests reset or swap. List helpers read the ListView with id lv in whatever fragment or
 * activity is showing.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.data.CommentItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.data.ProjectItem;
import com.pelvomex.officebox.data.ProjectUserItem;
import com.pelvomex.officebox.fragment.ProjectFolderFragment;
import com.pelvomex.officebox.fragment.ProjectFragment;
import com.pelvomex.officebox.server.ServerConn;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** J20: project box (projects, members, project folders, messages). */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest extends AppTestBase {

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lv);
    }

    private static int count(Activity a) {
        ListView lv = list(a);
        // -1 means the list or its adapter does not exist yet. That lets waits tell "not loaded"
        // apart from an empty list, which gives 0.
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    private static View row(Activity a, int position) {
        ListView lv = list(a);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void tapRow(Activity a, int position) {
        // The click is given a real row view, so handlers that read the clicked view find one.
        list(a).performItemClick(row(a, position), position, position);
    }

    /** Position of the row showing this name, or -1. */
    private static int rowNamed(Activity a, String name) {
        ListView lv = list(a);
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            // MyListItem and ProjectItem are checked first. Any other item is cast to
            // ProjectUserItem, which throws if it is something else.
            String n = o instanceof MyListItem ? ((MyListItem) o).getName() : o instanceof ProjectItem
                    ? ((ProjectItem) o).getName() : ((ProjectUserItem) o).getName();
            if (name.equals(n)) return i;
        }
        return -1;
    }

    private MainActivity openProjects() {
        CommonInfo.NOW_LOADING = false; // as at a process start: an earlier test may end mid-request
        MainActivity main = loginToMain("alice", "alice1234");
        main.initProjectFragment();
        // count >= 0 only confirms that the adapter is set. The number of projects is left to each
        // test.
        assertTrue(waitFor(() -> shown(main) instanceof ProjectFragment && count(main) >= 0));
        return main;
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Makes a project as another user, straight on the server: returns its node. */
    private String projectOf(String id, String pw, String name, String members) throws Exception {
        // The login answer's session cookie is taken from the Set-Cookie header.
        String sid = post("/app/pb/auth/login", null, "id=" + id + "&password=" + pw).getHeaderField("Set-Cookie");
        // Only the name=value part before the first ';' is kept. For example "SID=abc; Path=/"
        // becomes "SID=abc". A header without ';' would make substring throw.
        sid = sid.substring(0, sid.indexOf(';'));
        // Members are sent as one form field, for example "alice|C" for an id and its permission
        // letter, as in the second test. An empty string makes a project without members.
        HttpURLConnection c = post(ServerConn.makeProjectBoxUrl, sid,
                "name=" + URLEncoder.encode(name, "utf-8") + "&user_permission_info=" + URLEncoder.encode(members, "utf-8"));
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token, and the JSON's
            // node field identifies the project.
            return new JSONObject(new Scanner(in, "utf-8").useDelimiter("\\A").next()).getString("node");
        }
    }

    private HttpURLConnection post(String path, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form as its body.
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status sends the request and waits for the answer, so callers can read
        // headers or the body right away.
        c.getResponseCode();
        return c;
    }

    private File projectDir(String node) {
        return new File(server.dataDir(), "box/projects/" + node);
    }

    @Test
    public void createWithMembersBrowseSubFolderAndBackCommentAndOpenItsFile() throws Exception {
        MainActivity main = openProjects();
        // The user starts with no projects.
        assertEquals(0, count(main));

        // Add opens the create screen; Invite opens the user picker on the loaded user list.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ProjectCreateActivity create = Robolectric.buildActivity(ProjectCreateActivity.class, nextStarted(main)).setup().get();
        // userList is static and filled by the create screen's own request. There are two
        // selectable users.
        assertTrue(waitFor(() -> ProjectCreateActivity.userList.size() == 2));
        ((EditText) create.findViewById(R.id.edt_name)).setText("Alpha");
        create.clickEventInvite(null);
        ProjectUserActivity users = Robolectric.buildActivity(ProjectUserActivity.class, nextStarted(create)).setup().get();
        row(users, rowNamed(users, "Carol Park")).findViewById(R.id.layout_write).performClick();
        // layout_all and layout_write give the two members different rights, which the edit screen
        // reads back below as "C" and "R".
        row(users, rowNamed(users, "Bob Lee")).findViewById(R.id.layout_all).performClick();
        users.clickEventRightMenu(null);
        assertTrue(users.isFinishing());
        // The picker's choices live in the static userList, so an empty result intent is enough to
        // bring them back to the create screen.
        shadowOf(create).receiveResult(new Intent(create, ProjectUserActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals(2, count(create));
        create.clickEventRightMenu(null);
        // Saving finishes the create screen, and the main list then holds the new project, whose
        // folder exists on disk.
        assertTrue(waitFor(() -> create.isFinishing() && count(main) == 1));
        String node = ((ProjectItem) list(main).getAdapter().getItem(0)).getNode();
        assertTrue(projectDir(node).isDirectory());

        // The owner's edit reads the members back from the server, and renames the project.
        row(main, 0).findViewById(R.id.layout_rename).performClick();
        ProjectCreateActivity edit = Robolectric.buildActivity(ProjectCreateActivity.class, nextStarted(main)).setup().get();
        // The edit screen loads the members again from the server, which shows that the create
        // screen saved them.
        assertTrue(waitFor(() -> count(edit) == 2));
        assertEquals("C", ProjectCreateActivity.userList.get(rowNamedIn("Bob Lee")).getPermission());
        assertEquals("R", ProjectCreateActivity.userList.get(rowNamedIn("Carol Park")).getPermission());
        ((EditText) edit.findViewById(R.id.edt_name)).setText("Alpha 2");
        edit.clickEventRightMenu(null);
        assertTrue(waitFor(() -> rowNamed(main, "Alpha 2") == 0));
        // A save before the user list is there (here its request fails) still edits this project.
        row(main, 0).findViewById(R.id.layout_rename).performClick();
        String url = ServerConn.URL;
        // Port 1 on the local host does not answer, so only the edit screen's user-list request
        // fails. The URL is put back before the save.
        ServerConn.URL = "http://127.0.0.1:1";
        ProjectCreateActivity early = Robolectric.buildActivity(ProjectCreateActivity.class, nextStarted(main)).setup().get();
        ServerConn.URL = url;
        ((EditText) early.findViewById(R.id.edt_name)).setText("Alpha 3");
        early.clickEventRightMenu(null);
        assertTrue(waitFor(() -> early.isFinishing() && rowNamed(main, "Alpha 3") == 0));
        // The save renamed the same project and did not make a second one.
        assertEquals(1, count(main));

        // Folders: a sub-folder and back to the project's own list.
        new File(projectDir(node), "Docs/Inner").mkdirs();
        // Docs contains the sub-folder Inner and plan.txt, and the project's top level gets
        // top.txt. That gives two rows: Docs and top.txt.
        Files.write(new File(projectDir(node), "Docs/plan.txt").toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(projectDir(node), "top.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        tapRow(main, 0);
        assertTrue(waitFor(() -> shown(main) instanceof ProjectFolderFragment && count(main) == 2));
        tapRow(main, rowNamed(main, "Docs"));
        assertTrue(waitFor(() -> rowNamed(main, "plan.txt") >= 0 && rowNamed(main, "Inner") >= 0));
        // Back from Docs returns to the project's top-level list, with one entry left on the back
        // stack.
        main.onBackPressed();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1));
        assertTrue(rowNamed(main, "Docs") >= 0 && rowNamed(main, "top.txt") >= 0);

        // Messages: a comment on a file, then its attached file downloads and opens.
        tapRow(main, rowNamed(main, "Docs"));
        assertTrue(waitFor(() -> rowNamed(main, "plan.txt") >= 0));
        row(main, rowNamed(main, "plan.txt")).findViewById(R.id.layout_msg).performClick();
        ProjectMessageActivity msg = Robolectric.buildActivity(ProjectMessageActivity.class, nextStarted(main)).setup().get();
        assertEquals("plan.txt", ((TextView) msg.findViewById(R.id.txt_file)).getText().toString());
        // The file has no comments yet.
        assertTrue(waitFor(() -> count(msg) == 0));
        ((EditText) msg.findViewById(R.id.edt_msg)).setText("Please read");
        msg.findViewById(R.id.btn_add).performClick();
        assertTrue(waitFor(() -> count(msg) == 1));
        CommentItem comment = (CommentItem) list(msg).getAdapter().getItem(0);
        assertEquals("Please read", comment.getComment());
        // The comment row keeps the name of the file it is about.
        assertEquals("plan.txt", comment.getName());
        tapRow(msg, 0);
        assertTrue(waitFor(() -> shadowOf(msg).peekNextStartedActivity() != null));
        Intent view = nextStarted(msg);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened file's URI path ends in /<comment id>/plan.txt. The message argument shows
        // the whole URI when the check fails.
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/" + comment.getId() + "/plan.txt"));
        // The download is saved under CommonInfo.cacheDir followed by the comment id, and holds
        // the file's exact text.
        File saved = new File(CommonInfo.cacheDir + comment.getId(), "plan.txt");
        assertEquals("the plan", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Returns the index in the static userList of the first user with this display name, or -1 if
     * there is none.
     */
    private static int rowNamedIn(String name) {
        for (int i = 0; i < ProjectCreateActivity.userList.size(); i++) {
            if (ProjectCreateActivity.userList.get(i).getName().equals(name)) return i;
        }
        return -1;
    }

    @Test
    public void onlyTheCreatorRenamesOrDeletes() throws Exception {
        String mine = projectOf("alice", "alice1234", "Mine", "");
        // The second project is made by another user, who adds this test's user with permission C.
        String carols = projectOf("carol", "carol1234", "Carol's", "alice|C");
        Files.write(new File(projectDir(carols), "brief.txt").toPath(), "brief".getBytes(StandardCharsets.UTF_8));
        MainActivity main = openProjects();
        assertTrue(waitFor(() -> count(main) == 2));

        // A project's edit/delete toggle shows only on the projects the user made.
        assertEquals(View.VISIBLE, row(main, rowNamed(main, "Mine")).findViewById(R.id.expandable_toggle_button).getVisibility());
        // Only the project made by the logged-in user shows the edit/delete toggle.
        assertEquals(View.GONE, row(main, rowNamed(main, "Carol's")).findViewById(R.id.expandable_toggle_button).getVisibility());
        row(main, rowNamed(main, "Mine")).findViewById(R.id.layout_del).performClick();
        answerYes();
        assertTrue(waitFor(() -> count(main) == 1));
        // Deleting the project removes its folder on the server.
        assertFalse(projectDir(mine).exists());

        // Inside a project: rename and delete only on the rows the user created.
        tapRow(main, 0);
        assertTrue(waitFor(() -> shown(main) instanceof ProjectFolderFragment && count(main) == 1));
        View brief = row(main, 0);
        assertEquals(View.GONE, brief.findViewById(R.id.layout_rename).getVisibility());
        // brief.txt was written on disk, not created by this user, so its rename and delete
        // actions are hidden.
        assertEquals(View.GONE, brief.findViewById(R.id.layout_del).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_add);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Notes");
        answerYes();
        assertTrue(waitFor(() -> rowNamed(main, "Notes") >= 0));
        View notes = row(main, rowNamed(main, "Notes"));
        assertEquals(View.VISIBLE, notes.findViewById(R.id.layout_del).getVisibility());
        notes.findViewById(R.id.layout_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt)).setText("Minutes");
        rename.findViewById(R.id.layout_ok).performClick();
        assertTrue(waitFor(() -> rowNamed(main, "Minutes") >= 0));
        // The rename is checked on disk, inside the other user's project folder.
        assertTrue(new File(projectDir(carols), "Minutes").isDirectory());
        row(main, rowNamed(main, "Minutes")).findViewById(R.id.layout_del).performClick();
        answerYes();
        // The wait also covers the static loading flag, so the delete's request has finished
        // before the folder is checked.
        assertTrue(waitFor(() -> count(main) == 1 && !CommonInfo.NOW_LOADING));
        assertFalse(new File(projectDir(carols), "Minutes").exists());
    }

    @Test
    public void memberPickerFiltersByIdOrNameLiterally() {
        MainActivity main = openProjects();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ProjectCreateActivity create = Robolectric.buildActivity(ProjectCreateActivity.class, nextStarted(main)).setup().get();
        assertTrue(waitFor(() -> ProjectCreateActivity.userList.size() == 2));
        create.clickEventInvite(null);
        ProjectUserActivity users = Robolectric.buildActivity(ProjectUserActivity.class, nextStarted(create)).setup().get();
        EditText search = users.findViewById(R.id.edt_search2);

        // The default search matches the user id, ignoring case, so "CAR" finds one user.
        search.setText("CAR"); // by id, any case
        assertEquals(1, count(users));
        assertEquals(0, rowNamed(users, "Carol Park"));
        // A name fragment finds nothing while the search is still by id.
        search.setText("Lee"); // a name, but the search is still by id
        assertEquals(0, count(users));
        // After this call the keyword is matched against display names.
        users.clickEventName(null);
        search.setText("lee");
        assertEquals(1, count(users));
        assertEquals(0, rowNamed(users, "Bob Lee"));
        // The dot is matched as a literal character, not as a pattern wildcard, so "b.L" matches
        // no name.
        search.setText("b.L"); // the keyword is no pattern
        assertEquals(0, count(users));
        search.setText("");
        // An empty keyword shows every user again.
        assertEquals(2, count(users));
    }

    /** Puts one file into the project, then opens the projects screen and that project's folder. */
    private MainActivity openWithFile(String node, String file, String text) throws Exception {
        // The file is written before the screens open, so the first listing of the project already
        // contains it.
        Files.write(new File(projectDir(node), file).toPath(), text.getBytes(StandardCharsets.UTF_8));
        MainActivity main = openProjects();
        assertTrue(waitFor(() -> count(main) == 1));
        tapRow(main, 0);
        assertTrue(waitFor(() -> shown(main) instanceof ProjectFolderFragment && count(main) == 1
                && rowNamed(main, file) == 0));
        return main;
    }

    @Test
    public void rowCopyPutsAProjectFileIntoMyFolder() throws Exception {
        String node = projectOf("alice", "alice1234", "Mine", "");
        MainActivity main = openWithFile(node, "a.txt", "aaa");

        // The row's Copy/Move picks a destination folder.
        row(main, 0).findViewById(R.id.layout_info).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = pick.findViewById(R.id.lv);
        folders.performItemClick(null, 0, 0); // My Folder
        // The copy button only appears once a destination has been picked.
        assertTrue(waitFor(() -> pick.findViewById(R.id.copy_btn).getVisibility() == View.VISIBLE));
        pick.findViewById(R.id.copy_btn).performClick();
        assertTrue(waitFor(() -> string(R.string.copy_complete).equals(lastToast())));
        assertTrue(new File(server.dataDir(), "box/my/alice/a.txt").isFile());
        // A copy leaves the source file in the project.
        assertTrue(new File(projectDir(node), "a.txt").isFile());
    }

    /** Sort, while the project list could not be loaded, keeps the screen. */
    @Test
    public void sortingAProjectListThatFailedToLoad() {
        MainActivity main = loginToMain("alice", "alice1234");
        // ServerConn.URL is read before the stop and written back after it, so requests aim at the
        // same address, which no longer answers.
        String url = ServerConn.URL;
        server.stop();
        ServerConn.URL = url;
        main.initProjectFragment();
        assertTrue(waitFor(() -> string(R.string.err_network).equals(lastToast())));
        // The sort menu item is a static field on MainActivity and stays visible after the failed
        // load.
        assertTrue(MainActivity.menuSort.isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Sorting an empty, failed list keeps the projects fragment on screen.
        assertTrue(waitFor(() -> shown(main) instanceof ProjectFragment));
    }

    /** The framework brings a project folder back from its saved state after the process ended. */
    @Test
    public void aProjectFolderComesBackAfterTheProcessEnded() throws Exception {
        String node = projectOf("alice", "alice1234", "Mine", "");
        MainActivity main = openWithFile(node, "a.txt", "aaa");

        Bundle saved = new Bundle();
        // Going through Instrumentation saves state the way the framework does, including the
        // fragment's own saved state.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
        assertTrue(waitFor(() -> shown(restored) instanceof ProjectFolderFragment));
        shadowOf(restored).clickMenuItem(R.id.menu_refresh);
        // The restored folder fragment needs a refresh to show its file. The wait also covers the
        // loading flag, so the request has finished before the back step.
        assertTrue(waitFor(() -> rowNamed(restored, "a.txt") == 0 && !CommonInfo.NOW_LOADING));
        restored.onBackPressed();
        // Back from the restored folder leads to the projects list, which is loaded again.
        assertTrue(waitFor(() -> shown(restored) instanceof ProjectFragment && rowNamed(restored, "Mine") == 0));
    }

    @Test
    public void sortByNameStartsDescending() throws Exception {
        projectOf("alice", "alice1234", "Alpha", "");
        projectOf("alice", "alice1234", "Beta", "");
        MainActivity main = openProjects();
        assertTrue(waitFor(() -> count(main) == 2));
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The first sort by name puts Beta above Alpha, so it starts descending.
        assertEquals(0, rowNamed(main, "Beta"));
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing the same sort again reverses it to ascending.
        assertEquals(0, rowNamed(main, "Alpha"));
    }

    @Test
    public void commentRowsShowTheirOwnPictureAndOnlyAWholeFileOpens() throws Exception {
        String node = projectOf("alice", "alice1234", "Mine", "");
        MainActivity main = openWithFile(node, "plan.txt", "the plan");
        row(main, rowNamed(main, "plan.txt")).findViewById(R.id.layout_msg).performClick();
        ProjectMessageActivity msg = Robolectric.buildActivity(ProjectMessageActivity.class, nextStarted(main)).setup().get();
        assertTrue(waitFor(() -> count(msg) == 0));
        ((EditText) msg.findViewById(R.id.edt_msg)).setText("Please read");
        msg.findViewById(R.id.btn_add).performClick();
        assertTrue(waitFor(() -> count(msg) == 1));

        // A comment of a user without a picture, drawn into a row that was loading another one's.
        View recycled = row(msg, 0);
        ((CommentItem) list(msg).getAdapter().getItem(0)).setProfile("");
        // The row made above is passed back as the recycled view after the profile was emptied. It
        // must then show the default picture and not keep an earlier one.
        list(msg).getAdapter().getView(0, recycled, list(msg));
        ImageView picture = recycled.findViewById(R.id.iv);
        assertEquals(R.drawable.profile_image, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // Cancelled while downloading: nothing opens.
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are collected into held instead of running, so the download can be run by
        // hand after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tapRow(msg, 0);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one task, the download, was queued.
        assertEquals(1, held.size());
        held.get(0).run();
        // The default executor is restored before idling, so later tasks run normally.
        ShadowPausedAsyncTask.reset();
        shadowOf(Looper.getMainLooper()).idle();
        // A download whose progress dialog was cancelled opens no viewer.
        assertEquals(null, shadowOf(msg).peekNextStartedActivity());

        // The download fails: an error instead of an empty file.
        String url = ServerConn.URL;
        server.stop();
        ServerConn.URL = url;
        tapRow(msg, 0);
        // A failed download shows the unknown-error toast and starts no viewer, rather than
        // opening an empty file.
        assertTrue(waitFor(() -> string(R.string.err_unknown).equals(lastToast())));
        assertEquals(null, shadowOf(msg).peekNextStartedActivity());
    }

    @Test
    public void networkFailureClosesTheProgressDialog() throws Exception {
        projectOf("alice", "alice1234", "Mine", "");
        MainActivity main = openProjects();
        assertTrue(waitFor(() -> count(main) == 1));
        String url = ServerConn.URL;
        server.stop();
        ServerConn.URL = url;

        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The progress dialog is shown as soon as refresh is chosen, before the request runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The failure closes the dialog.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(string(R.string.err_network), lastToast());
        tapRow(main, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // A failed open of a project also closes its dialog and stays on the projects list.
        assertTrue(shown(main) instanceof ProjectFragment);
    }
}

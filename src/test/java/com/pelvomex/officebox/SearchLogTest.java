/*
 * Robolectric tests of search from the left menu's box and of the log screen, against the test
 * server. write places files in alice's server-side My folder with chosen modification times,
 * which set the expected orders. names and logRows read the list only while the expected fragment
 * fills content_frame, so waitFor can poll across screen changes without mistaking an old list for
 * new results. Paging comes from a reduced LoginUser.LIST_LIMIT_COUNT plus scrollToBottom, which
 * lays the ListView out and calls its scroll listener by hand. Log tests pick dates through
 * DatePickerDialog, replay pause and resume through ActivityController, and stop the server.
 */
package com.pelvomex.officebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.LogItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.LogFragment;
import com.pelvomex.officebox.fragment.SearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** J14 search from the left menu's search box, J17 logs. */
@RunWith(RobolectricTestRunner.class)
public class SearchLogTest extends AppTestBase {

    private MainActivity main;

    @Before
    public void resetSort() {
        // LoginUser's sort fields are static and the sort dialog changes them. Resetting them
        // before each test gives every test the same starting order.
        LoginUser.sortType = 2;
        LoginUser.sortDesc = true;
    }

    @After
    public void resetPaging() {
        // A test cuts the page size to "2"; restoring it keeps that from reaching later tests.
        LoginUser.LIST_LIMIT_COUNT = "1000";
    }

    private void write(String path, long modified) throws Exception {
        // Each file holds its own relative path as content. The time is set after writing, since
        // writing would replace it.
        File f = new File(server.dataDir(), "box/my/alice/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes("UTF-8"));
        f.setLastModified(modified);
    }

    /** Types a keyword into the left menu's search box and presses the keyboard's search key. */
    private void search(String keyword) {
        EditText edt = (EditText) main.findViewById(R.id.edt_search);
        edt.setText(keyword);
        // Sending IME_ACTION_SEARCH to the EditText runs its editor-action listener as the
        // keyboard's search key would.
        edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView lv() {
        return (ListView) main.findViewById(R.id.lv);
    }

    private List<String> names(Class<? extends Fragment> screen) {
        List<String> names = new ArrayList<>();
        // Empty unless the given screen is shown, so a FolderFragment list is never counted as
        // search results.
        if (!screen.isInstance(shown()) || lv() == null || lv().getAdapter() == null)
            return names;
        ListAdapter a = lv().getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            names.add(((MyListItem) a.getItem(i)).getName());
        return names;
    }

    private void scrollToBottom() {
        // Lays the list out at 480 by 2000 px so it has real children. The idle state and onScroll
        // are then reported with its actual first position, child count and item count, as if a
        // scroll had just ended there.
        lv().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv().layout(0, 0, 480, 2000);
        AbsListView.OnScrollListener scroll = shadowOf(lv()).getOnScrollListener();
        scroll.onScrollStateChanged(lv(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScroll(lv(), lv().getFirstVisiblePosition(), lv().getChildCount(), lv().getCount());
    }

    @Test
    public void searchBoxListsMatchesAndOpensAFolder() throws Exception {
        write("reports/q1.csv", 1000000000000L);
        write("report-2023.csv", 1100000000000L);
        write("budget.csv", 1200000000000L);
        write("old-report.txt", 1300000000000L);
        main = loginToMain("alice", "alice1234");
        waitFor(() -> names(FolderFragment.class).size() == 4);

        // Upper-case "REPORT" matches lower-case names, and a folder ("reports") matches as well
        // as files; budget.csv does not.
        search("REPORT");
        assertTrue(waitFor(() -> names(SearchFragment.class).size() == 3));
        assertEquals(Arrays.asList("reports", "report-2023.csv", "old-report.txt"), names(SearchFragment.class));
        // The box is emptied after a search, and the title reads Search.
        assertEquals("", ((EditText) main.findViewById(R.id.edt_search)).getText().toString());
        assertEquals(string(R.string.search), main.txtTitle.getText().toString());

        // Opening the folder result shows its contents, and back returns to the same three
        // results.
        lv().performItemClick(lv().getAdapter().getView(0, null, lv()), 0, 0);
        assertTrue(waitFor(() -> names(FolderFragment.class).equals(Arrays.asList("q1.csv"))));
        main.onBackPressed();
        assertTrue(waitFor(() -> names(SearchFragment.class).size() == 3));
    }

    @Test
    public void searchPagesSortsAndSaysWhenNothingMatches() throws Exception {
        write("a-plan.csv", 1300000000000L);
        write("b-plan.csv", 1200000000000L);
        write("c-plan.csv", 1100000000000L);
        // A file in the shared folder, outside alice's My folder, which the second page of search
        // reaches.
        new File(server.dataDir(), "box/shared").mkdirs();
        Files.write(new File(server.dataDir(), "box/shared/d-plan.csv").toPath(), "shared".getBytes("UTF-8"));
        // Two rows per page, set before login so both the folder list and the search page use it.
        LoginUser.LIST_LIMIT_COUNT = "2";
        main = loginToMain("alice", "alice1234");
        waitFor(() -> names(FolderFragment.class).size() == 2);

        // Oldest first (the default sort); the next page comes on scrolling to the bottom and
        // reaches into the shared folder.
        search("plan");
        assertTrue(waitFor(() -> names(SearchFragment.class).size() == 2));
        // c-plan (1100000000000) comes before b-plan (1200000000000): oldest first.
        assertEquals(Arrays.asList("c-plan.csv", "b-plan.csv"), names(SearchFragment.class));
        scrollToBottom();
        assertTrue(waitFor(() -> names(SearchFragment.class).size() == 4));
        // The second page adds a-plan (1300000000000), then the shared d-plan.
        assertEquals(Arrays.asList("c-plan.csv", "b-plan.csv", "a-plan.csv", "d-plan.csv"), names(SearchFragment.class));

        // Sort by name: the search runs again from its first page.
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        // Item 1 of the sort dialog sorts by name, and the search reloads from its first page:
        // a-plan, b-plan.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(waitFor(() -> names(SearchFragment.class).equals(Arrays.asList("a-plan.csv", "b-plan.csv"))));

        search("nothing-like-this");
        assertTrue(waitFor(() -> string(R.string.err_nosearch).equals(lastToast())));
        // With no match the search screen still shows, with an empty adapter.
        assertTrue(waitFor(() -> shown() instanceof SearchFragment && lv().getAdapter() != null
                && lv().getAdapter().getCount() == 0));
    }

    @Test
    public void anEmptyResultTakesATouchAndTheSearchComesBackAfterTheProcessWasKilled() throws Exception {
        write("budget.csv", 1200000000000L);
        main = loginToMain("alice", "alice1234");
        waitFor(() -> names(FolderFragment.class).size() == 1);

        // The user touches the empty result list: there is no next page to load.
        search("nothing-like-this");
        assertTrue(waitFor(() -> shown() instanceof SearchFragment && lv().getAdapter() != null
                && lv().getAdapter().getCount() == 0));
        // A touch on an empty result must not try to load a next page.
        shadowOf(lv()).getOnScrollListener().onScrollStateChanged(lv(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);

        // The system rebuilds the search screen in a new process; it opens, empty.
        search("budget");
        assertTrue(waitFor(() -> names(SearchFragment.class).size() == 1));
        Bundle saved = new Bundle();
        // The state is saved, and the activity is rebuilt from the same intent with it. The search
        // screen comes back without its results.
        main.onSaveInstanceState(saved);
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
        assertTrue(shown() instanceof SearchFragment);
        assertEquals(0, lv().getAdapter().getCount());
    }

    // ---------------------------------------------------------------------------------------
    // J17 logs
    // ---------------------------------------------------------------------------------------

    private List<LogItem> logRows() {
        List<LogItem> rows = new ArrayList<>();
        // Only LogItem entries are collected; other adapter items are skipped.
        if (!(shown() instanceof LogFragment) || lv() == null || lv().getAdapter() == null)
            return rows;
        ListAdapter a = lv().getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof LogItem)
                rows.add((LogItem) a.getItem(i));
        return rows;
    }

    private String rowText(int position, int id) {
        // A fresh row view is built for the position and one of its TextViews is read.
        View row = lv().getAdapter().getView(position, null, lv());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void logListsTheLoginsOfKindLoginAndGoesBackToTheFilter() throws Exception {
        // A failed login first, so the log holds both a failure and a success.
        typeLogin("alice", "wrong-one");
        assertTrue(waitFor(() -> string(R.string.err_password).equals(lastToast())));
        write("notes.csv", 1000000000000L);
        main = loginToMain("alice", "alice1234");
        waitFor(() -> names(FolderFragment.class).size() == 1);

        tap(main.findViewById(R.id.layout_log));
        assertTrue(waitFor(() -> shown() instanceof LogFragment && main.findViewById(R.id.layout_log_search) != null));
        assertEquals(string(R.string.main_title_log), main.txtTitle.getText().toString());
        // chk_code is ticked and layout_login chosen; iv_login showing marks the choice.
        main.findViewById(R.id.chk_code).performClick();
        main.findViewById(R.id.layout_login).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_login).getVisibility());
        main.findViewById(R.id.layout_search_start).performClick();

        assertTrue(waitFor(() -> logRows().size() == 2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_list).getVisibility());
        // Code 1100, the later successful login, comes first; 1101, the failure, comes second.
        assertEquals(Arrays.asList("1100", "1101"), Arrays.asList(logRows().get(0).code, logRows().get(1).code));
        assertEquals(string(R.string.LOGINSUCCESS), rowText(0, R.id.txt));
        assertEquals(string(R.string.LOGINFAIL), rowText(1, R.id.txt));
        // The device column joins Build.MODEL with the client address and "Internal".
        assertEquals(android.os.Build.MODEL + " (127.0.0.1/Internal)", rowText(0, R.id.txt_device));
        // %tF formats today as yyyy-MM-dd, so the row is dated today.
        assertTrue(rowText(0, R.id.date).startsWith(String.format("%tF", Calendar.getInstance())));

        // The next page (before the last row) is empty: paging ends and the footer goes.
        scrollToBottom();
        assertTrue(waitFor(() -> main.findViewById(R.id.layout_list) != null
                && shadowOf(lv()).getFooterViews().get(0).getVisibility() == View.GONE));
        assertEquals(2, logRows().size());

        main.onBackPressed();
        // Back goes from the list to the filter and clears LogFragment.isShowList.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_log_search).getVisibility());
        assertFalse(LogFragment.isShowList);
    }

    private static void pickDate(Calendar day) {
        // The latest dialog must be the date picker. Calendar's 0-based month goes in unchanged,
        // since updateDate also counts months from 0.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pick's effects, such as a toast or new text, before the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void logDatesRefuseAFutureStartAndAnEndBeforeTheStartAndTheListKeepsOneFooter() throws Exception {
        ActivityController<MainActivity> controller = loginController();
        main = controller.get();
        tap(main.findViewById(R.id.layout_log));
        assertTrue(waitFor(() -> shown() instanceof LogFragment && main.findViewById(R.id.txt_start) != null));
        // Back from another screen resumes the log screen.
        controller.pause().stop().restart().start().resume();

        String start = ((TextView) main.findViewById(R.id.txt_start)).getText().toString();
        String end = ((TextView) main.findViewById(R.id.txt_end)).getText().toString();
        main.findViewById(R.id.layout_start).performClick();
        // Without chk_date ticked, tapping the start opens no picker.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog); // period not ticked
        main.findViewById(R.id.chk_date).performClick();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        main.findViewById(R.id.layout_start).performClick();
        pickDate(tomorrow);
        // A start after today is refused with msg_after_today.
        assertEquals(string(R.string.msg_after_today), lastToast());

        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DAY_OF_MONTH, -30);
        main.findViewById(R.id.layout_end).performClick();
        pickDate(monthAgo);
        // An end 30 days back, before the start, is refused; both shown dates stay as they were.
        assertEquals(string(R.string.msg_after_start), lastToast());
        assertEquals(start, ((TextView) main.findViewById(R.id.txt_start)).getText().toString());
        assertEquals(end, ((TextView) main.findViewById(R.id.txt_end)).getText().toString());

        // Every pick takes effect: the start moves to 3, then to 2 days ago.
        for (int daysAgo = 3; daysAgo >= 2; daysAgo--) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -daysAgo);
            main.findViewById(R.id.layout_start).performClick();
            pickDate(day);
            // The text is year-month-day without zero padding, with the month shifted by 1: a
            // Calendar month of 2 shows as 3.
            assertEquals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH),
                    ((TextView) main.findViewById(R.id.txt_start)).getText().toString());
        }

        // The search runs on the range set (from 2 days ago): today's login is in it.
        main.findViewById(R.id.layout_search_start).performClick();
        assertTrue(waitFor(() -> logRows().size() == 1));
        // A single successful login, since this test had no failed one.
        assertEquals("1100", logRows().get(0).code);
        // Re-showing the list after the resume must not add a second footer.
        assertEquals(1, lv().getFooterViewsCount());
    }

    @Test
    @Config(qualifiers = "h200dp") // a screen the first page overfills
    public void logKeepsTheChosenDatesAndPagingOverAResumeAndSaysWhenTheNetworkFails() throws Exception {
        // The failed login gives the search a second row, and so a second page to request.
        typeLogin("alice", "wrong-one");
        assertTrue(waitFor(() -> string(R.string.err_password).equals(lastToast())));
        ActivityController<MainActivity> controller = loginController();
        main = controller.get();
        tap(main.findViewById(R.id.layout_log));
        assertTrue(waitFor(() -> shown() instanceof LogFragment && main.findViewById(R.id.txt_start) != null));

        // A start picked 3 days ago stays when the app comes back.
        main.findViewById(R.id.chk_date).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        main.findViewById(R.id.layout_start).performClick();
        pickDate(day);
        String start = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
        // The picked start must survive pause and resume.
        controller.pause().stop().restart().start().resume();
        assertEquals(start, ((TextView) main.findViewById(R.id.txt_start)).getText().toString());

        // A list shown when the app comes back still loads its next page on scrolling down.
        main.findViewById(R.id.layout_search_start).performClick();
        assertTrue(waitFor(() -> logRows().size() == 2));
        assertEquals(View.VISIBLE, shadowOf(lv()).getFooterViews().get(0).getVisibility());
        controller.pause().stop().restart().start().resume();
        scrollToBottom();
        // After the resume, scrolling still requests the next page; it is empty, so the footer
        // goes.
        assertTrue(waitFor(() -> shadowOf(lv()).getFooterViews().get(0).getVisibility() == View.GONE));

        // A search the network fails says so and leaves no spinner.
        main.onBackPressed();
        // With the server stopped, the search gets err_network, and the spinner prg is left
        // invisible.
        server.stop();
        main.findViewById(R.id.layout_search_start).performClick();
        assertTrue(waitFor(() -> string(R.string.err_network).equals(lastToast())));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.prg).getVisibility());
    }

    /** loginToMain, keeping the controller to drive the main screen's life cycle. */
    private ActivityController<MainActivity> loginController() {
        LoginActivity login = typeLogin("alice", "alice1234");
        // Waits until the login either starts an activity or finishes.
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        // The started intent is read from the application's shadow rather than from the login
        // screen's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Returns only once the folder screen fills content_frame, so callers start on a loaded
        // main screen.
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderFragment);
        return c;
    }
}

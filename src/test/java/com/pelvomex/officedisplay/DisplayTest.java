/*
 * Robolectric tests on an xlarge landscape configuration that run a folder as a slideshow
 * (ChapterActivity), the slideshow settings in PrefFragment and the screen-off schedule. Setup
 * clears two static singletons by reflection and routes RxJava's computation scheduler to a
 * TestScheduler, so slideshow timers move only when the tests advance it. await ties that clock to
 * wall time and, on each poll, hands every service intent the app started to a single
 * DownloadService controller. Slideshows opened through display are kept in a list so tearDown can
 * pause, stop and destroy them before destroying the service and resetting the RxJava hooks.
 */
package com.pelvomex.officedisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.facebook.soloader.SoLoader;
import com.pelvomex.officebox.AppTestBase;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.PrefFragment;
import com.pelvomex.officedisplay.controllers.databases.ApplicationSQLiteOpenHelper;
import com.pelvomex.officedisplay.controllers.downloads.DownloadService;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.scheduler.AlarmHelper;
import com.pelvomex.officedisplay.scheduler.DeviceAdmReceiver;
import com.pelvomex.officedisplay.scheduler.Dialog_Scheduler;
import com.pelvomex.officedisplay.utils.PageChangeTransFormer;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.pelvomex.officedisplay.utils.PreferenceUtils;
import com.pelvomex.officedisplay.views.activities.Chapter.ChapterActivity;
import com.pelvomex.officedisplay.views.adapters.PagesAdapter;
import com.pelvomex.officedisplay.views.fragments.Movie.MoviePageFragment;
import com.pelvomex.officedisplay.views.fragments.Page.PageFragment;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** J24 a folder as a slideshow, J25 its settings and the screen schedule, on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DisplayTest extends AppTestBase {

    /** The slideshow's timers run on the computation scheduler; this one moves in await and by hand. */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Created from the first started service intent and reused for every later one; startId counts
     * the commands it has been given.
     */
    private ServiceController<DownloadService> service;
    private int startId;
    /**
     * Every slideshow built through display, so tearDown can destroy it.
     */
    private final List<ActivityController<ChapterActivity>> chapters = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // SoLoader is switched to test mode before any code that loads native libraries runs.
        SoLoader.setInTestMode();
        // the download tables' helper is a static singleton: open this test's database
        Field helper = ApplicationSQLiteOpenHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        // Once the field is cleared, the next access builds a helper for this test's database.
        helper.set(null, null);
        // Every request for the computation scheduler returns clock, so slideshow timers fire only
        // when clock is advanced.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        // the event bus is a static singleton: each test gets its own, without earlier subscribers
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void tearDown() {
        // Each slideshow is paused, stopped and destroyed; the service is destroyed only if one
        // was started.
        for (ActivityController<ChapterActivity> c : chapters) c.pause().stop().destroy();
        if (service != null) service.destroy();
        // Restores RxJava's default schedulers so clock does not carry over into later tests.
        RxJavaHooks.reset();
    }

    /** Hands the services the app started to DownloadService, as the system would. */
    private void runServices() {
        Intent i;
        // Drains every service start the app has queued so far; each one becomes a startCommand
        // with flags 0 and the next start id: 1, 2, 3 over a test.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(DownloadService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** Waits while the services run and the slideshow's clock moves on as the real one does. */
    private boolean await(BooleanSupplier done) {
        // The last poll time is kept in an array so the lambda can update it; each poll advances
        // clock by the real milliseconds since the previous poll, e.g. 120 ms apart moves it 120
        // ms.
        long[] last = {System.currentTimeMillis()};
        return waitFor(() -> {
            long now = System.currentTimeMillis();
            clock.advanceTimeBy(now - last[0], TimeUnit.MILLISECONDS);
            last[0] = now;
            runServices();
            return done.getAsBoolean();
        });
    }

    private File put(String name, String content, long age) throws Exception {
        File f = new File(server.dataDir(), "box/my/alice/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        // Sets the modified time age milliseconds in the past, truncated to a whole second; with
        // age 3600_000 the file is one hour old, which fixes its place in the newest-first order.
        f.setLastModified((System.currentTimeMillis() - age) / 1000 * 1000);
        return f;
    }

    /** Taps the action bar's Display in the folder on screen and opens the slideshow it starts. */
    private ChapterActivity display(MainActivity main) {
        // Display is clicked only once the folder fragment is on screen; the peek and get below
        // first wait for the start and then consume it.
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof FolderFragment));
        shadowOf(main).clickMenuItem(R.id.menu_display);
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ChapterActivity> c = Robolectric.buildActivity(ChapterActivity.class, next).setup();
        chapters.add(c);
        return c.get();
    }

    private static PagesAdapter pages(ChapterActivity chapter) {
        return (PagesAdapter) pager(chapter).getAdapter();
    }

    private static ViewPager pager(ChapterActivity chapter) {
        return chapter.findViewById(R.id.chapter_view_pager);
    }

    /** The local file page i shows. */
    private static File shown(ChapterActivity chapter, int i) {
        ImageModel m = pages(chapter).getItem(i).getArguments().getParcelable(PageFragment.IMAGE_ARGUMENT_KEY);
        return new File(m.getFile_id().substring("file://".length()));
    }

    private static void assertShows(ChapterActivity chapter, File... files) throws Exception {
        // Page count must equal the number of files, and page i's local copy must hold the same
        // bytes as files[i], so the order of files is the expected page order.
        assertEquals(files.length, pages(chapter).getCount());
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(shown(chapter, i).toPath()));
        }
    }

    /** The slideshow looks for new files 5 s after it starts, then every 30 s. */
    private boolean awaitCheck(BooleanSupplier done) {
        // Up to three waits in a row, to cover the 5 s first check and one 30 s interval; it stops
        // at the first wait that succeeds.
        return await(done) || await(done) || await(done);
    }

    /** Waits while the slideshow's clock runs on, a second per step. */
    private boolean awaitTicking(BooleanSupplier done) {
        return await(() -> {
            // Each poll adds one extra second to clock on top of wall time, so picture change
            // times pass quickly.
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            return done.getAsBoolean();
        });
    }

    @Test
    public void displayShowsFolderAsLoopingSlideshowAndPicksUpNewFile() throws Exception {
        // Ages of 3, 2 and 1 hours fix the order newer, older, movie; the txt file is not shown,
        // which leaves 3 pages.
        File movie = put("clip.mp4", "movie", 3 * 3600_000L);
        File older = put("older.jpg", "older picture", 2 * 3600_000L);
        File newer = put("newer.png", "newer picture", 3600_000L);
        put("notes.txt", "not shown", 0);
        MainActivity main = loginToMain("alice", "alice1234");
        // The action bar's Display item has to be visible before display can click it.
        assertTrue(waitFor(() -> main.menuDisplay != null && main.menuDisplay.isVisible()));
        ChapterActivity chapter = display(main);

        // downloaded by the service with the saved login, shown newest first
        assertTrue(await(() -> pages(chapter).getCount() == 3));
        assertShows(chapter, newer, older, movie);
        assertEquals(View.GONE, chapter.findViewById(R.id.chapter_empty_layout).getVisibility());
        // The slideshow runs full screen once its pages are loaded.
        assertTrue(chapter.IsFullScreen());

        // a file added to the folder is found by the next check and shown first
        File added = put("added.jpg", "added picture", 0);
        assertTrue(awaitCheck(() -> pages(chapter).getCount() == 4));
        assertShows(chapter, added, newer, older, movie);
        // The page at index 0 is a picture page, which changes after the change time instead of
        // waiting for a movie to end.
        assertTrue(pages(chapter).getmCurrentItem(0) instanceof PageFragment);
        pager(chapter).setCurrentItem(0); // back to the first page, wherever the waits left it

        // pictures change after the change time; the movie moves on when it ends; then it loops
        assertTrue(awaitTicking(() -> pager(chapter).getCurrentItem() == 1));
        assertTrue(awaitTicking(() -> pager(chapter).getCurrentItem() == 2));
        assertTrue(awaitTicking(() -> pager(chapter).getCurrentItem() == 3));
        Fragment moviePage = pages(chapter).getmCurrentItem(3);
        assertTrue(moviePage instanceof MoviePageFragment);
        VideoView video = moviePage.getView().findViewById(R.id.movie_video_view);
        // The movie page advances only when its VideoView reports completion, triggered here by
        // hand with a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // After the last page the pager wraps back to 0, and the page count stays 4.
        assertTrue(awaitTicking(() -> pager(chapter).getCurrentItem() == 0));
        assertEquals(4, pages(chapter).getCount());
    }

    @Test
    public void slideCountKeepsNewestFilesAndEmptiedFolderShowsEmptyLayout() throws Exception {
        File first = put("a.jpg", "a", 3 * 3600_000L);
        File second = put("b.jpg", "b", 2 * 3600_000L);
        File third = put("c.jpg", "c", 3600_000L);
        MainActivity main = loginToMain("alice", "alice1234");
        // A slide count of 2 keeps only the two newest files: c.jpg and b.jpg.
        PreferenceHelper.putInt(PreferenceHelper.slide_cnt, 2);
        ChapterActivity chapter = display(main);
        // Also waits for the download service to stop, so the file count read below is final.
        assertTrue(await(() -> pages(chapter).getCount() == 2 && !DownloadService.isRunning()));
        assertShows(chapter, third, second);
        // The folder holding the shown files contains just two files, so the oldest is not
        // downloaded.
        assertEquals(2, shown(chapter, 0).getParentFile().listFiles().length);

        // the folder is emptied before it is displayed again
        chapters.remove(0).pause().stop().destroy();
        assertTrue(first.delete() && second.delete() && third.delete());
        ChapterActivity empty = display(main);
        TextView text = empty.findViewById(R.id.chapter_empty_text);
        // An emptied folder shows the display_empty text and the empty layout, hides its progress,
        // and has no pages.
        assertTrue(await(() -> string(R.string.display_empty).equals(text.getText().toString())));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.chapter_empty_layout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.chapter_empty_progress).getVisibility());
        assertEquals(0, pages(empty).getCount());
    }

    @Test
    public void settingsStoreSlideshowOptionsAndScheduleLocksScreen() {
        MainActivity main = loginToMain("alice", "alice1234");
        tap(main.findViewById(R.id.layout_pref));
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PrefFragment));
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_display_layout).getVisibility());

        main.findViewById(R.id.animation_layout).performClick();
        // Item 1 in the animation dialog is Fade, which is both shown in the row and stored as the
        // page animation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Fade", ((TextView) main.findViewById(R.id.animation_txt)).getText().toString());
        assertEquals(PageChangeTransFormer.Transformer.Fade, PreferenceUtils.getPageAnimation());
        main.findViewById(R.id.change_time_layout).performClick();
        // Item 0 of the change time dialog is 5 seconds, stored as the string "5".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("5 seconds", ((TextView) main.findViewById(R.id.change_time_txt)).getText().toString());
        assertEquals("5", PreferenceUtils.getPageChangeTime());
        main.findViewById(R.id.scaletype_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("CENTER_CROP", PreferenceUtils.getImageScaleType());
        // The clock row only toggles the stored flag, so the test compares against the value read
        // beforehand.
        boolean clock = PreferenceUtils.isVisibleTimer();
        main.findViewById(R.id.clock_layout).performClick();
        assertEquals(!clock, PreferenceUtils.isVisibleTimer());

        // the schedule asks for the device admin, then sets the screen-off time
        main.findViewById(R.id.schedule_iv).performClick();
        // Opening the schedule first starts the system's add-device-admin request.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(main).getNextStartedActivity().getAction());
        // The result is ignored; the call is made only so the scheduler dialog fragment can be
        // found by its tag.
        waitFor(() -> true);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(Dialog_Scheduler.TAG);
        View view = dialog.getDialog().getWindow().getDecorView();
        // Ticking the screen-off box, then picking 18:30 in the picker, sets the end time, shown
        // in 12-hour form as "6 : 30 PM".
        view.findViewById(R.id.cb_offScr).performClick();
        view.findViewById(R.id.tv_endtime).performClick();
        TimePicker picker = view.findViewById(R.id.timePicker);
        picker.setHour(18);
        picker.setMinute(30);
        view.findViewById(R.id.btn_set).performClick();
        assertEquals("6 : 30 PM", ((TextView) view.findViewById(R.id.tv_endtime)).getText().toString());
        view.findViewById(R.id.btn_close).performClick();

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Closing the dialog leaves exactly one alarm, for the screen-off action, due at 18:30
        // local time.
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm off = scheduled.get(0);
        assertEquals(AlarmHelper.ACTION_SCREEN_OFF, shadowOf(off.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(off.triggerAtTime);
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // the alarm locks the screen through the device admin the user allowed
        DevicePolicyManager dpm = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The alarm can lock the screen only once DeviceAdmReceiver is registered as an active
        // admin.
        shadowOf(dpm).setActiveAdmin(new ComponentName(main, DeviceAdmReceiver.class));
        shadowOf(alarms).fireAlarm(off);
        waitFor(() -> true);
        assertTrue(((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        // The keyguard is locked, and one alarm is still scheduled after the first one has fired.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // unticked and closed with Back, the schedule drops its alarm
        main.findViewById(R.id.schedule_iv).performClick();
        waitFor(() -> true);
        DialogFragment again = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(Dialog_Scheduler.TAG);
        // Unticking screen-off and leaving with Back cancels the schedule's only alarm.
        again.getDialog().getWindow().getDecorView().findViewById(R.id.cb_offScr).performClick();
        again.getDialog().onBackPressed();
        waitFor(() -> true);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear zeroes seconds and milliseconds, so the result depends only on the day, hour and
        // minute given, in local time.
        c.clear();
        c.set(2026, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void nextAlarmIsTodayWhileAheadOtherwiseTomorrow() {
        long noon = at(15, 12, 0);
        // From noon, 18:5 is still ahead that day and gives 18:05; 9:00 has passed and moves to
        // the next day; 12:0 equals the current time and also moves to the next day, so an equal
        // time counts as passed. Minutes need no zero padding.
        assertEquals(at(15, 18, 5), AlarmHelper.nextAlarmTime("18:5", noon));
        assertEquals(at(16, 9, 0), AlarmHelper.nextAlarmTime("9:00", noon));
        assertEquals(at(16, 12, 0), AlarmHelper.nextAlarmTime("12:0", noon));
    }
}

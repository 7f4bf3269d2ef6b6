package com.pelvomex.officedisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.pelvomex.officebox.AppTestBase;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officedisplay.controllers.databases.ApplicationSQLiteOpenHelper;
import com.pelvomex.officedisplay.controllers.downloads.DownloadService;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.pelvomex.officedisplay.views.activities.Chapter.ChapterActivity;
import com.pelvomex.officedisplay.views.adapters.PagesAdapter;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * J24's rules on a tablet: the pages kept to slide_cnt newest first, and an emptied folder. In a class,
 * so a JVM, of its own: a second slideshow test in one JVM doesn't get its pages (state that
 * outlives a test in statics, not found yet).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DisplayCountTest extends AppTestBase {

    /** The slideshow's timers run on the computation scheduler; this one moves by hand. */
    private final TestScheduler clock = new TestScheduler();
    private ServiceController<DownloadService> service;
    private int startId;
    private final List<ActivityController<ChapterActivity>> chapters = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SoLoader.setInTestMode();
        // the download tables' helper is a static singleton: open this test's database
        Field helper = ApplicationSQLiteOpenHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        // the event bus is a static singleton: each test gets its own, without earlier subscribers
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void tearDown() {
        for (ActivityController<ChapterActivity> c : chapters) c.pause().stop().destroy();
        if (service != null) service.destroy();
        RxJavaHooks.reset();
    }

    /** Hands the services the app started to DownloadService, as the system would. */
    private void runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(DownloadService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    private boolean await(BooleanSupplier done) {
        return waitFor(() -> {
            runServices();
            return done.getAsBoolean();
        });
    }

    private File put(String name, String content, long age) throws Exception {
        File f = new File(server.dataDir(), "box/my/alice/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        f.setLastModified((System.currentTimeMillis() - age) / 1000 * 1000);
        return f;
    }

    /** Taps the action bar's Display in the folder on screen and opens the slideshow it starts. */
    private ChapterActivity display(MainActivity main) {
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
        assertEquals(files.length, pages(chapter).getCount());
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(shown(chapter, i).toPath()));
        }
    }

    @Test
    public void slideCountKeepsNewestFilesAndEmptiedFolderShowsEmptyLayout() throws Exception {
        File first = put("a.jpg", "a", 3 * 3600_000L);
        File second = put("b.jpg", "b", 2 * 3600_000L);
        File third = put("c.jpg", "c", 3600_000L);
        MainActivity main = loginToMain("alice", "alice1234");
        PreferenceHelper.putInt(PreferenceHelper.slide_cnt, 2);
        ChapterActivity chapter = display(main);
        assertTrue(await(() -> pages(chapter).getCount() == 2 && !DownloadService.isRunning()));
        assertShows(chapter, third, second);
        assertEquals(2, shown(chapter, 0).getParentFile().listFiles().length);

        // the folder is emptied before it is displayed again
        chapters.remove(0).pause().stop().destroy();
        assertTrue(first.delete() && second.delete() && third.delete());
        ChapterActivity empty = display(main);
        TextView text = empty.findViewById(R.id.chapter_empty_text);
        assertTrue(await(() -> string(R.string.display_empty).equals(text.getText().toString())));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.chapter_empty_layout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.chapter_empty_progress).getVisibility());
        assertEquals(0, pages(empty).getCount());
    }

}

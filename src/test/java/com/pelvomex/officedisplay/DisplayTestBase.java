package com.pelvomex.officedisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.facebook.soloader.SoLoader;
import com.pelvomex.officebox.AppTestBase;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officedisplay.controllers.databases.ApplicationSQLiteOpenHelper;
import com.pelvomex.officedisplay.controllers.downloads.DownloadService;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.views.activities.Chapter.ChapterActivity;
import com.pelvomex.officedisplay.views.adapters.PagesAdapter;
import com.pelvomex.officedisplay.views.fragments.Page.PageFragment;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The slideshow on a tablet against the stand-in: DisplayTest's helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public abstract class DisplayTestBase extends AppTestBase {


    /** The slideshow's timers run on the computation scheduler; this one moves in await and by hand. */
    protected final TestScheduler clock = new TestScheduler();
    protected ServiceController<DownloadService> service;
    protected int startId;
    protected final List<ActivityController<ChapterActivity>> chapters = new ArrayList<>();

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
    protected void runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(DownloadService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** Waits while the services run and the slideshow's clock moves on as the real one does. */
    protected boolean await(BooleanSupplier done) {
        long[] last = {System.currentTimeMillis()};
        return waitFor(() -> {
            long now = System.currentTimeMillis();
            clock.advanceTimeBy(now - last[0], TimeUnit.MILLISECONDS);
            last[0] = now;
            runServices();
            return done.getAsBoolean();
        });
    }

    protected File put(String name, String content, long age) throws Exception {
        File f = new File(server.dataDir(), "box/my/alice/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        f.setLastModified((System.currentTimeMillis() - age) / 1000 * 1000);
        return f;
    }

    /** Taps the action bar's Display in the folder on screen and opens the slideshow it starts. */
    protected ChapterActivity display(MainActivity main) {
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

    protected static PagesAdapter pages(ChapterActivity chapter) {
        return (PagesAdapter) pager(chapter).getAdapter();
    }

    protected static ViewPager pager(ChapterActivity chapter) {
        return chapter.findViewById(R.id.chapter_view_pager);
    }

    /** The local file page i shows. */
    protected static File shown(ChapterActivity chapter, int i) {
        ImageModel m = pages(chapter).getItem(i).getArguments().getParcelable(PageFragment.IMAGE_ARGUMENT_KEY);
        return new File(m.getFile_id().substring("file://".length()));
    }

    protected static void assertShows(ChapterActivity chapter, File... files) throws Exception {
        assertEquals(files.length, pages(chapter).getCount());
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(shown(chapter, i).toPath()));
        }
    }
}

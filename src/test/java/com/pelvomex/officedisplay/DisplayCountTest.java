package com.pelvomex.officedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officedisplay.controllers.downloads.DownloadService;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.pelvomex.officedisplay.views.activities.Chapter.ChapterActivity;


import org.junit.Test;

import java.io.File;


/**
 * J24's rules on a tablet: the pages kept to slide_cnt newest first, and an emptied folder. In a class,
 * so a JVM, of its own: a second slideshow test in one JVM doesn't get its pages (state that
 * outlives a test in statics, not found yet).
 */
public class DisplayCountTest extends DisplayTestBase {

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

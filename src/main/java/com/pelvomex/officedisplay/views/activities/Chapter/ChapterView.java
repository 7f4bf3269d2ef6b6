package com.pelvomex.officedisplay.views.activities.Chapter;

import android.content.Context;
import android.content.Intent;

/**
 * What the presenter asks of the slideshow screen.
 */
public interface ChapterView {
    Context getContext();

    void initializeHardwareAcceleration();

    void initializeSystemUIVisibility();

    void initializeToolbar();

    void initializeViewPager();

    void initializeButtons();

    void initializeTextView();

    /**
     * Shows the empty layout saying that there is nothing to show.
     */
    void initializeEmptyRelativeLayout();

    /**
     * Shows the empty layout saying that the files are being downloaded.
     */
    void DownloadDataChangeEmptyRelativeLayout();

    void showEmptyRelativeLayout();

    void hideEmptyRelativeLayout();

    void setTitleText(String title);

    /**
     * @param position the page shown, counted from 1; 0 when there is none
     */
    void setSubtitlePositionText(int position);

    void setSubtitleProgressText(long currentSize, int progress);

    void setOptionOrientationText(boolean isLockOrientation);

    void setOptionVisibleCommentText(boolean isVisibleComment);

    void setOptionVisibleTimer(boolean isVisibleTimer);

    /**
     * Enters fullscreen, where the slideshow runs, unless fullscreen is disabled.
     */
    void initializeFullscreen();

    void enableFullscreen();

    /**
     * Leaves fullscreen and keeps it off until enableFullscreen.
     */
    void disableFullscreen();

    void ToggleFullscreen();

    boolean IsFullScreen();

    void toastNoPreviousChapter();

    void toastNoNextChapter();

    void toastNotInitializedError();

    void toastChapterError();

    /**
     * Finishes the screen, first starting intent when it is not null.
     */
    void finishAndLaunchActivity(Intent intent, boolean isFadeTransition);
}

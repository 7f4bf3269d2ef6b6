package com.pelvomex.officedisplay.presenters.Chapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * What ChapterActivity asks of the slideshow presenter.
 */
public interface ChapterPresenter {
    void handleInitialArguments(Intent intent);

    void initializeRealm();

    void StartService();

    void StopService();

    void initializeViews();

    void initializeOptions();

    void initializeMenu();

    void initializeDataFromUrl(FragmentManager fragmentManager);

    void registerForEvents();

    void unregisterForEvents();

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceState);

    /**
     * Called when the slideshow leaves the screen: stops its timers, the service and a playing movie.
     */
    void stopSlideshow();

    void destroyAllSubscriptions();

    void onLowMemory();

    void onTrimMemory(int trimLevel);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /**
     * Starts the slideshow at the current page, loading the downloaded files when no page is shown.
     */
    void MoveToNextPage();

    void StopToNextPage();

    void onPreviousClick();

    void onNextClick();

    void onOptionParent();

    void onOptionRefresh();

    void onOptionOrientation();

    void onOptionVisibleComment();

    void onOptionVisibleTimer();

    void onOptionHelp();

    void playMovie();

    void StopMovie();

    /**
     * Starts polling the folder for new files.
     */
    void CheckNewPost();
}

/*
 * Wires a ChapterPresenterDirectDisplay_offlineImpl to this screen, which serves as both its
 * ChapterView and its ChapterMapper. onCreate binds the views, sets up Fresco when needed, then
 * hands the presenter the intent, any saved state and a fixed series of initialize calls. The
 * presenter then drives the screen back through the view methods and moves the pager through
 * getPosition and setPosition. Lifecycle calls come in pairs: events run from onStart to onStop,
 * and the clock and slideshow run from onResume to onPause. Fullscreen state and the menu-title
 * flags live here and change only through the view methods.
 */
package com.pelvomex.officedisplay.views.activities.Chapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.pelvomex.officebox.R;
import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.presenters.Chapter.ChapterPresenter;
import com.pelvomex.officedisplay.presenters.Chapter.officedisplay.ChapterPresenterDirectDisplay_offlineImpl;
import com.pelvomex.officedisplay.presenters.mapper.ChapterMapper;
import com.pelvomex.officedisplay.utils.ImagePipelineConfigFactory;
import com.pelvomex.officedisplay.utils.PageChangeTransFormer;
import com.pelvomex.officedisplay.utils.PreferenceUtils;
import com.pelvomex.officedisplay.views.adapters.PagesAdapter;

import java.util.Date;

/**
 * The slideshow of one folder. The presenter does the work; this screen holds the pager, the
 * empty layout, the clock and the previous/next buttons. The slideshow runs in fullscreen; a tap
 * in the middle of a page leaves or re-enters it.
 */
public class ChapterActivity extends AppCompatActivity implements ChapterView, ChapterMapper {
    public static final String TAG = ChapterActivity.class.getSimpleName();
    /**
     * Extra keys carry the TAG prefix so they cannot clash with other extras;
     * constructFolderChapterActivityIntent writes both of them.
     */
    public static final String REQUEST_ARGUMENT_KEY = TAG + ":RequestArgumentKey";
    public static final String POSITION_ARGUMENT_KEY = TAG + ":PositionArgumentKey";

    /**
     * Menu item ids, matched in onOptionsItemSelected and looked up in onPrepareOptionsMenu; they
     * must differ from each other and from android.R.id.home.
     */
    private static final int MENU_REFRESH = 1;
    private static final int MENU_TIMER = 2;
    private static final int MENU_ORIENTATION = 3;
    /**
     * One tick a second, so a change of minute shows on the clock within a second.
     */
    private static final long CLOCK_TICK_MS = 1000;

    private ChapterPresenter mChapterPresenter;
    private PagesAdapter mPagesAdapter;

    private ViewPager mViewPager;
    private RelativeLayout mEmptyRelativeLayout;
    private TextView mEmptyTextView;
    private ProgressBar mEmptyProgressBar;
    private TextView mClockTextView;
    private LinearLayout mButtonsLayout;
    private Button mPreviousButton;
    private Button mNextButton;

    /**
     * True only between initializeFullscreen and exitFullscreen.
     */
    private boolean mIsFullscreen;
    /**
     * Starts true so the first initializeFullscreen enters fullscreen; disableFullscreen clears it
     * and enableFullscreen sets it again.
     */
    private boolean mIsFullscreenEnabled = true;
    /**
     * This flag and mIsVisibleTimer only choose menu titles in onPrepareOptionsMenu.
     */
    private boolean mIsLockOrientation;
    private boolean mIsVisibleComment;
    private boolean mIsVisibleTimer;

    /**
     * Bound to the main looper so each tick runs on the UI thread and may update the clock view.
     */
    private final Handler mClockHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again after each update. onResume starts the chain and onPause removes the
     * pending post, so one chain runs at a time; posting without removing would tick twice a
     * second.
     */
    private final Runnable mClockTick = new Runnable() {
        @Override
        public void run() {
            mClockTextView.setText(DateFormat.getTimeFormat(ChapterActivity.this).format(new Date()));
            mClockHandler.postDelayed(this, CLOCK_TICK_MS);
        }
    };

    /**
     * position is the page to open at, stored beside the request under the keys above.
     */
    public static Intent constructFolderChapterActivityIntent(Context context, DirectFolderRequestWrapper request, int position) {
        Intent intent = new Intent(context, ChapterActivity.class);
        intent.putExtra(REQUEST_ARGUMENT_KEY, request);
        intent.putExtra(POSITION_ARGUMENT_KEY, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        mViewPager = (ViewPager) findViewById(R.id.chapter_view_pager);
        mEmptyRelativeLayout = (RelativeLayout) findViewById(R.id.chapter_empty_layout);
        mEmptyTextView = (TextView) findViewById(R.id.chapter_empty_text);
        mEmptyProgressBar = (ProgressBar) findViewById(R.id.chapter_empty_progress);
        mClockTextView = (TextView) findViewById(R.id.chapter_clock);
        mButtonsLayout = (LinearLayout) findViewById(R.id.chapter_buttons);
        mPreviousButton = (Button) findViewById(R.id.chapter_previous_button);
        mNextButton = (Button) findViewById(R.id.chapter_next_button);

        // The pages are drawn by Fresco, which the folder screen sets up before the service starts;
        // a slideshow started without it sets it up here.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this, ImagePipelineConfigFactory.getNewOkHttpImagePipelineConfig(this, OFB_RestfulAdapter.getClient()));
        }

        // The presenter takes this screen twice: once as ChapterView for UI calls and once as
        // ChapterMapper for pager and option calls.
        mChapterPresenter = new ChapterPresenterDirectDisplay_offlineImpl(this, this);
        // The intent is handed over first and any saved state after it, so on recreation the saved
        // state is the last thing the presenter is given.
        mChapterPresenter.handleInitialArguments(getIntent());
        if (savedInstanceState != null) {
            mChapterPresenter.restoreState(savedInstanceState);
        }
        mChapterPresenter.initializeRealm();
        mChapterPresenter.initializeViews();
        mChapterPresenter.initializeOptions();
        mChapterPresenter.initializeMenu();
        // Data is requested last, after the views, options and menu the presenter fills have been
        // set up.
        mChapterPresenter.initializeDataFromUrl(getSupportFragmentManager());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterForEvents in onStop, so events reach the presenter only while the
        // screen is started.
        mChapterPresenter.registerForEvents();
    }

    /**
     * The slideshow and the check for new files run while the screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mClockHandler.post(mClockTick);
        // Each return to the front checks for new files and restarts the slideshow; onPause stops
        // it again.
        mChapterPresenter.CheckNewPost();
        mChapterPresenter.MoveToNextPage();
    }

    @Override
    protected void onPause() {
        // Clock and slideshow stop before super.onPause so nothing advances while the screen is
        // hidden.
        mClockHandler.removeCallbacks(mClockTick);
        mChapterPresenter.stopSlideshow();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mChapterPresenter.unregisterForEvents();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Called when the screen is destroyed, after onStop has already unregistered events.
        mChapterPresenter.destroyAllSubscriptions();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so the presenter adds its state to the same bundle the framework passes
        // to onCreate on recreation.
        mChapterPresenter.saveState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mChapterPresenter.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mChapterPresenter.onTrimMemory(level);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.display_refresh);
        menu.add(Menu.NONE, MENU_TIMER, Menu.NONE, R.string.display_show_clock);
        menu.add(Menu.NONE, MENU_ORIENTATION, Menu.NONE, R.string.display_lock_orientation);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The setOption methods call supportInvalidateOptionsMenu, so this runs again after each
        // change and swaps the show/hide and lock/unlock titles.
        menu.findItem(MENU_TIMER).setTitle(mIsVisibleTimer ? R.string.display_hide_clock : R.string.display_show_clock);
        menu.findItem(MENU_ORIENTATION).setTitle(mIsLockOrientation ? R.string.display_unlock_orientation : R.string.display_lock_orientation);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow that initializeToolbar enables.
            case android.R.id.home:
                mChapterPresenter.onOptionParent();
                return true;
            case MENU_REFRESH:
                mChapterPresenter.onOptionRefresh();
                return true;
            case MENU_TIMER:
                mChapterPresenter.onOptionVisibleTimer();
                return true;
            case MENU_ORIENTATION:
                mChapterPresenter.onOptionOrientation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ChapterView

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void initializeHardwareAcceleration() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * The display keeps the screen on, and shows over the lock screen when the screen schedule
     * turns the screen on again.
     */
    @Override
    public void initializeSystemUIVisibility() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void initializeToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void initializeViewPager() {
        // Keeps one page on each side of the current one, so PagesAdapter holds at most three page
        // fragments at a time.
        mViewPager.setOffscreenPageLimit(1);
        // The animation preference is read once here; a later change takes effect only when the
        // pager is set up again.
        mViewPager.setPageTransformer(false, new PageChangeTransFormer(PreferenceUtils.getPageAnimation()));
        // All three pager callbacks are forwarded unchanged to the presenter.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mChapterPresenter.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mChapterPresenter.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mChapterPresenter.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    public void initializeButtons() {
        mPreviousButton.setOnClickListener(v -> mChapterPresenter.onPreviousClick());
        mNextButton.setOnClickListener(v -> mChapterPresenter.onNextClick());
    }

    @Override
    public void initializeTextView() {
        // Sets the time at once so the clock is not blank before the first tick that onResume
        // posts.
        mClockTextView.setText(DateFormat.getTimeFormat(this).format(new Date()));
    }

    @Override
    public void initializeEmptyRelativeLayout() {
        // Empty layout in its nothing-to-show mode: spinner hidden and the empty message shown.
        mEmptyProgressBar.setVisibility(View.GONE);
        mEmptyTextView.setText(R.string.display_empty);
        mEmptyRelativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void DownloadDataChangeEmptyRelativeLayout() {
        // Same layout in its downloading mode: spinner shown with the downloading message.
        mEmptyProgressBar.setVisibility(View.VISIBLE);
        mEmptyTextView.setText(R.string.display_downloading);
        mEmptyRelativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmptyRelativeLayout() {
        mEmptyRelativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyRelativeLayout() {
        mEmptyRelativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void setTitleText(String title) {
        setTitle(title);
    }

    @Override
    public void setSubtitlePositionText(int position) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Before registerAdapter the count is 0; with position 3 and a 12-page adapter,
            // display_position is formatted with 3 and 12.
            int count = mPagesAdapter == null ? 0 : mPagesAdapter.getCount();
            actionBar.setSubtitle(getString(R.string.display_position, position, count));
        }
    }

    @Override
    public void setSubtitleProgressText(long currentSize, int progress) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The byte count is formatted as a short size for the current locale and passed to the
            // string together with the progress value.
            actionBar.setSubtitle(getString(R.string.display_download_progress,
                    Formatter.formatShortFileSize(this, currentSize), progress));
        }
    }

    @Override
    public void setOptionOrientationText(boolean isLockOrientation) {
        // This setter and the next two only store the flag and rebuild the menu; applying the
        // option is left to the apply methods.
        mIsLockOrientation = isLockOrientation;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void setOptionVisibleCommentText(boolean isVisibleComment) {
        mIsVisibleComment = isVisibleComment;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void setOptionVisibleTimer(boolean isVisibleTimer) {
        mIsVisibleTimer = isVisibleTimer;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void initializeFullscreen() {
        // While disabled this call does nothing, so the screen keeps its bars.
        if (!mIsFullscreenEnabled) {
            return;
        }
        mIsFullscreen = true;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mButtonsLayout.setVisibility(View.GONE);
        // Immersive sticky lets a swipe show the bars for a moment; they hide again without
        // clearing mIsFullscreen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void exitFullscreen() {
        mIsFullscreen = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        mButtonsLayout.setVisibility(View.VISIBLE);
        // Clears the hide flags so the status and navigation bars return.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void enableFullscreen() {
        mIsFullscreenEnabled = true;
    }

    @Override
    public void disableFullscreen() {
        // Leaves fullscreen first, then disables it, so a later initializeFullscreen returns early
        // until enableFullscreen.
        exitFullscreen();
        mIsFullscreenEnabled = false;
    }

    /**
     * Leaving fullscreen pauses the slideshow; entering it starts the slideshow again.
     */
    @Override
    public void ToggleFullscreen() {
        // In fullscreen, leaves it and stops both the page timer and any movie. Outside fullscreen
        // only MoveToNextPage is called; mIsFullscreen is not set here, and nothing happens while
        // fullscreen is disabled.
        if (mIsFullscreen) {
            exitFullscreen();
            mChapterPresenter.StopToNextPage();
            mChapterPresenter.StopMovie();
        } else if (mIsFullscreenEnabled) {
            mChapterPresenter.MoveToNextPage();
        }
    }

    @Override
    public boolean IsFullScreen() {
        return mIsFullscreen;
    }

    @Override
    public void toastNoPreviousChapter() {
        Toast.makeText(this, R.string.display_no_previous, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void toastNoNextChapter() {
        Toast.makeText(this, R.string.display_no_next, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void toastNotInitializedError() {
        Toast.makeText(this, R.string.display_not_initialized, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void toastChapterError() {
        Toast.makeText(this, R.string.display_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishAndLaunchActivity(Intent intent, boolean isFadeTransition) {
        // With a null intent the screen only finishes.
        if (intent != null) {
            startActivity(intent);
        }
        finish();
        // Called right after finish so the fade replaces the default closing animation of this
        // screen.
        if (isFadeTransition) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    // ChapterMapper

    @Override
    public void registerAdapter(PagesAdapter adapter) {
        // Kept so setSubtitlePositionText can read the page count.
        mPagesAdapter = adapter;
        mViewPager.setAdapter(adapter);
    }

    @Override
    public int getPosition() {
        // These are pager positions; in right-to-left mode PagesAdapter shows its list mirrored,
        // so they differ from list indexes.
        return mViewPager.getCurrentItem();
    }

    @Override
    public void setPosition(int position, boolean smoothScroll) {
        mViewPager.setCurrentItem(position, smoothScroll);
    }

    /**
     * Locking keeps the orientation the screen has now.
     */
    @Override
    public void applyIsLockOrientation(boolean isLockOrientation) {
        if (isLockOrientation) {
            // Locks the orientation in use now: landscape stays landscape, and any other reported
            // orientation is locked to portrait.
            setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Unspecified lets the system choose the orientation again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void applyIsVisibleTimer(boolean isVisibleTimer) {
        // Gone rather than invisible, so a hidden clock takes no space in the layout.
        mClockTextView.setVisibility(isVisibleTimer ? View.VISIBLE : View.GONE);
    }
}

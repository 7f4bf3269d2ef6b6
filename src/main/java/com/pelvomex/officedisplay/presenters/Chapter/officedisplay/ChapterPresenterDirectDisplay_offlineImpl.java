/*
 * Runs an offline slideshow of images and movies that were already downloaded for one folder
 * request, and keeps that local copy in step with the server. LocalDownloadfile reads the
 * completed pages from the local query layer and matches them to files on disk. It then loads the
 * result into mImageModels and the PagesAdapter. Timers (MoveNextPage, playMovie) advance pages,
 * and reaching the last page deletes flagged files and reloads. A repeating network poll
 * (CheckNewPost) decides whether to send the download service a check-new command, and service
 * events arriving over EventBus trigger reloads or service stops. mDirectFolderRequest must be set
 * by handleInitialArguments or restoreState before initializeDataFromUrl, and initializeViews must
 * run before StopService or CheckNewPost, because those dereference the shared intent and adapter
 * without null checks.
 */
package com.pelvomex.officedisplay.presenters.Chapter.officedisplay;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.pelvomex.officedisplay.controllers.DirectDisplayManager;
import com.pelvomex.officedisplay.controllers.QueryManager;
import com.pelvomex.officedisplay.controllers.downloads.DownloadService;
import com.pelvomex.officedisplay.controllers.events.AfterinstantiateItemEvent;
import com.pelvomex.officedisplay.controllers.events.DownloadChapterQueryEvent;
import com.pelvomex.officedisplay.controllers.events.DownloadImageEvent;
import com.pelvomex.officedisplay.controllers.events.FileDownloadEvent;
import com.pelvomex.officedisplay.controllers.events.MovieControlVisibleEvent;
import com.pelvomex.officedisplay.controllers.events.MovieLoadingEvent;
import com.pelvomex.officedisplay.controllers.events.MoviePlayEvent;
import com.pelvomex.officedisplay.controllers.events.PhotoOnTabEvent;
import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.models.downloads.DownloadPage;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.presenters.Chapter.ChapterPresenter;
import com.pelvomex.officedisplay.presenters.mapper.ChapterMapper;
import com.pelvomex.officedisplay.utils.Dlog;
import com.pelvomex.officedisplay.utils.DownloadUtils;
import com.pelvomex.officedisplay.utils.ImagePipelineConfigFactory;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.pelvomex.officedisplay.utils.PreferenceUtils;
import com.pelvomex.officedisplay.views.activities.Chapter.ChapterActivity;
import com.pelvomex.officedisplay.views.activities.Chapter.ChapterView;
import com.pelvomex.officedisplay.views.adapters.PagesAdapter;
import com.pelvomex.officedisplay.views.fragments.Movie.MoviePageFragment;
import com.pelvomex.officedisplay.views.fragments.Page.PageFragment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * This is the implementation for office box chapter presenters
 */
public class ChapterPresenterDirectDisplay_offlineImpl implements ChapterPresenter {

	/**
	 * Gates AfterinstantiateItemEvent so that only the first pager item created after a load
	 * starts auto-advance. LocalDownloadfile sets it back to true, so each rebuilt page list
	 * restarts the slideshow exactly once.
	 */
	Boolean first = true;
	/**
	 * Set when CheckNewPost asks the service to look for new files. The FLAG_RUNNING handler
	 * consumes it to load local files once while the slideshow is still empty.
	 */
	Boolean RefreashNewImage = false;
	Boolean Loading = true;
	public static final String TAG = "ChapterPresenterDirectDisplay_offlineImpl";
	private DirectFolderRequestWrapper mDirectFolderRequest;
	/**
	 * Bundle keys are prefixed with TAG so they cannot collide with keys that the hosting activity
	 * or other presenters put into the same Bundle.
	 */
	private static final String REQUEST_PARCELABLE_KEY = TAG + ":RequestParcelableKey";
	private static final String IMAGES_PARCELABLE_KEY = TAG + ":ImagesParcelableKey";
	private static final String INITIALIZED_PARCELABLE_KEY = TAG + ":InitializedParcelableKey";
	private static final String POSITION_PARCELABLE_KEY = TAG + ":PositionParcelableKey";

	// Subscriptions
	private Subscription mSaveImageUrlsSubscription;
	/**
	 * Holds the single pending page-advance timer. MoveNextPage, StopToNextPage, MoveToNextPage
	 * and onPageSelected each cancel it before replacing it, so at most one advance is ever
	 * pending.
	 */
	private Subscription mAutoScrollViewPagerSubscription;
	/**
	 * Holds the delayed play or stop post for the current movie page. playMovie and StopMovie
	 * cancel the previous one first, so only the latest request fires.
	 */
	private Subscription mAutoPlaySubscription;
	/**
	 * Result of the service-running check made for a FLAG_CHECKNEW event.
	 */
	private Subscription mCheckServiceSubscription;
	/**
	 * The repeating network poll started by CheckNewPost. An error ends it, and
	 * mReStartCheckNewPostSubscription then restarts it.
	 */
	private Subscription mCheckNewPostSubscription;

	private boolean mIsVisibleTimer;
	private boolean mIsVisibleComment;
	/**
	 * Read from the intent or from restored state and written back in saveState, so it survives
	 * recreation of the activity.
	 */
	private int mInitialPosition;
	private boolean mIsRightToLeftDirection;
	private boolean mIsLockOrientation;
	private Subscription mCheckLastFileSubscription;

	/**
	 * One-shot 30-second timer that the error path of CheckNewPost schedules to start the poll
	 * again.
	 */
	private Subscription mReStartCheckNewPostSubscription;
	/**
	 * The deletion pipeline started when auto-advance reaches the last page. Its success and
	 * failure callbacks both reload the local files.
	 */
	private Subscription mDeleteFileSubscription;


	/**
	 * One Intent shared by start, stop and check-new commands. putExtra adds to the same instance,
	 * so extras build up across StopService and CheckNewPost calls until StartService or
	 * initializeViews creates a fresh Intent.
	 */
	Intent startService;

	/**
	 * Last scroll state reported by the pager.
	 */
	int scrollState = 0;
	/**
	 * targetPage is the raw pager position from the last onPageSelected. prevPage copies it when
	 * the pager enters the settling state. onPageScrolled treats a difference between the two as a
	 * page change in progress.
	 */
	int targetPage = 0;
	int prevPage = 0;

	private ChapterView mChapterView;
	private ChapterMapper mChapterMapper;

	private PagesAdapter mPagesAdapter;

	/**
	 * The models currently shown by the adapter. It is null before any load, and each load
	 * replaces it with a new list instead of mutating it. It is saved in the Bundle across
	 * recreation.
	 */
	private ArrayList<ImageModel> mImageModels;
	/**
	 * Becomes true only after a local load reaches a real directory, or after the load's error
	 * path applies a list. It gates the option toggles and decides whether onOptionRefresh reloads
	 * or only redraws.
	 */
	private boolean mInitialized;

	/**
	 * The pages returned by the most recent local query, before they are matched against files on
	 * disk.
	 */
	List<DownloadPage> mDownloadPages;
	/**
	 * Only stores the collaborators. No work happens until the lifecycle methods are called.
	 */
	public ChapterPresenterDirectDisplay_offlineImpl(ChapterView chapterView, ChapterMapper chapterMapper) {
		// 액티비티 뷰 객체 받음
		mChapterView = chapterView;
		mChapterMapper = chapterMapper;
	}

	@Override
	public void handleInitialArguments(Intent intent) {
		// Each extra is removed after it is read, so a later call with the same Intent leaves the
		// fields as they are instead of overwriting restored values. A null Intent leaves every
		// field unchanged.
		if (intent != null) {
			if (intent.hasExtra(ChapterActivity.REQUEST_ARGUMENT_KEY)) {
				mDirectFolderRequest = intent.getParcelableExtra(ChapterActivity.REQUEST_ARGUMENT_KEY);
				intent.removeExtra(ChapterActivity.REQUEST_ARGUMENT_KEY);
			}
			if (intent.hasExtra(ChapterActivity.POSITION_ARGUMENT_KEY)) {
				mInitialPosition = intent.getIntExtra(ChapterActivity.POSITION_ARGUMENT_KEY, 0);
				intent.removeExtra(ChapterActivity.POSITION_ARGUMENT_KEY);
			}
		}
	}

	@Override
	public void initializeRealm() {
	}

	@Override
	public void StartService() {
		Dlog.d("StartService: 서비스 시작");
		// A new Intent is built here, so extras left from earlier stop or check-new commands are
		// dropped and only the start flag is sent.
		startService = new Intent(mChapterView.getContext(), DownloadService.class);
		startService.putExtra(DownloadService.INTENT_START_DOWNLOAD, DownloadService.INTENT_START_DOWNLOAD);
		mChapterView.getContext().startService(startService);
	}

	@Override
	public void StopService() {
		Dlog.d("StopService: 서비스 종료");
		// Reuses the shared Intent, so initializeViews or StartService must have run first,
		// otherwise startService is null. The start extra added earlier may still be on the Intent
		// alongside the stop extra.
		startService.putExtra(DownloadService.INTENT_STOP_DOWNLOAD, DownloadService.INTENT_STOP_DOWNLOAD);
		mChapterView.getContext().startService(startService);
	}

	@Override
	public void initializeViews() {
		// Initializes Fresco's image pipeline with the app's shared OkHttp client before any page
		// view loads images. onLowMemory later clears this pipeline's memory caches.
		ImagePipelineFactory.initialize(ImagePipelineConfigFactory.getNewOkHttpImagePipelineConfig(mChapterView.getContext(), OFB_RestfulAdapter.getClient()));
		// Created here so that StopService and CheckNewPost have an Intent even if StartService
		// was never called.
		startService = new Intent(mChapterView.getContext(), DownloadService.class);
		mChapterView.initializeHardwareAcceleration();
		mChapterView.initializeSystemUIVisibility();
		mChapterView.initializeToolbar();
		mChapterView.initializeViewPager();
		mChapterView.DownloadDataChangeEmptyRelativeLayout();
		mChapterView.initializeButtons();
		mChapterView.initializeTextView();
	}

	@Override
	public void initializeOptions() {
		// 오른쪽에서 왼쪽으로 넘기기 사용 안함
		mIsRightToLeftDirection = false;
		// 화면방향 전환 사용 안함
		mIsLockOrientation = false;
		// 댓글 보기 사용 안함
		mIsVisibleComment = false;
		// 진행 시간 사용 설정값에 따라
		mIsVisibleTimer = PreferenceUtils.isVisibleTimer();
		// 화면방향 전환 사용 안함
		mChapterMapper.applyIsLockOrientation(mIsLockOrientation);
		// 진행 시간 사용 설정값에 따라
		mChapterMapper.applyIsVisibleTimer(mIsVisibleTimer);
	}

	@Override
	public void initializeMenu() {
		mChapterView.setOptionOrientationText(mIsLockOrientation);
		mChapterView.setOptionVisibleCommentText(mIsVisibleComment);
		mChapterView.setOptionVisibleTimer(mIsVisibleTimer);
	}

	@Override
	public void initializeDataFromUrl(FragmentManager fragmentManager) {
		// 이미지 adapter 선언
		mPagesAdapter = new PagesAdapter(fragmentManager);
		// A new adapter is made on every call and registered with the mapper. mDirectFolderRequest
		// must be non-null below because its name is read without a check. On a first start the
		// data arrives later, through LocalDownloadfile triggered by MoveToNextPage or a refresh.
		mPagesAdapter.setIsRightToLeftDirection(mIsRightToLeftDirection);
		mChapterMapper.registerAdapter(mPagesAdapter);
		// 데이타 가져오기
		if (!mInitialized) {
			mChapterView.setTitleText(mDirectFolderRequest.getName());

		} else {
			//상태를 복구할        경우 데이터 넣기
			mChapterView.setTitleText(mDirectFolderRequest.getName());
			// A restored list is rendered only when it has at least one model. An empty or null
			// list leaves the empty layout as it was.
			if (mImageModels != null && mImageModels.size() != 0) {
				updateAdapter();
				mChapterView.hideEmptyRelativeLayout();
			}
		}
	}

	@Override
	public void registerForEvents() {
		EventBus.getDefault().register(this);
	}

	@Override
	public void unregisterForEvents() {
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void saveState(Bundle outState) {
		// The request and the list are written only when non-null, so restoreState's containsKey
		// checks skip them and the fields keep their defaults.
		if (mDirectFolderRequest != null) {
			outState.putParcelable(REQUEST_PARCELABLE_KEY, mDirectFolderRequest);
		}
		if (mImageModels != null) {
			outState.putParcelableArrayList(IMAGES_PARCELABLE_KEY, mImageModels);
		}
		// The initialized flag and the position are always written, so they are always restored.
		outState.putBoolean(INITIALIZED_PARCELABLE_KEY, mInitialized);
		outState.putInt(POSITION_PARCELABLE_KEY, mInitialPosition);
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// 저장된 인스턴스가 있으면 값 넣어줌
		if (savedInstanceState.containsKey(REQUEST_PARCELABLE_KEY)) {
			mDirectFolderRequest = savedInstanceState.getParcelable(REQUEST_PARCELABLE_KEY);
			savedInstanceState.remove(REQUEST_PARCELABLE_KEY);
		}
		if (savedInstanceState.containsKey(IMAGES_PARCELABLE_KEY)) {
			mImageModels = savedInstanceState.getParcelableArrayList(IMAGES_PARCELABLE_KEY);
			savedInstanceState.remove(IMAGES_PARCELABLE_KEY);
		}
		if (savedInstanceState.containsKey(INITIALIZED_PARCELABLE_KEY)) {
			mInitialized = savedInstanceState.getBoolean(INITIALIZED_PARCELABLE_KEY, false);
			savedInstanceState.remove(INITIALIZED_PARCELABLE_KEY);
		}
		if (savedInstanceState.containsKey(POSITION_PARCELABLE_KEY)) {
			mInitialPosition = savedInstanceState.getInt(POSITION_PARCELABLE_KEY, 0);
			savedInstanceState.remove(POSITION_PARCELABLE_KEY);
		}
	}

	@Override
	public void stopSlideshow() {
		Dlog.d("stopSlideshow: 화면이 꺼지면 오토슬라이드를 종료합니다.");
		// Each subscription is set to null after unsubscribing, so later null checks and restarts
		// treat it as absent.
		if (mAutoPlaySubscription != null) {
			mAutoPlaySubscription.unsubscribe();
			mAutoPlaySubscription = null;
		}
		if (mCheckNewPostSubscription != null) {
			mCheckNewPostSubscription.unsubscribe();
			mCheckNewPostSubscription = null;
		}
		if (mCheckServiceSubscription != null) {
			mCheckServiceSubscription.unsubscribe();
			mCheckServiceSubscription = null;
		}
		if (mCheckLastFileSubscription != null) {
			mCheckLastFileSubscription.unsubscribe();
			mCheckLastFileSubscription = null;
		}
		if (mReStartCheckNewPostSubscription != null) {
			mReStartCheckNewPostSubscription.unsubscribe();
			mReStartCheckNewPostSubscription = null;
		}
		if (mDeleteFileSubscription != null) {
			mDeleteFileSubscription.unsubscribe();
			mDeleteFileSubscription = null;
		}
		// Also cancels the page timer and sends the stop command. It requires mPagesAdapter, which
		// initializeDataFromUrl creates, because the adapter is dereferenced without a check.
		StopToNextPage();
		StopService();
		// Pauses the movie at the current logical position so playback does not continue after the
		// slideshow stops.
		if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment) {
			((MoviePageFragment) mPagesAdapter.getmCurrentItem(getActualPosition())).pausemovie();
		}
	}

	/**
	 * Destroy all subscriptions
	 */

	@Override
	public void destroyAllSubscriptions() {

		// Unlike stopSlideshow, this also cancels the image list load but leaves the
		// service running.
		Dlog.d("destroyAllSubscriptions: 모든 서브 스크립션 종료.");
		if (mSaveImageUrlsSubscription != null) {
			mSaveImageUrlsSubscription.unsubscribe();
			mSaveImageUrlsSubscription = null;
		}
		if (mAutoPlaySubscription != null) {
			mAutoPlaySubscription.unsubscribe();
			mAutoPlaySubscription = null;
		}
		if (mCheckServiceSubscription != null) {
			mCheckServiceSubscription.unsubscribe();
			mCheckServiceSubscription = null;
		}
		if (mCheckNewPostSubscription != null) {
			mCheckNewPostSubscription.unsubscribe();
			mCheckNewPostSubscription = null;
		}
		if (mCheckLastFileSubscription != null) {
			mCheckLastFileSubscription.unsubscribe();
			mCheckLastFileSubscription = null;
		}
		if (mReStartCheckNewPostSubscription != null) {
			mReStartCheckNewPostSubscription.unsubscribe();
			mReStartCheckNewPostSubscription = null;
		}
		if (mDeleteFileSubscription != null) {
			mDeleteFileSubscription.unsubscribe();
			mDeleteFileSubscription = null;
		}
		// Cancels any pending page advance as well.
		StopToNextPage();
	}

	@Override
	public void onLowMemory() {
		// Only the memory caches are cleared; Fresco's disk cache stays.
		Fresco.getImagePipeline().clearMemoryCaches();
	}

	@Override
	public void onTrimMemory(int trimLevel) { }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While a page change is in flight and a fragment exists at the previous page, that page's
		// movie is paused. If the new current item is a movie in fullscreen, playMovie is called
		// again on each scroll callback. Each call re-arms its one-second timer, so play is posted
		// only after a second with no further calls.
		if ((targetPage != prevPage) && (mPagesAdapter.getmCurrentItem(prevPage) != null)) {
			if (mPagesAdapter.getmCurrentItem(prevPage) instanceof MoviePageFragment) {
				((MoviePageFragment) mPagesAdapter.getmCurrentItem(prevPage)).pausemovie();
			}
			if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment && mChapterView.IsFullScreen()) {
				playMovie();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// 현재 위치 (item number) 버튼 보이기
		mChapterView.setSubtitlePositionText(getActualPosition() + 1);
		Dlog.d("onPageSelected:페이지가 바뀌면 들어온다");
		// On a movie page the photo timer is cancelled, because the MovieLoadingEvent
		// FLAG_COMPLETED handler advances the page once the movie ends. Outside fullscreen only
		// the controls are shown.
		if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment) {
			Dlog.d("onPageSelected: 비디오 페이지?");
			if (mAutoScrollViewPagerSubscription != null) {
				mAutoScrollViewPagerSubscription.unsubscribe();
				mAutoScrollViewPagerSubscription = null;
			}
			if (mChapterView.IsFullScreen()) {
				Dlog.d("onPageSelected: 비디오 페이지 - 풀스크린");
				playMovie();
			} else {
				Dlog.d("onPageSelected: 비디오 페이지 - 풀스크린 아님");
				EventBus.getDefault().post(new MovieControlVisibleEvent(MovieControlVisibleEvent.SHOW));
			}
		} else {
			if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof PageFragment) {
				Dlog.d("onPageSelected: 사진 페이지?");
				if (mChapterView.IsFullScreen()) {
					// A photo page advances after the preference interval, which MoveNextPage
					// treats as seconds. Outside fullscreen no timer is set, so the slideshow
					// stays on this page.
					MoveNextPage(Integer.valueOf(PreferenceUtils.getPageChangeTime()));
				}
			}
		}
		// Records the raw pager position, not the right-to-left mirrored one, after the page has
		// been handled.
		this.targetPage = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// scroll, dragging, settling
		if (state == ViewPager.SCROLL_STATE_SETTLING) {
			// Snapshots the current target when the pager starts settling, for the comparison in
			// onPageScrolled.
			prevPage = targetPage;

		}
		this.scrollState = state;
	}

	@Override
	public void MoveToNextPage() {
		Dlog.d("EnableAutoScrollViewPager: start");
		// 서브 스크립션 있으면
		if (mAutoScrollViewPagerSubscription != null) {
			mAutoScrollViewPagerSubscription.unsubscribe();
			mAutoScrollViewPagerSubscription = null;
		}
		if (mPagesAdapter != null) {
			mChapterView.initializeFullscreen();
			if(mPagesAdapter.getmCurrentItem(getActualPosition())!=null) {
				if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment) {
					Dlog.d("동영상");
					playMovie();
				} else {
					Dlog.d("사진");
					MoveNextPage(Integer.valueOf(PreferenceUtils.getPageChangeTime()));
				}
			}
			else{
				Dlog.d("EnableAutoScrollViewPager: mPagesAdapter.getmCurrentItem(getActualPosition()) is null ");
				Dlog.d("MoveToNextPage: 리스트에 값이 없으면 로컬에 저장된 목록을 찾음 ");
				LocalDownloadfile();
			}
		}
	}

	@Override
	public void StopToNextPage() {
		Dlog.d("StopToNextPage: Stop");
		if (mAutoScrollViewPagerSubscription != null) {
			mAutoScrollViewPagerSubscription.unsubscribe();
			mAutoScrollViewPagerSubscription = null;
		}
	}

	@Override
	public void onPreviousClick() {
		// No wraparound: position 0 shows a toast. These are raw mapper positions, not mirrored
		// ones.
		if (mChapterMapper.getPosition() == 0) {
			mChapterView.toastNoPreviousChapter();
		} else {
			mChapterMapper.setPosition(mChapterMapper.getPosition() - 1, false);
		}
	}

	@Override
	public void onNextClick() {
		// The last index is count minus one. With 5 pages, position 4 shows the toast and position
		// 3 moves to 4.
		if (mPagesAdapter.getCount() == mChapterMapper.getPosition() + 1) {
			mChapterView.toastNoNextChapter();
		} else {
			mChapterMapper.setPosition(mChapterMapper.getPosition() + 1, false);
		}
	}

	@Override
	public void onOptionParent() {
		mChapterView.finishAndLaunchActivity(null, true);
	}

	@Override
	public void onOptionRefresh() {
		// 로컬 저정된 파일로 갱신해야함
		if (!mInitialized) {
			LocalDownloadfile();
		} else {
			mPagesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onOptionOrientation() {
		// Option toggles work only after initialization; before that they show a toast and change
		// nothing.
		if (mInitialized) {
			mIsLockOrientation = !mIsLockOrientation;
			mChapterMapper.applyIsLockOrientation(mIsLockOrientation);
			mChapterView.setOptionOrientationText(mIsLockOrientation);
		} else {
			mChapterView.toastNotInitializedError();
		}
	}

	@Override
	public void onOptionVisibleComment() {
		if (mInitialized) {
			mIsVisibleComment = !mIsVisibleComment;
			mChapterView.setOptionVisibleCommentText(mIsVisibleComment);
		} else {
			mChapterView.toastNotInitializedError();
		}
	}

	@Override
	public void onOptionVisibleTimer() {
		if (mInitialized) {
			mIsVisibleTimer = !mIsVisibleTimer;
			mChapterMapper.applyIsVisibleTimer(mIsVisibleTimer);
			mChapterView.setOptionVisibleTimer(mIsVisibleTimer);
			// The timer choice is also saved to preferences, so initializeOptions reads it on the
			// next start.
			PreferenceUtils.setVisibleTimer(mIsVisibleTimer);
		} else {
			mChapterView.toastNotInitializedError();
		}
	}

	@Override
	public void onOptionHelp() {

	}
	/**
	 * 파일구조를 기반으로 사진을 불러오는 경우 사용
	 */
	private void LocalDownloadfile() {
		Dlog.d("LocalDownloadfile: start");
		// Cancels any earlier load so that only the latest result reaches the adapter. It resets
		// first so that the next instantiated page restarts auto-advance.
		Loading = false;
		first = true;
		if (mSaveImageUrlsSubscription != null) {
			mSaveImageUrlsSubscription.unsubscribe();
			mSaveImageUrlsSubscription = null;
		}
		if (mDirectFolderRequest != null) {
			// Listing request with the same source and url and an empty third argument, used only
			// for the network listing below.
			DirectFolderRequestWrapper listRequest = new DirectFolderRequestWrapper(mDirectFolderRequest.getSource(), mDirectFolderRequest.getUrl(), "");
			// Online, the completed local pages are zipped with the full network listing. A local
			// page is kept only if some network model has the same file_id, in local query order,
			// and the loop stops once slide_cnt (default 10) pages are kept. For example, local A,
			// B, C, D against network B, D, E gives [B, D], or [B] with slide_cnt 1. Offline, the
			// completed local pages are used without network matching.
			mSaveImageUrlsSubscription = (DownloadUtils.isNetworkAvailable(mChapterView.getContext()) ?
					Observable.zip(QueryManager.queryDownloadedPagesOfDownloadChapter(mDirectFolderRequest, DownloadUtils.FLAG_COMPLETED),
							DirectDisplayManager.pullImageUrlsFromNetwork(listRequest).toList(),
							(DownloadedPagesCursor, networkModels) -> {
								try {
									List<DownloadPage> listedPages = new ArrayList<>();
									if (DownloadedPagesCursor != null) {
										for (DownloadPage downloadPage : QueryManager.toList(DownloadedPagesCursor, DownloadPage.class)) {
											for (ImageModel item : networkModels) {
												if (item.getFile_id().equals(downloadPage.getName())) {
													listedPages.add(downloadPage);
													break;
												}
											}
											if (listedPages.size() == PreferenceHelper.getInt(PreferenceHelper.slide_cnt, 10)) {
												break;
											}
										}
									}
									return listedPages; // observable<list</downlodpage>>
								} finally {
									// The cursor is closed in finally after conversion to a list,
									// even when matching throws.
									if (DownloadedPagesCursor != null) {
										DownloadedPagesCursor.close();
									}
								}
							}
					)
					: QueryManager.queryDownloadedPagesOfDownloadChapter(mDirectFolderRequest, DownloadUtils.FLAG_COMPLETED).
					flatMap(DownloadedPagesCursor -> {
						try {
							List<DownloadPage> downloadPages = new ArrayList<>();
							downloadPages = DownloadedPagesCursor != null ? QueryManager.toList(DownloadedPagesCursor, DownloadPage.class) : downloadPages;
							return Observable.just(downloadPages).limit(PreferenceHelper.getInt(PreferenceHelper.slide_cnt, 10));
						} finally {
							if (DownloadedPagesCursor != null) {
								DownloadedPagesCursor.close();
							}
						}
					}))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							// 최종적으로 DownloadPage을 mDownloadPages에 넣어줌
							(pages) -> {
								// Runs on the main thread because it touches the adapter and the
								// view.
								mDownloadPages = pages;
								if (mDownloadPages != null && mDownloadPages.size() > 0) {
									// 이미지를 넣어야할 최종적으로 mImageModels
									mImageModels = new ArrayList<>();
									// 로컬 Directory 저장
									File f = new File(mDownloadPages.get(0).getDirectory());
									if (f.exists()) {
										if (f.isDirectory()) {
											// 디렉토리이면 하위 파일들 목록 가져오고
											for (DownloadPage item : mDownloadPages) {
												// 이부분 조건 다시 세록지자
												for (File c : f.listFiles()) {
													// Files are matched by name without extension:
													// "IMG_1.jpg" matches page name "IMG_1". The output
													// follows page order, and pages with no file are
													// skipped. Each file name needs a dot; without one,
													// substring(0, -1) throws and RxJava routes the
													// exception to the error callback below.
													if (c.getName().substring(0, c.getName().lastIndexOf(".")).equals(item.getName())) {
														ImageModel model = new ImageModel();
														model.setFile_id("file://" + c.getPath());
														model.setComment(item.getComment());
														model.setExt(item.getExt());
														model.setModified(item.getModified());
														mImageModels.add(model);
														break;
													}
												}
											}
											if (mImageModels != null) {
												Dlog.d("LocalDownloadfile: 로컬에 저장된 리스트가 있음. ");
												Dlog.d("LocalDownloadfile: mImageModels: size : " + mImageModels.size());
												if (mImageModels.size() > 0) {
													for (ImageModel item : mImageModels) {
														if (DownloadUtils.isImageFile(item.getExt())) {
															// If at least one model has an image extension, the
															// file id of the first model, whatever its type, is
															// stored under the key made of source plus url.
															PreferenceHelper.putString(mDirectFolderRequest.getSource() + mDirectFolderRequest.getUrl(), mImageModels.get(0).getFile_id());
															break;
														}
													}
												}
												if (mPagesAdapter != null) {
													mPagesAdapter.setmConnectService(DirectDisplayManager.DirectFolder);
													mPagesAdapter.setmIsOffline(true);
													mPagesAdapter.setmProjectid(mDirectFolderRequest.getUrl());
													mPagesAdapter.setmImageModels(mImageModels);
													mPagesAdapter.setIsRightToLeftDirection(mIsRightToLeftDirection);
													mPagesAdapter.notifyDataSetChanged();
												}
											}
											// Every load returns the pager to the first page.
											mChapterMapper.setPosition(0, false);

											mPagesAdapter.notifyDataSetChanged();
											mChapterView.hideEmptyRelativeLayout();
											mChapterView.setTitleText(mDirectFolderRequest.getName());
											mChapterView.setSubtitlePositionText(getActualPosition() + 1);
											// Marks the screen as initialized, which enables the
											// option toggles and makes refresh only redraw.
											mInitialized = true;
										}
									}
								} else {
									// An empty result clears the adapter with an empty list and
									// turns off fullscreen, so no timer runs over missing pages.
									Dlog.d("LocalDownloadfile: 로컬에 저장된 리스트가 없음. ");
									mChapterView.initializeEmptyRelativeLayout();
									mChapterView.setSubtitlePositionText(0);
									mChapterView.disableFullscreen();
									mImageModels = new ArrayList<ImageModel>();
									updateAdapter();
								}
							},
							// 화면갱신
							(err) -> {
								// On error, whatever list mImageModels already holds (possibly the
								// previous load's) is applied again and the screen is marked
								// initialized. If no list was ever loaded, nothing changes.
								if (mImageModels != null) {
									Dlog.d("LocalDownloadfile: Errror. ");
									Dlog.d("LocalDownloadfile: mImageModels: size : " + mImageModels.size());
									if (mImageModels.size() > 0) {
										for (ImageModel item : mImageModels) {
											if (DownloadUtils.isImageFile(item.getExt())) {
												PreferenceHelper.putString(mDirectFolderRequest.getSource() + mDirectFolderRequest.getUrl(), mImageModels.get(0).getFile_id());
												break;
											}
										}
									}
									if (mPagesAdapter != null) {
										mPagesAdapter.setmConnectService(DirectDisplayManager.DirectFolder);
										mPagesAdapter.setmIsOffline(true);
										mPagesAdapter.setmProjectid(mDirectFolderRequest.getUrl());
										mPagesAdapter.setmImageModels(mImageModels);
										mPagesAdapter.setIsRightToLeftDirection(mIsRightToLeftDirection);
										mPagesAdapter.notifyDataSetChanged();
									}
									mChapterMapper.setPosition(0, false);

									mPagesAdapter.notifyDataSetChanged();
									mChapterView.hideEmptyRelativeLayout();
									mChapterView.setTitleText(mDirectFolderRequest.getName());
									mChapterView.setSubtitlePositionText(getActualPosition() + 1);
									mInitialized = true;
								}
							});
		}
	}

	/**
	 * 이미지 갱신 - adapter
	 */
	private void updateAdapter() {
		// Uses the same adapter setup as a load, and skips it when there is no list or no adapter.
		// mDirectFolderRequest must be non-null because its url is read.
		if (mImageModels != null && mPagesAdapter != null) {
			// 마지막으로 본 썸네일 설정
			if (mImageModels.size() > 0) {
				for (ImageModel item : mImageModels) {
					if (DownloadUtils.isImageFile(item.getExt())) {
						PreferenceHelper.putString(mDirectFolderRequest.getSource() + mDirectFolderRequest.getUrl(), mImageModels.get(0).getFile_id());
						break;
					}
				}
			}
			mPagesAdapter.setmConnectService(DirectDisplayManager.DirectFolder);
			mPagesAdapter.setmIsOffline(true);
			mPagesAdapter.setmProjectid(mDirectFolderRequest.getUrl());
			mPagesAdapter.setmImageModels(mImageModels);
			mPagesAdapter.setIsRightToLeftDirection(mIsRightToLeftDirection);
			mPagesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Navigate to previous or next page
	 *
	 * @param position      The position that the presenter set does not represent the actual position
	 *                      (due to some positions being swapped in the case of a right-to-left direction)
	 */
	private void setPosition(int position) {
		// Positions outside 0 to count minus one, or an empty or missing adapter, are ignored. In
		// right-to-left mode the index is mirrored: with 5 pages, logical 1 becomes pager index 3.
		if (mPagesAdapter == null || mPagesAdapter.getCount() == 0
				|| position < 0 || position > mPagesAdapter.getCount() - 1) {
			return;
		}
		int finalPosition = mIsRightToLeftDirection ? mPagesAdapter.getCount() - position - 1 : position;
		mChapterMapper.setPosition(finalPosition, true);
	}

	/**
	 * @return The position that the presenter get does not represent the actual position (due to
	 * some positions being swapped in the case of a right-to-left direction)
	 */
	private int getActualPosition() {
		// Mirrors the mapper position with the adapter's own direction flag: with 5 pages, pager
		// index 3 is logical 1. The two mirrors are inverses, so setPosition(getActualPosition() +
		// 1) moves one logical page forward in either direction.
		int returnPosition = mChapterMapper.getPosition();
		if (mPagesAdapter != null && mPagesAdapter.getCount() != 0 && mPagesAdapter.getIsRightToLeftDirection()) {
			returnPosition = mPagesAdapter.getCount() - returnPosition - 1;
		}
		return returnPosition;
	}

	/**
	 * Schedule a single event to occur after a specified period of time
	 *
	 * @param delay The specified period of time in seconds
	 */
	private void MoveNextPage(int delay) {
		Dlog.d("MoveNextPage: start");
		if (mAutoScrollViewPagerSubscription != null) {
			mAutoScrollViewPagerSubscription.unsubscribe();
			mAutoScrollViewPagerSubscription = null;
		}

		// A single-shot timer that runs on the io scheduler and delivers on the main thread, so
		// the adapter and mapper are touched on the UI thread.
		mAutoScrollViewPagerSubscription = Observable.timer(delay, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
				(val) -> {
					Dlog.d("mAutoScrollViewPagerSubscription: subscribe");

					// On the last logical page (with 5 pages, logical 4) auto-advance ends. Files
					// flagged for deletion are removed, and then LocalDownloadfile reloads whether
					// deletion succeeded or not. That reload returns to page 0 and resets first,
					// so the slideshow loops over the refreshed list.
					if (mPagesAdapter.getCount() == getActualPosition() + 1) {
						Dlog.d("MoveNextPage: 마지막 페이지");
						StopToNextPage();
						if (mDeleteFileSubscription != null) {
							mDeleteFileSubscription.unsubscribe();
							mDeleteFileSubscription = null;
						}
						mDeleteFileSubscription = DeleteFile().subscribe(
								(result) -> {
									Dlog.w("파일 삭제 완료");
									LocalDownloadfile();
								},
								(e) -> {
									Dlog.w("파일 삭제 실패");
									LocalDownloadfile();
								}
						);
					} else {
						Dlog.d("MoveNextPage: 다음페이지 이동");
						setPosition(getActualPosition() + 1);
					}
				},
				(e) -> {
				}
		);
	}

	@Override
	public void playMovie() {
		if (mAutoPlaySubscription != null) {
			mAutoPlaySubscription.unsubscribe();
			mAutoPlaySubscription = null;
		}
		if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment) {
			// Play is delayed one second, and the current item is checked again when the timer
			// fires because the page may have changed in the meantime. The fragment's tag
			// identifies which movie the event is for, and the controls are hidden at the same
			// time.
			mAutoPlaySubscription = Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
					(val) -> {
						if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment) {
							EventBus.getDefault().post(new MoviePlayEvent(MoviePlayEvent.PLAY,
									mPagesAdapter.getmCurrentItem(getActualPosition()).getTag()));
							EventBus.getDefault().post(new MovieControlVisibleEvent(MovieControlVisibleEvent.HIDE));
						}
					}
			);
		}

	}

	@Override
	public void StopMovie() {
		if (mAutoPlaySubscription != null) {
			mAutoPlaySubscription.unsubscribe();
			mAutoPlaySubscription = null;
		}
		if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment) {
			// Same pattern as playMovie, but it waits 300 microseconds and posts stop with the
			// controls shown.
			mAutoPlaySubscription = Observable.timer(300, TimeUnit.MICROSECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
					(val) -> {
						if (mPagesAdapter.getmCurrentItem(getActualPosition()) instanceof MoviePageFragment) {
							EventBus.getDefault().post(new MoviePlayEvent(MoviePlayEvent.STOP,
									mPagesAdapter.getmCurrentItem(getActualPosition()).getTag()));
							EventBus.getDefault().post(new MovieControlVisibleEvent(MovieControlVisibleEvent.SHOW));
						}
					}
			);
		}
	}


	@Override
	public void CheckNewPost() {
		Dlog.d("CheckNewPost: start");
		// 전체 옵션 메뉴 활성화
		mChapterView.enableFullscreen();
		if (mImageModels == null || mImageModels.size() == 0) {
			mChapterView.DownloadDataChangeEmptyRelativeLayout();
		}
		if (mCheckNewPostSubscription != null) {
			mCheckNewPostSubscription.unsubscribe();
			mCheckNewPostSubscription = null;
		}
		// First tick after 5 seconds, then every 30 seconds, on the io scheduler. When there is no
		// network, a tick emits false, which only updates the empty layout or the service state
		// below.
		mCheckNewPostSubscription = Observable.interval(5, 30, TimeUnit.SECONDS, Schedulers.io())
				.flatMap(interval -> Observable.just(DownloadUtils.isNetworkAvailable(mChapterView.getContext()))
				).flatMap(isNetworkAvailable -> {
					if (isNetworkAvailable) {
						DirectFolderRequestWrapper listRequest = new DirectFolderRequestWrapper(mDirectFolderRequest.getSource(), mDirectFolderRequest.getUrl(), "");
						// Only the first model of the network listing is compared, so it is
						// treated as the newest file. It is zipped with whether the download
						// service is running.
						return DirectDisplayManager.pullImageUrlsFromNetwork(listRequest)
								.first()
								.zipWith(DownloadUtils.ObservableServiceCheck(mChapterView.getContext()),
										(newestModel, isServiceRunning) -> {
											// Decision, where true means send a check-new command.
											// If the newest file is already stored, the answer is
											// false only when exactly one chapter is not completed
											// and the service is running. If it is not stored and
											// the service is running, the answer is true when
											// nothing is downloading or when the newest file is
											// newer than the running page, which also stops the
											// service. If it is not stored and the service is
											// stopped, the answer is true when the slideshow is
											// empty or older.
											Cursor DownloadedPagesCursor = null;
											Cursor NonCompletedDownloadChapterCursor = null;
											try {
												SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
												Date Async_LastDate;
												Date Download_LastDate;
												// 네트워크 정보에서 해당 리스트의 마지막 파일 이름 (이름은 사진 이름에 날짜 설정할 때 유용하게 하려고 2016-11-11 22:23:55 형식으로 들어옴)을 가져온다.
												if (QueryManager.queryDownloadPageExist(newestModel.getFile_id(), newestModel.getSize()).toBlocking().single()) {
													// 만약 기존 지난번에 혹은 현재 다운로드 받고 있는 파일중에 해당 이름이 있을 경우(== 로컬 저장소에 해당 파일이 있을 경우)
													// 기존 다운로드 중 혹은 중간에 중단된 파일이 있는지 확인한다.
													Dlog.d("CheckNewPost: 다운로드 목록 최신파일이 이미 받은 파일임 ");
													NonCompletedDownloadChapterCursor = QueryManager.queryNonCompletedDownloadChapter(mDirectFolderRequest).toBlocking().single();
													// getCount() == 1 is the only case that counts as an
													// unfinished chapter; zero or several rows fall
													// through to true.
													if (NonCompletedDownloadChapterCursor != null && NonCompletedDownloadChapterCursor.getCount() == 1) {
														Dlog.d("CheckNewPost: 중간에 받지 못한 파일이 있음");
														// 서비스가 실행 상태일 경우 중지상태 일경우에 따라 다르게 설정한다.
														if (isServiceRunning) {
															Dlog.d("CheckNewPost:  서비스가 실행 상태");
															return false;
														} else {
															Dlog.d("CheckNewPost:  서비스가 종료 상태");
															return true;
														}
													} else {
														Dlog.d("CheckNewPost:  완료 상태가 아닌 것이 없음");
														return true;
													}

												} else {
													// 만약 기존 다운로드 중인 파일도 아니고 해당 리스트에 있는 이름의 파일이 서브 스크립션으로 리턴되지 않는다면 새로운 파일이름이 있다는 뜻이다.
													Dlog.d("CheckNewPost:  최신 파일이 존재 하지 않음");
													if (isServiceRunning) {
														// 서비스가 현재 실행중일 경우 기존에 해당 파일이 다운로드 중인지 아닌지 파악한다.
														DownloadedPagesCursor = QueryManager.queryDownloadedPagesOfDownloadChapter(mDirectFolderRequest, DownloadUtils.FLAG_RUNNING).toBlocking().single();
														// download 목록이 Zero일 경우 새로운 파일
														if (DownloadedPagesCursor == null || DownloadedPagesCursor.getCount() <= 0) {
															// 기존 다운로드 중인 리스트가 없을 경우 완전히 새로운 리스트 목욕
															Dlog.d("CheckNewPost: 다운로드 중인 리스트가 없음.- 신규파일");
															return true;
														} else {
															List<DownloadPage> downloadPages = QueryManager.toList(DownloadedPagesCursor, DownloadPage.class);
															try {
																// Dates use the yyyy-MM-dd HH:mm:ss pattern. A value
																// that does not parse returns false, so that tick
																// sends no command.
																Async_LastDate = formatter.parse(newestModel.getModified());
																Download_LastDate = formatter.parse(downloadPages.get(0).getModified());
																Dlog.d("CheckNewPost: 새로 받을 다운로드 목록 최신파일 날짜 : " + Async_LastDate);
																Dlog.d("CheckNewPost: 다운로드 중인 파일 날짜              : " + Download_LastDate);
																if (Async_LastDate.after(Download_LastDate)) {
																	Dlog.d("CheckNewPost: 새로 받을 다운로드 목록이 최신");
																	// 최신인데 서비스가 진행 중일 경우 서비스를 종료시킨다.
																	StopService();
																	// 서비스가 종료될 때 까지 기다리자
																	while (DownloadUtils.ObservableServiceCheck(mChapterView.getContext()).toBlocking().single()) {
																		Dlog.d("CheckNewPost: 서비스 종료 중");
																	}
																	Dlog.d("CheckNewPost: 서비스 종료!!!!!!!!!!!!!!!!!!!!!");
																	return true;
																} else {
																	Dlog.d("CheckNewPost: 다운로드 중인게 최신");
																	return false;
																}
															} catch (ParseException e) {
																Dlog.d("CheckNewPost: 날짜 파싱 에러");
																return false;
															}
														}
													} else {
														if (mImageModels == null || mImageModels.size() <= 0) {
															Dlog.d("CheckNewPost: 서비스 작동안함, 현재 리스트 없음");
															return true;
														}
														// 현재 슬라이드 쇼의 처음과 마지막 중 최신 날짜와 비교한다.
														try {
															Async_LastDate = formatter.parse(newestModel.getModified());
															// Picks the later of the first and last slides'
															// modified strings and parses it, so the comparison
															// does not depend on whether the list is sorted
															// newest-first or oldest-first.
															Date Slide_LastDate = formatter.parse(formatter.parse(mImageModels.get(0).getModified()).after(formatter.parse(mImageModels.get(mImageModels.size() - 1).getModified()))
																	? mImageModels.get(0).getModified() : mImageModels.get(mImageModels.size() - 1).getModified());
															Dlog.d("CheckNewPost: 새로 받을 다운로드 목록 최신파일 날짜 : " + Async_LastDate);
															Dlog.d("CheckNewPost: 현재 슬라이드 쇼의 첫번째 날짜       : " + Slide_LastDate);
															if (Async_LastDate.after(Slide_LastDate)) {
																Dlog.d("CheckNewPost: 새로 받을 다운로드 목록이 최신");
																return true;
															}
															Dlog.d("CheckNewPost: 현재 슬라이드 쇼의 첫번째가 최신");
															return false;
														} catch (ParseException e) {
															Dlog.d("CheckNewPost: 날짜 파싱 오류");
															return false;
														}
													}
												}
											} finally {
												if (DownloadedPagesCursor != null) {
													DownloadedPagesCursor.close();
												}
												if (NonCompletedDownloadChapterCursor != null) {
													NonCompletedDownloadChapterCursor.close();
												}
											}
										}
								);
					} else {
						return Observable.just(false);
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnError(e -> {
					e.printStackTrace();
					Dlog.d("CheckNewPost: 처리 중 에러 발생" + e.getMessage());
					// 아직 화면이 초기화 되지 않았으면 이미 로컬에 저장된 않은 파일이 있으면 로컬에서 읽어오도록 한다.
					if (e instanceof UnknownHostException) {
						if (mImageModels == null || mImageModels.size() == 0) {
							LocalDownloadfile();
						}
					}
					// 받아오는 사진의 size가 0일 경우 표시하는 empty 표시
					if ("ImageList size is Zero".equals(e.getMessage())) {
						mChapterView.initializeEmptyRelativeLayout();
						mChapterView.setSubtitlePositionText(0);
						mChapterView.showEmptyRelativeLayout();
						mChapterView.disableFullscreen();
						mImageModels = new ArrayList<ImageModel>();
						updateAdapter();
					} else {
						// 그외에 다른 에러인 경우 에러 표시
						mChapterView.toastChapterError();
					}
					// 30초 후에 다시 갱신 하여 새로운 포스트가 있는지 파악한다.
					Dlog.v("30초 후에  CheckNewPost() 시작");
					if (mReStartCheckNewPostSubscription != null) {
						mReStartCheckNewPostSubscription.unsubscribe();
						mReStartCheckNewPostSubscription = null;
					}
					mReStartCheckNewPostSubscription = Observable.timer(30, TimeUnit.SECONDS)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									aLong -> {
										CheckNewPost();
									}
							);
				})
				.subscribe(
						(summary) -> {
							// 실제 연결되는 작업 부분
							Cursor DownloadedPagesCursor = null;
							try {
								Dlog.d("CheckNewPost: 결과값 리턴 :" + summary.toString());

								if (summary) {
									RefreashNewImage = true;
									Dlog.d("CheckNewPost: 새로 받을 파일이 있는지 확인한다.");
									ArrayList<DirectFolderRequestWrapper> requests = new ArrayList<>();
									requests.add(mDirectFolderRequest);
									startService.putExtra(DownloadService.INTENT_CHECKNEW_DOWNLOAD, requests);
									mChapterView.getContext().startService(startService);
								} else {
									if (DownloadUtils.ObservableServiceCheck(mChapterView.getContext()).toBlocking().single()) {
										DownloadedPagesCursor = QueryManager.queryDownloadedPagesOfDownloadChapter(mDirectFolderRequest, DownloadUtils.FLAG_RUNNING).toBlocking().single();
										// 다운로드 중인 파일이 있으면 서비스를 그대로 둔다
										if (DownloadedPagesCursor != null && DownloadedPagesCursor.getCount() > 0) {
											Dlog.d("다운로드 중인 파일이 있음. - 서비스 대기");
											return;
										}
										Dlog.d(" * 다운로드 목록이 없을 경우 서비스가 실행 중으로 남아 있으므로\n" +
												"                     * 실행 여부를 확인 후 중지한다.\n" +
												"                     */");
										// 받아오는 사진의 size가 0일 경우 표시하는 empty 표시
										if (mImageModels == null || mImageModels.size() == 0) {
											// 받아오는 사진이 없을 경우 표시하는 에러 표시
											mChapterView.toastChapterError();
										}
										StopService();
										return;
									}
									// 받아오는 사진의 size가 0일 경우 표시하는 empty 표시
									if (mImageModels == null || mImageModels.size() == 0) {
										// 받아오는 사진이 없을 경우 표시하는 에러 표시
										mChapterView.initializeEmptyRelativeLayout();
										mChapterView.showEmptyRelativeLayout();
									}
								}
							} finally {
								if (DownloadedPagesCursor != null) {
									DownloadedPagesCursor.close();
								}
							}
						},
						(error) -> {
						}
				);
	}

	/**
	 * Deletes every page row flagged for deletion along with its file. A file is built as
	 * directory/name.ext. A missing file still has its row removed. A file that fails to delete
	 * keeps its row and yields false. lastOrDefault(true) emits the last page's result, or true
	 * when no page is flagged. The work runs on io and the result arrives on the main thread.
	 */
	public Observable<Boolean> DeleteFile() {
		return QueryManager.queryDownloadedPagesOfDownloadChapter(mDirectFolderRequest, DownloadUtils.FLAG_DELETE)
				.flatMap(DownloadedPagesCursor -> {
					try {
						List<DownloadPage> downloadPages = QueryManager.toList(DownloadedPagesCursor, DownloadPage.class);
						return Observable.from(downloadPages);
					} finally {
						if (DownloadedPagesCursor != null) {
							DownloadedPagesCursor.close();
						}
					}
				}).flatMap(page -> {
					// to 파일 삭제
					String filepath = page.getDirectory() + "/" + page.getName() + "." + page.getExt();
					File file = new File(filepath);
					// 파일이 존재하는지 검사하고 존재한다면 준비할 리스트를 삭제한다.
					if (file.exists()) {
						// 파일을 삭제 하고 존재했던 파일은 DownloadPage 테이블에서 삭제한다.
						if (file.delete()) {
							Dlog.e("File 삭제 : " + page.getName());
							if (QueryManager.deleteDownloadPage(new DirectFolderRequestWrapper(page.getSource(), page.getName(), "")).toBlocking().single() > 0) {
								Dlog.e("DB 삭제 : " + page.getName());
								return Observable.just(true);
							} else {
								return Observable.just(false);
							}
						} else {
							return Observable.just(false);
						}
					} else {
						Dlog.e("File 없음");
						// to 데이터 삭제
						if (QueryManager.deleteDownloadPage(new DirectFolderRequestWrapper(page.getSource(), page.getName(), "")).toBlocking().single() > 0) {
							Dlog.e("DB 삭제 : " + page.getName());
							return Observable.just(true);
						} else {
							return Observable.just(false);
						}
					}
				}).lastOrDefault(true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * The first pager item created after a load starts auto-advance, and later creations are
	 * ignored until LocalDownloadfile resets first.
	 */
	public void onEventMainThread(AfterinstantiateItemEvent event) {
		// 이벤트로 오는 값이 null이 아닌 경우
		if (event != null) {
			// 첫번째 실행 클라이언트만 확인하며 Moving 한다.
			if (first) {
				first = false;
				Dlog.d("onEventMainThread: AfterinstantiateItemEvent");
				MoveToNextPage();
			}
		}
	}

	public void onEventMainThread(PhotoOnTabEvent event) {
		Dlog.d("onEventMainThread: PhotoOnTabEvent : " + event.getSelectPage());
		// Only a tap on the Center zone toggles fullscreen; other zones are ignored here.
		switch (event.getSelectPage()) {
			case Center:
				mChapterView.ToggleFullscreen();
				break;
		}
	}

	/**
	 * 다운로드 쿼리 완료 + 다운로드 완료 이벤트
	 */
	public void onEventMainThread(DownloadChapterQueryEvent event) {
		Dlog.d("onEventMainThread: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + event.getmEvent());
		// Service progress events. FLAG_RUNNING may reload, FLAG_NODATA shows the empty layout and
		// stops the service, FLAG_CHECKNEW starts a stopped service, and FLAG_COMPLETED stops a
		// running service and reloads if the slideshow is empty. FLAG_FINISH only logs.
		switch (event.getmEvent()) {
			// 화면 갱신만
			case DownloadUtils.FLAG_RUNNING:
				Dlog.d("onEventMainThread: FLAG_RUNNING");
				// 새 파일 확인 후 슬라이드가 비어 있으면 로컬에 저장된 파일을 불러온다.
				if (mImageModels == null || mImageModels.size() == 0) {
					// The load started here is asynchronous, so mImageModels is still empty for
					// the date check below during this same event.
					if (RefreashNewImage) {
						LocalDownloadfile();
						RefreashNewImage = false;
					}
				}

				// 리스트가 현재 아래보다 클 경우 실행
				if (mImageModels != null && mImageModels.size() > 0) {
					Cursor DownloadedPagesCursor = null;
					try {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date Async_LastDate;
						Date Download_LastDate;
						// A blocking query on the main thread. The first completed page's date is
						// compared with the later of the first and last slides, and a newer
						// download triggers a reload.
						DownloadedPagesCursor = QueryManager.queryDownloadedPagesOfDownloadChapter(mDirectFolderRequest, DownloadUtils.FLAG_COMPLETED).toBlocking().single();
						if (DownloadedPagesCursor != null && DownloadedPagesCursor.getCount() > 0) {
							List<DownloadPage> downloadPages = QueryManager.toList(DownloadedPagesCursor, DownloadPage.class);
							// 마지막 파일의 날짜와 현재 슬라이드 쇼의 날짜를 비교한다.
							try {
								Download_LastDate = formatter.parse(downloadPages.get(0).getModified());
								Async_LastDate = formatter.parse(formatter.parse(mImageModels.get(0).getModified()).after(formatter.parse(mImageModels.get(mImageModels.size() - 1).getModified()))
										? mImageModels.get(0).getModified() : mImageModels.get(mImageModels.size() - 1).getModified());
								Dlog.d("DownloadChapterQueryEvent: 현재 다운로드 완료한 최신파일 날짜    : " + Download_LastDate);
								Dlog.d("DownloadChapterQueryEvent: 현재 슬라이드 쇼의 첫번째 날짜       : " + Async_LastDate);
								if (Download_LastDate.after(Async_LastDate)) {
									LocalDownloadfile();
								}
							} catch (ParseException e) {
								Dlog.d("CheckNewPost: 날짜 파싱 에러");
							}
						}
					} finally {
						if (DownloadedPagesCursor != null) {
							DownloadedPagesCursor.close();
						}
					}
				}
				break;
			case DownloadUtils.FLAG_NODATA:
				// 화면갱신 : 빈 화면
				Dlog.d("onEventMainThread: FLAG_NODATA");
				// 받아오는 사진의 size가 0일 경우 표시하는 empty 표시
				mChapterView.initializeEmptyRelativeLayout();
				// The empty layout is set up but not shown here, and the service is stopped
				// because there is nothing to fetch.
				StopService();
				break;
			case DownloadUtils.FLAG_CHECKNEW:
				Dlog.d("onEventMainThread: DownloadUtils.FLAG_CHECKNEW FLAG_CHECKNEW FLAG_CHECKNEW FLAG_CHECKNEW");
				// 서비스가 실행 중이 아닐 경우 Start
				mCheckServiceSubscription = DownloadUtils.ObservableServiceCheck(mChapterView.getContext())
						.subscribe(
								isServiceRunning -> {
									if (!isServiceRunning) {
										// to 서비스 시작
										// to 동기적으로 파일 리스트를 다운로드받는다.
										mChapterView.DownloadDataChangeEmptyRelativeLayout();
										StartService();
									}
								},
								(e) -> {
									StopService();
								}
						);
				break;

			case DownloadUtils.FLAG_COMPLETED:
				// 다운로드 완료. 모든 파일이 다운로드 단계가 완료되었을 경우
				Dlog.d("onEventMainThread: DownloadUtils.FLAG_COMPLETED");
				// 서비스가 실행 중이라면 서비스 중지
				if (DownloadUtils.ObservableServiceCheck(mChapterView.getContext()).toBlocking().single()) {
					Dlog.d(" * 다운로드 목록이 없을 경우 서비스가 실행 중으로 남아 있으므로\n" +
							"                     * 실행 여부를 확인 후 중지한다.\n" +
							"                     */");
					StopService();
				}
				if (mImageModels == null || mImageModels.size() == 0) {
					// 다운로드 완료 후 기존 로컬에 저장되어 있던 사진이 없는 경우 업데이트 해줌
					Dlog.d("onEventMainThread: 다운로드를 모두 받았는데 현재 슬라이드가 비어 있을 경우 로컬 저장된 파일을 불러온다");
					LocalDownloadfile();
				}
				break;
			case DownloadUtils.FLAG_FINISH:
				Dlog.d("onEventMainThread: FLAG_FINISH");
				break;
		}
	}

	public void onEventMainThread(MovieLoadingEvent event) {
		if (event != null) {
			switch (event.getmEvent()) {
				case MovieLoadingEvent.FLAG_COMPLETED:
					Dlog.d("onEventMainThread: MovieLoadingEvent FLAG_COMPLETED");
					// When a movie ends, the page advances after one second through the same path
					// as photos, including delete and reload on the last page.
					MoveNextPage(1);
					break;
				case MovieLoadingEvent.FLAG_PREPARED:
					Dlog.d("onEventMainThread: MovieLoadingEvent FLAG_PREPARED");
					// Once prepared, the movie plays only in fullscreen and is otherwise told to
					// stop. A fragment must exist at the current position because its tag is read
					// without a check.
					if (mChapterView.IsFullScreen()) {
						EventBus.getDefault().post(new MoviePlayEvent(MoviePlayEvent.PLAY,
								mPagesAdapter.getmCurrentItem(getActualPosition()).getTag()));
					} else {
						EventBus.getDefault().post(new MoviePlayEvent(MoviePlayEvent.STOP,
								mPagesAdapter.getmCurrentItem(getActualPosition()).getTag()));
					}
					break;
			}
		}
	}

	public void onEventMainThread(FileDownloadEvent event) {
		// Forwards the byte count and progress of the current download to the subtitle.
		mChapterView.setSubtitleProgressText(event.getCurrentSize(), event.getProgress());
	}

	public void onEventMainThread(DownloadImageEvent event) {
		String imageUrl = event.getImageUrl();
		String name;
		// Compares the event's image URL with the current page's file id. Any item that is not a
		// PageFragment is read with the movie argument key. The comparison only produces log
		// lines.
		if (mPagesAdapter.getItem(getActualPosition()) instanceof PageFragment) {
			Dlog.d("onEventMainThread:  instanceof PageFragment");
			ImageModel imageModel = mPagesAdapter.getItem(getActualPosition()).getArguments().getParcelable(PageFragment.IMAGE_ARGUMENT_KEY);
			name = imageModel.getFile_id();
		} else {
			Dlog.d("onEventMainThread:  instanceof MoviePageFragment");
			ImageModel imageModel = mPagesAdapter.getItem(getActualPosition()).getArguments().getParcelable(MoviePageFragment.IMAGE_ARGUMENT_KEY);
			name = imageModel.getFile_id();
		}
		// 다운로드 중
		if (imageUrl.equals(name) && event.isdownload()) {
			Dlog.d("onEventMainThread: 다운로드 중");
		} else if (imageUrl.equals(name) && !event.isdownload()) {
			Dlog.d("onEventMainThread: 다운로드 완료");
			Dlog.d("onEventMainThread: mChapterView.IsFullScreen() :" + mChapterView.IsFullScreen());
		}
	}
}

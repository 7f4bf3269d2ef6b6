/*
 * Plays one movie as a slideshow page in a VideoView and reports its state over the default
 * EventBus. onCreateView reads the image model and connect service with the same keys PageFragment
 * uses, wires the prepared, completion, error and click listeners, and sets the URI, so loading
 * starts before any play request arrives. The fragment is registered on the bus only between
 * onStart and onStop, and while registered its two handlers act on play and control-visibility
 * events. onDestroyView stops playback and sets mVideoView to null, which pausemovie and both
 * handlers check before touching the view.
 */
package com.pelvomex.officedisplay.views.fragments.Movie;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.pelvomex.officebox.R;
import com.pelvomex.officedisplay.controllers.events.MovieControlVisibleEvent;
import com.pelvomex.officedisplay.controllers.events.MovieLoadingEvent;
import com.pelvomex.officedisplay.controllers.events.MoviePlayEvent;
import com.pelvomex.officedisplay.controllers.events.PhotoOnTabEvent;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.views.fragments.Page.PageFragment;

import de.greenrobot.event.EventBus;

/**
 * One movie of the slideshow. It plays and pauses when a MoviePlayEvent names its fragment tag,
 * posts MovieLoadingEvent when the movie is ready and when it has ended, and a tap posts
 * PhotoOnTabEvent Center.
 */
public class MoviePageFragment extends Fragment {
    public static final String TAG = MoviePageFragment.class.getSimpleName();
    /**
     * Shares PageFragment's key so the bundle from PageFragment.buildArguments can be read here
     * unchanged.
     */
    public static final String IMAGE_ARGUMENT_KEY = PageFragment.IMAGE_ARGUMENT_KEY;

    private VideoView mVideoView;
    private MediaController mMediaController;
    private ProgressBar mProgressBar;

    public static MoviePageFragment newInstance(ImageModel imageModel, String connectService) {
        MoviePageFragment fragment = new MoviePageFragment();
        fragment.setArguments(PageFragment.buildArguments(imageModel, connectService));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_page, container, false);
        mVideoView = (VideoView) view.findViewById(R.id.movie_video_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.movie_progress);
        ImageModel imageModel = getArguments().getParcelable(IMAGE_ARGUMENT_KEY);
        String connectService = getArguments().getString(PageFragment.CONNECT_SERVICE_ARGUMENT_KEY);

        mMediaController = new MediaController(getActivity());
        mVideoView.setMediaController(mMediaController);
        // Preparing does not start playback; the movie waits for a MoviePlayEvent PLAY carrying
        // this fragment's tag.
        mVideoView.setOnPreparedListener(mp -> {
            mProgressBar.setVisibility(View.GONE);
            EventBus.getDefault().post(new MovieLoadingEvent(MovieLoadingEvent.FLAG_PREPARED));
        });
        mVideoView.setOnCompletionListener(mp -> EventBus.getDefault().post(new MovieLoadingEvent(MovieLoadingEvent.FLAG_COMPLETED)));
        // A movie that cannot be played counts as played, so the slideshow moves on.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            mProgressBar.setVisibility(View.GONE);
            EventBus.getDefault().post(new MovieLoadingEvent(MovieLoadingEvent.FLAG_COMPLETED));
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and does not also call the completion listener, which would post FLAG_COMPLETED
            // a second time.
            return true;
        });
        mVideoView.setOnClickListener(v -> EventBus.getDefault().post(new PhotoOnTabEvent(PhotoOnTabEvent.SelectPage.Center)));
        // Loading runs in the background; the prepared or error listener fires later.
        mVideoView.setVideoURI(PageFragment.toUri(imageModel, connectService));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Pausing rather than stopping keeps the player and its position, so a later PLAY resumes
        // where it left off.
        pausemovie();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        // Releases the media player; clearing mVideoView afterwards makes any later pausemovie or
        // event call return early instead of using a dead view.
        mVideoView.stopPlayback();
        mVideoView = null;
        super.onDestroyView();
    }

    public void pausemovie() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    public void onEventMainThread(MoviePlayEvent event) {
        // Every registered movie page receives each event, so only the one whose fragment tag
        // equals the event's tag acts; a null tag is ignored by all of them.
        if (mVideoView == null || event.getTag() == null || !event.getTag().equals(getTag())) {
            return;
        }
        if (event.getmEvent() == MoviePlayEvent.PLAY) {
            mVideoView.start();
        } else if (event.getmEvent() == MoviePlayEvent.STOP) {
            pausemovie();
        }
    }

    /**
     * Only the page the pager shows answers; controls can be shown only while the page is on screen.
     */
    public void onEventMainThread(MovieControlVisibleEvent event) {
        if (mMediaController == null || mVideoView == null || !getUserVisibleHint()) {
            return;
        }
        if (event.getmEvent() == MovieControlVisibleEvent.HIDE) {
            mMediaController.hide();
        } else if (event.getmEvent() == MovieControlVisibleEvent.SHOW && mVideoView.getWindowToken() != null) {
            // A timeout of 0 keeps the controls up until a HIDE event or another hide call.
            mMediaController.show(0);
        }
    }
}

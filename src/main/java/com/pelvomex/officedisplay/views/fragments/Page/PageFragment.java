/*
 * Shows one slideshow picture with Fresco and reports its loading and taps over the default
 * EventBus. The static helpers buildArguments and toUri are also used by MoviePageFragment, so
 * both kinds of page carry the same arguments and resolve their source the same way. onCreateView
 * applies the scale type from PreferenceUtils, builds a Drawee controller for the URI, and posts
 * DownloadImageEvent true when the request is submitted and false once it ends in either success
 * or failure. A touch listener records where each press lands, and the click listener uses that
 * position to pick the page to go to.
 */
package com.pelvomex.officedisplay.views.fragments.Page;

import android.annotation.SuppressLint;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pelvomex.officebox.R;
import com.pelvomex.officedisplay.controllers.DirectDisplayManager;
import com.pelvomex.officedisplay.controllers.events.DownloadImageEvent;
import com.pelvomex.officedisplay.controllers.events.PhotoOnTabEvent;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.utils.PreferenceUtils;

import de.greenrobot.event.EventBus;

/**
 * One picture of the slideshow, drawn by Fresco in the scale type chosen in the settings. A tap
 * posts PhotoOnTabEvent for the third of the page that was tapped.
 */
public class PageFragment extends Fragment {
    public static final String TAG = PageFragment.class.getSimpleName();
    public static final String IMAGE_ARGUMENT_KEY = "Page:ImageArgumentKey";
    public static final String CONNECT_SERVICE_ARGUMENT_KEY = "Page:ConnectServiceArgumentKey";

    /**
     * X of the last ACTION_DOWN in the page view's own coordinates; written by the touch listener
     * and read by the click listener, and 0 before any touch, which would count as Left.
     */
    private float mTouchX;

    public static PageFragment newInstance(ImageModel imageModel, String connectService) {
        PageFragment fragment = new PageFragment();
        fragment.setArguments(buildArguments(imageModel, connectService));
        return fragment;
    }

    public static Bundle buildArguments(ImageModel imageModel, String connectService) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(IMAGE_ARGUMENT_KEY, imageModel);
        arguments.putString(CONNECT_SERVICE_ARGUMENT_KEY, connectService);
        return arguments;
    }

    /**
     * DirectFolder pages hold the URI of the downloaded file; OfficeBox pages are read from the
     * server by file id.
     */
    public static Uri toUri(ImageModel imageModel, String connectService) {
        // Comparing from the constant side lets a null connectService fall through to the other
        // branch instead of throwing.
        if (DirectDisplayManager.OfficeBox.equals(connectService)) {
            return Uri.parse(OFB_RestfulAdapter.getOriginalUrl(imageModel.getFile_id()));
        }
        // For every other service, null included, the stored file id is already the full URI of
        // the downloaded file.
        return Uri.parse(imageModel.getFile_id());
    }

    /**
     * Maps a value of R.array.preference_ScaleType_values to Fresco's scale type; FIT_CENTER for
     * any other.
     */
    public static ScalingUtils.ScaleType toScaleType(String name) {
        // Matching is exact and case-sensitive, so "center_crop" or null gives FIT_CENTER.
        if ("CENTER_CROP".equals(name)) {
            return ScalingUtils.ScaleType.CENTER_CROP;
        } else if ("CENTER_INSIDE".equals(name)) {
            return ScalingUtils.ScaleType.CENTER_INSIDE;
        } else if ("FIT_XY".equals(name)) {
            return ScalingUtils.ScaleType.FIT_XY;
        } else if ("CENTER".equals(name)) {
            return ScalingUtils.ScaleType.CENTER;
        }
        return ScalingUtils.ScaleType.FIT_CENTER;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.page_image_view);
        final ImageModel imageModel = getArguments().getParcelable(IMAGE_ARGUMENT_KEY);
        String connectService = getArguments().getString(CONNECT_SERVICE_ARGUMENT_KEY);

        // The preference is read once per view creation, so a changed setting reaches only pages
        // whose views are created afterwards.
        imageView.getHierarchy().setActualImageScaleType(toScaleType(PreferenceUtils.getImageScaleType()));
        // Passing the view's old controller lets Fresco reuse it; auto-play starts animated images
        // without a call from this code.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(toUri(imageModel, connectService))
                .setAutoPlayAnimations(true)
                .setOldController(imageView.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                        // Marks the file as loading; exactly one of the two listeners below then
                        // posts false for the same file id.
                        EventBus.getDefault().post(new DownloadImageEvent(imageModel.getFile_id(), true));
                    }

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        EventBus.getDefault().post(new DownloadImageEvent(imageModel.getFile_id(), false));
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        // A failed load also posts false, so whatever listens for
                        // DownloadImageEvent is not left waiting on a picture that will never
                        // arrive.
                        EventBus.getDefault().post(new DownloadImageEvent(imageModel.getFile_id(), false));
                    }
                })
                .build();
        imageView.setController(controller);

        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouchX = event.getX();
            }
            // Returning false leaves the gesture unconsumed, so the view still detects the click
            // and the click listener runs with the stored x.
            return false;
        });
        view.setOnClickListener(v -> {
            PhotoOnTabEvent.SelectPage selectPage = PhotoOnTabEvent.SelectPage.Center;
            // Dividing by 3f keeps the fraction: on a 900 px wide page x below 300 is Left, above
            // 600 is Right, and 300 to 600 inclusive stays Center.
            if (mTouchX < v.getWidth() / 3f) {
                selectPage = PhotoOnTabEvent.SelectPage.Left;
            } else if (mTouchX > v.getWidth() * 2 / 3f) {
                selectPage = PhotoOnTabEvent.SelectPage.Right;
            }
            EventBus.getDefault().post(new PhotoOnTabEvent(selectPage));
        });
        return view;
    }
}

package com.pelvomex.officedisplay.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page change animation of the slideshow. The names of Transformer are the values of
 * R.array.preference_page_animation_values.
 */
public class PageChangeTransFormer implements ViewPager.PageTransformer {
    public enum Transformer {
        Default, Fade, ZoomOut, Depth
    }

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;
    private static final float DEPTH_MIN_SCALE = 0.75f;

    private final Transformer mTransformer;

    public PageChangeTransFormer(Transformer transformer) {
        mTransformer = transformer;
    }

    /**
     * @param position the page's offset from the centre in page widths: 0 is the current page, -1
     *                 the one left of it and 1 the one right of it
     */
    @Override
    public void transformPage(View page, float position) {
        int width = page.getWidth();
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        if (position <= -1f || position >= 1f) {
            if (mTransformer != Transformer.Default) {
                page.setAlpha(0f);
            }
            return;
        }
        switch (mTransformer) {
            case Fade:
                // The pages stay in place and cross-fade.
                page.setTranslationX(-position * width);
                page.setAlpha(1f - Math.abs(position));
                break;
            case ZoomOut:
                float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
                break;
            case Depth:
                // The leaving page slides normally; the page behind it fades in and grows.
                if (position > 0f) {
                    page.setTranslationX(-position * width);
                    page.setAlpha(1f - position);
                    float depthScale = DEPTH_MIN_SCALE + (1f - DEPTH_MIN_SCALE) * (1f - position);
                    page.setScaleX(depthScale);
                    page.setScaleY(depthScale);
                }
                break;
            default:
                break;
        }
    }
}

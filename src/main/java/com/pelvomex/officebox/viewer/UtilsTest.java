package com.pelvomex.officebox.viewer;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * Page moves of the image viewer: the new page is added to the flipper and slides in from the
 * side of the swipe while the old one slides out; the old page is dropped once the slide ends
 * (or at the next move), so the flipper holds only the page on screen.
 */
public class UtilsTest {

    private static final long DURATION = 300;

    /**
     * The next page comes in from the right.
     */
    public static void movePageNext(Activity activity, ViewFlipper flipper, View page) {
        move(flipper, page, 1f);
    }

    /**
     * The previous page comes in from the left.
     */
    public static void movePagePrevious(Activity activity, ViewFlipper flipper, View page) {
        move(flipper, page, -1f);
    }

    private static void move(final ViewFlipper flipper, final View page, float from) {
        // A page still sliding out from an earlier move goes now.
        removeHidden(flipper);
        Animation in = slide(from, 0f);
        Animation out = slide(0f, -from);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removed after the frame, not from inside the animation callback.
                flipper.post(new Runnable() {
                    @Override
                    public void run() {
                        removeHidden(flipper);
                    }
                });
            }
        });
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.addView(page);
        flipper.setDisplayedChild(flipper.indexOfChild(page));
    }

    /**
     * Drops every page but the one on screen.
     */
    private static void removeHidden(ViewFlipper flipper) {
        View current = flipper.getCurrentView();
        if (current == null || flipper.getChildCount() < 2)
            return;
        // Animations are off while the old pages go, so removing them starts no new slide.
        Animation in = flipper.getInAnimation();
        Animation out = flipper.getOutAnimation();
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        for (int i = flipper.getChildCount() - 1; i >= 0; i--) {
            View child = flipper.getChildAt(i);
            if (child != current) {
                child.clearAnimation();
                flipper.removeViewAt(i);
            }
        }
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
    }

    private static Animation slide(float fromX, float toX) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        a.setDuration(DURATION);
        return a;
    }
}

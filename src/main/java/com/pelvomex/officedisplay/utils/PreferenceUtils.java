/*
 * Reads and writes display settings whose keys and defaults are string resources. Each method
 * resolves those resources through the application instance and passes them to PreferenceHelper,
 * so values always come from the same AppPreferences file.
 */
package com.pelvomex.officedisplay.utils;

import android.content.Context;

import com.pelvomex.officebox.R;
import com.pelvomex.officedisplay.MyApplication;

/**
 * to manage preferences
 *
 */
public class PreferenceUtils {

    /**
     * Throwing here stops instantiation even from inside the class or through reflection, so only
     * the static methods are usable.
     */
    private PreferenceUtils() {
        throw new AssertionError();
    }


    /**
     * get page animation from preferences(pageAnimation)
     * R.string.preference_page_animation_key
     * R.string.preference_page_animation_default_value
     *
     * @return page animation
     */
    public static PageChangeTransFormer.Transformer getPageAnimation() {
        Context context = MyApplication.getInstance();
        // The stored string must exactly match a Transformer constant name, or valueOf throws
        // IllegalArgumentException. The default resource value must also be such a name.
        return PageChangeTransFormer.Transformer.valueOf(PreferenceHelper.getString(context.getResources()
                        .getString(R.string.preference_page_animation_key),
                context.getResources().getString(R.string.preference_page_animation_default_value)));
    }

    /**
     * This returns the same stored value without converting it to the enum, so it never throws for
     * a name that does not match.
     */
    public static String getPageAnimationString() {
        Context context = MyApplication.getInstance();
        return PreferenceHelper.getString(context.getResources()
                        .getString(R.string.preference_page_animation_key),
                context.getResources().getString(R.string.preference_page_animation_default_value));
    }

    /**
     * The time is kept and returned as a string; parsing it into a number is up to the caller.
     */
    public static String getPageChangeTime() {
        Context context = MyApplication.getInstance();
        return PreferenceHelper.getString(context.getResources()
                        .getString(R.string.preference_page_change_time_key),
                context.getResources().getString(R.string.preference_page_change_time_default_value));
    }

    public static String getImageScaleType() {
        Context context = MyApplication.getInstance();
        return PreferenceHelper.getString(context.getResources()
                        .getString(R.string.preference_ScaleType_key),
                context.getResources().getString(R.string.preference_ScaleType_default_value));
    }

    public static boolean isVisibleTimer()
    {
        // The timer counts as visible when the key has never been stored.
        return PreferenceHelper.getBoolean(MyApplication.getInstance().getResources().getString(R.string.preference_visible_timer_key), true);
    }

    public static void setVisibleTimer(boolean visible)
    {
        // The commit result from putBoolean is dropped, so a failed write goes unnoticed here.
        PreferenceHelper.putBoolean(MyApplication.getInstance().getString(R.string.preference_visible_timer_key), visible);
    }
}

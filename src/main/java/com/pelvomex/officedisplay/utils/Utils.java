package com.pelvomex.officedisplay.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Utils {
    /**
     * Extensions, lower case and without the dot, of the files the slideshow shows as pictures and
     * as movies.
     */
    static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    static final List<String> MEDIA_EXTENSIONS = Arrays.asList("mp4", "m4v", "3gp", "webm", "mkv");

    private Utils() {
    }

    public static boolean isImage(String ext) {
        return ext != null && IMAGE_EXTENSIONS.contains(ext.toLowerCase(Locale.US));
    }

    public static boolean isMedia(String ext) {
        return ext != null && MEDIA_EXTENSIONS.contains(ext.toLowerCase(Locale.US));
    }

    /**
     * A tablet is a device whose screen size class is large or extra large.
     */
    public static boolean checkIsTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

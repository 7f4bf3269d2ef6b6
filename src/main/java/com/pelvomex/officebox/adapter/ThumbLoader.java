package com.pelvomex.officebox.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.image.ImageLoader;

/**
 * Loads the server thumbnails of list rows, with the login session's cookies; see ImageLoader for
 * the threading, the cache and the Content-Type check.
 */
public class ThumbLoader extends ImageLoader {

    /**
     * Longest side of a decoded thumbnail; the server sends them 200 pixels wide.
     */
    public static final int THUMB_SIZE = 200;

    public ThumbLoader(Context context) {
        super(context);
    }

    /**
     * Shows the image of url in view. orientation is the rotation in degrees ("0" for none);
     * thumbnail decodes it at thumbnail size rather than the viewer's; refresh fetches it again
     * even when the memory cache has it.
     */
    public void displayImage(Context context, String url, String orientation, ImageView view,
                             boolean thumbnail, boolean refresh) {
        int rotation = 0;
        try {
            rotation = Integer.parseInt(orientation.trim());
        } catch (Exception e) {
            rotation = 0;
        }
        load(view, url, thumbnail ? THUMB_SIZE : MAX_SIZE, rotation, refresh, R.drawable.file_s_image);
    }
}

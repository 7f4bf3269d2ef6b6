package com.pelvomex.officebox.viewer;

/**
 * The index of the image shown by the image viewer, shared by FullImageActivity and
 * GridViewActivity. -1 until the viewer picks the tapped image.
 */
public class ViewImagePosition {

    public static int position = -1;
}

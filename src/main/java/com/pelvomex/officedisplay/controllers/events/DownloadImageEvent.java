package com.pelvomex.officedisplay.controllers.events;

/**
 * Posted by PageFragment when it starts (isdownload true) and ends (false) loading its image.
 */
public class DownloadImageEvent {
    private final String mImageUrl;
    private final boolean mIsDownload;

    /**
     * @param imageUrl the file_id of the page's ImageModel
     */
    public DownloadImageEvent(String imageUrl, boolean isDownload) {
        mImageUrl = imageUrl;
        mIsDownload = isDownload;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public boolean isdownload() {
        return mIsDownload;
    }
}

package com.pelvomex.officedisplay.controllers.events;

/**
 * Posted by DownloadService while it writes a file: the bytes written so far and the percentage.
 */
public class FileDownloadEvent {
    private final long mCurrentSize;
    private final int mProgress;

    public FileDownloadEvent(long currentSize, int progress) {
        mCurrentSize = currentSize;
        mProgress = progress;
    }

    public long getCurrentSize() {
        return mCurrentSize;
    }

    public int getProgress() {
        return mProgress;
    }
}

package com.pelvomex.officedisplay.controllers.events;

/**
 * Posted by DownloadService about a displayed folder's download. mEvent is one of
 * DownloadUtils.FLAG_CHECKNEW, FLAG_RUNNING, FLAG_COMPLETED, FLAG_NODATA and FLAG_FINISH.
 */
public class DownloadChapterQueryEvent {
    private final int mEvent;

    public DownloadChapterQueryEvent(int event) {
        mEvent = event;
    }

    public int getmEvent() {
        return mEvent;
    }
}

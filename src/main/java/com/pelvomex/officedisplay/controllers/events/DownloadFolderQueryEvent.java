package com.pelvomex.officedisplay.controllers.events;

/**
 * Posted by DownloadService when a folder was queued (DownloadUtils.FLAG_QUEUED, the message being
 * "ScreenSaver" for a screen-saver request and the folder name otherwise) or could not be
 * (DownloadUtils.FLAG_FAILED, the message saying why).
 */
public class DownloadFolderQueryEvent {
    private final int mEvent;
    private final String mMSG;

    public DownloadFolderQueryEvent(int event, String msg) {
        mEvent = event;
        mMSG = msg == null ? "" : msg;
    }

    public int getmEvent() {
        return mEvent;
    }

    /**
     * @return the message, "" when there is none; never null
     */
    public String getmMSG() {
        return mMSG;
    }
}

package com.pelvomex.officedisplay.controllers.events;

/**
 * Asks the current movie page to hide (HIDE) or show (SHOW) its playback controls.
 */
public class MovieControlVisibleEvent {
    public static final int HIDE = -100;
    public static final int SHOW = -200;

    private final int mEvent;

    public MovieControlVisibleEvent(int event) {
        mEvent = event;
    }

    public int getmEvent() {
        return mEvent;
    }
}

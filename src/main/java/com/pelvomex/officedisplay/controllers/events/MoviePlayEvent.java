package com.pelvomex.officedisplay.controllers.events;

/**
 * Asks the movie page whose fragment tag is tag to play (PLAY) or pause (STOP).
 */
public class MoviePlayEvent {
    public static final int PLAY = -200;
    public static final int STOP = -100;

    private final int mEvent;
    private final String mTag;

    public MoviePlayEvent(int event, String tag) {
        mEvent = event;
        mTag = tag;
    }

    public int getmEvent() {
        return mEvent;
    }

    public String getTag() {
        return mTag;
    }
}

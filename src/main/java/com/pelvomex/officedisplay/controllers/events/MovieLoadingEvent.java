package com.pelvomex.officedisplay.controllers.events;

/**
 * Posted by MoviePageFragment: FLAG_PREPARED when its movie is ready to play, FLAG_COMPLETED when
 * it has played to the end (or cannot be played).
 */
public class MovieLoadingEvent {
    public static final int FLAG_COMPLETED = 200;
    public static final int FLAG_PREPARED = 300;

    private final int mEvent;

    public MovieLoadingEvent(int event) {
        mEvent = event;
    }

    public int getmEvent() {
        return mEvent;
    }
}

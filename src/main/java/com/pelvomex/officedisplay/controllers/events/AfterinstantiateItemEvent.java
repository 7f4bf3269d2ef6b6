package com.pelvomex.officedisplay.controllers.events;

/**
 * Posted by PagesAdapter once pages were instantiated and added to the pager.
 */
public class AfterinstantiateItemEvent {
    private final int mPosition;

    public AfterinstantiateItemEvent(int position) {
        mPosition = position;
    }

    /**
     * @return the first page position instantiated in the update
     */
    public int getPosition() {
        return mPosition;
    }
}

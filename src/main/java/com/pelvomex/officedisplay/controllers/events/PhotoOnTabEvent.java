package com.pelvomex.officedisplay.controllers.events;

/**
 * Posted when a page is tapped, naming the third of the page that was tapped.
 */
public class PhotoOnTabEvent {
    public enum SelectPage {
        Left, Center, Right
    }

    private final SelectPage mSelectPage;

    public PhotoOnTabEvent(SelectPage selectPage) {
        mSelectPage = selectPage;
    }

    public SelectPage getSelectPage() {
        return mSelectPage;
    }
}

package com.pelvomex.officedisplay.presenters.mapper;

import com.pelvomex.officedisplay.views.adapters.PagesAdapter;

/**
 * What the presenter asks of the slideshow's pager and window.
 */
public interface ChapterMapper {
    void registerAdapter(PagesAdapter adapter);

    /**
     * @return the pager's current position
     */
    int getPosition();

    void setPosition(int position, boolean smoothScroll);

    void applyIsLockOrientation(boolean isLockOrientation);

    void applyIsVisibleTimer(boolean isVisibleTimer);
}

package com.pelvomex.officedisplay.controllers.sources;

import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.models.ImageModel;

import rx.Observable;

/**
 * A server whose folders can be shown as a slideshow.
 */
public interface Source_Folder {
    Observable<String> getName();

    /**
     * Emits the image and movie files of the folder request.getUrl(), newest first.
     */
    Observable<ImageModel> pullImageUrlsFromNetwork(DirectFolderRequestWrapper request);
}

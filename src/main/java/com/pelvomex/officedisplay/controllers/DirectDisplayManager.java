package com.pelvomex.officedisplay.controllers;

import com.pelvomex.officedisplay.controllers.sources.OFFICEBOX;
import com.pelvomex.officedisplay.controllers.sources.Source_Folder;
import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.models.ImageModel;

import rx.Observable;

public class DirectDisplayManager {
    /**
     * Where the pages of PagesAdapter come from: DirectFolder pages are downloaded files whose
     * file_id is their local URI, OfficeBox pages are read from the server by their file id.
     */
    public static final String DirectFolder = "DirectFolder";
    public static final String OfficeBox = OFFICEBOX.NAME;

    private DirectDisplayManager() {
    }

    /**
     * Emits the image and movie files of the request's folder, newest first, from the request's
     * source.
     */
    public static Observable<ImageModel> pullImageUrlsFromNetwork(DirectFolderRequestWrapper request) {
        return getSourceFolder(request.getSource()).pullImageUrlsFromNetwork(request);
    }

    /**
     * The office box server is the only source: every request's source names the host of one.
     */
    private static Source_Folder getSourceFolder(String source) {
        return new OFFICEBOX();
    }
}

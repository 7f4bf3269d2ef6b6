package com.pelvomex.officedisplay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvomex.officedisplay.controllers.downloads.DownloadService;

import rx.Observable;

public class DownloadUtils {
    /**
     * Codes of DownloadFolderQueryEvent.
     */
    public static final int FLAG_QUEUED = 0;
    public static final int FLAG_FAILED = -1;

    /**
     * Codes of DownloadChapterQueryEvent; FLAG_RUNNING and FLAG_COMPLETED are also the states of a
     * DownloadChapter and a DownloadPage, and FLAG_DELETE marks a DownloadPage to delete.
     */
    public static final int FLAG_CHECKNEW = 1;
    public static final int FLAG_RUNNING = 100;
    public static final int FLAG_COMPLETED = 200;
    public static final int FLAG_NODATA = 400;
    public static final int FLAG_FINISH = 9999;
    public static final int FLAG_DELETE = -7777;

    private DownloadUtils() {
    }

    public static boolean isImageFile(String ext) {
        return Utils.isImage(ext);
    }

    public static boolean isMovieFile(String ext) {
        return Utils.isMedia(ext);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Emits once whether DownloadService is running a job (a queue, a check or a download), read
     * when subscribed.
     */
    public static Observable<Boolean> ObservableServiceCheck(Context context) {
        return Observable.fromCallable(DownloadService::isRunning);
    }
}

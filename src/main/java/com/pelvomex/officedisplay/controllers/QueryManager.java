package com.pelvomex.officedisplay.controllers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvomex.officedisplay.controllers.databases.ApplicationSQLiteOpenHelper;
import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.models.downloads.DownloadChapter;
import com.pelvomex.officedisplay.models.downloads.DownloadManga;
import com.pelvomex.officedisplay.models.downloads.DownloadPage;
import com.pelvomex.officedisplay.models.downloads.DownloadQueue;
import com.pelvomex.officedisplay.utils.DownloadUtils;

import java.util.List;

import rx.Observable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Queries on the download tables. The Observable queries run when subscribed and emit once; the
 * caller closes the cursors they emit.
 */
public class QueryManager {
    private QueryManager() {
    }

    private static SQLiteDatabase db() {
        return ApplicationSQLiteOpenHelper.getInstance().getWritableDatabase();
    }

    /**
     * The pages of the request's folder (source and url) whose flag equals flag, newest first.
     */
    public static Observable<Cursor> queryDownloadedPagesOfDownloadChapter(DirectFolderRequestWrapper request, int flag) {
        return Observable.fromCallable(() -> cupboard().withDatabase(db()).query(DownloadPage.class)
                .withSelection("source = ? AND url = ? AND flag = ?", request.getSource(), request.getUrl(), String.valueOf(flag))
                .orderBy("modified DESC")
                .getCursor());
    }

    /**
     * Whether a page of the file id with this size is downloaded or being downloaded.
     */
    public static Observable<Boolean> queryDownloadPageExist(String fileId, long size) {
        return Observable.fromCallable(() -> cupboard().withDatabase(db()).query(DownloadPage.class)
                .withSelection("name = ? AND size = ? AND flag != ?", fileId, String.valueOf(size), String.valueOf(DownloadUtils.FLAG_DELETE))
                .get() != null);
    }

    /**
     * The folder's DownloadChapter row while its download is not completed.
     */
    public static Observable<Cursor> queryNonCompletedDownloadChapter(DirectFolderRequestWrapper request) {
        return Observable.fromCallable(() -> cupboard().withDatabase(db()).query(DownloadChapter.class)
                .withSelection("source = ? AND url = ? AND flag != ?", request.getSource(), request.getUrl(), String.valueOf(DownloadUtils.FLAG_COMPLETED))
                .getCursor());
    }

    /**
     * Deletes the pages of request.getSource() whose name (file id) is request.getUrl(); emits how
     * many rows were deleted.
     */
    public static Observable<Integer> deleteDownloadPage(DirectFolderRequestWrapper request) {
        return Observable.fromCallable(() -> cupboard().withDatabase(db())
                .delete(DownloadPage.class, "source = ? AND name = ?", request.getSource(), request.getUrl()));
    }

    /**
     * Reads every row of the cursor; the cursor stays open.
     */
    public static <T> List<T> toList(Cursor cursor, Class<T> clazz) {
        return cupboard().withCursor(cursor).list(clazz);
    }

    // Used by DownloadService.

    public static DownloadManga getDownloadManga(String source, String url) {
        return cupboard().withDatabase(db()).query(DownloadManga.class)
                .withSelection("source = ? AND url = ?", source, url).get();
    }

    public static DownloadChapter getDownloadChapter(String source, String url) {
        return cupboard().withDatabase(db()).query(DownloadChapter.class)
                .withSelection("source = ? AND url = ?", source, url).get();
    }

    public static DownloadQueue getDownloadQueue(String source, String url) {
        return cupboard().withDatabase(db()).query(DownloadQueue.class)
                .withSelection("source = ? AND url = ?", source, url).get();
    }

    /**
     * The queued folders, oldest first.
     */
    public static List<DownloadQueue> listDownloadQueues() {
        return cupboard().withDatabase(db()).query(DownloadQueue.class).orderBy("_id ASC").list();
    }

    /**
     * Every page of the folder, whatever its flag.
     */
    public static List<DownloadPage> listDownloadPages(String source, String url) {
        return cupboard().withDatabase(db()).query(DownloadPage.class)
                .withSelection("source = ? AND url = ?", source, url).list();
    }

    /**
     * The pages of the folder whose flag equals flag, newest first.
     */
    public static List<DownloadPage> listDownloadPages(String source, String url, int flag) {
        return cupboard().withDatabase(db()).query(DownloadPage.class)
                .withSelection("source = ? AND url = ? AND flag = ?", source, url, String.valueOf(flag))
                .orderBy("modified DESC").list();
    }

    /**
     * Inserts or updates the entity; returns its id.
     */
    public static long put(Object entity) {
        return cupboard().withDatabase(db()).put(entity);
    }

    public static boolean delete(Object entity) {
        return cupboard().withDatabase(db()).delete(entity);
    }
}

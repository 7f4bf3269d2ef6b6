package com.pelvomex.officedisplay.controllers.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.pelvomex.officebox.R;
import com.pelvomex.officedisplay.controllers.DirectDisplayManager;
import com.pelvomex.officedisplay.controllers.QueryManager;
import com.pelvomex.officedisplay.controllers.events.DownloadChapterQueryEvent;
import com.pelvomex.officedisplay.controllers.events.DownloadFolderQueryEvent;
import com.pelvomex.officedisplay.controllers.events.FileDownloadEvent;
import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.models.downloads.DownloadChapter;
import com.pelvomex.officedisplay.models.downloads.DownloadManga;
import com.pelvomex.officedisplay.models.downloads.DownloadPage;
import com.pelvomex.officedisplay.models.downloads.DownloadQueue;
import com.pelvomex.officedisplay.network.OFB_Interface;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.network.OFB_network;
import com.pelvomex.officedisplay.utils.Dlog;
import com.pelvomex.officedisplay.utils.DownloadUtils;
import com.pelvomex.officedisplay.utils.PreferenceHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

/**
 * Downloads the newest files of displayed folders for the slideshow. Every job logs in first with
 * the login saved in PreferenceHelper, and runs on an io thread; a new job replaces the one running.
 * <ul>
 * <li>INTENT_QUEUE_DOWNLOAD (a list of DirectFolderRequestWrapper, with the "ScreenSaver" extra):
 * lists each folder into the download tables, posts DownloadFolderQueryEvent FLAG_QUEUED (and
 * DownloadChapterQueryEvent FLAG_NODATA for an empty folder), then downloads like
 * INTENT_START_DOWNLOAD.</li>
 * <li>INTENT_CHECKNEW_DOWNLOAD (a list): lists each folder again and posts FLAG_CHECKNEW when files
 * are waiting to be downloaded, FLAG_NODATA for an empty folder and FLAG_COMPLETED otherwise.</li>
 * <li>INTENT_START_DOWNLOAD: downloads the waiting files of the queued folders, posting
 * FileDownloadEvent while writing, FLAG_RUNNING after each file and FLAG_COMPLETED at the end.</li>
 * <li>INTENT_STOP_DOWNLOAD: stops the job running first; a start in the same intent is dropped,
 * a check is still made.</li>
 * </ul>
 * The service counts as running (isRunning) from the start of a job until it ends or is stopped,
 * and it is idle again before the job's last event is posted. FLAG_FINISH is posted when the
 * service is destroyed.
 */
public class DownloadService extends Service {
    public static final String TAG = DownloadService.class.getSimpleName();
    public static final String INTENT_QUEUE_DOWNLOAD = TAG + ":QueueDownload";
    public static final String INTENT_START_DOWNLOAD = TAG + ":StartDownload";
    public static final String INTENT_STOP_DOWNLOAD = TAG + ":StopDownload";
    public static final String INTENT_CHECKNEW_DOWNLOAD = TAG + ":CheckNewDownload";
    public static final String INTENT_SCREEN_SAVER = "ScreenSaver";

    /** The error OFFICEBOX reports for a folder without images or movies. */
    private static final String EMPTY_FOLDER_MESSAGE = "ImageList size is Zero";
    private static final int NO_DATA = -1;

    private static volatile boolean sIsRunning;

    private final Object mLock = new Object();
    private int mJobId;
    private Subscription mJobSubscription;

    private interface Job {
        /**
         * Runs on an io thread; returns the event to post once the service is idle, or null.
         */
        Object run(int jobId) throws Exception;
    }

    private interface Failure {
        Object onFailure(Throwable e);
    }

    private static class LoginFailedException extends Exception {
        LoginFailedException(String message) {
            super(message);
        }
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopIfIdle(startId);
            return START_NOT_STICKY;
        }
        boolean stop = intent.hasExtra(INTENT_STOP_DOWNLOAD);
        if (stop) {
            cancelJob();
        }
        if (intent.hasExtra(INTENT_CHECKNEW_DOWNLOAD)) {
            final ArrayList<DirectFolderRequestWrapper> requests = intent.getParcelableArrayListExtra(INTENT_CHECKNEW_DOWNLOAD);
            startJob(startId, jobId -> checkNew(jobId, requests), e -> null);
        } else if (intent.hasExtra(INTENT_QUEUE_DOWNLOAD)) {
            final ArrayList<DirectFolderRequestWrapper> requests = intent.getParcelableArrayListExtra(INTENT_QUEUE_DOWNLOAD);
            final boolean screenSaver = intent.getBooleanExtra(INTENT_SCREEN_SAVER, false);
            startJob(startId, jobId -> queue(jobId, requests, screenSaver), this::queueFailed);
        } else if (intent.hasExtra(INTENT_START_DOWNLOAD) && !stop) {
            startJob(startId, jobId -> {
                login();
                return downloadQueued(jobId);
            }, e -> null);
        } else {
            stopIfIdle(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelJob();
        EventBus.getDefault().post(new DownloadChapterQueryEvent(DownloadUtils.FLAG_FINISH));
        super.onDestroy();
    }

    private void startJob(final int startId, final Job job, final Failure failure) {
        final int jobId;
        synchronized (mLock) {
            cancelJobLocked();
            jobId = ++mJobId;
            sIsRunning = true;
        }
        Subscription subscription = Observable.fromCallable(() -> job.run(jobId))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        event -> endJob(jobId, startId, event),
                        e -> {
                            Dlog.e("job failed: " + e);
                            endJob(jobId, startId, failure.onFailure(e));
                        });
        synchronized (mLock) {
            if (jobId == mJobId && sIsRunning) {
                mJobSubscription = subscription;
            }
        }
    }

    /**
     * Ends the job unless it was stopped or replaced meanwhile: the service turns idle, then the
     * job's last event is posted.
     */
    private void endJob(int jobId, int startId, Object event) {
        synchronized (mLock) {
            if (jobId != mJobId) {
                return;
            }
            sIsRunning = false;
            mJobSubscription = null;
        }
        if (event != null) {
            EventBus.getDefault().post(event);
        }
        stopSelf(startId);
    }

    private void cancelJob() {
        synchronized (mLock) {
            cancelJobLocked();
        }
    }

    private void cancelJobLocked() {
        mJobId++;
        sIsRunning = false;
        if (mJobSubscription != null) {
            mJobSubscription.unsubscribe();
            mJobSubscription = null;
        }
    }

    private boolean isCancelled(int jobId) {
        synchronized (mLock) {
            return jobId != mJobId;
        }
    }

    private void stopIfIdle(int startId) {
        if (!sIsRunning) {
            stopSelf(startId);
        }
    }

    private Object queue(int jobId, List<DirectFolderRequestWrapper> requests, boolean screenSaver) throws Exception {
        login();
        for (DirectFolderRequestWrapper request : requests) {
            if (isCancelled(jobId)) {
                return null;
            }
            int pending = syncFolder(request);
            EventBus.getDefault().post(new DownloadFolderQueryEvent(DownloadUtils.FLAG_QUEUED,
                    screenSaver ? INTENT_SCREEN_SAVER : request.getName()));
            if (pending == NO_DATA) {
                EventBus.getDefault().post(new DownloadChapterQueryEvent(DownloadUtils.FLAG_NODATA));
            }
        }
        return downloadQueued(jobId);
    }

    private Object queueFailed(Throwable e) {
        final String message = e instanceof LoginFailedException ? e.getMessage() : getString(R.string.display_error);
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
        return new DownloadFolderQueryEvent(DownloadUtils.FLAG_FAILED, message);
    }

    private Object checkNew(int jobId, List<DirectFolderRequestWrapper> requests) throws Exception {
        login();
        int pending = 0;
        boolean noData = false;
        for (DirectFolderRequestWrapper request : requests) {
            if (isCancelled(jobId)) {
                return null;
            }
            int folderPending = syncFolder(request);
            if (folderPending == NO_DATA) {
                noData = true;
            } else {
                pending += folderPending;
            }
        }
        if (pending > 0) {
            return new DownloadChapterQueryEvent(DownloadUtils.FLAG_CHECKNEW);
        }
        return new DownloadChapterQueryEvent(noData ? DownloadUtils.FLAG_NODATA : DownloadUtils.FLAG_COMPLETED);
    }

    private void login() throws LoginFailedException {
        String server = PreferenceHelper.getString(PreferenceHelper.officebox_ip, "");
        if (!server.isEmpty()) {
            OFB_RestfulAdapter.setOfficeboxServer(server);
        }
        Pair<Boolean, Object> result = OFB_network.officeBoxLogin(Locale.getDefault().getLanguage(),
                PreferenceHelper.getString(PreferenceHelper.officebox_id, ""),
                PreferenceHelper.getString(PreferenceHelper.officebox_password, "")).toBlocking().single();
        if (result.first == null || !result.first) {
            throw new LoginFailedException(result.second instanceof String
                    ? (String) result.second : getString(R.string.display_login_failed));
        }
    }

    /**
     * Where the files of a folder are kept: one directory per source and folder.
     */
    File folderDirectory(DirectFolderRequestWrapper request) throws UnsupportedEncodingException {
        return new File(getFilesDir(), "display/" + URLEncoder.encode(request.getSource() + "/" + request.getUrl(), "UTF-8"));
    }

    /**
     * Lists the folder into the download tables: a listed file not yet on disk gets a page waiting
     * for download (FLAG_RUNNING), a page no longer listed is marked FLAG_DELETE, and the folder's
     * chapter and queue entry follow whether pages are waiting.
     *
     * @return how many pages of the folder wait for download, or NO_DATA for an empty folder
     */
    private int syncFolder(DirectFolderRequestWrapper request) throws IOException {
        List<ImageModel> models;
        try {
            models = DirectDisplayManager.pullImageUrlsFromNetwork(request).toList().toBlocking().single();
        } catch (IllegalStateException e) {
            if (!EMPTY_FOLDER_MESSAGE.equals(e.getMessage())) {
                throw e;
            }
            models = new ArrayList<>();
        }
        String source = request.getSource();
        String url = request.getUrl();
        String directory = folderDirectory(request).getPath();

        DownloadManga manga = QueryManager.getDownloadManga(source, url);
        if (manga == null) {
            manga = new DownloadManga();
            manga.setSource(source);
            manga.setUrl(url);
        }
        manga.setName(request.getName());
        QueryManager.put(manga);

        Map<String, DownloadPage> pages = new HashMap<>();
        for (DownloadPage page : QueryManager.listDownloadPages(source, url)) {
            pages.put(page.getName(), page);
        }
        Set<String> listed = new HashSet<>();
        int pending = 0;
        for (ImageModel model : models) {
            listed.add(model.getFile_id());
            DownloadPage page = pages.get(model.getFile_id());
            if (page == null) {
                page = new DownloadPage();
                page.setSource(source);
                page.setUrl(url);
                page.setName(model.getFile_id());
                page.setFlag(DownloadUtils.FLAG_RUNNING);
            } else if (page.getFlag() == DownloadUtils.FLAG_DELETE || page.getSize() != model.getSize()
                    || !model.getExt().equals(page.getExt())) {
                // A file listed again is kept when its copy is still on disk and unchanged.
                File file = new File(directory, page.getName() + "." + model.getExt());
                boolean unchanged = page.getFlag() != DownloadUtils.FLAG_RUNNING && page.getSize() == model.getSize()
                        && model.getExt().equals(page.getExt()) && file.exists();
                page.setFlag(unchanged ? DownloadUtils.FLAG_COMPLETED : DownloadUtils.FLAG_RUNNING);
            }
            page.setTitle(model.getName());
            page.setDirectory(directory);
            page.setExt(model.getExt());
            page.setComment(model.getComment() == null ? "" : model.getComment());
            page.setModified(model.getModified());
            page.setSize(model.getSize());
            QueryManager.put(page);
            if (page.getFlag() == DownloadUtils.FLAG_RUNNING) {
                pending++;
            }
        }
        // The slideshow deletes these files at the end of its loop, so no shown file goes away.
        for (DownloadPage page : pages.values()) {
            if (!listed.contains(page.getName()) && page.getFlag() != DownloadUtils.FLAG_DELETE) {
                page.setFlag(DownloadUtils.FLAG_DELETE);
                QueryManager.put(page);
            }
        }

        DownloadChapter chapter = QueryManager.getDownloadChapter(source, url);
        if (chapter == null) {
            chapter = new DownloadChapter();
            chapter.setSource(source);
            chapter.setUrl(url);
        }
        chapter.setName(request.getName());
        chapter.setParentUrl(request.getmParentUrl());
        chapter.setDirectory(directory);
        chapter.setFlag(pending > 0 ? DownloadUtils.FLAG_RUNNING : DownloadUtils.FLAG_COMPLETED);
        QueryManager.put(chapter);

        DownloadQueue queue = QueryManager.getDownloadQueue(source, url);
        if (pending > 0 && queue == null) {
            queue = new DownloadQueue();
            queue.setSource(source);
            queue.setUrl(url);
            queue.setName(request.getName());
            QueryManager.put(queue);
        } else if (pending == 0 && queue != null) {
            QueryManager.delete(queue);
        }
        return models.isEmpty() ? NO_DATA : pending;
    }

    /**
     * Downloads the waiting pages of the queued folders, oldest folder first and newest file first.
     * A file that fails stays waiting, and so does its folder, for a later check to try again.
     */
    private Object downloadQueued(int jobId) {
        for (DownloadQueue queue : QueryManager.listDownloadQueues()) {
            boolean complete = true;
            for (DownloadPage page : QueryManager.listDownloadPages(queue.getSource(), queue.getUrl(), DownloadUtils.FLAG_RUNNING)) {
                if (isCancelled(jobId)) {
                    return null;
                }
                try {
                    if (!downloadPage(jobId, page)) {
                        return null;
                    }
                } catch (RuntimeException e) {
                    Dlog.e("download failed: " + page.getName() + " " + e);
                    complete = false;
                    continue;
                }
                page.setFlag(DownloadUtils.FLAG_COMPLETED);
                QueryManager.put(page);
                EventBus.getDefault().post(new DownloadChapterQueryEvent(DownloadUtils.FLAG_RUNNING));
            }
            if (complete) {
                DownloadChapter chapter = QueryManager.getDownloadChapter(queue.getSource(), queue.getUrl());
                if (chapter != null) {
                    chapter.setFlag(DownloadUtils.FLAG_COMPLETED);
                    QueryManager.put(chapter);
                }
                QueryManager.delete(queue);
            }
        }
        return new DownloadChapterQueryEvent(DownloadUtils.FLAG_COMPLETED);
    }

    /**
     * Writes the page's file to directory/name.ext through a ".part" file. Pictures are fetched in
     * the server's 1000-pixel size, movies as they are.
     *
     * @return false when the job was stopped meanwhile
     */
    private boolean downloadPage(int jobId, DownloadPage page) {
        OFB_Interface api = OFB_RestfulAdapter.getInterface();
        // The body is read as it is emitted: the call is cancelled, closing the stream, once the
        // Observable completes.
        return (DownloadUtils.isImageFile(page.getExt()) ? api.downloadimagefile(page.getName()) : api.downloadfile(page.getName()))
                .map(body -> {
                    try {
                        return writeBody(jobId, page, body);
                    } catch (IOException e) {
                        throw Exceptions.propagate(e);
                    }
                })
                .toBlocking().single();
    }

    private boolean writeBody(int jobId, DownloadPage page, ResponseBody body) throws IOException {
        File directory = new File(page.getDirectory());
        File file = new File(directory, page.getName() + "." + page.getExt());
        File part = new File(directory, file.getName() + ".part");
        try {
            // The server answers a refused request with a JSON message instead of the file.
            MediaType type = body.contentType();
            if (type != null && "json".equalsIgnoreCase(type.subtype())) {
                throw new IOException("refused: " + body.string());
            }
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            long total = body.contentLength() > 0 ? body.contentLength() : page.getSize();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled(jobId)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    int progress = total > 0 ? (int) Math.min(100, written * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        EventBus.getDefault().post(new FileDownloadEvent(written, progress));
                    }
                }
            }
        } finally {
            body.close();
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        if (!part.renameTo(file)) {
            throw new IOException("cannot rename " + part);
        }
        return true;
    }
}

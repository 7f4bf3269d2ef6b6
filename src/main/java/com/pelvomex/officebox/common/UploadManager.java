/*
 * Uploads queued files to the server one at a time and reports each stage in a single status-bar
 * notification, all through static state. Callers add items with addItem and then call
 * requestUpload(), which posts the head of linkedList as a multipart request. Each successful JSON
 * response refreshes the matching folder screen, drops the head and posts the next item until the
 * queue is empty, then shows a completion count. A server-side failure, an exception, a network
 * failure or a cancel ends in failNotification, which empties the queue and clears NOW_UPLOAD.
 * init or getInstance must run first, because every other method dereferences linkedList, mContext
 * or mNotiManager.
 */
package com.pelvomex.officebox.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.UploadItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.FragManger;
import com.pelvomex.officebox.fragment.ProjectFolderFragment;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadManager {

    private static final String TAG = "UploadManager";

    /**
     * Pending uploads; the head is the item being sent and stays there until its success response
     * removes it. Finishing or failing replaces the list with a new one rather than clearing it,
     * so a reference taken earlier still sees the old items.
     */
    public static LinkedList<UploadItem> linkedList;
    public static UploadManager uploadManager;
    /**
     * Handle of the most recent post, kept only so cancelUpload can abort it.
     */
    private static RequestHandle mUploadHandle;
    public static boolean NOW_UPLOAD = false;     //업로드 중인지 여부
    /**
     * Posts started in the current batch: reset by requestUpload(), incremented once per item and
     * shown in the completion text, e.g. three items sent gives "3 Files uploaded".
     */
    static int uploadCount;
    private static NotificationManager mNotiManager;
    private static Context mContext;

    /**
     * Creates the instance only once; later calls with a different context keep the first one.
     */
    public static void init(Context context) {
        if (uploadManager == null) {
            uploadManager = new UploadManager(context);
        }
    }

    public static UploadManager getInstance(Context context) {
        if (uploadManager == null) {
            uploadManager = new UploadManager(context);
        }
        return uploadManager;
    }

    /**
     * Each construction replaces the static queue, node list, context and notification manager,
     * dropping any queued items, which is why the accessors above construct only when no instance
     * exists.
     */
    public UploadManager(Context context) {
        linkedList = new LinkedList<UploadItem>();
        uploadNodeList = new ArrayList<String>();
        uploadManager = this;
        this.mContext = context;
        this.mNotiManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
    }

    public static ArrayList<String> uploadNodeList;

    /**
     * Only enqueues and does not start anything; before init, linkedList is null and this throws
     * NullPointerException.
     */
    public static void addItem(UploadItem item) {
        linkedList.addLast(item);
    }

    /**
     * Starts a batch only when idle, and always returns true. Items added while a batch runs are
     * still sent, because each success handler reads linkedList afresh. An empty queue makes
     * get(0) throw IndexOutOfBoundsException, so callers add an item first.
     */
    public static boolean requestUpload() {
        if (!NOW_UPLOAD) {
            uploadCount = 0;
            startNotification();
            NOW_UPLOAD = true;
            requestUpload(linkedList.get(0));
        }
        return true;
    }


    /**
     * Posts one item asynchronously and returns true at once; the outcome arrives later through
     * the handler callbacks below. Any exception while building or sending the request ends the
     * batch through failNotification.
     */
    private static boolean requestUpload(final UploadItem item) {
        Log.d(TAG, "requestUpload: ");
        notifyNotification(item);
        for (int i = 0; i < linkedList.size(); i++) {
            DLog.i(TAG, linkedList.get(i).getName());
        }
        // Counted before the post, so the total reflects items started rather than confirmed.
        uploadCount++;

        try {
            File uploadFile = new File(item.getPath());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension());
            RequestParams params = new RequestParams();
            params.put("node", item.getUploadNode());
            // uploadkey names the form field that carries the file, which is why the next put uses
            // the same key.
            params.put("uploadkey", "Filedata");
            params.put("Filedata", uploadFile, mimeType);

            String uploadPath;
            // The endpoint is chosen per item from the screen showing at that moment, so items in
            // one batch can go to different endpoints if the view changes mid-batch.
            if (LoginUser.VIEWING_FRAGMENT == MainActivity.PROJECT)
                uploadPath = ServerConn.uploadProjectBoxUrl;
            else
                uploadPath = ServerConn.uploadUrl;

            mUploadHandle = HttpUtils.getClient().post(ServerConn.URL + uploadPath, params, new JsonHttpResponseHandler() {
                // Each item gets a fresh handler, so the delay and rate baseline start over per
                // file. The limit is FILE_UPLOAD_SPEED times 1000 bytes per second, e.g. 400 gives
                // 400000.
                long mMaxSpeed = LoginUser.FILE_UPLOAD_SPEED * 1000;  // (bytes/sec)
                long mDelay = 0;
                // Starts at 0, so the first progress call always counts as a new sample; with the
                // baseline still at -1, that first rate is bytesWritten + 1.
                long mSamplingTime;
                long mStartBufSize = -1;

                @Override
                public void onSuccess(JSONObject response) {

                    DLog.v("acme up", linkedList.size() + "           " + response.toString());

                    super.onSuccess(response);
                    try {
                        // A missing "success" key throws JSONException, which the catch below
                        // treats as a failure.
                        if (response.getBoolean("success")) {
                            if (CommonInfo.ACTIVITY_VIEW)
                                refresh(linkedList.get(0));

                            // On the last item the queue is replaced and the completion notice
                            // shown. Otherwise the head is removed before the next post, since
                            // requestUpload always sends whatever is at index 0.
                            if (linkedList.size() == 1) {
                                refresh(linkedList.get(0));
                                NOW_UPLOAD = false;
                                linkedList = new LinkedList<UploadItem>();
                                endNotification();
                            } else {
                                refresh(linkedList.get(0));
                                linkedList.removeFirst();
                                Log.d(TAG, "onSuccess: requestUpload again");
                                requestUpload(linkedList.get(0));
                            }
                        } else {
                            NOW_UPLOAD = false;
                            linkedList = new LinkedList<UploadItem>();
                            failNotification();
                            // getString throws JSONException if "all" is absent, which lands in
                            // the catch below.
                            Toast.makeText(mContext, response.getString("all"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        DLog.w("acme e", e.toString());
                        NOW_UPLOAD = false;
                        linkedList = new LinkedList<UploadItem>();
                        failNotification();
                    }

                }

                // A latch that nothing counts down makes await simply wait for mDelay
                // milliseconds, so with the limit on, every response message, including progress,
                // is held back. mDelay only grows during one item.
                @Override
                protected Message obtainMessage(int responseMessageId, Object responseMessageData) {
                    // throttle the upload by holding each message for the current delay
                    if (LoginUser.USE_FILE_UPLOAD_LIMIT) {
                        CountDownLatch signal = new CountDownLatch(1);
                        try {
                            signal.await(mDelay, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return super.obtainMessage(responseMessageId, responseMessageData);
                }

                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    // mSamplingTime holds the time of the last sample and mStartBufSize the byte
                    // count at that sample; both are only updated when more than a second has
                    // passed.
                    long curTime = System.currentTimeMillis();
                    long gap = curTime - mSamplingTime; // sampling time ~= 1000 ms

                    if (gap > 1000) {  // gap > 1 sec
                        mSamplingTime = curTime;
                        // Bytes sent since the previous sample. For example, a baseline of 200000
                        // and 700000 written gives 500000; against a 400000 limit the delay grows
                        // by 100 ms.
                        int bytesPerSec = (int) (bytesWritten - mStartBufSize);
                        if (bytesPerSec > mMaxSpeed) {
                            mDelay += 100;
                        }
                        mStartBufSize = bytesWritten;
                        Log.d(TAG, "bytesPerSec: " + bytesPerSec);
                        Log.d(TAG, "delay: " + mDelay);

                        // Percentage of the file written, e.g. 350000 of 1000000 bytes gives 35.
                        int progress = (int) (((float) bytesWritten / totalSize) * 100);
                        // The rate is passed divided by 1024, e.g. 500000 becomes 488.
                        notifyNotification(progress, bytesPerSec / 1024);
                        Log.d(TAG, "progress: " + progress);

                    } else {
                        // Each sample sets the baseline for the next one, so calls within the
                        // same second keep it.
                        if (mStartBufSize < 0) mStartBufSize = bytesWritten;
                    }

                    super.onProgress(bytesWritten, totalSize);
                }

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    failNotification();
                    DLog.e("acme up", "onFailure  " + e.toString());
                }
            });

        } catch (Exception e) {
            failNotification();
        }
        return true;
    }

    /**
     * Does nothing until a post has been made; cancel(true) may interrupt the running request, and
     * the failure notice then resets the queue and flag.
     */
    public static void cancelUpload() {
        if (mUploadHandle != null) {
            mUploadHandle.cancel(true);
            failNotification();
        }
    }

    /**
     * Records the item's target node in CommonInfo.copyNode, then refreshes the visible folder
     * list only if it shows that node. With an empty back stack, only node "1" is refreshed, and
     * any exception from the lookup or cast is swallowed.
     */
    public static void refresh(UploadItem item) {
        DLog.w("acme 저장", item.getUploadNode());
        CommonInfo.copyNode = item.getUploadNode();
        // No folder screen to refresh when only ShareActivity runs (MainActivity never started).
        if (FragManger._manager == null)
            return;

        if (FragManger._manager.getBackStackEntryCount() == 0) {
            DLog.i("acme ", "++++++++++++++++       1");
            if (item.getUploadNode().equals("1")) {
                try {
                    FolderFragment folderFrag = (FolderFragment) FragManger._manager.findFragmentById(R.id.content_frame);
                    folderFrag.refresh("1", null);
                } catch (Exception e) {
                }
            }
        } else {
            DLog.i("acme ", "===============     2");

            // A match compares the node with the breadcrumb short title of the top back-stack
            // entry. Each pass of the loop repeats that same comparison, so a match refreshes once
            // per back-stack entry.
            if (LoginUser.VIEWING_FRAGMENT == MainActivity.PROJECT) {
                int i = 0;
                int entryCount = FragManger._manager.getBackStackEntryCount();
                for (i = 0; i < entryCount; i++) {
                    if (item.getUploadNode().equals(FragManger._manager.getBackStackEntryAt(FragManger._manager.getBackStackEntryCount() - 1).getBreadCrumbShortTitle().toString())) {
                        ProjectFolderFragment projectFolderFrag = (ProjectFolderFragment) FragManger._manager.findFragmentById(R.id.content_frame);
                        projectFolderFrag.refresh(item.getUploadNode(), true);
                    }
                }
            } else {
                int i = 0;
                int entryCount = FragManger._manager.getBackStackEntryCount();
                for (i = 0; i < entryCount; i++) {
                    if (item.getUploadNode().equals(FragManger._manager.getBackStackEntryAt(FragManger._manager.getBackStackEntryCount() - 1).getBreadCrumbShortTitle().toString())) {
                        FolderFragment folderFrag = (FolderFragment) FragManger._manager.findFragmentById(R.id.content_frame);
                        folderFrag.refresh(item.getUploadNode(), null);
                    }
                }
            }
        }
    }

    public static void startNotification() {
        String tickerText = mContext.getResources().getString(R.string.upload_noti_create);
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one when the notice is tapped.
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        final Notification notification;
        notification = new NotificationCompat.Builder(mContext, CommonInfo.NOTI_CHANNEL_ID)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.icon_upload)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText("")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setTicker(tickerText)
                .build();

        notify(notification);
    }

    public static void notifyNotification(UploadItem item) {

        // The count includes the item about to be sent, because it is still at the head of the
        // queue.
        String tickerText = linkedList.size() + " " + mContext.getResources().getString(R.string.upload_noti_start);
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        final Notification notification;
        notification = new NotificationCompat.Builder(mContext, CommonInfo.NOTI_CHANNEL_ID)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.icon_upload)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getResources().getString(R.string.uploading))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setTicker(tickerText)
                .build();

        notify(notification);

    }

    /**
     * Called from onProgress about once a second; setOnlyAlertOnce keeps these repeated updates
     * from sounding or vibrating after the first.
     */
    public static void notifyNotification(int progress, int bytesPerSec) {
        String tickerText = linkedList.size() + " " + mContext.getResources().getString(R.string.upload_noti_start);

        Intent intentFail = new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The cancel button sends this action to MainActivity; FLAG_CANCEL_CURRENT drops any
        // matching PendingIntent so each update carries a new one.
        intentFail.setAction("com.pelvomex.officebox.ACTION_UPLOAD_CANCEL");
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intentFail, PendingIntent.FLAG_CANCEL_CURRENT);


        String title = mContext.getResources().getString(R.string.app_name);
        // Appends the rate when positive, e.g. 488 gives the upload text followed by "(488 Bps)".
        String message = bytesPerSec > 0 ? mContext.getString(R.string.upload_ing) + String.format("(%d Bps)", bytesPerSec) : mContext.getString(R.string.upload_ing);


        final Notification notification;
        notification = new NotificationCompat.Builder(mContext, CommonInfo.NOTI_CHANNEL_ID)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.icon_upload)
                .setContentTitle(title)
                .setContentText(message)
                .setProgress(100, progress, false)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setOnlyAlertOnce(true)
                .setTicker(tickerText)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, mContext.getString(android.R.string.cancel), contentIntent)
                .build();
        notify(notification);
    }

    /**
     * Also resets NOW_UPLOAD and the queue, so calling it after the success handler has already
     * done so is harmless.
     */
    public static void endNotification() {
        String tickerText = mContext.getResources().getString(R.string.upload_complete);
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        final Notification notification;
        notification = new NotificationCompat.Builder(mContext, CommonInfo.NOTI_CHANNEL_ID)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.icon_upload)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(uploadCount + " Files uploaded")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setTicker(tickerText)
                .build();

        notify(notification);

        NOW_UPLOAD = false;
        linkedList = new LinkedList<UploadItem>();
    }

    /**
     * Every failure path ends here, so this is where a batch is reliably returned to idle.
     */
    public static void failNotification() {
        String tickerText = mContext.getResources().getString(R.string.upload_failed);
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        final Notification notification;
        notification = new NotificationCompat.Builder(mContext, CommonInfo.NOTI_CHANNEL_ID)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.icon_upload)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText("")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setTicker(tickerText)
                .build();

        notify(notification);

        NOW_UPLOAD = false;
        linkedList = new LinkedList<UploadItem>();
    }

    /**
     * On Android O and later, a notification needs its channel, so the channel is created at low
     * importance before each post. Every notice uses the same NOTI_ID, so each replaces the
     * previous one.
     */
    public static void notify(final Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CommonInfo.NOTI_CHANNEL_ID,
                    mContext.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            mNotiManager.createNotificationChannel(channel);
        }
        mNotiManager.notify(CommonInfo.NOTI_ID, notification);
    }
}

/*
 * The activity only shows the uploading layout; the upload work sits in its inner UploadManager
 * class, which queues UploadItems and sends them one by one to the server's upload path. addItem
 * appends to a linked list under that list's lock, and the no-argument requestUpload starts an
 * UploadThread that polls from the front of the same list and posts a first notification. Each
 * item is sent as a multipart post of its file together with the manager's node. Every
 * notification uses CommonInfo.NOTI_ID, so a success or failure reply replaces the earlier one
 * rather than adding another.
 */
package com.pelvomex.officebox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.data.UploadItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedList;

import org.json.JSONObject;

public class UploadingActivity extends AppCompatActivity {

    ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploading);
    }

    public class UploadManager
    {
        public LinkedList<UploadItem> linkedList = new LinkedList<UploadItem>();
        /**
         * Starts out as this very instance, so getInstance returns this manager unless the field
         * has been set to null.
         */
        public UploadManager sharedManager = this;
        private Context mContext;
        UploadThread mUploadThread;
        Notification notificationMsg;
        /**
         * The "1" default is always overwritten by the constructor, even with null.
         */
        String uploadNode= "1";



        public UploadManager(Context context, String node)
        {
            uploadNode = node;
            mContext = context;
        }

        public UploadManager getInstance(Context context)
        {
            if(sharedManager == null)
            {
                // A replacement manager takes this manager's node, not one chosen by the caller.
                sharedManager = new UploadManager(context, uploadNode);
            }
            return sharedManager;
        }

        public void addItem(UploadItem item)
        {
            // Locks the same list object as UploadThread.poll, so adding and removing never
            // interleave on the LinkedList.
            synchronized (linkedList) {
                linkedList.addLast(item);
            }
        }

        /**
         * Starts a new thread over the items still queued and posts the first notification; it
         * always returns true.
         */
        public boolean requestUpload()
        {
            DLog.d("jiran ", linkedList.size() + " !");
            mUploadThread = new UploadThread();
            mUploadThread.start();
            receiveMsgNotification();

            return true;
        }

        /**
         * Opens the file and hands the post to the asynchronous client, which returns at once;
         * true means only that the request was handed over, while the reply arrives later in the
         * handler. A missing file returns false, and the upload thread does not check the result.
         */
        private boolean requestUpload(UploadItem item)
        {

            FileInputStream fis;

            new HttpUtils(mContext);
            try {
                fis = new FileInputStream(item.getPath());
                // The MIME type is looked up from the stored extension; an unknown extension gives
                // null.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension());

                RequestParams params = new RequestParams();
                params.put("node", uploadNode);
                params.put("Filedata", fis, item.getName() , type);

                HttpUtils.getClient().post(ServerConn.URL+ServerConn.uploadUrl, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        notifyNotification();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        super.onFailure(e);
                        // The progress notification gives way to one that says the upload failed.
                        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(CommonInfo.NOTI_ID,
                                new Notification.Builder(mContext).setSmallIcon(R.drawable.icon_upload)
                                        .setContentTitle(mContext.getString(R.string.upload_failed)).build());
                    }
                });

                // Runs on the upload thread, spacing each handed-over post half a second apart; an
                // interrupt only cuts the pause short.
                Thread.sleep(500);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }

        public void receiveMsgNotification() {
            long when = System.currentTimeMillis();
            // Built with the older Notification constructor, which takes the icon, ticker text and
            // timestamp; the pending intent below brings MainActivity forward when tapped.
            notificationMsg = new Notification(R.drawable.icon_upload, "티커", when);

            Intent i = new Intent(mContext, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes the
            // activities above it instead of starting a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, 0);
            notificationMsg.contentIntent = pendingIntent;

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(CommonInfo.NOTI_ID, notificationMsg);
        }

        public void notifyNotification() {
            NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                    new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            Notification.Builder builder = new Notification.Builder(mContext);

            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.icon_upload);
            builder.setWhen(System.currentTimeMillis());
            // With auto-cancel off, tapping the notification leaves it in place until it is
            // replaced or cleared.
            builder.setAutoCancel(false);
            builder.setContentTitle("5678888888");
            builder.setContentText("1234");

            Notification notification = builder.build();
            mNotifyManager.notify(CommonInfo.NOTI_ID, notification);
        }


        class UploadThread extends Thread {
            /**
             * Checked before each item, so setting it stops the loop at the next item while a post
             * already handed over still completes.
             */
            boolean CANCEL = false;
            Handler mHandler;
            /**
             * Counts the items this thread has handed to requestUpload.
             */
            int mUploadIndex = 0;
            public UploadThread(){

            }

            @Override
            public void run() {

                // Takes items off the front of the list, so items added while running are uploaded
                // too and a later requestUpload does not send them again; the loop ends once the
                // list is empty.
                UploadItem item;
                while(!CANCEL && (item = poll()) != null) {
                    requestUpload(item);
                    mUploadIndex++;
                }
            }

            private UploadItem poll() {
                synchronized (linkedList) {
                    return linkedList.pollFirst();
                }
            }
        }
    }
}

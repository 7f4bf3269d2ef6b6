/*
 * Shows one image of a file list full screen, steps through the image entries with horizontal
 * swipes, and keeps the current index in the shared ViewImagePosition.position. For each entry,
 * makeFullImageView picks a source: in recent mode it decrypts the item's own path, otherwise it
 * uses an encrypted copy in the per-item cache folder, or downloads one first. Downloads go
 * through DownloadFileAsync and doDown into a temporary file and are encrypted into the cache.
 * mHandler then decrypts a viewable copy under CommonInfo.descDir on a worker thread and hands it
 * to Picasso. Decrypted copies are wiped when the activity is destroyed, and a PIN screen may be
 * shown on restart.
 */
package com.pelvomex.officebox.viewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.pelvomex.officebox.PinActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.dec.FileCoder;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class FullImageActivity extends AppCompatActivity {

    /**
     * Fling thresholds, in pixels and pixels per second: a swipe counts only if it travels more
     * than 220 px sideways, drifts at most 350 px vertically, and moves faster than 400 px/s
     * horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 220;
    private static final int SWIPE_MAX_OFF_PATH = 350;
    private static final int SWIPE_THRESHOLD_VELOCITY = 400;

    private ViewFlipper viewFlipper = null;
    private GestureDetector mGestureDetector;

    /**
     * Image entries only, filtered from the intent's list by getImageList;
     * ViewImagePosition.position indexes into this list.
     */
    private ArrayList<MyListItem> imagePaths = new ArrayList<MyListItem>();
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * True when the viewer was opened with the Recent extra. Items are then decrypted from their
     * own path instead of the download cache, and the flag is passed on to the grid.
     */
    private boolean recent = false;

    private ArrayList<String> list;
    MyListItem item;
    TouchImageView imgDisplay;
    /**
     * Temporary plain download target, descDir plus enc.dat; set by checkDownload and written by
     * DownloadFileAsync.
     */
    String srcPath;
    /**
     * Encrypted cached copy of the current item, inside the cache folder named after the item id;
     * set by checkDownload.
     */
    String savePath;
    FileCoder mFileCoder;

    private ProgressDialog mProgressDialog;

    private ProgressDialog mLoadDialog;
    /**
     * Decrypted copy of the current item under descDir, named after the item; this is the file
     * Picasso loads.
     */
    File openFile;

    SharedPreferences sp;

    /**
     * Deletes every entry under descDir, which holds the decrypted copies and the temporary
     * download. listFiles returns null when the folder is missing or unreadable, and then nothing
     * is done.
     */
    Runnable deleteRunnable = new Runnable() {

        @Override
        public void run() {
            File files[] = new File(CommonInfo.descDir).listFiles();
            if (files == null)
                return;
            for (File file : files) {
                file.delete();
            }
        }
    };

    /**
     * Message codes: 0 shows the loading dialog and makes sure a decrypted copy of the current
     * item exists, decrypting savePath on a worker thread if needed, then posts 1. 44 shows an
     * error dialog whose OK button closes the viewer. Any other code, in practice 1, loads
     * openFile into the current image view.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A worker that ends after the viewer has closed finds nothing left to show.
            if (isFinishing()) {
                return;
            }
            if (msg.what == 0) {
                mLoadDialog = new ProgressDialog(FullImageActivity.this);
                mLoadDialog.setMessage("Image Loading..");
                mLoadDialog.setCancelable(false);
                mLoadDialog.show();
                // An existing decrypted copy is reused, so revisiting an image skips decryption.
                openFile = new File(CommonInfo.descDir + item.getName());
                if (openFile.exists()) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // A failed decryption is only logged; message 1 is still sent and
                                // Picasso is still asked to load openFile.
                                mFileCoder.decrypt(new File(savePath), openFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mHandler.sendEmptyMessage(1);
                        }
                    }).start();
                }
            } else if (msg.what == 44) {
                AlertDialog.Builder errBuilder =  new AlertDialog.Builder(FullImageActivity.this);
                errBuilder.setMessage(getResources().getString(R.string.err_unknown));
                errBuilder.setIcon(android.R.drawable.ic_dialog_info);
                errBuilder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }});
                errBuilder.setCancelable(false);
                errBuilder.show();
            } else {
                // In recent mode, makeFullImageView posts message 1 directly without message 0, so
                // no loading dialog was created to dismiss.
                if (!recent)
                    mLoadDialog.dismiss();
                Picasso.with(FullImageActivity.this).load(openFile).fit()
                        .centerInside().into(imgDisplay);
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image_layout);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle(getResources().getString(R.string.viewer));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // The coder is keyed once per activity with the app's secure key. It is used both to
        // encrypt downloads into the cache and to decrypt them for display.
        mFileCoder = new FileCoder(CommonInfo.getSecureKey());

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);

        // get intent data
        getImageList();

        // getImageList has run just before this, so imagePaths is filled and, if the shared index
        // was -1, it now points at the requested item.
        viewFlipper.addView(makeFullImageView(ViewImagePosition.position));

        mGestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        try {
                            // Mostly vertical gestures are ignored; for example, a fling with 400
                            // px of vertical drift is rejected whatever its horizontal distance.
                            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                                return false;

                            // 오른쪽에서 왼쪽
                            if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                // The index is changed before next() or previous() run, because
                                // those build the page for the already updated index; at either
                                // end of the list the swipe is ignored.
                                if (ViewImagePosition.position < imagePaths
                                        .size() - 1) {
                                    ViewImagePosition.position++;
                                    Log.e("onFling", "좌 velocityX => "
                                            + velocityX);
                                    next();
                                }

                            } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                if (ViewImagePosition.position > 0) {
                                    ViewImagePosition.position--;
                                    Log.e("onFling", "우 velocityX => "
                                            + velocityX);
                                    previous();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning false leaves the fling unconsumed, so dispatchTouchEvent also
                        // passes it on to the views beneath.
                        return false;
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single action labelled with the upload string and the thumbnail icon; selecting
        // it opens the grid.
        menu.add(getResources().getString(R.string.upload))
                .setIcon(R.drawable.thumbnail).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item switches to the thumbnail grid with the image list, the current index
        // and the recent flag, then closes this viewer.
        Intent intent = new Intent(this, GridViewActivity.class);
        intent.putExtra("ListData", imagePaths);
        intent.putExtra("position", ViewImagePosition.position);
        if (recent) {
            intent.putExtra("Recent", true);
        }
        startActivity(intent);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the gesture detector first, so swipes are seen even over the
        // zoomable image; the event continues to the views unless the detector reports it handled.
        boolean handled = mGestureDetector.onTouchEvent(ev);
        if (handled) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // Dropping queued messages keeps message 0, 1 or 44 from running after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);

        // Cleanup runs on its own thread, so deleting the decrypted copies does not block the main
        // thread.
        Thread deleteThread = new Thread(deleteRunnable);
        deleteThread.start();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    // It will get image paths from intent
    public boolean getImageList() {
        // Only image entries are kept, and the index counts among them. For a list [document,
        // image A, image B] with B requested, imagePaths becomes [A, B] and the index becomes 1.
        // The requested item is matched by id when it has a non-empty id, otherwise by name. A
        // match is stored only while the shared index is -1, so the first match wins. Without a
        // list, the single MyListItem extra is shown at index 0. Returns whether any image was
        // found.
        ArrayList<MyListItem> itemList = (ArrayList<MyListItem>) getIntent().getSerializableExtra("ListData");
        MyListItem item = (MyListItem) getIntent().getSerializableExtra(
                "MyListItem");
        Intent intent = getIntent();
        recent = intent.getBooleanExtra("Recent", false);
        imagePaths = new ArrayList<MyListItem>();
        int position = 0;
        boolean hasOrgImage = false;
        if (itemList != null && itemList.size() > 0) {
            for (int i = 0; i < itemList.size(); i++) {
                if (AppUtils.isImage(itemList.get(i).getExtension())) {
                    imagePaths.add(itemList.get(i));
                    if (item.getId() != null && item.getId().length() > 0) {
                        if (itemList.get(i).getId().equals(item.getId())) {
                            if (ViewImagePosition.position == -1) {
                                ViewImagePosition.position = position;
                            }
                        }
                    } else {
                        if (itemList.get(i).getName().equals(item.getName())) {
                            if (ViewImagePosition.position == -1) {
                                ViewImagePosition.position = position;
                            }
                        }
                    }
                    position++;
                    hasOrgImage = true;
                }
            }
        } else {
            imagePaths.add(item);
            ViewImagePosition.position = 0;
        }
        return hasOrgImage;
    }

    public void next() {
        // The new page is built, and its load started, for the index the fling handler has already
        // updated; UtilsTest then moves the flipper to it.
        UtilsTest.movePageNext(this, viewFlipper,
                makeFullImageView(ViewImagePosition.position));
    }

    public void previous() {
        UtilsTest.movePagePrevious(this, viewFlipper,
                makeFullImageView(ViewImagePosition.position));
    }

    public RelativeLayout makeFullImageView(int position) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh page and repoints imgDisplay and item at it, so later handler
        // messages target the most recently built page.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.activity_full_image_view, null);
        // Normal Image
        imgDisplay = (TouchImageView) layout.findViewById(R.id.imgDisplay);
        item = imagePaths.get(position);
        // Recent items are decrypted straight from their own path on the calling thread, then
        // message 1 shows the result.
        if (recent) {
            openFile = new File(CommonInfo.descDir + item.getName());
            try {
                mFileCoder.decrypt(new File(item.getPath()), openFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessage(1);
        } else if (checkDownload()) {
            openFile = new File(CommonInfo.descDir + item.getName());
            if (openFile.exists()) {
                Picasso.with(this).load(openFile).fit().centerInside()
                        .into(imgDisplay);
            } else {
                mHandler.sendEmptyMessage(0);
            }
        } else {
            // Start download file!!
            startDownload();
        }

        return layout;
    }

    private boolean checkDownload() {
        boolean isCheck = false;
        // Builds the per-item cache folder from the user cache dir and the item id, then strips
        // all whitespace and colons from the whole path; for example, an id of "a b:1" gives a
        // folder named "ab1".
        String destination = CommonInfo.getUserCacheDir() + item.getId() + "/";
        String folder = destination.replaceAll("\\p{Space}", "");
        folder = folder.replaceAll(":", "");

        File f = new File(folder);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Besides the return value, this sets srcPath and savePath, which the download task and
        // the decrypt step read, so it has to run before startDownload.
        srcPath = CommonInfo.descDir + "enc.dat";
        savePath = folder + item.getName();
        File file = new File(savePath);
        // True only when the encrypted copy is already cached; the folder is created either way.
        if (file.exists()) {
            isCheck = true;
        }
        return isCheck;
    }

    private void startDownload() {
        AppUtils.isImage(item.getExtension());
        // The download URL is the server base, then the download path, with the item id appended
        // directly after it.
        String url = ServerConn.URL + ServerConn.downloadUrl;
        String id = item.getId();
        url += id;
        new DownloadFileAsync().execute(url);
    }

    public HttpResponse doDown(String tUrl) {
        DLog.d("jiran ~", tUrl);
        // Called from the download task's background thread, because execute blocks until the
        // server answers or a timeout hits.
        HttpGet getRequest = new HttpGet(tUrl);
        getRequest.setHeader("Connection", "Keep-Alive");
        HttpResponse httpResponse = null;

        try {
            HttpClient httpClient = HttpUtils.getClient().getHttpClient();
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute("http.cookie-store", HttpUtils.getCookie());
            // HTTP/1.1 with 60 s connect and read timeouts; the shared cookie store carries the
            // session cookies into the request.
            httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter("http.connection.timeout", 60000);
            httpClient.getParams().setParameter("http.socket.timeout", 60000);
            httpResponse = httpClient.execute(getRequest, httpContext);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ParseException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        // Null when one of the caught exceptions occurs; the caller then throws while reading the
        // status line and treats the download as failed.
        return httpResponse;
    }

    static class Position {
        int num;
    }

    @Override
    public void onBackPressed() {
        // Setting the flag keeps the next onRestart that reads it from starting PinActivity.
        CommonInfo.PINCODE_RELEASE = true;
        finish();
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        DLog.i("jiran ","onRestart");
        // The PIN screen opens only when the flag is unset and the user's use_pincde_ preference
        // is on. The flag is cleared afterwards, so each release skips exactly one check.
        if (!CommonInfo.PINCODE_RELEASE) {
            if (sp.getBoolean("use_pincde_" + CommonInfo.loginId, false)) {
                startActivity(new Intent(this, PinActivity.class));
            }
        }
        CommonInfo.PINCODE_RELEASE = false;
        super.onRestart();
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        /**
         * mFile is the temporary plain download at srcPath. complete turns false on any failure,
         * and onPostExecute uses it to choose between encrypting into the cache and showing the
         * error.
         */
        File mFile;
        boolean complete = true;

        /**
         * Before starting background thread Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(FullImageActivity.this);
            mProgressDialog.setMessage("Downloading file..");
            mProgressDialog.setProgressStyle(mProgressDialog.STYLE_HORIZONTAL);
            // Cancelling the dialog only sets isStop; the download loop checks it after each chunk
            // it writes.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            mProgressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isStop = true;
                        }
                    });
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count = 0;
            // The temporary file is created up front so mFile exists even if the request fails;
            // onPostExecute deletes it in that case.
            mFile = new File(srcPath);
            if (!mFile.exists()) {
                try {
                    mFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                HttpResponse httpResponse = doDown(f_url[0].toString());
                // A null response throws here, and the catch below marks the download failed.
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                DLog.i("DownloadFileAsync","httpResponse.getParams().toString() => " + httpResponse.getParams().toString());
                if (statusCode == 200) {
                    // Start file download
                    int lenghtOfFile = Integer.parseInt(item.getSize());
                    long total = 0;
                    InputStream input = httpResponse.getEntity().getContent();
                    // Write to file
                    OutputStream output = new FileOutputStream(srcPath);
                    byte data[] = new byte[1024];
                    while ((count = input.read(data)) != -1) {
                        // Progress is total * 100 divided by the expected size; for example, 512
                        // bytes read of a 2048-byte file publishes 25.
                        total += count;
                        // publishing the progress....
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        // writing data to file
                        output.write(data, 0, count);
                        // On cancel, the partial file is deleted on another thread and the loop
                        // stops; the short total then usually fails the size check below.
                        if (isStop) {
                            final File f = new File(srcPath);
                            if (f.exists()) {
                                Thread deleteThread = new Thread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                f.delete();
                                            }
                                        });
                                deleteThread.start();
                            }
                            break;
                        }
                    }
                    // The download is accepted when total lies within
                    // CommonInfo.FILE_SIZE_ERROR_RANGE of the expected size in either direction:
                    // with a range R, a 1000-byte file passes with anywhere from 1000 - R to 1000
                    // + R bytes.
                    DLog.i("DownloadFileAsync", "total => " + total + ",  lenghtOfFile => " + lenghtOfFile);
                    /* 다운로드 파일 사이즈 체크 */
                    if ((total < lenghtOfFile - CommonInfo.FILE_SIZE_ERROR_RANGE)
                            || (lenghtOfFile + CommonInfo.FILE_SIZE_ERROR_RANGE < total)) {
                        /* 실패 처리 오류 처리 필요*/
                        complete = false;
                    }
                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                } else if (statusCode == 404) {
                    /* 실패 처리 */
                    complete = false;
                    // Every non-200 status is turned into an exception, so all failure paths end
                    // in the same catch.
                    throw new Exception("");
                } else {
                    /* 실패 처리 */
                    complete = false;
                    throw new Exception("");
                }

            } catch (Exception e) {
                complete = false;
            }

            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));

        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Encryption runs on a separate thread. Failure deletes the temporary file, dismisses
            // the dialog and posts 44 for the error dialog. Success dismisses the dialog and posts
            // 0 to decrypt and show the image.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(complete) {
                            // The encrypted result goes to savePath, where checkDownload finds it
                            // on the next visit, so the item is not downloaded again.
                            mFileCoder.encrypt(mFile, new File(savePath));
                        } else {
                            mFile.delete();
                            mProgressDialog.dismiss();
                            mHandler.sendEmptyMessage(44);
                            return;
                        }
                    } catch (Exception e) {
                        DLog.e("jiran",e.toString());
                        e.printStackTrace();
                    }
                    mProgressDialog.setProgress(99);
                    mProgressDialog.dismiss();
                    // A cancelled download does not go on to decrypt and show the image.
                    if (!isStop) {
                        mHandler.sendEmptyMessage(0);
                    }
                    isStop = false;
                }
            });

            thread.start();
        }

    }

    /**
     * Shared by the cancel listener, the download loop and the post-execute thread to signal that
     * the user cancelled.
     */
    boolean isStop = false;

}

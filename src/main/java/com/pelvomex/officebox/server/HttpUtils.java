/*
 * Sends the app's listing requests through one shared asynchronous HTTP client and turns each JSON
 * reply into list items, which it hands to a new fragment in the content frame. Each public list
 * method follows the same order. It stores the refresh icon and shows the shared progress bar,
 * then sends the request. In the reply callback it parses the JSON, replaces the fragment and
 * hides the progress bar, usually 400 ms later. The constructor builds the static client, its
 * persistent cookie store, the user agent and the device headers, so the static getters return
 * null until an instance exists. Replies also write shared static state: permission flags, the
 * desktop and storage lists, and a map from image file names to ids in the default preferences.
 */
package com.pelvomex.officebox.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DesktopInfo;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.StorageInfo;
import com.pelvomex.officebox.data.DesktopItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.data.StorageItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.fragment.DesktopFragment;
import com.pelvomex.officebox.fragment.FolderFragment;
import com.pelvomex.officebox.fragment.FragManger;
import com.pelvomex.officebox.fragment.LinksFragment;
import com.pelvomex.officebox.fragment.SearchFragment;
import com.pelvomex.officebox.fragment.StorageFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All instances share the static client and cookie store, and each constructor call replaces both.
 * Instance fields hold the context, the preferences editor, and the refresh icon and node of the
 * latest call, so callbacks see the values of whichever request was sent most recently.
 */
public class HttpUtils {
    /**
     * Every request method sends through this client. It is null until the first constructor runs.
     * Each later construction replaces it with a new one, so headers added to the old client
     * through addHeader do not carry over.
     */
    public static  AsyncHttpClient mAsyncHttpClient;
    /**
     * Cookie store attached to the client in the constructor. It persists cookies through the
     * context's storage, so a session cookie set by one reply goes out with later requests,
     * including requests sent after the app restarts.
     */
    public static PersistentCookieStore myCookieStore;
    /**
     * The context's default shared preferences, plus one editor opened from them in the
     * constructor. The folder listing reuses that single editor to record image files, committing
     * after each entry.
     */
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    Context mContext;
    /**
     * Every request method overwrites this field with its icon argument. Callbacks read the field
     * only when their reply arrives, so each one passes on the icon of the most recent call rather
     * than the icon captured at send time.
     */
    ImageView ivRefresh;
    /**
     * URL-encoded node of the latest switchFolderFragment call. switchSearchFragment hands this
     * field to SearchFragment, so it holds whatever folder was listed last, or null if no folder
     * has been listed on this instance.
     */
    String encodedNode;

    /**
     * Returns the store created by the most recent constructor, or null if no HttpUtils has been
     * built yet.
     */
    public static PersistentCookieStore getCookie() {
        return myCookieStore;
    }

    /**
     * Same static client the request methods use. Callers outside this class share its headers,
     * cookies and timeout.
     */
    public static AsyncHttpClient getClient() {
        return mAsyncHttpClient;
    }

    /**
     * loopj holds a response handler only weakly while its answer waits for the main thread, so a
     * garbage collection could drop the answer: the latest handlers are kept here until then.
     */
    public static class Client extends AsyncHttpClient {
        /**
         * Synchronized because requests can be sent from more than one thread, and LinkedList
         * alone would not survive concurrent add and remove.
         */
        private static final List<ResponseHandlerInterface> sRecentHandlers = Collections.synchronizedList(new LinkedList<ResponseHandlerInterface>());

        @Override
        protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                            String contentType, ResponseHandlerInterface responseHandler, Context context) {
            sRecentHandlers.add(responseHandler);
            // The size check runs after the add. For example, the 65th add brings the size to 65,
            // and removing index 0 drops the oldest handler, bringing it back to 64. At most the
            // 64 most recent handlers are pinned this way.
            if (sRecentHandlers.size() > 64)
                sRecentHandlers.remove(0);
            return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
        }
    }

    /**
     * The header goes on the static client, so it is sent with every later request from any
     * instance, until the next constructor replaces the client.
     */
    public void addHeader(String key, String value) {
        mAsyncHttpClient.addHeader(key, value);
    }

    /**
     * The order matters here. mContext is stored first because buildAgentHeader reads it through
     * the package manager. The cookie store is attached before any request can go out. The
     * preferences and editor are set last and are used only by reply callbacks.
     */
    public HttpUtils(Context ctx) {
        this.mContext = ctx;
        mAsyncHttpClient = new Client();
        // Sets the HTTPS socket factory on the new client, so https URLs built from ServerConn go
        // through it.
        mAsyncHttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        // A new store backed by the given context. It replaces the static store that any earlier
        // instance set.
        myCookieStore = new PersistentCookieStore(ctx);
        mAsyncHttpClient.setCookieStore(myCookieStore);

        mAsyncHttpClient.setUserAgent(buildAgentHeader());
        // 30 * 1000 ms is a 30 second limit for each request. A request that times out reaches
        // onFailure, which shows the network error toast.
        mAsyncHttpClient.setTimeout(30 * 1000);

        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        ed = sp.edit();

        try {
            // Flags 0 ask only for basic package data, enough for versionName. Any exception in
            // this block is only printed. Headers added before the failing step stay on the
            // client, and later ones are skipped.
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String versionString = pinfo.versionName;

            String deviceID = AppUtils.getDevicesUUID(ctx);
            // This header uses the prefix DirectBox before the version name. The user agent builds
            // its own product string separately in buildAgentHeader.
            String app_version = "DirectBox " + versionString;
            String device_name = android.os.Build.MODEL;
            // Build.VERSION.SDK is the API level as a string, so the header reads "Android"
            // followed by that level number.
            String os_version = "Android " + android.os.Build.VERSION.SDK;
            DLog.d("jiran header", deviceID + "   " + app_version + "    " + device_name + "   " + os_version);

            // These four headers go on every request sent by this client. The device id comes from
            // AppUtils.getDevicesUUID for this context.
            mAsyncHttpClient.addHeader("device_id", deviceID);
            mAsyncHttpClient.addHeader("app_version", app_version);
            mAsyncHttpClient.addHeader("device_name", device_name);
            mAsyncHttpClient.addHeader("os_version", os_version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * build a custom UserAgent header for the app
     */
    private String buildAgentHeader() {
        String release = "";
        String device = "";
        String incremental = "";
        String versionName = "";
        try {
            // Only NameNotFoundException is caught here. A missing package leaves versionName as
            // an empty string, and building the header continues.
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the version lookup failed, this yields "OfficeBox " with a trailing space, and the
        // same prefix is used in both return paths below.
        String product = "OfficeBox " + versionName;

        try {
            device = android.os.Build.MODEL;
            release = android.os.Build.VERSION.RELEASE; // 운영체제 버전
            incremental = android.os.Build.VERSION.INCREMENTAL;
            String os = "Android";

            StringBuilder sb = new StringBuilder();
            // Builds "OfficeBox <version> (<release>; Build/<incremental>; Device/<model>;
            // Android)", with the release, build increment and model read from android.os.Build.
            sb.append(product)
                    .append(" ").append("(").append(release).append("; ").append("Build")
                    .append("/").append(incremental).append("; ").append("Device")
                    .append("/").append(device).append("; ").append(os)
                    .append(")");
            return sb.toString();
        } catch (Exception e) {
            // Used only when reading the Build fields or appending throws. It keeps the product
            // name and puts the fixed tag from this line in the parentheses.
            StringBuilder sb = new StringBuilder();
            sb.append(product).append(" ").append("(").append("JJT").append(")");
            return sb.toString();
        }
    }

    /**
     * Lists one folder node. It posts sort and list-count parameters to listUrl plus the encoded
     * node, builds file and folder items, and replaces the content frame with a FolderFragment.
     * With reset 0 the frame is replaced without a back-stack entry. With reset 1 it is pushed
     * with slide animations onto the back stack. Any other reset value parses the reply but opens
     * no fragment. The method returns true as soon as the request is queued, before any reply.
     */
    public boolean switchFolderFragment(final String reqNode, final FragmentManager fm, final int reset, ImageView ivRefresh, final FrameLayout layout, final ProgressBar prg, final String title) {
        this.ivRefresh = ivRefresh;

        try
        {
            // For example, a node "a b/c" becomes "a+b%2Fc", which can be appended as the last URL
            // segment. UTF-8 is always supported, so the catch is not expected to run. If it did,
            // the field would keep its previous value.
            encodedNode = URLEncoder.encode(reqNode, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // The callback keeps this call's node, even when a later call has changed the field.
        final String encodedNode = this.encodedNode;

        // SHOW WAITTING TIC
        showProgress(this.ivRefresh, layout, prg);

        // A new list for each call, filled only inside the callback and then handed to the
        // fragment, so two folder fragments never share one list.
        final ArrayList<MyListItem> lists = new ArrayList<MyListItem>();

        RequestParams params = new RequestParams();
        // The sort string and list limit come from shared app state at send time. A later change
        // in sort order does not affect a request already sent.
        params.put("sort", AppUtils.getNetworkSortStr());
        params.put("listcount", LoginUser.LIST_LIMIT_COUNT);

        mAsyncHttpClient.post(ServerConn.URL + ServerConn.listUrl + encodedNode, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jobj) {
                try {
                    DLog.d("jiran switchFolderFragment", jobj.toString());

                    // getBoolean throws JSONException when "success" is missing. The catch below
                    // turns that into the network error toast and an immediate dismiss, with no
                    // fragment change.
                    if (jobj.getBoolean("success")) {
                        // These global permission flags change only when success is true. If any
                        // of the four keys is missing, the parse stops through JSONException
                        // before any item is built.
                        LoginUser.UPLOAD = jobj.getBoolean("upload");
                        LoginUser.DOWNLOAD = jobj.getBoolean("download");
                        LoginUser.CREATE = jobj.getBoolean("create");
                        LoginUser.LINK = jobj.getBoolean("link");

                        // When total is 0, both arrays are skipped and the fragment opens with an
                        // empty list. getInt throws if total is missing or not a number.
                        if (jobj.getInt("total") != 0) {
                            // sortType 1 lists files before folders, and any other value lists
                            // folders first. The two branches build identical items and differ
                            // only in this order, so a change to item fields must be made in both.
                            if( LoginUser.sortType == 1 ) {
                                JSONArray files = jobj.getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject c = files.getJSONObject(i);
                                    MyListItem item = new MyListItem();
                                    // Type 1 marks a file and type 0 a folder in every list this
                                    // class builds. Files take the server id, while folders use
                                    // their node for both id and node.
                                    item.setType(1);
                                    // Each item records the encoded node of the folder it came
                                    // from, the same value handed to the FolderFragment.
                                    item.setCurrentNode(encodedNode);
                                    item.setId(JSONData.getString(c, "id"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setFregInfo(JSONData.getString(c, "reginfo"));
                                    item.setCreator(JSONData.getString(c, "creator"));
                                    // The JSON key is read as spelled here, "extention".
                                    // Correcting the spelling in this code would read a different
                                    // key.
                                    item.setExtension(JSONData.getString(c, "extention"));
                                    item.setThumbnail(JSONData.getBoolean(c, "thumbnail"));
                                    item.setLink(JSONData.getBoolean(c, "link"));
                                    item.setSizeDP(JSONData.getString(c, "sizetext"));
                                    item.setSize(JSONData.getString(c, "size"));
                                    item.setAuthor(JSONData.getString(c, "author"));

                                    lists.add(item);

                                    // For image extensions, the file name maps to its id in the
                                    // default preferences. A file with the same name in another
                                    // folder overwrites the entry. commit writes synchronously for
                                    // each image.
                                    if (AppUtils.isImage(item.getExtension())) {
                                        ed.putString(JSONData.getString(c, "name"), JSONData.getString(c, "id"));
                                        ed.commit();
                                    }

                                }

                                JSONArray folders = jobj.getJSONArray("folders");
                                for (int i = 0; i < folders.length(); i++) {
                                    JSONObject c = folders.getJSONObject(i);
                                    MyListItem item = new MyListItem();
                                    item.setType(0);
                                    item.setCurrentNode(encodedNode);
                                    // Folders get the fixed extension "folder" and never a
                                    // thumbnail. They carry reginfo through setDregInfo, where
                                    // files use setFregInfo.
                                    item.setExtension("folder");
                                    item.setId(JSONData.getString(c, "node"));
                                    item.setNode(JSONData.getString(c, "node"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setDregInfo(JSONData.getString(c, "reginfo"));
                                    item.setLink(JSONData.getBoolean(c, "link"));
                                    item.setCreator(JSONData.getString(c, "creator"));
                                    item.setThumbnail(false);
                                    lists.add(item);
                                }

                            } else {
                                JSONArray folders = jobj.getJSONArray("folders");
                                for (int i = 0; i < folders.length(); i++) {
                                    JSONObject c = folders.getJSONObject(i);
                                    MyListItem item = new MyListItem();
                                    item.setType(0);
                                    item.setCurrentNode(encodedNode);
                                    item.setExtension("folder");
                                    item.setId(JSONData.getString(c, "node"));
                                    item.setNode(JSONData.getString(c, "node"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setDregInfo(JSONData.getString(c, "reginfo"));
                                    item.setLink(JSONData.getBoolean(c, "link"));
                                    item.setCreator(JSONData.getString(c, "creator"));
                                    item.setThumbnail(false);
                                    lists.add(item);
                                }

                                JSONArray files = jobj.getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject c = files.getJSONObject(i);
                                    MyListItem item = new MyListItem();
                                    item.setType(1);
                                    item.setCurrentNode(encodedNode);
                                    item.setId(JSONData.getString(c, "id"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setFregInfo(JSONData.getString(c, "reginfo"));
                                    item.setCreator(JSONData.getString(c, "creator"));
                                    item.setExtension(JSONData.getString(c, "extention"));
                                    item.setThumbnail(JSONData.getBoolean(c, "thumbnail"));
                                    item.setLink(JSONData.getBoolean(c, "link"));
                                    item.setSizeDP(JSONData.getString(c, "sizetext"));
                                    item.setSize(JSONData.getString(c, "size"));
                                    item.setAuthor(JSONData.getString(c, "author"));

                                    lists.add(item);

                                    if (AppUtils.isImage(item.getExtension())) {
                                        ed.putString(JSONData.getString(c, "name"), JSONData.getString(c, "id"));
                                        ed.commit();
                                    }
                                }
                            }
                        }

                        // Reset 0 swaps the frame in place with commit(). Back navigation then
                        // skips this folder, because no back-stack entry is added.
                        if (reset == 0) {
                            // The short breadcrumb title holds the raw, unencoded node, while the
                            // fragment gets the encoded one and the reply's isLast value.
                            fm.beginTransaction()
                                    .setBreadCrumbShortTitle(reqNode)
                                    .replace(R.id.content_frame, new FolderFragment(lists, encodedNode, HttpUtils.this.ivRefresh, title, JSONData.getBoolean(jobj, "isLast", true)))
                                    .commit();

                        } else if (reset == 1) {
                            // Reset 1 takes the breadcrumb title from the reply's "name" and the
                            // short title from the raw node. addToBackStack lets Back return to
                            // the previous folder. commitAllowingStateLoss still commits when the
                            // activity state has already been saved.
                            DLog.e("jiran jobj.getString", JSONData.getString(jobj, "name") + "  " + reqNode);
                            fm.beginTransaction()
                                    .setBreadCrumbTitle(JSONData.getString(jobj, "name"))
                                    .setBreadCrumbShortTitle(reqNode)
                                    .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                                    .replace(R.id.content_frame, new FolderFragment(lists, encodedNode, HttpUtils.this.ivRefresh, title, JSONData.getBoolean(jobj, "isLast", true)))
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }

                    } else {
                        // The isNull check runs first, so a reply without result_code falls
                        // through to the toast. Code "01" calls AppUtils.logout with the reply's
                        // "all" text.
                        if (!jobj.isNull("result_code") && JSONData.getString(jobj, "result_code").equals("01")) {
                            AppUtils. logout(mContext, jobj.getString("all"));
                        } else {
                            Toast.makeText(mContext, JSONData.getString(jobj, "all"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // new Handler() binds to the looper of the thread running this callback. The
                    // progress bar and hidden layout therefore stay up for 400 ms after the
                    // fragment transaction is queued, and are hidden on that same thread.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                                }
                            }, 400);

                } catch (JSONException e) {
                    // Items parsed before the failure are dropped, because no transaction runs on
                    // this path. The progress bar is hidden at once, without the 400 ms delay.
                    DLog.e("jiran  ", e.toString());
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                }
                super.onSuccess(jobj);
            }

            @Override
            public void onFailure(Throwable e) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                super.onFailure(e);
            }

        });
        return true;
    }

    /**
     * Fetches the link list with a GET to linkListUrl and builds items that carry a path. The
     * frame is replaced with a LinksFragment without a back-stack entry whenever the reply parses,
     * even when success is false. In that case the fragment receives an empty list.
     */
    public boolean switchLinkFragment(final FragmentManager fm, ImageView ivRefresh, final FrameLayout layout, final ProgressBar prg) {
        this.ivRefresh = ivRefresh;

        showProgress(this.ivRefresh, layout, prg);
        final ArrayList<MyListItem> lists = new ArrayList<MyListItem>();

        mAsyncHttpClient.get(ServerConn.URL + ServerConn.linkListUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jobj) {
                try {
                    DLog.d("jiran switchLinkFragment", jobj.toString());

                    if (jobj.getBoolean("success")) {
                        // Both arrays are optional here. A key that is missing or JSON null is
                        // skipped instead of throwing, unlike the folder listing.
                        if (!jobj.isNull("folders")) {
                            JSONArray folders = jobj.getJSONArray("folders");

                            for (int i = 0; i < folders.length(); i++) {
                                JSONObject c = folders.getJSONObject(i);

                                MyListItem item = new MyListItem();
                                item.setType(0);
                                item.setExtension("folder");
                                // Link folders use their node as both id and node, and keep the
                                // server path. They get no reginfo, creator or link flag.
                                item.setId(JSONData.getString(c, "node"));
                                item.setNode(JSONData.getString(c, "node"));
                                item.setPath(JSONData.getString(c, "path"));
                                item.setName(JSONData.getString(c, "name"));
                                item.setDate(JSONData.getString(c, "datetime"));
                                lists.add(item);
                            }
                        }

                        if (!jobj.isNull("files")) {
                            JSONArray files = jobj.getJSONArray("files");

                            for (int i = 0; i < files.length(); i++) {
                                JSONObject c = files.getJSONObject(i);
                                MyListItem item = new MyListItem();
                                item.setType(1);
                                item.setId(JSONData.getString(c, "id"));
                                item.setName(JSONData.getString(c, "name"));
                                item.setDate(JSONData.getString(c, "datetime"));
                                item.setPath(JSONData.getString(c, "path"));
                                // This reply gives no extension field, so it is cut from the name
                                // and the size text is computed locally. For example, "report.pdf"
                                // with size "2048" gives "pdf" and "2KB".
                                item.setExtension(getExtension(JSONData.getString(c, "name")));
                                item.setSizeDP(sizeConverter(JSONData.getString(c, "size")));
                                item.setSize(JSONData.getString(c, "size"));
                                lists.add(item);
                            }
                        }

                        // The toast appears only when both keys are missing or null. Two empty
                        // arrays give no toast and open an empty list.
                        if (jobj.isNull("folders") && jobj.isNull("files")) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_nolink), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!jobj.isNull("result_code") && JSONData.getString(jobj, "result_code").equals("01")) {
                            AppUtils.logout(mContext, jobj.getString("all"));
                        } else {
                            Toast.makeText(mContext, JSONData.getString(jobj, "all"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Runs for success and failure alike, so a failed reply still replaces the
                    // frame, with an empty LinksFragment.
                    fm.beginTransaction()
                            .setBreadCrumbShortTitle("Links")
                            .replace(R.id.content_frame, new LinksFragment(lists, HttpUtils.this.ivRefresh))
                            .commit();

                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                                }
                            }, 400);

                } catch (JSONException e) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                }
                super.onSuccess(jobj);
            }

            @Override
            public void onFailure(Throwable e) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                super.onFailure(e);
            }

        });

        return true;
    }

    /**
     * Searches with a POST of keyword, sort and list count. The URL suffix follows the fragment
     * being viewed. Results are built in the same file/folder order rule as folder listing, and a
     * SearchFragment is pushed onto the back stack whenever the reply parses.
     */
    public boolean switchSearchFragment(final String keyword, final FragmentManager fm, ImageView ivRefresh, final FrameLayout layout, final ProgressBar prg, final String title) {
        this.ivRefresh = ivRefresh;

        // SHOW WAITTING TICK
        showProgress(this.ivRefresh, layout, prg);

        RequestParams params = new RequestParams();
        params.put("keyword", keyword);
        params.put("sort", AppUtils.getNetworkSortStr());
        params.put("listcount", LoginUser.LIST_LIMIT_COUNT);
        final ArrayList<MyListItem> lists = new ArrayList<>();

        String searchUrl = ServerConn.URL + ServerConn.searchUrl;
        // FOLDER maps to "/my", SHARED to "/share" and GUEST to "/guest". Any other viewing
        // fragment also gets "/my".
        if(LoginUser.VIEWING_FRAGMENT == MainActivity.FOLDER) {
            searchUrl += "/my";
        }else if(LoginUser.VIEWING_FRAGMENT == MainActivity.SHARED) {
            searchUrl += "/share";
        }else if(LoginUser.VIEWING_FRAGMENT == MainActivity.GUEST){
            searchUrl += "/guest";
        }else{
            searchUrl += "/my";
        }

        mAsyncHttpClient.post(searchUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jobj) {
                try {
                    // These flags are read through JSONData before the success check, so they
                    // update even on a failed search. UPLOAD is not changed by a search.
                    LoginUser.DOWNLOAD = JSONData.getBoolean(jobj, "download");
                    LoginUser.CREATE = JSONData.getBoolean(jobj, "create");
                    LoginUser.LINK = JSONData.getBoolean(jobj, "link");

                    if (JSONData.getBoolean(jobj, "success")) {
                        // A total of 0 shows the no-results toast. The empty list still goes to
                        // the SearchFragment opened below.
                        if (jobj.getInt("total") != 0) {
                            if( LoginUser.sortType == 1 ) {
                                // When sortType is 1 files come first, otherwise folders come
                                // first. Search items carry fewer fields than folder items: no
                                // current node, creator, link flag or author, and search folders
                                // get no id.
                                JSONArray files = jobj.getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject c = files.getJSONObject(i);
                                    MyListItem item = new MyListItem();
                                    item.setType(1);
                                    item.setId(JSONData.getString(c, "id"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setFregInfo(JSONData.getString(c, "reginfo"));
                                    item.setExtension(JSONData.getString(c, "extention"));
                                    item.setThumbnail(JSONData.getBoolean(c, "thumbnail"));
                                    item.setSizeDP(JSONData.getString(c, "sizetext"));
                                    item.setSize(JSONData.getString(c, "size"));

                                    lists.add(item);
                                }

                                JSONArray folders = jobj.getJSONArray("folders");
                                for (int i = 0; i < folders.length(); i++) {
                                    JSONObject c = folders.getJSONObject(i);

                                    MyListItem item = new MyListItem();
                                    item.setType(0);
                                    item.setExtension("folder");
                                    item.setNode(JSONData.getString(c, "node"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setDregInfo(JSONData.getString(c, "reginfo"));
                                    item.setThumbnail(false);
                                    lists.add(item);
                                }
                            } else {
                                JSONArray folders = jobj.getJSONArray("folders");

                                for (int i = 0; i < folders.length(); i++) {
                                    JSONObject c = folders.getJSONObject(i);

                                    MyListItem item = new MyListItem();
                                    item.setType(0);
                                    item.setExtension("folder");
                                    item.setNode(JSONData.getString(c, "node"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setDregInfo(JSONData.getString(c, "reginfo"));
                                    item.setThumbnail(false);
                                    lists.add(item);
                                }

                                JSONArray files = jobj.getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject c = files.getJSONObject(i);
                                    MyListItem item = new MyListItem();
                                    item.setType(1);
                                    item.setId(JSONData.getString(c, "id"));
                                    item.setName(JSONData.getString(c, "name"));
                                    item.setDate(JSONData.getString(c, "datetime"));
                                    item.setFregInfo(JSONData.getString(c, "reginfo"));
                                    item.setExtension(JSONData.getString(c, "extention"));
                                    item.setThumbnail(JSONData.getBoolean(c, "thumbnail"));
                                    item.setSizeDP(JSONData.getString(c, "sizetext"));
                                    item.setSize(JSONData.getString(c, "size"));

                                    lists.add(item);
                                }
                            }

                        } else {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_nosearch), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Code "01" logs out with the reply's "all" text. Any other code shows
                        // that text as a toast, and the search fragment still opens below.
                        if (JSONData.getString(jobj, "result_code").equals("01")) {
                            AppUtils.logout(mContext, jobj.getString("all"));
                        } else {
                            Toast.makeText(mContext, JSONData.getString(jobj, "all"), Toast.LENGTH_SHORT).show();
                        }

                    }

                    // The breadcrumb title is the localized search string. The fragment receives
                    // the node from the last folder listing and the keyword, and slides in as a
                    // new back-stack entry.
                    fm.beginTransaction()
                            .setBreadCrumbTitle(mContext.getResources().getString(R.string.search))
                            .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                            .replace(R.id.content_frame, new SearchFragment(lists, encodedNode, HttpUtils.this.ivRefresh, title, keyword))
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                                }
                            }, 400);

                } catch (JSONException e) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                }
                super.onSuccess(jobj);
            }

            @Override
            public void onFailure(Throwable e) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                super.onFailure(e);
            }

        });
        return true;
    }

    /**
     * Loads the desktop overview with a GET to desktopListUrl. It builds one DesktopItem per
     * machine, then optional Cool Box and Mail Box entries, and publishes the list in
     * DesktopInfo.DESKTOP_LIST. It then replaces the frame with a top-level DesktopFragment
     * without a back-stack entry.
     */
    public boolean getDesktopList(final FragmentManager fm, ImageView ivRefresh, final FrameLayout layout, final ProgressBar prg, final String title) {
        this.ivRefresh = ivRefresh;
        showProgress(this.ivRefresh, layout, prg);
        DLog.e("jiran ServerConn.URL + ServerConn.desktopListUrl", ServerConn.URL + ServerConn.desktopListUrl);
        mAsyncHttpClient.get(ServerConn.URL + ServerConn.desktopListUrl,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jobj) {
                        try {
                            ArrayList<DesktopItem> list = new ArrayList<DesktopItem>();
                            // Stays empty when success is false, and is passed to the fragment
                            // like that.
                            String autoUpload = "";

                            if (JSONData.getBoolean(jobj, "success")) {
                                autoUpload = JSONData.getString(jobj, "autoupload");

                                boolean isArray = false;
                                JSONArray jsonArray = null;

                                // getJSONArray throws when "content" is missing or not an array.
                                // isArray then stays false, and no machine items are added. The
                                // Cool Box and Mail Box entries are still checked.
                                try {
                                    jsonArray = jobj.getJSONArray("content");
                                    isArray = true;
                                } catch (Exception e) {
                                }

                                if (isArray) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject c = jsonArray.getJSONObject(i);
                                        DesktopItem item = new DesktopItem();
                                        item.setName(JSONData.getString(c, "name"));
                                        item.setSocketId(JSONData.getString(c, "socketid"));
                                        item.setUserId(JSONData.getString(c, "userid"));
                                        item.setStatus(JSONData.getString(c, "status"));

                                        ArrayList<String> driveList = new ArrayList<String>();

                                        // Drives are read only when status is exactly "on", and
                                        // other machines get an empty drive list. c.getString and
                                        // getJSONArray throw on a missing key, which the outer
                                        // catch turns into the network error toast.
                                        if (c.getString("status").equals("on")) {
                                            JSONArray jsonArray_driveList = c.getJSONArray("drives");
                                            for (int j = 0; j < jsonArray_driveList.length(); j++) {
                                                // Each drive entry is stored through toString, so a
                                                // non-string entry becomes its JSON text.
                                                driveList.add(jsonArray_driveList.get(j).toString());
                                            }
                                        }

                                        item.setDriveList(driveList);
                                        list.add(item);
                                    }
                                }

                                // Cool Box
                                if (!jobj.isNull("coolBox") && !jobj.getString("coolBox").equals("")) {
                                    LoginUser.COOLBOX = JSONData.getString(jobj, "coolBox");

                                    DesktopItem item_CB = new DesktopItem();
                                    item_CB.setName("Cool Box");
                                    item_CB.setSocketId(JSONData.getString(jobj, "coolBox"));
                                    item_CB.setUserId("");
                                    item_CB.setStatus("");

                                    list.add(item_CB);
                                }

                                // Mail Box
                                if (!jobj.isNull("mailBox") && !jobj.getString("mailBox").equals("")) {
                                    LoginUser.MAILBOX = JSONData.getString(jobj, "mailBox");

                                    DesktopItem item_MB = new DesktopItem();
                                    item_MB.setName("Mail Box");
                                    item_MB.setSocketId(JSONData.getString(jobj, "mailBox"));
                                    item_MB.setUserId("");
                                    item_MB.setStatus("");

                                    list.add(item_MB);
                                }

                            } else {
                                if (!jobj.isNull("result_code") && JSONData.getString(jobj, "result_code").equals("01")) {
                                    AppUtils.logout(mContext, jobj.getString("all"));
                                } else {
                                    Toast.makeText(mContext, JSONData.getString(jobj, "all"), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Assigned on both branches, so a failed reply replaces the shared
                            // list with an empty one.
                            DesktopInfo.DESKTOP_LIST = list;

                            // The top level passes a null list, a null path and 0, where
                            // getDriveList passes its items, the requested path and 2.
                            fm.beginTransaction()
                                    .setBreadCrumbShortTitle("")
                                    .replace(R.id.content_frame, new DesktopFragment(HttpUtils.this.ivRefresh, null, null, 0, autoUpload, title))
                                    .commit();

                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                                        }
                                    }, 400);

                        } catch (Exception e) {
                            // Catches every exception, including missing status or drives keys. No
                            // fragment is opened, and DESKTOP_LIST keeps its old value if the
                            // failure came before the assignment.
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                            dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        }
                        super.onSuccess(jobj);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        DLog.e("jiran 디탑1", e.toString());

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                        dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        super.onFailure(e);
                    }
                });
        return true;
    }

    /**
     * Loads the storage list with a GET to storageListUrl and builds one StorageItem per entry,
     * including its full name. Only on success does it publish StorageInfo.STORAGE_LIST and
     * replace the frame with a top-level StorageFragment. Unlike the desktop list, no extra boxes
     * are appended.
     */
    public boolean getStorageList(final FragmentManager fm, ImageView ivRefresh, final FrameLayout layout, final ProgressBar prg) {
        this.ivRefresh = ivRefresh;
        showProgress(this.ivRefresh, layout, prg);
        DLog.e("jiran ServerConn.URL + ServerConn.storageListUrl", ServerConn.URL + ServerConn.storageListUrl + "?reqtype=1");

        mAsyncHttpClient.get(ServerConn.URL + ServerConn.storageListUrl,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jobj) {
                        try {
                            DLog.d("jiran getStorageList", jobj.toString());

                            ArrayList<StorageItem> list = new ArrayList<StorageItem>();

                            if (JSONData.getBoolean(jobj, "success")) {
                                String autoUpload = JSONData.getString(jobj, "autoupload");
                                boolean isArray = false;
                                JSONArray jsonArray = null;

                                try {
                                    // A missing or non-array "content" leaves isArray false, so an
                                    // empty list is published and opened.
                                    jsonArray = jobj.getJSONArray("content");
                                    isArray = true;
                                } catch (Exception e) {
                                }

                                if (isArray) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject c = jsonArray.getJSONObject(i);
                                        StorageItem item = new StorageItem();
                                        item.setName(JSONData.getString(c, "name"));
                                        item.setSocketId(JSONData.getString(c, "socketid"));
                                        item.setUserId(JSONData.getString(c, "userid"));
                                        item.setStatus(JSONData.getString(c, "status"));
                                        item.setFullName(JSONData.getString(c, "fullname"));

                                        list.add(item);
                                    }
                                }

                                // Set only when success is true. A failed reply leaves the
                                // previous shared list in place.
                                StorageInfo.STORAGE_LIST = list;

                                fm.beginTransaction()
                                        .setBreadCrumbShortTitle("")
                                        .replace(R.id.content_frame, new StorageFragment(HttpUtils.this.ivRefresh, null, null, 0, autoUpload))
                                        .commit();

                            } else {
                                if (!jobj.isNull("result_code") && JSONData.getString(jobj, "result_code").equals("01")) {
                                    AppUtils.logout(mContext, jobj.getString("all"));
                                } else {
                                    Toast.makeText(mContext, JSONData.getString(jobj, "all"), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Runs after both branches, so the bar hides 400 ms later whether or
                            // not a fragment opened.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                                        }
                                    }, 400);

                        } catch (Exception e) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                            dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        }
                        super.onSuccess(jobj);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        DLog.e("jiran 디탑1", e.toString());
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                        dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        super.onFailure(e);
                    }
                });
        return true;
    }

    /**
     * Lists one folder on a desktop machine. It sends reqtype=2, the socket id of
     * DesktopInfo.DESKTOP_ITEM and the encoded path to desktopListUrl, builds folders then files,
     * and pushes a DesktopFragment onto the back stack with slide animations.
     */
    public boolean getDriveList(final String reqPath, final String reqPathName, final FragmentManager fm, ImageView ivRefresh, final FrameLayout layout, final ProgressBar prg, final String title) {
        this.ivRefresh = ivRefresh;
        showProgress(this.ivRefresh, layout, prg);

        String encPath = null;
        try {
            // For example, "C:\Docs" becomes "C%3A%5CDocs", so it can sit in the query string.
            encPath = URLEncoder.encode(reqPath, "utf-8");
        } catch (UnsupportedEncodingException e) {

        }

        final ArrayList<MyListItem> lists = new ArrayList<MyListItem>();

        // DesktopInfo.DESKTOP_ITEM must be set before this call. Its socket id is read here, on
        // the calling thread, before the request is sent.
        mAsyncHttpClient.get(ServerConn.URL + ServerConn.desktopListUrl + "?reqtype=2&socketid=" + DesktopInfo.DESKTOP_ITEM.getSocketId() + "&path=" + encPath,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jobj) {
                        try {
                            if (jobj.getBoolean("success")) {
                                // getJSONObject throws when "content" is missing, and the outer
                                // catch then shows the network error toast with no fragment
                                // change.
                                JSONObject c = jobj.getJSONObject("content");
                                String autoUpload = JSONData.getString(jobj, "autoupload");
                                // Both arrays are read before either loop. A missing "files" key
                                // therefore stops parsing before any folder is added. A size that
                                // fails to parse stops the loops mid-way. Either way this catch is
                                // silent, and the fragment opens with the items added so far.
                                try {
                                    JSONArray dirs = null;
                                    JSONArray files = null;
                                    dirs = c.getJSONArray("dirs");
                                    files = c.getJSONArray("files");

                                    if (dirs.length() > 0) {
                                        for (int i = 0; i < dirs.length(); i++) {
                                            JSONObject d = dirs.getJSONObject(i);

                                            MyListItem item = new MyListItem();
                                            item.setType(0);
                                            // The full path serves as both id and node, and the
                                            // date comes from mtime. Folders also get a size text
                                            // through sizeConverter.
                                            item.setId(JSONData.getString(d, "fullname"));
                                            item.setExtension("folder");
                                            item.setName(JSONData.getString(d, "name"));
                                            item.setNode(JSONData.getString(d, "fullname"));
                                            item.setSize(JSONData.getString(d, "size"));
                                            item.setSizeDP(sizeConverter(JSONData.getString(d, "size")));
                                            item.setDate(JSONData.getString(d, "mtime"));

                                            lists.add(item);
                                        }
                                    }

                                    if (files.length() > 0) {
                                        for (int i = 0; i < files.length(); i++) {
                                            JSONObject f = files.getJSONObject(i);

                                            MyListItem item = new MyListItem();
                                            item.setType(1);
                                            item.setId(JSONData.getString(f, "fullname"));
                                            item.setName(JSONData.getString(f, "name"));
                                            item.setNode(JSONData.getString(f, "fullname"));
                                            item.setSize(JSONData.getString(f, "size"));
                                            item.setSizeDP(sizeConverter(JSONData.getString(f, "size")));
                                            item.setDate(JSONData.getString(f, "mtime"));
                                            // Files get their extension from the name, for example
                                            // "notes.txt" gives "txt".
                                            item.setExtension(getExtension(JSONData.getString(f, "name")));

                                            lists.add(item);
                                        }
                                    }

                                } catch (Exception e) {
                                }

                                // The breadcrumb title is the readable path name and the short
                                // title the raw path, so each pushed level keeps both.
                                fm.beginTransaction()
                                        .setBreadCrumbTitle(reqPathName)
                                        .setBreadCrumbShortTitle(reqPath)
                                        .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                                        .replace(R.id.content_frame, new DesktopFragment(HttpUtils.this.ivRefresh, lists, reqPath, 2, autoUpload, title))
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .commit();

                            } else {
                                if (!jobj.isNull("result_code") && JSONData.getString(jobj, "result_code").equals("01")) {
                                    AppUtils.logout(mContext, jobj.getString("all"));
                                } else {
                                    Toast.makeText(mContext, JSONData.getString(jobj, "all"), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Runs after both branches, hiding the bar 400 ms later whether the
                            // reply succeeded or not.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                                        }
                                    }, 400);

                        } catch (Exception e) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                            dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        }
                        super.onSuccess(jobj);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                        dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        super.onFailure(e);
                    }
                });
        return true;
    }

    /**
     * Lists one folder of a storage with a GET to storageListUrl, sending reqtype=0 and the
     * encoded path. It builds the same folder/file items as getDriveList and pushes a
     * StorageFragment onto the back stack. Result code "02" asks the StorageFragment on screen to
     * show its login dialog for the same path.
     */
    public boolean getStorageSubList(final String reqPath, final String reqPathName, final FragmentManager fm, ImageView ivRefresh, final FrameLayout layout, final ProgressBar prg) {
        this.ivRefresh = ivRefresh;
        showProgress(this.ivRefresh, layout, prg);

        String encPath = null;
        try {
            encPath = URLEncoder.encode(reqPath, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        // Only the path is sent, with no socket id, unlike the drive listing.
        String url = ServerConn.URL + ServerConn.storageListUrl + "?reqtype=0&path="
                + encPath;

        DLog.e("jiran ServerConn.URL + ServerConn.storageListUrl", url);

        final ArrayList<MyListItem> lists = new ArrayList<MyListItem>();

        mAsyncHttpClient.get(url,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jobj) {
                        try {
                            if (jobj.getBoolean("success")) {
                                JSONObject c = jobj.getJSONObject("content");
                                String autoUpload = JSONData.getString(jobj, "autoupload");

                                try {
                                    JSONArray dirs = null;
                                    JSONArray files = null;
                                    // As in the drive listing, both arrays are read before any
                                    // loop, so a missing "files" key yields an empty list.
                                    dirs = c.getJSONArray("dirs");
                                    files = c.getJSONArray("files");

                                    if (dirs.length() > 0) {
                                        for (int i = 0; i < dirs.length(); i++) {
                                            JSONObject d = dirs.getJSONObject(i);

                                            MyListItem item = new MyListItem();
                                            item.setType(0);
                                            item.setId(JSONData.getString(d, "fullname"));
                                            item.setExtension("folder");
                                            item.setName(JSONData.getString(d, "name"));
                                            item.setNode(JSONData.getString(d, "fullname"));
                                            item.setSize(JSONData.getString(d, "size"));
                                            item.setSizeDP(sizeConverter(JSONData.getString(d, "size")));
                                            item.setDate(JSONData.getString(d, "mtime"));

                                            lists.add(item);
                                        }
                                    }

                                    if (files.length() > 0) {
                                        for (int i = 0; i < files.length(); i++) {
                                            JSONObject f = files.getJSONObject(i);

                                            MyListItem item = new MyListItem();
                                            item.setType(1);
                                            item.setId(JSONData.getString(f, "fullname"));
                                            item.setName(JSONData.getString(f, "name"));
                                            item.setNode(JSONData.getString(f, "fullname"));
                                            item.setSize(JSONData.getString(f, "size"));
                                            item.setSizeDP(sizeConverter(JSONData.getString(f, "size")));
                                            item.setDate(JSONData.getString(f, "mtime"));
                                            item.setExtension(getExtension(JSONData.getString(f, "name")));

                                            lists.add(item);
                                        }
                                    }

                                } catch (Exception e) {
                                }

                                fm.beginTransaction()
                                        .setBreadCrumbTitle(reqPathName)
                                        .setBreadCrumbShortTitle(reqPath)
                                        .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                                        .replace(R.id.content_frame, new StorageFragment(HttpUtils.this.ivRefresh, lists, reqPath, 2, autoUpload))
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .commit();

                                // On this method only, the delayed dismiss runs inside the success
                                // branch. The failure branch hides the bar at once.
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                                            }
                                        }, 400);

                            } else {
                                if (!jobj.isNull("result_code") && JSONData.getString(jobj, "result_code").equals("01")) {
                                    AppUtils.logout(mContext, jobj.getString("all"));

                                } else if (!jobj.isNull("result_code") && JSONData.getString(jobj, "result_code").equals("02")) {

                                    // FragManger._manager is used to find the fragment now in the
                                    // content frame. The dialog opens only if that fragment is a
                                    // StorageFragment, and gets the requested path, its readable
                                    // name and an empty string.
                                    Fragment f = FragManger._manager.findFragmentById(R.id.content_frame);

                                    if (f instanceof StorageFragment) {
                                        StorageFragment sf = (StorageFragment)f;
                                        sf.loginDialog(reqPath, reqPathName, "");
                                    }
                                } else {
                                    Toast.makeText(mContext, JSONData.getString(jobj, "all"), Toast.LENGTH_SHORT).show();
                                }

                                // Runs for all three failure cases, including the logout and
                                // login-dialog cases, hiding the bar without delay.
                                dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                            }

                        } catch (Exception e) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                            dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        }

                        super.onSuccess(jobj);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                        dismissProgress(HttpUtils.this.ivRefresh, layout, prg);
                        super.onFailure(e);
                    }
                });

        return true;
    }

    /**
     * Sets the shared loading flag, shows the main activity's progress bar and hides the given
     * layout. MainActivity.mMain_progressbar must exist when this runs, because it is used without
     * a null check.
     */
    public void showProgress(ImageView ivRefresh, FrameLayout layout, ProgressBar prg) {
        CommonInfo.NOW_LOADING = true;

        MainActivity.mMain_progressbar.setVisibility(View.VISIBLE);
        // swallow clicks while loading
        MainActivity.mMain_progressbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        if (layout != null) {
            // INVISIBLE keeps the layout's space, so the screen does not reflow while loading. A
            // null layout only skips this step.
            layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the loading flag and hides the bar with GONE, so it takes no space. It checks the bar
     * for null, so it can run after the activity has dropped it. It may run more than once for one
     * request.
     */
    public void dismissProgress(ImageView ivRefresh, FrameLayout layout, ProgressBar prg) {
        CommonInfo.NOW_LOADING = false;

        if (MainActivity.mMain_progressbar != null) {
            MainActivity.mMain_progressbar.setVisibility(View.GONE);
        }

        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    private String getExtension(String fileName) {
        // Returns the text after the last dot, for example "a.tar.gz" gives "gz". A name without a
        // dot gives lastIndexOf -1, so substring starts at 0 and the whole name is returned. A
        // trailing dot gives "".
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    private String sizeConverter(String size) {
        // Float.parseFloat throws NumberFormatException for text that is not a number. Callers
        // inside the drive and storage parsers swallow it in their inner catch.
        Float valFile = Float.parseFloat(size);
        String text = "";

        if (valFile < 1048576) { // 1mb 미만인 경우 kb로 표시
            // 1048576 is 1024 * 1024. Sizes below it are shown in whole KB, rounded, for example
            // "512000" gives "500KB", "600" gives "1KB" and "400" gives "0KB".
            text = String.format("%.0fKB", (valFile) / 1024);
        } else if (valFile < 1073741824) { // 1gb 미만인 경우 mb로 표시
            // From 1 MB up to just under 1073741824 (1024³), sizes are shown with two decimals,
            // for example "1572864" gives "1.50MB".
            text = String.format("%.2fMB", (valFile) / 1024 / 1024);
        } else { // gb로 표시
            // Any larger size is shown in GB, for example "2147483648" gives "2.00GB".
            // String.format uses the default locale, so the decimal separator can be a comma.
            text = String.format("%.2fGB", (valFile) / 1024 / 1024 / 1024);
        }

        return text;
    }

    /**
     * Pops every back-stack entry. The loop runs count + 1 times, for example 3 entries give calls
     * at i = 3, 2, 1 and 0. Each popBackStack call is queued and runs later, and a pop with
     * nothing left does nothing.
     */
    public void clearAll(FragmentManager fragmentManager) {
        int backStackCount = fragmentManager.getBackStackEntryCount();
        for (int i = backStackCount; i >= 0; i--) {
            fragmentManager.popBackStack();
        }
    }
}

/*
 * Shows one level of a remote storage browser in a list: either the top-level storages in
 * StorageInfo.STORAGE_LIST or the folders and files of one path, chosen in onResume by LOAD_TYPE.
 * refresh and refreshTop fetch JSON listings over HTTP, rebuild the data and call displayList or
 * displayStorageList, which bind adapters and click handlers. Tapping a folder or an online
 * storage hands navigation to MainActivity.switchStorage, and tapping a file starts reqDownload.
 * Selection flags on the MyListItem objects drive requestCopy, which chains one request per
 * selected file through reqCopy before opening a folder picker. showProgress and dismissProgress
 * bracket requests and toggle the shared CommonInfo.NOW_LOADING flag that item taps check.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.StorageAdapter;
import com.pelvomex.officebox.adapter.StorageTopAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FolderSelectDialog;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.Sorting;
import com.pelvomex.officebox.common.StorageInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.data.StorageItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the argument constructor, which the framework cannot call when it
 * re-creates a fragment itself; setRetainInstance in both constructors keeps this instance, and so
 * its list and settings, across configuration changes.
 */
@SuppressLint("ValidFragment")
public class StorageFragment extends Fragment {
    /**
     * Adapter for a folder listing, created in displayList and notified by the selection and sort
     * methods; displayStorageList uses its own local adapter and leaves this one untouched.
     */
    StorageAdapter storageAdapter;
    ListView lv;
    ImageView noimage;
    /**
     * Picks the view in onResume: 2 shows the folder listing in list, and every other value shows
     * the top-level storage list.
     */
    int LOAD_TYPE = 0;
    /**
     * Static, so shared by all instances; the argument constructor resets it to an empty string.
     */
    public static String connectFolder = "";
    String currentPath, mAutoupload = "";
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    /**
     * Separate direction flags per sort key, so choosing the same key again in dialogSort flips
     * that key's order without touching the others.
     */
    Boolean typerev = false, namerev = false, daterev = false;
    /**
     * Copy pipeline state: sendList holds the selected files, and sendList_setup collects the
     * server-prepared copies one by one; reqCopy compares their sizes to know when it is done.
     */
    ArrayList<MyListItem> sendList, sendList_setup;
    MainActivity mMainActivity;
    /**
     * Static switch read by the item tap handler: while true, a tap toggles selection instead of
     * opening the item.
     */
    public static boolean ITEM_LONG_CLICK_MODE = false;
    /**
     * Current folder contents shown by displayList; replaced by refresh on each reply and
     * reordered in place by dialogSort.
     */
    ArrayList<MyListItem> list;
    ImageView ivRefresh;

    /**
     * No-argument constructor for framework re-creation; list and currentPath stay null here, and
     * LOAD_TYPE stays 0, so onResume shows the top-level list.
     */
    public StorageFragment() {
        setRetainInstance(true);
    }

    /**
     * ivRefresh is also looked up again in onResume, so the passed view is replaced once the
     * fragment resumes.
     */
    public StorageFragment(ImageView ivRefresh, ArrayList<MyListItem> list, String currentPath, int LOAD_TYPE, String autoUp) {
        super();

        this.ivRefresh = ivRefresh;
        this.list = list;
        this.currentPath = currentPath;
        this.LOAD_TYPE = LOAD_TYPE;
        this.connectFolder = "";
        this.mAutoupload = autoUp;
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is reset here so the special exit animation in onCreateAnimation applies only
        // until a new folder fragment is created.
        AppUtils.logNode("  onCreate() ==========================================");

        /*
        폴더 진입시 화면전환 애니메이션 변경
         */
        MainActivity.sDisableExitAnimation = false;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only the exit transition is replaced, and only while MainActivity has set
        // sDisableExitAnimation; entering fragments and normal exits use the default animation.
        if (MainActivity.sDisableExitAnimation && enter == false) {
            // 폴더 진입시 사용하는 애니메이션 사용안함.
            return AnimationUtils.loadAnimation(getActivity(), R.anim.clear_stack_exit);
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not kept; views are found through the activity in onResume.
        return inflater.inflate(R.layout.frag_desktop, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up through the activity rather than this fragment's own view, on every
        // resume, so each method below works on whichever ids the activity layout currently holds.
        lv = (ListView) getActivity().findViewById(R.id.lv);
        noimage = (ImageView) getActivity().findViewById(R.id.noimage);
        ivRefresh = (ImageView) getActivity().findViewById(R.id.iv_main_refresh);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ed = sp.edit();
        mMainActivity = (MainActivity) getActivity();

        // LOAD_TYPE 0 and every value other than 2 both lead to the top-level storage list.
        if (LOAD_TYPE == 0) {
            displayStorageList();
        } else if (LOAD_TYPE == 2) {
            displayList();
        } else {
            displayStorageList();
        }
    }

    public void displayList() {
        // The sort menu is visible only for folder listings; displayStorageList hides it.
        mMainActivity.menuSort.setVisible(true);
        // An empty folder shows the placeholder image and binds no adapter or listeners, so
        // storageAdapter keeps whatever an earlier call set.
        if (list.size() == 0) {
            noimage.setVisibility(View.VISIBLE);
            lv.setVisibility(View.INVISIBLE);
        } else {
            noimage.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.VISIBLE);
            // A new adapter is built on each call, and the slide wrapper ties the toggle button id
            // to the expandable area id inside each row.
            storageAdapter = new StorageAdapter(getActivity(), list, mAutoupload, ivRefresh);
            SlideExpandableListAdapter expListAdapter = new SlideExpandableListAdapter(lv, storageAdapter, R.id.expandable_toggle_button,
                    R.id.expandable);
            lv.setAdapter(expListAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Taps are ignored while any request has NOW_LOADING set, so the list cannot
                    // be changed or navigated mid-load.
                    if (!CommonInfo.NOW_LOADING) {
                        MyListItem item = list.get(i);
                        if (ITEM_LONG_CLICK_MODE) {
                            boolean b = item.getSelected();
                            item.setSelected(!b);
                            storageAdapter.notifyDataSetChanged();
                        } else {
                            // Type 0 marks a folder, as set by refresh; anything else is treated
                            // as a file.
                            if (item.getType() == 0) {
                                mMainActivity.switchStorage(item.getNode(), item.getName());
                            } else {
                                DLog.e("jiran ", item.getSize());
                                // The size string must parse as a whole number; items larger than
                                // 20000000 show a toast and are not requested.
                                if (Long.valueOf(item.getSize()) > 20000000) {
                                    Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_20_storage), Toast.LENGTH_SHORT).show();
                                } else {
                                    reqDownload(item);
                                }
                            }
                        }
                    } else {
                        DLog.e("jiran ", "나우로딩");
                    }
                }
            });
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A network state of 0 shows only an alert with an empty OK handler and leaves
                    // selection unchanged.
                    if (AppUtils.getNetworkState(mMainActivity) == 0) {
                        //네트워크 접속 불가시
                        new AlertDialog.Builder(mMainActivity).setMessage(getResources().getString(R.string.err_network)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    } else {
                        MyListItem item = list.get(i);
                        boolean b = item.getSelected();
                        item.setSelected(!b);
                        storageAdapter.notifyDataSetChanged();

                        // The long press both selects the item and opens MainActivity's action
                        // mode, from which the select and copy methods below can be used.
                        mMainActivity.showActionMode();
                    }
                    // Returning true consumes the long press, so no ordinary tap is delivered
                    // afterwards.
                    return true;
                }
            });
        }
    }

    /**
     * Clears every selection flag and redraws; relies on storageAdapter having been set by
     * displayList.
     */
    public void selectRelease() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(false);
        }
        storageAdapter.notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(true);
        }
        storageAdapter.notifyDataSetChanged();
    }

    /**
     * Stops at the first unselected item; an empty list returns true because the loop never runs.
     */
    public boolean selectedAll() {
        boolean b = true;
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).getSelected()) {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Stops at the first selected item; an empty list returns false.
     */
    public boolean selected() {
        boolean b = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSelected()) {
                b = true;
                break;
            }
        }
        return b;
    }


    /**
     * Both lists are rebuilt on each call, so reqCopy starts counting from zero.
     */
    public void requestCopy() {
        sendList = new ArrayList<MyListItem>();
        sendList_setup = new ArrayList<MyListItem>();

        for (int i = 0; i < list.size(); i++) {
            MyListItem item = list.get(i);
            if (item.getSelected()) {
                // One selected folder aborts the whole copy with a toast before any request is
                // sent, even if files were already added to sendList.
                if (item.getType() == 0) {
                    Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_nofolder_move), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    sendList.add(item);
                }
            }
        }
        // With nothing selected, sendList is empty, both sizes are 0, and reqCopy opens the folder
        // picker at once with an empty list.
        reqCopy();
    }


    public void displayStorageList() {
        // Only a null list shows the placeholder; an empty list from refreshTop still takes the
        // list branch with an empty adapter.
        mMainActivity.menuSort.setVisible(false);
        if (StorageInfo.STORAGE_LIST == null) {
            noimage.setVisibility(View.VISIBLE);
            lv.setVisibility(View.INVISIBLE);
        } else {
            noimage.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.VISIBLE);
            // This local adapter shadows the storageAdapter field, which keeps the previous folder
            // adapter.
            StorageTopAdapter storageAdapter = new StorageTopAdapter(getActivity());
            lv.setAdapter(storageAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // STORAGE_ITEM is set before the status check, so it points to the tapped
                    // storage even when that storage is not online.
                    StorageInfo.STORAGE_ITEM = StorageInfo.STORAGE_LIST.get(i);
                    // Only a status of exactly "on" opens the storage, using its full name as the
                    // node; any other status shows the remote error toast.
                    if (StorageInfo.STORAGE_LIST.get(i).getStatus().equals("on")) {
                        mMainActivity.switchStorage(StorageInfo.STORAGE_ITEM.getFullName(), StorageInfo.STORAGE_ITEM.getName());
                    } else {
                        Toast.makeText(mMainActivity, getString(R.string.err_remote), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    //스토리지 최상위 정보 리프레쉬
    public boolean refreshTop() {
        // showProgress also sets NOW_LOADING, which dismissProgress clears on every path below.
        showProgress();
        HttpUtils.getClient().get(ServerConn.URL + ServerConn.storageListUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject message) {
                try {
                    ArrayList<StorageItem> list = new ArrayList<StorageItem>();
                    // When the reply reports failure, the loop is skipped and STORAGE_LIST becomes
                    // an empty list rather than null.
                    if (JSONData.getBoolean(message, "success")) {
                        JSONArray jsonArray = message.getJSONArray("content");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            StorageItem item = new StorageItem();
                            item.setName(JSONData.getString(jsonObject, "name"));
                            item.setSocketId(JSONData.getString(jsonObject, "socketid"));
                            item.setUserId(JSONData.getString(jsonObject, "userid"));
                            item.setStatus(JSONData.getString(jsonObject, "status"));
                            item.setFullName(JSONData.getString(jsonObject, "fullname"));
                            list.add(item);
                        }
                    }
                    StorageInfo.STORAGE_LIST = list;
                    displayStorageList();
                    dismissProgress();
                } catch (Exception e) {
                    //에러일때
                    dismissProgress();
                    // Any parse or view error in the reply is shown as a network error, and
                    // STORAGE_LIST keeps its earlier value if the exception came before the
                    // assignment.
                    Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                }
                // Each storage maps socketid, userid, status, name and fullname straight from its
                // JSON object; fullname later becomes the node passed to switchStorage.
                super.onSuccess(message);
            }

            @Override
            public void onFailure(Throwable e) {
                //에러발생
                dismissProgress();
                Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });
        return true;
    }

    //디텍토리 리스트 리프레쉬
    public void folderRefresh() {
        // Looks up whatever fragment is in content_frame and refreshes it with
        // LoginUser.AUTO_UPLOAD_NODE, not with this fragment's own path.
        StorageFragment mStorage = (StorageFragment) FragManger._manager.findFragmentById(R.id.content_frame);
        mStorage.refresh(LoginUser.AUTO_UPLOAD_NODE);
    }

    /**
     * Returns false only for the "top" node, after handing off to refreshTop; every folder path
     * returns true at once, before the reply arrives.
     */
    public boolean refresh(String node) {
        CommonInfo.NOW_LOADING = true;
        if (node.equals("top")) {
            refreshTop();
            return false;
        }
        showProgress();
        String path_url = null;
        try {
            // The node is URL-encoded as UTF-8 so that slashes and spaces survive in the query
            // string.
            path_url = URLEncoder.encode(node, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        String url = ServerConn.URL + ServerConn.storageListUrl + "?reqtype=0&path=" + path_url;
        DLog.e("jiran ServerConn.URL + ServerConn.storageListUrl", url);
        // The reply fills a fresh local list that replaces the field only once parsing finishes,
        // so a failed parse leaves the shown list as it was.
        ArrayList<MyListItem> list = new ArrayList<MyListItem>();
        HttpUtils.getClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject message) {
                DLog.d("jiran 디탑하위", message.toString());

                try {
                    if (message.getBoolean("success")) {
                        JSONObject jsonObject = message.getJSONObject("content");
                        JSONArray jsonArrayFolder = jsonObject.getJSONArray("dirs");
                        JSONArray jsonArrayFile = jsonObject.getJSONArray("files");

                        // Folders are added before files, so an unsorted listing always shows
                        // every directory above every file.
                        for (int i = 0; i < jsonArrayFolder.length(); i++) {
                            JSONObject jsonObjectRes = jsonArrayFolder.getJSONObject(i);
                            MyListItem item = new MyListItem();
                            item.setType(0);

                            item.setId(JSONData.getString(jsonObjectRes, "fullname"));
                            // Folders get the fixed extension "folder", while files take theirs
                            // from the name through getExtension.
                            item.setExtension("folder");
                            item.setName(JSONData.getString(jsonObjectRes, "name"));
                            item.setNode(JSONData.getString(jsonObjectRes, "fullname"));
                            item.setSize(JSONData.getString(jsonObjectRes, "size"));
                            // The raw byte count is kept in size for the download limit check, and
                            // the formatted text from sizeConverter goes to sizeDP for display.
                            item.setSizeDP(sizeConverter(JSONData.getString(jsonObjectRes, "size")));
                            item.setDate(JSONData.getString(jsonObjectRes, "mtime"));
                            list.add(item);
                        }

                        for (int i = 0; i < jsonArrayFile.length(); i++) {
                            JSONObject jsonObjectRes = jsonArrayFile.getJSONObject(i);
                            MyListItem item = new MyListItem();
                            item.setType(1);

                            item.setId(JSONData.getString(jsonObjectRes, "fullname"));
                            item.setName(JSONData.getString(jsonObjectRes, "name"));
                            item.setNode(JSONData.getString(jsonObjectRes, "fullname"));
                            item.setSize(JSONData.getString(jsonObjectRes, "size"));
                            item.setSizeDP(sizeConverter(JSONData.getString(jsonObjectRes, "size")));
                            item.setDate(JSONData.getString(jsonObjectRes, "mtime"));
                            item.setExtension(getExtension(JSONData.getString(jsonObjectRes, "name")));
                            list.add(item);
                        }
                    }

                    // When success is false no items are added, so the field becomes an empty list
                    // and displayList shows the placeholder image.
                    StorageFragment.this.list = list;
                    dismissProgress();
                    displayList();
                } catch (Exception e) {
                    //에러발생
                    dismissProgress();
                    Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                }
                // Cleared again after dismissProgress because displayList and the error path run
                // while the flag may still be relied on by the tap handler.
                CommonInfo.NOW_LOADING = false;
                super.onSuccess(message);
            }

            @Override
            public void onFailure(Throwable e) {
                CommonInfo.NOW_LOADING = false;
                //에러발생
                dismissProgress();
                Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });
        return true;
    }

    /**
     * Asks the server, with reqtype=2, to prepare the file at the item's id; the reply's id
     * replaces it in a copy of the item that DownloadProgress then fetches.
     */
    public boolean reqDownload(final MyListItem item) {
        showProgress();
        String path_url = null;
        try {
            path_url = URLEncoder.encode(item.getId(), "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        HttpUtils.getClient().get(ServerConn.URL + ServerConn.storageDownUrl +
                "?reqtype=2&path=" + path_url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject message) {
                try {
                    if (message.getBoolean("success")) {
                        JSONObject jsonObject = message.getJSONObject("content");
                        MyListItem serverItem = new MyListItem();
                        serverItem.setType(1);
                        // Every display field is copied from the tapped item so that
                        // DownloadProgress sees the same name, size and extension with the
                        // server's download id.
                        serverItem.setCurrentNode(item.getCurrentNode());
                        serverItem.setId(jsonObject.getString("id"));
                        serverItem.setPath(item.getPath());
                        serverItem.setName(item.getName());
                        serverItem.setDate(item.getDate());
                        serverItem.setCreator(item.getCreator());
                        serverItem.setExtension(item.getExtension());
                        serverItem.setThumbnail(item.getThumbnail());
                        serverItem.setSizeDP(item.getSizeDP());
                        serverItem.setLink(item.getLink());
                        serverItem.setSize(item.getSize());
                        DownloadProgress downloadProgress = new DownloadProgress(getActivity());
                        downloadProgress.toSendFile(serverItem, 0);
                    } else {
                        // A result_code of "01" logs the user out with the server's message; any
                        // other failure just shows that message as a toast.
                        if (!message.isNull("result_code") && JSONData.getString(message, "result_code").equals("01")) {
                            AppUtils.logout(mMainActivity, message.getString("all"));
                        } else {
                            Toast.makeText(mMainActivity, JSONData.getString(message, "all"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    dismissProgress();
                } catch (Exception e) {

                }

                super.onSuccess(message);
            }

            @Override
            public void onFailure(Throwable e) {
                dismissProgress();
                Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });
        return true;
    }

    /**
     * Runs once per selected file: each call requests the next item at index
     * sendList_setup.size(), and its success handler appends the prepared copy and calls this
     * method again. With three files the calls see 0, 1, 2 and then 3, when the sizes match and
     * the folder picker opens.
     */
    public boolean reqCopy() {
        showProgress();
        // The progress indicator started above is dismissed here, since no request is sent on the
        // final call.
        if (sendList.size() == sendList_setup.size()) {
            dismissProgress();
            // The final false argument is passed straight to FolderSelectDialog along with the
            // prepared items and the auto-upload setting.
            FolderSelectDialog fs = new FolderSelectDialog(this.getActivity(), sendList_setup, mAutoupload, false);
            fs.show();
        } else {
            int num = sendList_setup.size();
            final MyListItem item = sendList.get(num);
            String path_url = null;
            try {
                path_url = URLEncoder.encode(item.getId(), "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            HttpUtils.getClient().get(ServerConn.URL + ServerConn.storageDownUrl +
                    "?reqtype=2&path=" + path_url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject message) {
                    try {
                        // Two levels of success are checked: the outer reply and the content
                        // object both have to report success before the item counts as prepared.
                        if (message.getBoolean("success")) {
                            DLog.e("jiran 데탑 다운", message.toString());
                            MyListItem serverItem = new MyListItem();
                            JSONObject jsonObject = message.getJSONObject("content");
                            if (jsonObject.getBoolean("success")) {
                                serverItem.setType(1);
                                serverItem.setCurrentNode(item.getCurrentNode());
                                serverItem.setId(jsonObject.getString("id"));
                                serverItem.setName(item.getName());
                                serverItem.setDate(item.getDate());
                                serverItem.setCreator(item.getCreator());
                                serverItem.setExtension(item.getExtension());
                                serverItem.setThumbnail(item.getThumbnail());
                                serverItem.setSizeDP(item.getSizeDP());
                                serverItem.setLink(item.getLink());
                                serverItem.setSize(item.getSize());
                                // Adding before the recursive call is what advances the index; a
                                // failure at any step stops the chain, so earlier prepared items
                                // are not sent to the picker.
                                sendList_setup.add(serverItem);
                                reqCopy();
                            } else {
                                dismissProgress();
                                String jsonStr = JSONData.getString(jsonObject, "all");
                                // The server's "all" text is shown when present; an empty text
                                // falls back to the generic unknown error.
                                if (jsonStr.length() > 0) {
                                    Toast.makeText(mMainActivity, jsonStr, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            dismissProgress();
                            String jsonStr = JSONData.getString(message, "all");
                            if (jsonStr.length() > 0) {
                                Toast.makeText(mMainActivity, jsonStr, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
                            }

                        }
                    } catch (Exception e) {
                        Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
                    }
                    super.onSuccess(message);
                }

                @Override
                public void onFailure(Throwable e) {
                    // A transport failure only hides the progress indicator, with no toast, and
                    // ends the chain.
                    dismissProgress();
                    super.onFailure(e);
                }
            });
        }
        return true;
    }

    /**
     * Sets NOW_LOADING first so item taps are blocked for the whole request.
     */
    public void showProgress() {
        CommonInfo.NOW_LOADING = true;
        ivRefresh.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_progress_anim);
        // The fixed 1000 ms duration overrides whatever duration the animation resource declares.
        anim.setDuration(1000);
        ivRefresh.startAnimation(anim);
    }

    public void dismissProgress() {
        CommonInfo.NOW_LOADING = false;
        ivRefresh.clearAnimation();
        ivRefresh.setVisibility(View.INVISIBLE);
    }

    /**
     * The three labels map by index to sort keys 0 (type), 1 (name) and 2 (date), which are passed
     * to Sorting.sortData along with that key's toggled direction flag.
     */
    public void dialogSort() {
        DLog.e("jiran ", "Desktop sort");
        List<String> sortNames = new ArrayList<String>();
        sortNames.add(getResources().getString(R.string.sort_type));
        sortNames.add(getResources().getString(R.string.sort_name));
        sortNames.add(getResources().getString(R.string.sort_date));

        final CharSequence[] items = sortNames.toArray(new String[sortNames.size()]);
        new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.sort)).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int indexSelected) {
                switch (indexSelected) {
                    case 0:
                        // The flag is flipped before sorting, so the first choice of a key sorts
                        // with true and the second with false.
                        typerev = !typerev;
                        list = Sorting.sortData(list, 0, typerev);
                        break;
                    case 1:
                        namerev = !namerev;
                        list = Sorting.sortData(list, 1, namerev);
                        break;
                    case 2:
                        daterev = !daterev;
                        list = Sorting.sortData(list, 2, daterev);
                        break;
                }
                // An empty folder has no first item and no adapter to redraw.
                if (list.size() > 0) {
                    DLog.e("jiran ", list.get(0).getName());
                    storageAdapter.notifyDataSetChanged();
                }
            }
        }).show();
    }

    //파일사이즈 반환
    private String sizeConverter(String szStr) {
        String sizeDP = "";
        // The size text must parse as a number; Float.parseFloat throws on anything else, and that
        // exception reaches the reply handler's catch.
        Float size = Float.parseFloat(szStr);
        if (size < 1048576) {
            sizeDP = String.format("%.0fKB", size / 1024);


        } else if (size < 1073741824) {
            sizeDP = String.format("%.2fMB", size / 1024 / 1024);
        } else {
            sizeDP = String.format("%.2fGB", size / 1024 / 1024 / 1024);
        }
        return sizeDP;
    }

    private String getExtension(String s) {
        // Takes the text after the last dot: "report.final.pdf" has its last dot at index 12 and
        // gives "pdf". A name without a dot gives lastIndexOf -1, so the whole name is returned.
        return (s.substring(s.lastIndexOf(".") + 1, s.length()));
    }

    /**
     * Nothing extra is stored here; the retained instance keeps the fields instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Shows a title-less dialog with a transparent background for entering an id and password for
     * the given storage path; a non-empty message, such as the server's reason after a failed
     * login, appears in the error line.
     */
    public void loginDialog(final String path, final String name, String message) {
        final Dialog dlg = new Dialog(getActivity());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_login, null);

        TextView txt = (TextView) layout.findViewById(R.id.txt);
        TextView error_txt = (TextView) layout.findViewById(R.id.error_txt);
        if (message != null && message.length() > 0) {
            error_txt.setText(message);
            error_txt.setVisibility(View.VISIBLE);
        }
        txt.setText(getResources().getString(R.string.login));
        final EditText edt_id = (EditText) layout.findViewById(R.id.edt_id);
        final EditText edt_pw = (EditText) layout.findViewById(R.id.edt_pw);
        RelativeLayout layout_ok = (RelativeLayout) layout.findViewById(R.id.layout_ok);
        RelativeLayout layout_cancel = (RelativeLayout) layout.findViewById(R.id.layout_cancel);
        layout_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = edt_id.getText().toString();
                String pw = edt_pw.getText().toString();
                // An empty id keeps the dialog open with a toast; any other id, even with an empty
                // password, sends the login and closes the dialog.
                if (id != null && id.length() == 0) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_input_id), Toast.LENGTH_SHORT).show();
                } else {
                    login(id, pw, path, name);
                    dlg.dismiss();
                }
            }
        });
        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel asks the input method to show on both fields and then closes the dialog.
                InputMethodManager mInputMethodService = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodService.showSoftInput(edt_id, 0);
                mInputMethodService.showSoftInput(edt_pw, 0);
                dlg.dismiss();
            }
        });

        dlg.setContentView(layout);
        dlg.show();
    }

    /**
     * Posts the credentials for one path; on success it opens the storage through switchStorage,
     * and on refusal it reopens loginDialog with the server's message, so the user is asked again
     * until login succeeds or is cancelled.
     */
    public void login(String id, String pw, final String path, final String name) {
        showProgress();
        // Id and password are joined with the literal separator in the string and then
        // Base64-encoded; getBytes uses the platform default charset and DEFAULT flags add line
        // breaks for long input.
        String rt = id + "{GS}" + pw;
        RequestParams params = new RequestParams();
        params.put("str", Base64.encodeToString(rt.getBytes(), Base64.DEFAULT));
        params.put("path", path);
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.storageAuthRegUrl, params, new JsonHttpResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(JSONObject message) {
                dismissProgress();
                try {
                    if (message.getBoolean("success")) {
                        mMainActivity.switchStorage(path, name);
                    } else {
                        loginDialog(path, name, JSONData.getString(message, "all"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared again after dismissProgress, also after a JSON error, so taps are never
                // left blocked by this request.
                CommonInfo.NOW_LOADING = false;
                super.onSuccess(message);
            }

            @Override
            public void onFailure(Throwable e) {
                dismissProgress();
                // A transport failure only hides progress, with no toast and no new dialog.
                CommonInfo.NOW_LOADING = false;
                super.onFailure(e);
            }
        });
    }

}

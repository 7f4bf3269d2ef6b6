/*
 * Shows one server folder as a list of folders and files, fetched page by page, and lets the user
 * open, select, copy, delete, sort and search rows or send the folder to a download service.
 * onResume takes views and menu items from MainActivity, sets which menu items are visible for the
 * current view mode and node, and calls displayList. displayList builds a FolderAdapter over the
 * shared list field and wires the tap, long-press and scroll listeners. refresh posts to the list
 * URL: with no anchor item it replaces the list and rebuilds the adapter, and with an anchor it
 * appends the next page in place. Static flags such as CommonInfo.NOW_LOADING,
 * ITEM_LONG_CLICK_MODE and the LoginUser permissions are shared with other screens. EventBus
 * delivers DownloadFolderQueryEvent only between onStart and onStop.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.FolderAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FolderSelectDialog;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.pelvomex.officebox.viewer.FullImageActivity;
import com.pelvomex.officebox.viewer.GridViewActivity;
import com.pelvomex.officebox.viewer.ViewImagePosition;
import com.pelvomex.officebox.webview.WebActivity;
import com.pelvomex.officedisplay.controllers.downloads.DownloadService;
import com.pelvomex.officedisplay.controllers.events.DownloadFolderQueryEvent;
import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.utils.ImagePipelineConfigFactory;
import com.pelvomex.officedisplay.utils.Utils;
import com.pelvomex.officedisplay.views.activities.Chapter.ChapterActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression is needed because the fragment is built through a constructor with
 * arguments instead of an arguments Bundle.
 */
@SuppressLint("ValidFragment")
public class FolderFragment extends Fragment {
    String TAG = "app MyFolderFragment";
    MainActivity mMainActivity;
    ListView lv;
    /**
     * Static and shared by every instance, and this class only reads it. While it is true, a tap
     * toggles the row's selection instead of opening the row.
     */
    public static boolean ITEM_LONG_CLICK_MODE = false;
    /**
     * URL-encoded form of the node last passed to refresh. It becomes part of the list URL and is
     * stored on each parsed item as its current node.
     */
    String encodedNode;
    /**
     * Node of the folder being shown. Its length drives the menus and the row menu: a node longer
     * than five characters counts as below the top levels.
     */
    String currentNode = "1";
    String currentTitle = "";
    /**
     * True once the server has reported that no more pages exist. While it is true, scrolling to
     * the end does not request another page.
     */
    boolean isLast = false;
    /**
     * True from the moment refresh posts until its answer or failure arrives. It keeps the scroll
     * listener from starting a second page request in that window.
     */
    boolean isConnecting = false;
    FolderAdapter folderAdapter;
    Boolean typerev = false;
    Boolean namerev = false;
    Boolean daterev = false;
    /**
     * Rows backing the adapter. A full reload assigns a new list to this field, so the adapter
     * must then be rebuilt. Paging adds to the same list in place.
     */
    ArrayList<MyListItem> list = new ArrayList<MyListItem>();
    ImageView ivRefresh;

    /**
     * Description of this folder for the download service. actionDisplay queues it, and
     * onEventMainThread opens the chapter screen with it.
     */
    DirectFolderRequestWrapper chapterRequest;

    /**
     * Both are set in onResume. refresh's parser writes image name-to-id pairs through the editor.
     */
    SharedPreferences sp;
    SharedPreferences.Editor ed;

    /**
     * Receives rows that were already fetched, together with the folder's node and title, so the
     * folder can be shown without a request. isLast tells whether further pages exist.
     */
    public FolderFragment(ArrayList<MyListItem> list,
                          String currentNode,
                          ImageView ivRefresh,
                          String currentTitle,
                          boolean isLast){
        this.list = list;
        this.currentNode = currentNode;
        this.currentTitle = currentTitle;
        this.ivRefresh = ivRefresh;
        this.isLast = isLast;
        // The retained instance keeps list, currentNode and chapterRequest across configuration
        // changes, since the framework recreates fragments only through the no-argument
        // constructor. ivRefresh is taken again from the activity on every resume.
        setRetainInstance(true);
        // Built only here, from the constructor's node and title.
        chapterRequest = new DirectFolderRequestWrapper("www.filestore.example", currentNode, currentTitle);
    }
    /**
     * This constructor leaves the list empty and chapterRequest unset; actionDisplay reads the
     * latter. onResume takes ivRefresh from the activity.
     */
    public FolderFragment(){
        setRetainInstance(true);
    }

    /**
     * Clears the activity's exit-animation flag each time a folder fragment is created, so the
     * special exit below is used only if the flag is set again later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logNode("  onCreate() ==========================================");
        MainActivity.sDisableExitAnimation = false;
    }

    /**
     * A leaving fragment uses clear_stack_exit only while the activity's flag is set. In every
     * other case the framework's default animation is used.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        if(MainActivity.sDisableExitAnimation && !enter) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.clear_stack_exit);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    /**
     * Inflated without a parent. onResume finds the ListView through the activity, by which time
     * this view is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logNode("  onCreateView()");
        return inflater.inflate(R.layout.frag_folder, null);
    }

    /**
     * Views and menu items belong to the activity, so they are looked up again on every resume.
     * The retained instance can outlive the activity that held them.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logNode("onResume()");

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ed = sp.edit();

        mMainActivity = (MainActivity) getActivity();
        mMainActivity.txtTitle.setText(currentTitle);
        // The view mode is derived from the title. It must be set before displayList, which reads
        // it to decide whether rows get a menu.
        LoginUser.VIEWING_FRAGMENT = AppUtils.fragmentCheck(currentTitle);
        lv = (ListView) getActivity().findViewById(R.id.lv);
        ivRefresh = (ImageView) getActivity().findViewById(R.id.iv_main_refresh);

        // The spinner stays hidden until a request calls showProgress.
        ivRefresh.setVisibility(View.INVISIBLE);
        displayList();

        // 복사 성공 후 목록 갱신하기 위한 Method
        if (CommonInfo.copyNode.equals(currentNode)) {
            // A copy into this folder leaves its node in CommonInfo.copyNode. The folder reloads
            // once, and clearing the marker stops a second reload on the next resume.
            refresh(currentNode, null);
            CommonInfo.copyNode = "";
        }

        // GUEST mode: below the top levels, Add uses the item icon and Upload is shown. At a short
        // node such as "1" (length 1), Add uses the project icon and Upload is hidden. Display is
        // always hidden in this mode.
        if(LoginUser.VIEWING_FRAGMENT == MainActivity.GUEST) {
            if (currentNode != null) {
                mMainActivity.menuRefresh.setVisible(true);
                mMainActivity.menuAdd.setVisible(true);
                mMainActivity.menuDisplay.setVisible(false);
                if (currentNode.length() > 5) {
                    mMainActivity.menuAdd.setIcon(R.drawable.bottom_add);
                    mMainActivity.menuUpload.setVisible(true);
                } else {
                    mMainActivity.menuAdd.setIcon(R.drawable.bottom_add_project);
                    mMainActivity.menuUpload.setVisible(false);
                }
            }
        } else if(LoginUser.VIEWING_FRAGMENT == MainActivity.SHARED) {
            // SHARED mode: Add and Upload appear only at nodes longer than five characters.
            // Refresh is shown at every level.
            if (currentNode != null) {
                mMainActivity.menuRefresh.setVisible(true);
                if (currentNode.length() > 5) {
                    mMainActivity.menuAdd.setVisible(true);
                    mMainActivity.menuUpload.setVisible(true);
                } else {
                    mMainActivity.menuAdd.setVisible(false);
                    mMainActivity.menuUpload.setVisible(false);
                }
            }
        } else {
            // Other modes show every action. This branch skips its changes while the activity's
            // menu items are still null.
            if (currentNode != null && mMainActivity.menuAdd != null) {
                mMainActivity.menuAdd.setVisible(true);
                mMainActivity.menuUpload.setVisible(true);
                mMainActivity.menuRefresh.setVisible(true);
                mMainActivity.menuSort.setVisible(true);
            }
        }
        // Sort ends up visible in every mode, whatever the branches above did.
        if (mMainActivity.menuSort != null) {
            mMainActivity.menuSort.setVisible(true);
        }
    }


    /**
     * Builds a new adapter for the current list and reattaches all listeners. Every full reload
     * and every resume call this, so the adapter always wraps the current list object.
     */
    public void displayList(){
        boolean showMenu = false;
        // The adapter's row menu is hidden only in the SHARED view at a node of five characters or
        // fewer. isImageFile below controls menuDisplay and is used on tablets only.
        showMenu = LoginUser.VIEWING_FRAGMENT != MainActivity.SHARED || currentNode == null || currentNode.length() > 5;
        // True if at least one file row (type 1) has an image or media extension. Folder rows
        // (type 0) are never checked.
        Boolean isImageFile = false;
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).getType() == 1 && Utils.isImage(list.get(i).getExtension())){
                isImageFile = true;
            }
            if(list.get(i).getType() == 1 && Utils.isMedia(list.get(i).getExtension())){
                isImageFile = true;
            }
        }
        if (Utils.checkIsTablet(mMainActivity)) {
            if (isImageFile && (LoginUser.VIEWING_FRAGMENT == MainActivity.FOLDER || LoginUser.VIEWING_FRAGMENT == MainActivity.SHARED)) {
                mMainActivity.menuDisplay.setVisible(true);
            } else {
                mMainActivity.menuDisplay.setVisible(false);
            }
        }
        // The adapter holds the same list object that paging appends to. For that reason,
        // notifyDataSetChanged is enough after a page is added.
        folderAdapter = new FolderAdapter(getActivity(), list, showMenu, currentNode);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A network state of 0 counts as offline. The dialog's OK button only closes it,
                // and the row is not opened.
                if (AppUtils.getNetworkState(mMainActivity) == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                    builder.setMessage(getResources().getString(R.string.err_network)).setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                } else {

                    MyListItem item = list.get(position);
                    // Selection mode wins over opening. Outside it, taps are ignored while any
                    // request has NOW_LOADING set. The checks run in order: folder, then document
                    // viewer, then custom image viewer, then download. An image whose extension is
                    // also in DOCS_EXT therefore opens in WebActivity.
                    if (!ITEM_LONG_CLICK_MODE) {
                        if (!CommonInfo.NOW_LOADING) {
                            if (item.getType() == 0) {
                                mMainActivity.switchFolder(item.getNode(), currentTitle);
                            } else if (LoginUser.is_Docs_View && AppUtils.checkPermissionExt(LoginUser.DOCS_EXT, item.getExtension())) {
                                // The result returns to MainActivity under request code 444.
                                mMainActivity.startActivityForResult(new Intent(mMainActivity, WebActivity.class).putExtra("node", currentNode).putExtra("MyListItem", item), 444);
                            } else if (LoginUser.isCustomImageView && AppUtils.isImage(item.getExtension())) {
                                moveFullView(item);
                            } else {
                                DownloadProgress progressDialog = new DownloadProgress(getActivity());
                                // Any file not handled above is sent through the download progress
                                // dialog, with a mode argument of 0.
                                progressDialog.toSendFile(item, 0);
                            }
                        }
                    } else {
                        item.setSelected(!item.getSelected());
                        folderAdapter.notifyDataSetChanged();
                    }
                }

            }
        });

        // A long press works even outside selection mode. It toggles the row and asks the activity
        // for its action mode. Returning true consumes the press, so the tap listener does not
        // also fire.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (AppUtils.getNetworkState(mMainActivity) == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                    builder.setMessage(getResources().getString(R.string.err_network)).setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                } else {
                    MyListItem item = list.get(position);
                    item.setSelected(!item.getSelected());

                    folderAdapter.notifyDataSetChanged();

                    mMainActivity.showActionMode();
                }
                return true;
            }
        });
        // The adapter is wrapped so each row's toggle button expands that row's expandable area.
        lv.setAdapter(new SlideExpandableListAdapter(lv, folderAdapter, R.id.expandable_toggle_button, R.id.expandable));

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load the next page once the last row is fully visible
                if (!isConnecting && !isLast && lv.getLastVisiblePosition() == (lv.getAdapter().getCount() - 1) && (lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight())) {
                    // The last loaded row is the paging anchor. For example, with 20 rows, the
                    // last visible position must be 19 and that row's bottom must lie within the
                    // list height; then list.get(19) is sent. The request is skipped while another
                    // is pending or after the server reported the last page.
                    refresh(currentNode, list.get(list.size()-1));
                    DLog.i(TAG, "List Size => " + list.size() + " Add Item Action");
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }


    /**
     * Unselects every row and redraws. It runs after every exit from the delete dialog.
     */
    public void selectRelease() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(false);
        }
        folderAdapter.notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(true);
        }
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * True when every row is selected, and also true for an empty list.
     */
    public boolean selectedAll() {
        boolean selected = true;
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).getSelected()) {
                selected = false;
                break;
            }
        }
        return selected;
    }

    /**
     * True when at least one row is selected; false for an empty list.
     */
    public boolean selected() {
        boolean selected = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSelected()) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Shows the activity's refresh icon and spins it. The duration set here overrides the one in
     * the animation resource.
     */
    public void showProgress() {
        ivRefresh.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_progress_anim);
        animation.setDuration(1000);
        ivRefresh.startAnimation(animation);
    }

    public void dismissProgress() {
        ivRefresh.clearAnimation();
        ivRefresh.setVisibility(View.INVISIBLE);
    }

    /**
     * Gathers the selected rows in list order and hands them, with the current node, to the folder
     * picker. Selections are not cleared here.
     */
    public void requestCopy() {
        ArrayList<MyListItem> copyList = new ArrayList<MyListItem>();

        MyListItem item;

        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);

            if (item.getSelected()) {

                copyList.add(item);

            }

        }
        new FolderSelectDialog(getActivity(), copyList, currentNode, false).show();
    }

    /**
     * Yes, No and a dismissal all end in selectRelease, so no row stays selected after the dialog.
     */
    public void showDeleteAlert() {
        AlertDialog.Builder deleteAlertDialog = new AlertDialog.Builder(getActivity());

        deleteAlertDialog.setMessage(getResources().getString(R.string.msg_delete));

        deleteAlertDialog.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestDelete();
                selectRelease();
            }
        });

        deleteAlertDialog.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectRelease();
            }
        });
        deleteAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectRelease();
            }
        });
        deleteAlertDialog.show();
    }

    /**
     * Splits the selected rows into folders, sent by node, and files, sent by id, and unselects
     * each one at once. It then posts both lists as comma-joined strings. It returns true as soon
     * as the request is sent, whatever the server later answers.
     */
    public boolean requestDelete() {
        // Blocks row taps until the delete answer or failure clears the flag.
        CommonInfo.NOW_LOADING = true;
        MyListItem item;
        String nodes = "";
        String fids = "";
        ArrayList<String> node = new ArrayList<String>();
        ArrayList<String> id = new ArrayList<String>();

        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            if (item.getSelected()) {
                DLog.d("app se", item.getName());
                if (item.getType() == 0) {
                    node.add(item.getNode());
                } else {
                    id.add(item.getId());
                }
                item.setSelected(false);
            }
        }

        RequestParams params = new RequestParams();
        // The answer hides the spinner; after a successful delete the refresh shows it again.
        showProgress();

        // Joins the ids with commas and no trailing comma. For example, ["a","b","c"] gives
        // "a,b,c". With no selected files, fids stays empty.
        if (id.size() != 0) {
            for (int i = 0; i < id.size() - 1; i++) {
                fids += id.get(i);
                fids += ",";
            }
            fids += id.get(id.size() - 1);
        }

        if (node.size() != 0) {
            for (int i = 0; i < node.size() - 1; i++) {
                nodes += node.get(i);
                nodes += ",";
            }
            nodes += node.get(node.size() - 1);
        }


        params.put("nodes", nodes);
        params.put("fids", fids);

        HttpUtils.getClient().post(ServerConn.URL + ServerConn.deleteUrl + currentNode, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dismissProgress();
                try {

                    if (jsonObject.getBoolean("success")) {
                        // A folder closed meanwhile (no activity any more) is not reloaded.
                        if (getActivity() != null)
                            refresh(currentNode, null);
                        Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
                    } else {
                        // The server's "all" text is shown. An empty value falls back to
                        // delete_failed. If "all" is missing, getString throws and the catch only
                        // logs the error.
                        String msg = jsonObject.getString("all");
                        if (msg == null || msg.length() == 0)
                            msg = mMainActivity.getResources().getString(R.string.delete_failed);
                        Toast.makeText(mMainActivity, msg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The flag is cleared after either answer and after a JSON error.
                CommonInfo.NOW_LOADING = false;
                super.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(Throwable e) {

                CommonInfo.NOW_LOADING = false;
                dismissProgress();
                Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });

        return true;
    }

    /**
     * Reloads the folder at node. A null listItem means a full reload that replaces the list. A
     * non-null listItem is the anchor for the next page, whose rows are appended. It returns true
     * at once; the rows arrive in the callback.
     */
    public boolean refresh(String node, final MyListItem listItem) {
        CommonInfo.NOW_LOADING = true;
        isConnecting = true;
        DLog.d("app ", "refresh : " + node);
        try {
            encodedNode = URLEncoder.encode(node, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        showProgress();
        // This local list shadows the field. The parsed rows collect here before being swapped in
        // or appended.
        final ArrayList<MyListItem> list = new ArrayList<MyListItem>();
        final RequestParams params = new RequestParams();
        params.put("sort", AppUtils.getNetworkSortStr());
        params.put("listcount", LoginUser.LIST_LIMIT_COUNT);

        // Paging: send the last loaded item so the server continues after it
        if(listItem != null){
            // The anchor's type decides which keys identify it to the server: d-prefixed keys for
            // a folder, f-prefixed keys for a file.
            if(listItem.getType() == 0){
                params.put("dname", listItem.getName());
                params.put("dreginfo", listItem.getDregInfo());
            }else{
                params.put("fname", listItem.getName());
                params.put("fsize", listItem.getSize());
                params.put("fdate", listItem.getDate());
                params.put("freginfo", listItem.getFregInfo());
            }
        }
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.listUrl + encodedNode, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                isConnecting = false;
                try {
                    DLog.d("app refresh", jsonObject.toString());
                    MyListItem temp;
                    JSONObject tempObj;
                    JSONArray folders;
                    JSONArray files;
                    if (jsonObject.getBoolean("success")) {

                        // Every successful listing updates the global upload, download, create and
                        // link permissions.
                        LoginUser.UPLOAD = JSONData.getBoolean(jsonObject, "upload");
                        LoginUser.DOWNLOAD = JSONData.getBoolean(jsonObject, "download");
                        LoginUser.CREATE = JSONData.getBoolean(jsonObject, "create");
                        LoginUser.LINK = JSONData.getBoolean(jsonObject, "link");
                        // When total is 0, the new list stays empty and isLast keeps its previous
                        // value. A full reload then shows an empty folder.
                        if (jsonObject.getInt("total") != 0) {
                            // With sortType 1, files are listed before folders. Every other value
                            // lists folders first. The per-item parsing is the same in both
                            // branches.
                            if (LoginUser.sortType == 1) {
                                String path = JSONData.getString(jsonObject, "path");
                                files = jsonObject.getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    tempObj = files.getJSONObject(i);
                                    temp = new MyListItem();
                                    temp.setType(1);
                                    temp.setCurrentNode(encodedNode);
                                    temp.setId(tempObj.getString("id"));
                                    temp.setPath(path);
                                    temp.setName(JSONData.getString(tempObj, "name"));
                                    temp.setDate(JSONData.getString(tempObj, "datetime"));
                                    temp.setFregInfo(JSONData.getString(tempObj, "reginfo"));
                                    temp.setCreator(JSONData.getString(tempObj, "creator"));
                                    temp.setExtension(JSONData.getString(tempObj, "extention"));
                                    temp.setThumbnail(JSONData.getBoolean(tempObj, "thumbnail"));
                                    temp.setSizeDP(JSONData.getString(tempObj, "sizetext"));
                                    temp.setLink(JSONData.getBoolean(tempObj, "link"));
                                    temp.setSize(JSONData.getString(tempObj, "size"));
                                    temp.setAuthor(JSONData.getString(tempObj, "author"));
                                    list.add(temp);
                                    // Each image file's name is stored with its id in the default
                                    // preferences. A later file with the same name overwrites the
                                    // earlier entry.
                                    if (AppUtils.isImage(temp.getExtension())) {
                                        ed.putString(JSONData.getString(tempObj, "name"), JSONData.getString(tempObj, "id"));
                                        ed.commit();
                                    }
                                }

                                folders = jsonObject.getJSONArray("folders");
                                // A missing isLast key counts as true, which stops further paging.
                                isLast = JSONData.getBoolean(jsonObject, "isLast", true);
                                for (int i = 0; i < folders.length(); i++) {
                                    tempObj = folders.getJSONObject(i);
                                    temp = new MyListItem();
                                    temp.setType(0);
                                    temp.setCurrentNode(encodedNode);
                                    temp.setExtension("folder");
                                    temp.setPath(path);
                                    temp.setId(JSONData.getString(tempObj, "node"));
                                    temp.setNode(JSONData.getString(tempObj, "node"));
                                    temp.setName(JSONData.getString(tempObj, "name"));
                                    temp.setDate(JSONData.getString(tempObj, "datetime"));
                                    temp.setDregInfo(JSONData.getString(tempObj, "reginfo"));
                                    temp.setLink(JSONData.getBoolean(tempObj, "link"));
                                    temp.setCreator(JSONData.getString(tempObj, "creator"));
                                    temp.setThumbnail(false);
                                    list.add(temp);
                                }
                            } else {
                                folders = jsonObject.getJSONArray("folders");
                                String path = JSONData.getString(jsonObject, "path");
                                isLast = JSONData.getBoolean(jsonObject, "isLast", true);
                                for (int i = 0; i < folders.length(); i++) {
                                    tempObj = folders.getJSONObject(i);
                                    temp = new MyListItem();
                                    temp.setType(0);
                                    temp.setCurrentNode(encodedNode);
                                    temp.setExtension("folder");
                                    temp.setPath(path);
                                    temp.setId(JSONData.getString(tempObj, "node"));
                                    temp.setNode(JSONData.getString(tempObj, "node"));
                                    temp.setName(JSONData.getString(tempObj, "name"));
                                    temp.setDate(JSONData.getString(tempObj, "datetime"));
                                    temp.setDregInfo(JSONData.getString(tempObj, "reginfo"));
                                    temp.setLink(JSONData.getBoolean(tempObj, "link"));
                                    temp.setCreator(JSONData.getString(tempObj, "creator"));
                                    temp.setThumbnail(false);
                                    list.add(temp);
                                }

                                files = jsonObject.getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    tempObj = files.getJSONObject(i);
                                    temp = new MyListItem();
                                    temp.setType(1);
                                    temp.setCurrentNode(encodedNode);
                                    temp.setId(tempObj.getString("id"));
                                    temp.setPath(path);
                                    temp.setName(JSONData.getString(tempObj, "name"));
                                    temp.setDate(JSONData.getString(tempObj, "datetime"));
                                    temp.setFregInfo(JSONData.getString(tempObj, "reginfo"));
                                    temp.setCreator(JSONData.getString(tempObj, "creator"));
                                    temp.setExtension(JSONData.getString(tempObj, "extention"));
                                    temp.setThumbnail(JSONData.getBoolean(tempObj, "thumbnail"));
                                    temp.setSizeDP(JSONData.getString(tempObj, "sizetext"));
                                    temp.setLink(JSONData.getBoolean(tempObj, "link"));
                                    temp.setSize(JSONData.getString(tempObj, "size"));
                                    temp.setAuthor(JSONData.getString(tempObj, "author"));
                                    list.add(temp);
                                    if (AppUtils.isImage(temp.getExtension())) {
                                        ed.putString(JSONData.getString(tempObj, "name"), JSONData.getString(tempObj, "id"));
                                        ed.commit();
                                    }
                                }
                            }
                        }
                    } else {
                        // Result code "01" logs the user out with the server's message. Other
                        // failures show a toast. Both cases still reach the list handling below,
                        // so a full reload replaces the list with an empty one.
                        if (!jsonObject.isNull("result_code") && JSONData.getString(jsonObject, "result_code").equals("01")) {
                            AppUtils.logout(mMainActivity, jsonObject.getString("all"));
                        } else {
                            Toast.makeText(mMainActivity, JSONData.getString(jsonObject, "all"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // A page is appended to the existing list and only a redraw is requested.
                    if(listItem != null) {
                        dismissProgress();
                        for (MyListItem item : list) {
                            FolderFragment.this.list.add(item);
                        }
                        folderAdapter.notifyDataSetChanged();
                    }else{
                        // A full reload points the field at the new list. displayList must then
                        // build a new adapter, because the old one still holds the previous list.
                        FolderFragment.this.list = list;
                        dismissProgress();
                        displayList();
                    }
                } catch (JSONException e) {
                    // On a parse error, the list and adapter are left unchanged. isConnecting was
                    // already cleared at the top of the callback.
                    DLog.e("app errr", e.toString());
                    Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    dismissProgress();
                }
                CommonInfo.NOW_LOADING = false;
                super.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(Throwable e) {
                isConnecting = false;
                CommonInfo.NOW_LOADING = false;
                Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                dismissProgress();
                super.onFailure(e);
            }
        });
        return true;
    }

    /**
     * Searches the server for a keyword and replaces the list with the matches. Unlike refresh, it
     * does not set NOW_LOADING or isConnecting, and it does not change isLast.
     */
    public boolean refreshSearch(String node) {

        DLog.d("app ", "refreshSearch : " + node);

        showProgress();

        final RequestParams params = new RequestParams();
        params.put("keyword", node);

        final ArrayList<MyListItem> list = new ArrayList<MyListItem>();
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.searchUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {

                    MyListItem temp;
                    JSONObject tempObj;
                    JSONArray array;
                    // These keys are read before the success check. A response without them goes
                    // to the catch block, and the list is left unchanged.
                    LoginUser.UPLOAD = jsonObject.getBoolean("upload");
                    LoginUser.DOWNLOAD = jsonObject.getBoolean("download");
                    LoginUser.CREATE = jsonObject.getBoolean("create");
                    LoginUser.LINK = jsonObject.getBoolean("link");
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getInt("total") != 0) {
                            // Search rows carry no current node or path, and only a reduced set of
                            // fields is read.
                            array = jsonObject.getJSONArray("folders");
                            for (int i = 0; i < array.length(); i++) {
                                tempObj = array.getJSONObject(i);
                                temp = new MyListItem();
                                temp.setType(0);
                                temp.setExtension("folder");
                                temp.setNode(tempObj.getString("node"));
                                temp.setName(tempObj.getString("name"));
                                temp.setLink(tempObj.getBoolean("link"));
                                temp.setDate(tempObj.getString("datetime"));
                                temp.setThumbnail(false);
                                list.add(temp);
                            }

                            array = jsonObject.getJSONArray("files");
                            for (int i = 0; i < array.length(); i++) {
                                tempObj = array.getJSONObject(i);
                                temp = new MyListItem();
                                temp.setType(1);
                                temp.setId(tempObj.getString("id"));
                                temp.setName(tempObj.getString("name"));
                                temp.setDate(tempObj.getString("datetime"));
                                temp.setExtension(tempObj.getString("extension"));
                                temp.setThumbnail(tempObj.getBoolean("thumbnail"));
                                temp.setLink(tempObj.getBoolean("link"));
                                temp.setSizeDP(tempObj.getString("sizetext"));
                                temp.setSize(tempObj.getString("size"));
                                list.add(temp);
                            }
                        } else {
                            // Shown when the search found nothing. The list below is still
                            // replaced, with an empty one.
                            Toast.makeText(getActivity(), "검색된 결과가 없습니다", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), jsonObject.getString("all"), Toast.LENGTH_SHORT).show();
                    }
                    // Runs after both a success and a server failure, so a failed search empties
                    // the list.
                    FolderFragment.this.list = list;
                    dismissProgress();
                    displayList();
                } catch (JSONException e) {

                    dismissProgress();

                    Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                }

                super.onSuccess(jsonObject);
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
     * The chosen index is stored through AppUtils. A full reload follows, and refresh then sends
     * the new sort string.
     */
    public void dialogSort() {
        List<String> list = AppUtils.getSortStr(getActivity());
        CharSequence[] cs = list.toArray(new String[list.size()]);
        new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.sort)).setItems(cs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.setSortValue(getActivity(), which);
                refresh(currentNode, null);
            }
        }).show();
    }

    /**
     * Opens the grid viewer with the whole list and the chosen item as extras.
     */
    public void moveGridView(MyListItem item){

        Intent intent = new Intent(mMainActivity, GridViewActivity.class);
        intent.putExtra("ListData", list);
        intent.putExtra("MyListItem", item);
        mMainActivity.startActivity(intent);
    }

    /**
     * Passes the entire list, folders included, and the tapped item. The static
     * ViewImagePosition.position is set to -1 before the viewer starts.
     */
    public void moveFullView(MyListItem item){

        Intent intent = new Intent(mMainActivity, FullImageActivity.class);
        intent.putExtra("ListData", list);
        intent.putExtra("MyListItem", item);
        ViewImagePosition.position = -1;
        mMainActivity.startActivity(intent);
    }

    /**
     * Initializes Fresco with an OkHttp pipeline built on the REST client. It then queues this
     * folder's request in DownloadService, with ScreenSaver false. Completion is reported back
     * through DownloadFolderQueryEvent.
     */
    public void actionDisplay(){
        Fresco.initialize(mMainActivity,
                ImagePipelineConfigFactory.getNewOkHttpImagePipelineConfig(mMainActivity, OFB_RestfulAdapter.getClient()));

        Toast.makeText(mMainActivity, getResources().getString(R.string.display), Toast.LENGTH_SHORT).show();
        ArrayList<DirectFolderRequestWrapper> downloadQueue = new ArrayList<DirectFolderRequestWrapper>();
        downloadQueue.add(chapterRequest);

        Intent downloadIntent = new Intent(mMainActivity, DownloadService.class);
        downloadIntent.putExtra(DownloadService.INTENT_QUEUE_DOWNLOAD, downloadQueue);
        downloadIntent.putExtra("ScreenSaver", false);
        mMainActivity.startService(downloadIntent);
    }
    /**
     * EventBus calls this method on the main thread because of its name. Event 0 with any message
     * other than "ScreenSaver" opens the chapter screen for this folder at index 0.
     */
    public void onEventMainThread(DownloadFolderQueryEvent result) {
        if (result != null) {
            if (result.getmEvent() == 0) {
                if (!result.getmMSG().equals("ScreenSaver")) {
                    Intent intent = ChapterActivity.constructFolderChapterActivityIntent(mMainActivity, chapterRequest, 0);
                    mMainActivity.startActivity(intent);
                }

            }

        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events are delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before the superclass call, so no event arrives during the rest of the stop.
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

}

/*
 * Shows keyword search results in a list. A tap opens a folder, a document, an image or a
 * download, and in long-click mode it toggles selection instead. When the user scrolls to the
 * bottom, the next page is loaded. onResume rebinds to the activity's views and builds the adapter
 * through displayList. refreshSearch posts the keyword and sort, plus a paging cursor taken from
 * the last item, then appends the page when a cursor was given or replaces the list and rebinds
 * when it was not. isConnecting and isLast stop the scroll loader from asking for a page while one
 * is pending or after the server reports the last page.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.SearchAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.pelvomex.officebox.viewer.FullImageActivity;
import com.pelvomex.officebox.viewer.ViewImagePosition;
import com.pelvomex.officebox.webview.WebActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression allows the constructor with arguments; after a restore the no-argument
 * constructor runs, leaving an empty list and an empty keyword.
 */
@SuppressLint("ValidFragment")
public class SearchFragment extends Fragment {

    /**
     * Static, so it is shared by every instance; while true, a tap toggles the item's selection
     * instead of opening it.
     */
    static public boolean ITEM_LONG_CLICK_MODE;
    String TAG = "jiran SearchFragment";
    /**
     * Passed on to WebActivity as the "node" extra when a document is opened.
     */
    String currentNode = "1";
    String currentTitle ="";
    /**
     * Set from the server's "isLast" flag only when a response has results; while true, scrolling
     * to the bottom loads nothing more.
     */
    boolean isLast = false;
    /**
     * Set just before a scroll-triggered page request and cleared in both callbacks, so the scroll
     * listener does not send a second page request while one is pending.
     */
    boolean isConnecting = false;
    /**
     * Reused for every further page and for a re-sort, so all pages belong to the same search.
     */
    String mKeyword="";
    Boolean typerev = false;
    Boolean namerev = false;
    Boolean daterev = false;

    /**
     * The adapter is built over this exact object, so appended pages show after
     * notifyDataSetChanged, but a replaced list needs displayList to build a new adapter.
     */
    ArrayList<MyListItem> list = new ArrayList<MyListItem>();
    SearchAdapter searchAdapter;
    ImageView ivRefresh;
    ListView lv;
    public SearchFragment() {
        setRetainInstance(true);
    }

    public SearchFragment(ArrayList<MyListItem> list, String currentNode, ImageView ivRefresh,
                          String currentTitle, String keyword) {
        this.list = list;
        this.currentNode = currentNode;
        this.currentTitle = currentTitle;
        this.mKeyword = keyword;
        this.ivRefresh = ivRefresh;
        // The instance is kept across configuration changes, so list, keyword and paging state
        // survive a rotation.
        setRetainInstance(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logNode("  onCreate() ==========================================");
        // Clears the activity-wide flag so this fragment's exit uses the normal animation unless
        // another screen sets the flag again.
        MainActivity.sDisableExitAnimation =false;
    }
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only the exit transition is replaced, and only while MainActivity has asked for a
        // clear-stack exit.
        if (MainActivity.sDisableExitAnimation && !enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.clear_stack_exit);
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppUtils.logNode("  onCreateView()");
        // Inflated with no parent; onResume finds the list view through the activity rather than
        // through this view.
        return inflater.inflate(R.layout.frag_folder, null);
    }
    HttpUtils http ;
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logNode(currentNode+"  onResume()");
        // refreshSearch posts through this client, so it can run only after onResume has created
        // it.
        http= new HttpUtils(getActivity());
        lv=(ListView)getActivity().findViewById(R.id.lv);
        mMainActivity = (MainActivity)getActivity();
        // The refresh icon is the current activity's, also when this fragment was restored.
        ivRefresh = (ImageView) getActivity().findViewById(R.id.iv_main_refresh);
        // Rebuilds the adapter over the current list on every resume, so results kept by the
        // retained instance reappear.
        displayList();
        ivRefresh.setVisibility(View.INVISIBLE);
        // The menu may not exist yet on the first resume; once it does, only the sort item stays
        // visible.
        if (mMainActivity.mMenu != null) {
            mMainActivity.menuAdd.setVisible(false);
            mMainActivity.menuUpload.setVisible(false);
            mMainActivity.menuRefresh.setVisible(false);
            mMainActivity.menuSort.setVisible(true);
            mMainActivity.menuRemove.setVisible(false);
            mMainActivity.menuMessage.setVisible(false);
            mMainActivity.menuProfile.setVisible(false);

        }
    }

    MainActivity mMainActivity;
    /**
     * Builds a new adapter over the current list and installs the tap and scroll listeners; it
     * must run again whenever list is replaced by a new object.
     */
    public void displayList()
    {
        searchAdapter=new SearchAdapter(getActivity(), list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions line up with list because the adapter wraps this same object.
                MyListItem listItem = list.get(position);
                    if (!ITEM_LONG_CLICK_MODE) {
                        // Type 0 is a folder: the activity switches to its node and keeps the
                        // search title.
                        if (listItem.getType() == 0) {
                            mMainActivity.switchFolder(listItem.getNode(), currentTitle);

                        } else {
                            // A document the user may view in the app opens in WebActivity with
                            // request code 444, so the result returns to MainActivity.
                            if (LoginUser.is_Docs_View && AppUtils.checkPermissionExt(LoginUser.DOCS_EXT, listItem.getExtension())) {
                                Intent intent = new Intent(mMainActivity, WebActivity.class);
                                intent.putExtra("node", currentNode);
                                intent.putExtra("MyListItem", listItem);
                                mMainActivity.startActivityForResult(intent, 444);
                            } else if (LoginUser.isCustomImageView && AppUtils.isImage(listItem.getExtension())) {
                                moveFullView(listItem);
                            } else {
                                DownloadProgress downloadProgress = new DownloadProgress(getActivity());
                                downloadProgress.toSendFile(listItem, 0);
                            }
                        }
                    } else {

                        // In selection mode the tap only flips the flag, and the adapter redraws.
                        listItem.setSelected(!listItem.getSelected());
                        searchAdapter.notifyDataSetChanged();

                        //list 적용

                    }


            }
        });
        lv.setAdapter(searchAdapter);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //when user scrolled down so next items will be loaded

                if(isConnecting == false){
                    if(isLast == false){
                        // The bottom is reached when the last adapter row is visible and fully
                        // inside the list. For example, with 20 rows the last visible position
                        // must be 19 and that child's bottom must be at or above the list height.
                        // An empty list has no last row.
                        if (lv.getChildCount() > 0 && lv.getLastVisiblePosition() == lv.getAdapter().getCount() -1 &&
                                lv.getChildAt(lv.getChildCount() -1).getBottom() <= lv.getHeight())
                        {
                            // list is bottom, so load more items
                            isConnecting = true;
                            // The last loaded item is the paging cursor; the check on
                            // getChildCount above means the list has at least one row here.
                            refreshSearch(mKeyword, list.get(list.size()-1));
                            DLog.i(TAG, "List Size => "+list.size()+" Add Item Action");
                        }}}

            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }
    /**
     * Passes the whole result list together with the tapped item to the viewer, resetting
     * ViewImagePosition.position to -1 before it starts.
     */
    public void moveFullView(MyListItem listItem){

        Intent intent = new Intent(mMainActivity, FullImageActivity.class);
        intent.putExtra("ListData", list);
        intent.putExtra("MyListItem",listItem);
        ViewImagePosition.position = -1;
        mMainActivity.startActivity(intent);


    }
    /**
     * Shows the refresh icon and spins it, with the duration forced to 1000 ms whatever the
     * animation resource says.
     */
    public void showProgress()
    {
        ivRefresh.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(),R.anim.refresh_progress_anim);
        anim.setDuration(1000);
        ivRefresh.startAnimation(anim);
    }
    /**
     * Must run on every path that ends a request; otherwise the icon keeps spinning.
     */
    public void dismissProgress()
    {

        ivRefresh.clearAnimation();
        ivRefresh.setVisibility(View.INVISIBLE);
    }
    /**
     * A null lastItem asks for the first page and later replaces the list; a non-null one asks for
     * the page after it and appends. Always returns true, because the result arrives later in the
     * handler.
     */
    public boolean refreshSearch(String keyword, final MyListItem lastItem)
    {
        DLog.d("jiran ", "refreshSearch : " + keyword);
        showProgress();
        RequestParams params = new RequestParams();
        params.put("keyword",keyword);
        params.put("sort", AppUtils.getNetworkSortStr());
        // The page size comes from LoginUser.LIST_LIMIT_COUNT.
        params.put("listcount",LoginUser.LIST_LIMIT_COUNT);

        // The cursor fields depend on the last item's type: a folder sends name and dreginfo, and
        // a file sends name, size, date and freginfo.
        if(lastItem != null){
            if(lastItem.getType() == 0){
                params.put("dname", lastItem.getName());
                params.put("dreginfo", lastItem.getDregInfo());
            }else{
                params.put("fname", lastItem.getName());
                params.put("fsize", lastItem.getSize());
                params.put("fdate", lastItem.getDate());
                params.put("freginfo", lastItem.getFregInfo());
            }
        }

        // Collects only this response's items, so a parse error partway through leaves list
        // untouched.
        final ArrayList<MyListItem> tempList=new ArrayList<MyListItem>();
        http.getClient().post(ServerConn.URL+ServerConn.searchUrl+"/my/share/guest",params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject json) {
                MyListItem listItem;
                // Cleared before parsing, so even a malformed response lets a later scroll try
                // again.
                isConnecting = false;

                try {
                    // The permission flags are updated from every response before "success" is
                    // checked; if a key is missing, a JSONException leads to the network error
                    // toast.
                    LoginUser.DOWNLOAD = json.getBoolean("download");
                    LoginUser.CREATE = json.getBoolean("create");
                    LoginUser.LINK = json.getBoolean("link");
                    if (json.getBoolean("success") == true) {

                        // With zero results, tempList stays empty: a first-page search then clears
                        // the list, and an appended page adds nothing.
                        if (json.getInt("total") != 0) {
                            isLast = JSONData.getBoolean(json, "isLast", true);
                            // When sortType is 1, files come before folders; any other value puts
                            // folders first. Each appended page repeats this block order on its
                            // own.
                            if (LoginUser.sortType == 1) {
                                // 파일 우선
                                JSONArray ja = json.getJSONArray("files");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = ja.getJSONObject(i);
                                    listItem = new MyListItem();
                                    listItem.setType(1);
                                    listItem.setId(jo.getString("id"));
                                    listItem.setName(jo.getString("name"));
                                    listItem.setDate(jo.getString("datetime"));
                                    listItem.setFregInfo(jo.getString("reginfo"));
                                    // The server's key is spelled "extention" and must stay that
                                    // way to match the response.
                                    listItem.setExtension(jo.getString("extention"));
                                    listItem.setThumbnail(jo.getBoolean("thumbnail"));
                                    listItem.setSizeDP(jo.getString("sizetext"));
                                    listItem.setSize(jo.getString("size"));
                                    tempList.add(listItem);
                                }
                                ja = json.getJSONArray("folders");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = ja.getJSONObject(i);
                                    listItem = new MyListItem();
                                    listItem.setType(0); //0 folder 1 file

                                    // Folders get the fixed extension "folder", a node instead of
                                    // an id, and no thumbnail.
                                    listItem.setExtension("folder");
                                    listItem.setNode(jo.getString("node"));
                                    listItem.setName(jo.getString("name"));
                                    listItem.setDate(jo.getString("datetime"));
                                    listItem.setDregInfo(jo.getString("reginfo"));
                                    listItem.setThumbnail(false);
                                    tempList.add(listItem);
                                }

                            } else {
                                // 폴더우선
                                JSONArray ja = json.getJSONArray("folders");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = ja.getJSONObject(i);
                                    listItem = new MyListItem();
                                    listItem.setType(0); //0 folder 1 file

                                    listItem.setExtension("folder");
                                    listItem.setNode(jo.getString("node"));
                                    listItem.setName(jo.getString("name"));
                                    listItem.setDate(jo.getString("datetime"));
                                    listItem.setDregInfo(jo.getString("reginfo"));
                                    listItem.setThumbnail(false);

                                    tempList.add(listItem);
                                }

                                ja = json.getJSONArray("files");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = ja.getJSONObject(i);
                                    listItem = new MyListItem();
                                    // Files carry an id, a display size from "sizetext" and the
                                    // raw "size" string, which a later page request sends back as
                                    // fsize.
                                    listItem.setType(1);
                                    listItem.setId(jo.getString("id"));
                                    listItem.setName(jo.getString("name"));
                                    listItem.setDate(jo.getString("datetime"));
                                    listItem.setFregInfo(jo.getString("reginfo"));
                                    listItem.setExtension(jo.getString("extention"));
                                    listItem.setThumbnail(jo.getBoolean("thumbnail"));
                                    listItem.setSizeDP(jo.getString("sizetext"));
                                    listItem.setSize(jo.getString("size"));
                                    tempList.add(listItem);
                                }

                            }


                        }else{ //list 없음

                            Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_nosearch),
                                    Toast.LENGTH_SHORT).show();

                        }

                    }else{
                        //message
                        Toast.makeText(mMainActivity, json.getString("all"),
                                Toast.LENGTH_SHORT).show();

                    }
                    // With a cursor, the page is appended to the same list object, so the existing
                    // adapter only needs notifying.
                    if(lastItem != null){
                        dismissProgress();
                        for(MyListItem item:tempList){
                            list.add(item);
                        }
                        searchAdapter.notifyDataSetChanged();
                    }else{
                        // A first page replaces the reference, so displayList must build a new
                        // adapter; the old one still holds the previous list.
                        list= tempList;
                        dismissProgress();
                        displayList();

                    }
                } catch (JSONException e) {
                    // Items parsed before the error are dropped along with tempList.
                    dismissProgress();
                    Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_network),
                            Toast.LENGTH_SHORT).show();
                }
                super.onSuccess(json);
            }

            @Override
            public void onFailure(Throwable e) {
                // Cleared here as well, so the next scroll to the bottom retries after a failed
                // request.
                isConnecting = false;
                dismissProgress();
                Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_network),
                        Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });
        return true;
    }

    /**
     * Offers the sort names from AppUtils, stores the tapped index through setSortValue, and then
     * reruns the search from the first page.
     */
    public void dialogSort() {
        List<String> sortNames = AppUtils.getSortStr(getActivity());

        CharSequence[] items = sortNames.toArray(new String[sortNames.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.sort))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.setSortValue(getActivity(), which);
                        // A null cursor replaces the whole list, since appending a page in the new
                        // order would mix two orders.
                        refreshSearch(mKeyword, null);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

}

/*
 * Shows one project folder's entries in a slide-expandable list, opens sub-folders or files on
 * tap, and lets the user multi-select entries to copy or delete them. The folder's items come in
 * through the constructor, and displayList builds the adapter and tap handlers over that list.
 * refresh posts to the project-box URL and parses folders, then files, into new items. It then
 * either swaps them into this screen or pushes a new instance of this fragment for the requested
 * node. requestDelete and refresh set CommonInfo.NOW_LOADING before sending and clear it in their
 * callbacks, and the tap handler checks it before opening anything. Both spin the refresh icon
 * through showProgress and dismissProgress.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.ProjectFolderAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FolderSelectDialog;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.Sorting;
import com.pelvomex.officebox.data.MyListItem;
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
 * Screen for one project folder's contents. The list and node arrive only through the
 * constructor, not a Bundle. setRetainInstance(true) keeps this same instance, and so these
 * fields, across configuration changes; the refresh icon is taken from the activity on resume.
 */
@SuppressLint("ValidFragment")
public class ProjectFolderFragment extends Fragment{
    String TAG = "jiran MyFolderFragment";

    // view
    ImageView ivRefresh;
    /**
     * Looked up in onResume through the activity, not from the view returned by onCreateView, so
     * it is whatever R.id.lv view the activity holds at resume time.
     */
    ListView lv;

    // refresh() 메소드에 들어가는 메인 리스트
    ArrayList<MyListItem> list = new ArrayList<MyListItem>();
    /**
     * Set in onResume; the click handlers, dialogs, toasts and request callbacks all use it, so
     * they rely on onResume having run first.
     */
    MainActivity mMainActivity;

    /**
     * Rebuilt on every displayList call; selectRelease, the click handlers and dialogSort call
     * notifyDataSetChanged on whichever instance was built last.
     */
    ProjectFolderAdapter mProjectFolderAdapter;

    // sort
    Boolean typerev = false;
    /**
     * Like typerev above, these are per-key direction flags for dialogSort. Each pick of a key
     * flips only its own flag, so choosing the same key twice sorts the opposite way the second
     * time.
     */
    Boolean namerev = false;
    Boolean daterev = false;

    // 멀티 선택 실행
    public static boolean ITEM_LONG_CLICK_MODE = false;

    // 파일 다운로드
    private int projectFolderFragment_position = 0;

    // 최상위 노드 값
    String currentNode ="1";

    /**
     * Fetched in onResume; refresh's success handler writes through ed, so it depends on onResume
     * having run before any response arrives.
     */
    SharedPreferences sp;
    SharedPreferences.Editor ed;

    /**
     * UTF-8 URL-encoded form of currentNode, set only by the three-argument constructor; the
     * delete URL and the copy dialog both use it.
     */
    String encodedNode;

    /**
     * Clears MainActivity.sDisableExitAnimation whenever a fragment of this class is created, so
     * onCreateAnimation uses the superclass animation until the flag is set again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logNode("  onCreate() ==========================================");
        MainActivity.sDisableExitAnimation = false;
    }

    /**
     * Only an exiting transition (enter false) while the shared flag is set gets clear_stack_exit;
     * every other case defers to the superclass.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if ( MainActivity.sDisableExitAnimation && !enter) {
            return AnimationUtils.loadAnimation(getActivity(),
                    R.anim.clear_stack_exit);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied.
        return inflater.inflate(R.layout.frag_folder, null);
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor; such an
     * instance starts with an empty list, currentNode "1" and no encodedNode.
     */
    public ProjectFolderFragment(){
        setRetainInstance(true);
    }

    /**
     * Stores the list reference as given, so selecting items here changes the same MyListItem
     * objects the caller built.
     */
    public ProjectFolderFragment(ArrayList<MyListItem> list, String currentNode, ImageView ivRefresh){
        this.list = list;
        this.currentNode = currentNode;
        this.ivRefresh = ivRefresh;
        setRetainInstance(true);

        // currentNode를 utf-8로 encoding
        try {
            // Every Java platform supports UTF-8, so the catch is not expected to run; if it did,
            // encodedNode would stay unset.
            encodedNode = URLEncoder.encode(currentNode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preferences and editor are fetched again on each resume.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ed = sp.edit();

        lv = (ListView)getActivity().findViewById(R.id.lv);

        mMainActivity = (MainActivity)getActivity();

        // Taken from the activity each time: a retained instance outlives the one it was made in.
        ivRefresh = (ImageView)getActivity().findViewById(R.id.iv_main_refresh);
        // Hidden until a request calls showProgress.
        ivRefresh.setVisibility(View.INVISIBLE);

        // Rebinds the list view to this fragment's items each time it comes back to the front, for
        // example after popping back from a sub-folder.
        displayList();

        // 붙여넣기 모드 일 때
        if (CommonInfo.copyNode.equals(currentNode)) {
            // 붙여넣기 목록 refresh() 다시 그릴 필요
            refresh(currentNode, true);

            // 다 쓰고 난 후 초기화
            CommonInfo.copyNode = "";
        }

        FragManger._manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });
    }

    /**
     * Builds a new adapter over list and installs the tap and long-tap handlers. It then wraps the
     * adapter in SlideExpandableListAdapter, keyed on the expandable_toggle_button and expandable
     * view ids. The handlers read the list field at tap time, so after refresh swaps the list they
     * index into the new one.
     */
    public void displayList(){
        // 이미지 파일만 추려낸 목록
        ArrayList<MyListItem> holderList = new ArrayList<MyListItem>();
        if( list != null && list.size() > 0 ){
            for( int i = 0; i < list.size(); i++ ){
                if( AppUtils.isImage(list.get(i).getExtension())){
                    holderList.add(list.get(i));
                }
            }
        }

        mProjectFolderAdapter = new ProjectFolderAdapter(getActivity(), list, currentNode);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {

                // getNetworkState returns 0 when there is no connection. In that case only an
                // error dialog is shown, whose OK button just closes it, and the tap does nothing
                // else.
                int isNetwork = AppUtils.getNetworkState(mMainActivity);
                // 0: 네트워크 연결 없음
                if (isNetwork == 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            mMainActivity);
                    dialog.setMessage(
                            getResources().getString(R.string.err_network))
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).show();
                } else {
                    MyListItem item = list.get(position);
                    // Recorded before the mode and loading checks, so even a tap that only toggles
                    // selection, or is ignored while loading, moves the position that displayList
                    // restores.
                    projectFolderFragment_position = position;
                    // 멀티 선택 아닐 때 ( select mode )
                    if (!ITEM_LONG_CLICK_MODE) {
                        // 지난 서버통신이 끝날때까지 서버 요청금지
                        if (!CommonInfo.NOW_LOADING) {
                            // 폴더일 때
                            if (item.getType() == 0) {
                                // Type 0 items are opened by the activity with their raw node; any
                                // other type goes to DownloadProgress with the item and 0.
                                DLog.e("jiran folder", item.getNode());
                                mMainActivity.openProjectFolder(item.getNode());

                            } else {
                                // 파일일 때 event handling inside!
                                new DownloadProgress(getActivity()).toSendFile(item, 0);
                            }
                        }
                    }
                    // 멀티선택 일 때 select mode
                    else {
                        // 선택된
                        boolean changeSelected = false;
                        // Flips the item's selected flag in place and redraws, so a second tap on
                        // the same row deselects it.
                        changeSelected = item.getSelected();
                        changeSelected = !changeSelected;
                        item.setSelected(changeSelected);
                        mProjectFolderAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Toggles the same selected flag as a multi-select tap and asks the activity to show its
        // action mode; it does not set ITEM_LONG_CLICK_MODE itself.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                int isNetwork = AppUtils.getNetworkState(mMainActivity);

                if (isNetwork == 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            mMainActivity);
                    dialog.setMessage(
                            getResources().getString(R.string.err_network))
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    }).show();
                } else {
                    MyListItem item = list.get(position);

                    boolean changeSelected = false;
                    // 이미 선택된
                    changeSelected = item.getSelected();

                    changeSelected = !changeSelected;
                    item.setSelected(changeSelected);
                    mProjectFolderAdapter.notifyDataSetChanged();
                    mMainActivity.showActionMode();
                }

                // Returning true consumes the long press, so no ordinary click fires after it,
                // including when only the network dialog was shown.
                return true;
            }
        });

        // The wrapper is given the ids of the toggle button and the expandable area inside each
        // row; setting it replaces the adapter from any earlier displayList call.
        lv.setAdapter(new SlideExpandableListAdapter(lv, mProjectFolderAdapter, R.id.expandable_toggle_button, R.id.expandable));

        // 복귀 효과 - 다시 돌아왔을 때 이전 위치로
        lv.setSelection(projectFolderFragment_position);

    }

    /**
     * Clears the selected flag on every item of the current list and redraws. It leaves
     * ITEM_LONG_CLICK_MODE and the activity's action mode untouched.
     */
    public void selectRelease(){
        for(int i = 0; i < list.size(); i++){
            MyListItem item = list.get(i);
            // 멀티선택 해제하면서 selected 비활성화
            item.setSelected(false);
        }
        mProjectFolderAdapter.notifyDataSetChanged();
    }

    // 프로그래스바 설정
    public void showProgress(){
        // Makes the refresh icon visible and spins it; dismissProgress undoes both steps.
        ivRefresh.setVisibility(View.VISIBLE);

        Animation am = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_progress_anim);
        // Overrides the resource's own duration, so each spin lasts 1000 ms.
        am.setDuration(1000);
        ivRefresh.startAnimation(am);
    }

    public void dismissProgress(){
        // Stops the spin before hiding. It is called from the request callbacks once a response or
        // failure arrives.
        ivRefresh.clearAnimation();
        ivRefresh.setVisibility(View.INVISIBLE);
    }

    /**
     * Collects the selected items in list order and opens FolderSelectDialog with them and this
     * folder's encoded node. Selection flags are left as they are, unlike requestDelete, which
     * clears them. With nothing selected, the dialog still opens with an empty list.
     */
    public void requestCopy(){
        // 멀티 선택일 때만 보낼 리스트
        ArrayList<MyListItem> sendList = new ArrayList<MyListItem>();
        // 그 중에 멀티 선택할 때
        MyListItem item ;

        // 클릭한 멀티리스트만 구분해서 sendList에 넣는다
        for(int i = 0; i < list.size(); i++){
            item = list.get(i);
            if (item.getSelected()) {
                sendList.add(item);
            }
        }

        // 선택한 리스트들 노드 넘어간다, copy 불린 boolean 변수 넘어간다!!
        FolderSelectDialog mFolderSelectDialog = new FolderSelectDialog(getActivity(), sendList, encodedNode, false);
        mFolderSelectDialog.show();

    }

    // delete 메소드
    public void showDeleteAlert() {
        // Yes sends the delete and then clears the selection; No only clears it. Dismissing the
        // dialog any other way runs neither, leaving the items selected.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setMessage(getResources().getString(R.string.msg_delete));

        mBuilder.setPositiveButton(getActivity().getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // requestDelete has already cleared the flags of the items it sent, so
                        // selectRelease here mainly redraws; it runs before the server answers.
                        requestDelete();
                        selectRelease();
                    }
                });
        mBuilder.setNegativeButton(getActivity().getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectRelease();
                    }
                });

        mBuilder.show();
    }


    // 선택 항목 삭제 요청
    public boolean requestDelete(){
        // Set before the request is built so taps are ignored until a callback clears it. The
        // method returns true no matter what the server later answers.
        CommonInfo.NOW_LOADING = true;

        ArrayList<String> sendFileIds = new ArrayList<String>();
        ArrayList<String> sendFolderNodes = new ArrayList<String>();

        // 멀티 선택일 때만 보낼 리스트
        // 그 중에 멀티 선택할 때
        MyListItem item ;

        // Splits selected items into folder nodes (type 0) and file ids (any other type), clearing
        // each flag as it goes.
        for( int i = 0; i < list.size(); i++ ){
            item = list.get(i);

            if (item.getSelected()) {
                DLog.d("jiran se", item.getName());

                if(item.getType() == 0 ){
                    sendFolderNodes.add(item.getNode());
                }else{
                    sendFileIds.add(item.getId());
                }
                item.setSelected(false);
            }
        }

        // json object request
        RequestParams params = new RequestParams();
        showProgress();
        String folderNodesParams = "";
        String fileIdsParams = "";
        // fids(file ids) 접합

        // file ids 배열에 녹아있는거 순서대로 붙인다
        if(sendFileIds.size() != 0){
            // Joins with commas and no trailing comma: the loop appends every id but the last with
            // a separator, then the last alone. For ids a, b, c it yields "a,b,c"; with no ids the
            // string stays empty.
            for (int i = 0; i < sendFileIds.size() - 1; i++) {
                fileIdsParams = fileIdsParams + sendFileIds.get(i);
                fileIdsParams = fileIdsParams + ",";
            }
            fileIdsParams = fileIdsParams + sendFileIds.get(sendFileIds.size() - 1);
        }

        // nodes 접합
        if(sendFolderNodes.size() != 0){
            // Same joining for folder nodes; nodes 3 and 7 give "3,7".
            for( int i = 0; i<sendFolderNodes.size()-1; i++ ){
                folderNodesParams = folderNodesParams + sendFolderNodes.get(i);
                folderNodesParams = folderNodesParams + ",";
            }
            folderNodesParams = folderNodesParams + sendFolderNodes.get(sendFolderNodes.size()-1);
        }


        // param 넣기
        params.put("nodes", folderNodesParams);
        // Both keys are always sent, with an empty string for any kind that had no selection.
        params.put("fids", fileIdsParams);

        // The encoded node is appended straight after deleteUrl with no separator added here.
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.deleteUrl + encodedNode, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                dismissProgress();
                try {
                    // Only success true reloads the folder; otherwise the server's "all" message
                    // is shown, or delete_failed if that message is empty.
                    if (response.getBoolean("success")) {
                        // A successful delete reloads this same folder in place rather than
                        // pushing a new screen, unless the folder was closed meanwhile.
                        if (getActivity() != null)
                            refresh(currentNode, true);

                        Toast.makeText(mMainActivity, mMainActivity.getResources()
                                .getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
                    } else {
                        // getString throws if "all" is absent, which skips the toast and lands in
                        // the catch; NOW_LOADING is still cleared after the try.
                        String resultMsg = response.getString("all");

                        if(resultMsg==null || resultMsg.length()==0){
                            resultMsg = mMainActivity.getResources().getString(R.string.delete_failed);
                        }

                        Toast.makeText(mMainActivity, resultMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try so the flag is reset whether or not parsing threw.
                CommonInfo.NOW_LOADING = false;
                super.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable e) {
                // Network-level failure: clears the loading flag and the spinner, then shows the
                // generic network error.
                CommonInfo.NOW_LOADING = false;
                dismissProgress();
                Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });


        return true;
    }


    /**
     * Loads folder reqNode from the server and either reloads this screen with it (isREFRESH true)
     * or pushes a new ProjectFolderFragment for it onto the back stack (false). The new list puts
     * folders first, then files, each in the order the server sends, and the request asks for
     * +datetime sorting.
     */
    public boolean refresh(String reqNode, final boolean isREFRESH){
        CommonInfo.NOW_LOADING = true;

        //테스트 node test
        DLog.d("jiran ", "refresh : " + reqNode);

        // A local: when a sub-folder is pushed, this fragment keeps its own encodedNode.
        String reqEncoded = reqNode;
        try {
            reqEncoded = URLEncoder.encode(reqNode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Final copy so the anonymous handler can capture it; inside this method it shadows the
        // field of the same name.
        final String encodedNode = reqEncoded;

        // 새로고침 버튼 돌리기
        showProgress();

        // get list
        final ArrayList<MyListItem> subList = new ArrayList<MyListItem>();

        // get folder list
        RequestParams params = new RequestParams();

        // 정렬 참고
        params.put("sort", "+datetime");

        // Unlike the delete URL, this one puts a "/" between the base path and the node.
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.getProjectBoxUrl + "/" + encodedNode, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject jsonObject = null;
                JSONArray jsonArray = null;
                MyListItem listItem = null;
                int i = 0;

                try {
                    DLog.d("jiran refresh", result.toString());

                    if (result.getBoolean("success")) {
                        // 권한 부여받는 변수 초기화!!
                        LoginUser.UPLOAD = result.getBoolean("upload");
                        // The server's upload, download and create flags go into static LoginUser
                        // fields on each successful load, replacing the values from any earlier
                        // folder.
                        LoginUser.DOWNLOAD = result.getBoolean("download");
                        LoginUser.CREATE = result.getBoolean("create");

                        // Folders get type 0, extension "folder" and their node as both id and
                        // node; the type and node checks in the tap handler and requestDelete
                        // match this.
                        jsonArray = result.getJSONArray("folders");
                        for (i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            listItem = new MyListItem();

                            listItem.setType(0);
                            listItem.setCurrentNode(encodedNode);
                            listItem.setExtension("folder");
                            listItem.setId(jsonObject.getString("node"));
                            listItem.setCreator(jsonObject.getString("creator"));
                            listItem.setNode(jsonObject.getString("node"));
                            listItem.setName(jsonObject.getString("name"));
                            listItem.setDate(jsonObject.getString("datetime"));

                            // 파일일 경우 썸네일 요청 , false -> 폴더
                            listItem.setThumbnail(false);

                            subList.add(listItem);
                        }

                        // Files get type 1, so requestDelete sends their id rather than a node;
                        // size arrives both as display text and as a raw value.
                        jsonArray = result.getJSONArray("files");

                        for (i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            listItem = new MyListItem();
                            listItem.setType(1);

                            listItem.setCurrentNode(encodedNode);

                            listItem.setId(jsonObject.getString("id"));
                            listItem.setName(jsonObject.getString("name"));
                            listItem.setDate(jsonObject.getString("datetime"));
                            listItem.setCreator(jsonObject.getString("creator"));
                            listItem.setExtension(jsonObject.getString("extension"));
                            listItem.setThumbnail(jsonObject.getBoolean("thumbnail"));
                            listItem.setSizeDP(jsonObject.getString("sizetext"));
                            listItem.setSize(jsonObject.getString("size"));

                            subList.add(listItem);

                            // 이미지 리스트라면 프리퍼런스에 삽입 - 이로써 이미지 아닌 것은 걸러낸다.
                            if (AppUtils.isImage(listItem.getExtension())) {
                                // Each image file's name becomes a preference key mapped to its
                                // id, committed one entry at a time. A later image with the same
                                // name overwrites the earlier id.
                                ed.putString(jsonObject.getString("name"), jsonObject.getString("id"));
                                ed.commit();
                            }
                        }

                    // Reached only when success is true; the spinner stops before the list is
                    // swapped or the new screen is pushed.
                    dismissProgress();

                    // fragment transaction
                    if (isREFRESH) {
                        // list entity: only an in-place refresh replaces this fragment's list
                        list = subList;
                        // Rebuilds the adapter and handlers over the new list and scrolls back to
                        // the last tapped position.
                        displayList();
                        } else {
                            DLog.d("jiran ", FragManger._manager.getBackStackEntryCount() + "       ==========      " + reqNode);
                        // Pushes a new instance built with the three-argument constructor, using
                        // the response's folder name as breadcrumb title and the raw node as short
                        // title. This fragment's own list is left unchanged.
                        // commitAllowingStateLoss lets the push go through even if the activity
                        // has already saved its state by the time the response arrives.
                        FragManger._manager.beginTransaction()
                                    .setBreadCrumbTitle(result.getString("name"))
                                    .setBreadCrumbShortTitle(reqNode)
                                    .setCustomAnimations(R.anim.fragment_slide_left_enter,
                                            R.anim.fragment_slide_left_exit,
                                            R.anim.fragment_slide_right_enter,
                                            R.anim.fragment_slide_right_exit)
                                    .replace(R.id.content_frame, new ProjectFolderFragment(subList, reqNode, ivRefresh))
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }

                    // 실패
                } else {
                    // 01: 로그아웃 처리
                    if (result.isNull("result_code")
                            || !result.getString("result_code").equals("01")) {
                        // A missing result_code, or any code other than "01", shows the server's
                        // message; "01" passes that message to AppUtils.logout instead.
                        Toast.makeText(mMainActivity, result.getString("all"), Toast.LENGTH_SHORT)
                                .show();

                            } else {
                        AppUtils.logout(mMainActivity, result.getString("all"));
                    }
                }
                } catch (JSONException e) {
                    // A missing or mistyped field anywhere in the response ends here. Nothing
                    // parsed so far is shown, subList is dropped, and the network error toast
                    // appears instead.
                    DLog.e("jiran errr", e.toString());
                    Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT)
                            .show();
                    dismissProgress();
                }
                CommonInfo.NOW_LOADING = false;
                super.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable e) {
                CommonInfo.NOW_LOADING = false;
                Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                dismissProgress();
                super.onFailure(e);
            }
        });
        return true;
    }

    /**
     * Offers type, name and date sorting. Picking an option flips that key's flag, sorts list
     * through Sorting.sortData with key 0, 1 or 2 and the new flag, then redraws. Each flag starts
     * false, so the first pick of a key passes true.
     */
    public void dialogSort() {
        List<String> additems = new ArrayList<String>();
        additems.add(getResources().getString(R.string.sort_type));
        additems.add(getResources().getString(R.string.sort_name));
        additems.add(getResources().getString(R.string.sort_date));
        CharSequence[] showlist = additems.toArray(new String[additems.size()]);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.sort)).setItems(showlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int val) {
                switch (val) {
                    case 0:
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
                mProjectFolderAdapter.notifyDataSetChanged();
            }
        }).show();
    }
}

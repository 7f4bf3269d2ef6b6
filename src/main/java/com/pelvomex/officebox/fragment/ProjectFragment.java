/*
 * Shows the user's project folders fetched from the server and opens a chosen project in a
 * ProjectFolderFragment. init runs from onViewCreated: it builds the progress dialog, looks up the
 * activity's list view and refresh icon, and loads projects only while LoginUser.VIEWING_FRAGMENT
 * equals MainActivity.PROJECT. getProjectList posts to the project box URL, turns "folders" into
 * ProjectItems and sets a slide-expandable adapter whose row taps call getFileList with that row's
 * node. getFileList posts to the same URL plus the encoded node, gathers folders and then files
 * into MyListItems, and on success replaces the content frame on the back stack. The static InBox
 * flag and MainActivity's menu items are switched between the project-list state and the
 * opened-project state.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.pelvomex.officebox.adapter.ProjectAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.Sorting;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.data.ProjectItem;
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
 * Suppresses the lint check on the constructor that takes an ImageView; the framework re-creates
 * fragments through the no-argument one, which leaves ivRefresh unset until init runs.
 */
@SuppressLint("ValidFragment")
public class ProjectFragment extends Fragment {
    /**
     * Host activity, cast in init; the response handlers use it for toasts, adapters and logout.
     */
    MainActivity mMainActivity;
    /**
     * Not cancelable by the user; shown when a request starts and dismissed by that request's
     * response handlers.
     */
    ProgressDialog mProgressDialog;
    ListView lv;
    /**
     * Folder and file rows of the project being opened, rebuilt by each getFileList call and
     * handed to ProjectFolderFragment.
     */
    ArrayList<MyListItem> lists;
    ArrayList<ProjectItem> projectList;
    ProjectAdapter mProjectAdapter;
    /**
     * False while the project list is shown; getFileList sets it true as soon as it starts, before
     * any reply arrives.
     */
    public static boolean InBox = false;
    /**
     * URL-encoded form of the node last requested; if encoding threw, the previous value stays and
     * is used in the URL.
     */
    String encodedNode;
    /**
     * Sort direction for names, flipped on each pick in dialogSort, so picking name twice reverses
     * the order.
     */
    Boolean namerev = false;
    /**
     * Sort direction for dates, flipped the same way as namerev but independently of it.
     */
    Boolean daterev = false;
    /**
     * Passed on to each ProjectFolderFragment that getFileList opens.
     */
    ImageView ivRefresh;

    /**
     * The framework restores the fragment through this constructor after the process was ended.
     */
    public ProjectFragment() {
        setRetainInstance(true);
    }

    public ProjectFragment(ImageView ivRefresh) {
        this.ivRefresh = ivRefresh;
        // Keeps this instance, with the loaded lists, across activity re-creation; init() takes
        // the new activity's ivRefresh.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logNode("  onCreate() ==========================================");
        // Clears the shared flag that onCreateAnimation reads, so this fragment starts out using
        // normal transitions.
        MainActivity.sDisableExitAnimation = false;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While the flag is set, a leaving fragment uses clear_stack_exit instead of the
        // transaction's animation; entering uses the default either way.
        if (MainActivity.sDisableExitAnimation) {
            if (!enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.clear_stack_exit);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the XML root are not applied against
        // the container.
        return inflater.inflate(R.layout.frag_project, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs on every view creation; because the instance is retained, a re-created activity
        // gets a fresh dialog, list view and a reload.
        init();
        super.onViewCreated(view, savedInstanceState);
    }

    private void init() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getResources().getString(R.string.prog_wait));
        mProgressDialog.setCancelable(false);

        mMainActivity = (MainActivity) getActivity();
        // Looked up in the whole activity hierarchy, not only in this fragment's own view.
        lv = (ListView) mMainActivity.findViewById(R.id.lv);
        // The retained instance outlives its activity: take the refresh icon of the current one.
        ivRefresh = (ImageView) mMainActivity.findViewById(R.id.iv_main_refresh);
        // Empty until a reply arrives, so a sort chosen before then works on an empty list.
        projectList = new ArrayList<ProjectItem>();
        // Loads only when the project tab is the one being viewed.
        if (LoginUser.VIEWING_FRAGMENT == MainActivity.PROJECT) getProjectList();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public void getProjectList() {
        DLog.e("jiran ", LoginUser.VIEWING_FRAGMENT + "       ");
        DLog.e("jiran ", LoginUser.VIEWING_FRAGMENT + "       ");
        DLog.e("jiran ", LoginUser.VIEWING_FRAGMENT + "       ");
        DLog.e("jiran ", LoginUser.VIEWING_FRAGMENT + "       ");
        DLog.e("jiran ", LoginUser.VIEWING_FRAGMENT + "       ");
        mProgressDialog.show();
        // Menu for the project-list state: add-project icon, profile shown, upload and message
        // hidden; getFileList switches these back on success.
        MainActivity.menuAdd.setIcon(R.drawable.bottom_add_project);
        MainActivity.menuProfile.setVisible(true);
        MainActivity.menuUpload.setVisible(false);
        MainActivity.menuMessage.setVisible(false);


        InBox = false;
        RequestParams params = new RequestParams();
        params.put("", "");
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.getProjectBoxUrl, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            DLog.d("jiran getProjectList", response.toString());
                            // When success is false, projectList keeps its previous contents and
                            // the adapter below is rebuilt from them.
                            if (response.getBoolean("success")) {
                                // A new list each time, so rows from an earlier load are not kept.
                                projectList = new ArrayList<ProjectItem>();
                                // A missing or null "folders" entry leaves the list empty, which
                                // shows no rows.
                                if (!response.isNull("folders")) {
                                    JSONArray folders = response
                                            .getJSONArray("folders");
                                    for (int i = 0; i < folders.length(); i++) {
                                        JSONObject c = folders.getJSONObject(i);
                                        ProjectItem project = new ProjectItem();
                                        // A missing key throws here, which jumps to the catch and
                                        // skips the adapter setup, so the list view keeps its old
                                        // adapter.
                                        project.setNode(c.getString("node"));
                                        project.setName(c.getString("name"));
                                        project.setDatetime(c.getString("datetime"));
                                        project.setCreator(c.getString("creator"));
                                        projectList.add(project);
                                    }
                                }

                            }
                            mProgressDialog.dismiss();
                            mProjectAdapter = new ProjectAdapter(mMainActivity, projectList, false);
                            lv.setAdapter(mProjectAdapter);
                            // Replaces the plain adapter set on the line above; the wrapper lets
                            // the toggle button in each row open and close that row's expandable
                            // area.
                            lv.setAdapter(new SlideExpandableListAdapter(lv, mProjectAdapter, R.id.expandable_toggle_button, R.id.expandable));
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                                        long id) {
                                    // Reads the projectList field at tap time, so the row position
                                    // indexes whatever list that field holds then.
                                    getFileList(projectList.get(position).getNode());
                                }
                            });
                        } catch (Exception e) {
                            mProgressDialog.dismiss();
                            DLog.e("jiran getProjectList", e.toString());
                        }
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Any network failure is reported with the generic network error message;
                        // the list is left unchanged.
                        mProgressDialog.dismiss();
                        Toast.makeText(mMainActivity, mMainActivity.getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                        super.onFailure(e);
                    }
                });
    }

    //project 받아오기
    public void getFileList(final String node) {
        // Runs when a project row is tapped: shows the dialog, requests that node's contents
        // sorted by "+datetime", and on success pushes a ProjectFolderFragment built from the
        // parsed rows.
        mProgressDialog.show();
        try {
            // Makes the node safe as a path segment; for example "a b/c" becomes "a+b%2Fc". Java
            // requires every platform to support UTF-8, so this catch is not reached in practice.
            encodedNode = URLEncoder.encode(node, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Stays true even if the request then fails.
        InBox = true;
        lists = new ArrayList<MyListItem>();
        RequestParams params = new RequestParams();
        params.put("sort", "+datetime");
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.getProjectBoxUrl + "/" + encodedNode, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            DLog.d("jiran getFileList", response.toString());
                            if (response.getBoolean("success")) {
                                // Permission flags of the opened project, kept in shared static
                                // fields; flags set here stay set if a later key is missing and
                                // parsing stops.
                                LoginUser.UPLOAD = response.getBoolean("upload");
                                LoginUser.DOWNLOAD = response.getBoolean("download");
                                LoginUser.CREATE = response.getBoolean("create");
                                // Unlike getProjectList, a missing "folders" or "files" array
                                // throws here and the project is not opened.
                                JSONArray folders = response.getJSONArray("folders");
                                for (int i = 0; i < folders.length(); i++) {
                                    JSONObject c = folders.getJSONObject(i);
                                    MyListItem folder = new MyListItem();
                                    // Folders are type 0 and are added before files, which are
                                    // type 1, so folders come first in the rows.
                                    folder.setType(0);
                                    // Each row records the node it was listed under.
                                    folder.setCurrentNode(node);
                                    folder.setExtension("folder");
                                    // Folders have no separate id, so their node serves as the id.
                                    folder.setId(c.getString("node"));
                                    folder.setCreator(c.getString("creator"));
                                    folder.setNode(c.getString("node"));
                                    folder.setName(c.getString("name"));
                                    folder.setDate(c.getString("datetime"));
                                    folder.setThumbnail(false);
                                    lists.add(folder);
                                }
                                JSONArray files = response.getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject c = files.getJSONObject(i);
                                    MyListItem file = new MyListItem();
                                    file.setType(1);
                                    file.setCurrentNode(node);
                                    file.setId(c.getString("id"));
                                    file.setName(c.getString("name"));
                                    file.setDate(c
                                            .getString("datetime"));
                                    file.setCreator(c
                                            .getString("creator"));
                                    file.setExtension(c.getString("extension"));
                                    file.setThumbnail(c.getBoolean("thumbnail"));
                                    // "sizetext" is kept as the display size and "size" as the raw
                                    // value.
                                    file.setSizeDP(c.getString("sizetext"));
                                    file.setSize(c.getString("size"));
                                    lists.add(file);
                                }
                                mProgressDialog.dismiss();
                                DLog.d("jiran ", FragManger._manager.getBackStackEntryCount() + "     ==========      " + node);
                                // The breadcrumb short title stores the node on the back stack
                                // entry, and addToBackStack lets Back return to the project list.
                                // commitAllowingStateLoss does not throw if the reply arrives
                                // after the state was saved, but then this change may be lost on
                                // restore.
                                FragManger._manager.beginTransaction()
                                        .setBreadCrumbTitle(response.getString("name"))
                                        .setBreadCrumbShortTitle(node)
                                        .setCustomAnimations(R.anim.fragment_slide_left_enter,
                                                R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                                        .replace(R.id.content_frame, new ProjectFolderFragment(lists, node, ivRefresh))
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                                // Menu for the opened-project state, the reverse of
                                // getProjectList's settings.
                                MainActivity.menuAdd.setIcon(R.drawable.bottom_add);
                                MainActivity.menuProfile.setVisible(false);
                                MainActivity.menuUpload.setVisible(true);
                                MainActivity.menuMessage.setVisible(true);


                            } else {
                                mProgressDialog.dismiss();
                                // A result code of "01" logs the user out with the server's "all"
                                // message; any other failure only shows that message as a toast.
                                if (!response.isNull("result_code") &&
                                        response.getString("result_code").equals("01")) {
                                    AppUtils.logout(mMainActivity, response.getString("all"));
                                } else {
                                    Toast.makeText(mMainActivity,
                                            response.getString("all"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            mProgressDialog.dismiss();
                            DLog.e("jiran  ", e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Network failure: the dialog is closed and nothing is opened, though
                        // InBox is already true.
                        mProgressDialog.dismiss();
                        Toast.makeText(mMainActivity, mMainActivity.getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                        super.onFailure(e);
                    }
                });
    }

    public void dialogSort() {

        // The order of these two entries fixes the indexes below: 0 sorts by name and 1 by date.
        List<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.sort_name));
        items.add(getResources().getString(R.string.sort_date));

        CharSequence[] csItems = items.toArray(new String[items.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.sort))
                .setItems(csItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Toggled before sorting, so the first name pick passes true, the
                                // second false, and so on.
                                namerev = !namerev;
                                projectList = Sorting.sortProject(projectList, 0, namerev);
                                break;
                            case 1:
                                daterev = !daterev;
                                projectList = Sorting.sortProject(projectList, 1, daterev);
                                break;
                        }
                        // mProjectAdapter is null until getProjectList has loaded a list.
                        if (mProjectAdapter != null)
                            mProjectAdapter.notifyDataSetChanged();
                    }
                }).show();
    }
}

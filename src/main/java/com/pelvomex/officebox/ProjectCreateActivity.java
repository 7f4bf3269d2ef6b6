/*
 * Creates or edits a project box and chooses which users are invited to it. The full user list is
 * fetched from the server first. In edit mode the project's saved permissions are then laid over
 * that list, and users marked "C" or "R" are shown as invitees. The static userList is shared with
 * ProjectUserActivity, which the invite button opens, and the invitee list is rebuilt from that
 * shared list when it returns. Saving posts the name, an "id|permission" string and, in edit mode,
 * the node. It then refreshes MainActivity's project list and closes.
 */
package com.pelvomex.officebox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvomex.officebox.adapter.ProjectCreateAdapter;
import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.data.ProjectUserItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectCreateActivity extends AppCompatActivity {

    EditText edtName;
    ListView mListView;
    TextView userCount;
    ProjectCreateAdapter mProjectCreateAdapter;
    /**
     * Static so ProjectUserActivity reads the same list and the same item objects that this screen
     * later filters and saves. Only entries whose permission is "C" or "R" count as invited.
     */
    public static ArrayList<ProjectUserItem> userList;
    /**
     * The subset of userList shown in mListView, rebuilt from scratch on every displayList call.
     */
    ArrayList<ProjectUserItem> inviteList;
    ImageView ivRefresh;
    boolean EDITMODE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_create);

        init();
    }

    void init() {
        final View view = LayoutInflater.from(this).inflate(R.layout.title_project_create, null);
        TextView txtTitle = (TextView) view.findViewById(R.id.title);
        FontManager.setTextFontLite(this, txtTitle);
        ivRefresh = (ImageView) view.findViewById(R.id.title_refresh);
        ivRefresh.setVisibility(View.INVISIBLE);
        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Starts empty, so an invite screen opened before the server answers lists no users, and a
        // save at that point sends an empty permission string.
        userList = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.lv);
        edtName = (EditText) findViewById(R.id.edt_name);
        userCount = (TextView) findViewById(R.id.txt_users);
        // Shows a count of 0 until displayList first runs.
        userCount.setText(getResources().getString(R.string.project_invite) + " 0" + getResources().getString(R.string.project_invite_person));
        // Edit mode comes from the intent before any answer, so a save sends the node even when
        // the user list has not arrived.
        EDITMODE = getIntent().getBooleanExtra("edit",false);

        initUserList();
    }

    private void initUserList() {
        // A GET with no parameters, and only onSuccess is overridden. If the request fails, the
        // list stays empty and the count stays at 0.
        HttpUtils.getClient().get(ServerConn.URL + ServerConn.getUserListUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                DLog.e("jiran initUserList", response.toString());
                // Replaces the list created in init. ProjectUserActivity uses whichever list the
                // static field holds when it opens.
                userList = new ArrayList<ProjectUserItem>();

                try {
                    JSONArray data = response.getJSONArray("data");

                    JSONObject json;
                    ProjectUserItem item;
                    for (int i = 0; i < data.length(); i++) {
                        json = data.getJSONObject(i);

                        item = new ProjectUserItem();
                        item.setId(json.getString("id"));
                        item.setName(json.getString("name"));
                        item.setEmail(json.getString("email"));
                        item.setImg(json.getString("profile_image"));
                        // Each user starts as "E". displayList and the save loop both skip "E", so
                        // nobody is invited until a permission is changed or overlaid.
                        item.setPermission("E");

                        userList.add(item);
                    }

                    // The saved permissions are read only after the full user list is built.
                    // getUserList overlays them onto that list and needs its entries to match by
                    // id.
                    EDITMODE = getIntent().getBooleanExtra("edit",false);
                    if(EDITMODE) {  //수정모드일 경우, 권한 가져오기
                        setTitle("수정");
                        edtName.setText(getIntent().getStringExtra("name"));
                        getUserList(getIntent().getStringExtra("node"));
                    } else {
                        displayUserList(userList);
                    }

                } catch (Exception e) {
                    // A missing key in any entry ends the loop here. The users added so far stay
                    // in userList, but nothing is displayed.
                    DLog.e("jiran", e.toString());
                }

                super.onSuccess(response);
            }

        });
    }

    /**
     * Posts the node. Every returned entry is compared against all of userList, and its permission
     * is copied onto each entry with the same id. Example: a reply of [{id:"a", permission:"R"}]
     * over users a and b makes a "R" while b stays "E", so one invitee is shown. Returned ids that
     * are not in userList are ignored.
     */
    public void getUserList(String node){
        RequestParams params = new RequestParams();
        params.put("node", node);
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.getProjectUserListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                DLog.d("jiran getUserList resp", response.toString());
                try {
                    JSONArray projectUsers = response.getJSONArray("userList");

                    for(int j=0;j<projectUsers.length();j++){
                        JSONObject json = projectUsers.getJSONObject(j);

                        for(int i=0;i<userList.size();i++) {
                            if( userList.get(i).getId().equals(json.getString("id")) ){
                                userList.get(i).setPermission(json.getString("permission"));
                            }
                        }
                    }

                    displayUserList(userList);
                } catch (Exception e) {
                    DLog.e("jiran", e.toString());
                }
                super.onSuccess(response);
            }
        });
    }

    public void clickEventInvite(View v) {
        Intent it = new Intent(this, ProjectUserActivity.class);
        // The request code is not checked on return; any result leads to a redisplay.
        startActivityForResult(it, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any result code, including a back press, so the invitee list always reflects
        // the shared userList as the invite screen left it.
        displayUserList(userList);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every caller passes userList itself, so index i names the same entry in both list and
     * userList.
     */
    private void displayUserList(ArrayList<ProjectUserItem> list) {
        inviteList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPermission().equals("C") || list.get(i).getPermission().equals("R")) {
                inviteList.add(userList.get(i));
            }
        }
        // With two invitees the text reads project_invite + " 2" + project_invite_person.
        userCount.setText(getResources().getString(R.string.project_invite) + " " + inviteList.size() + getResources().getString(R.string.project_invite_person));

        mProjectCreateAdapter = new ProjectCreateAdapter(ProjectCreateActivity.this, inviteList);
        mListView.setAdapter(mProjectCreateAdapter);
    }

    public void clickEventRightMenu(View v) {
        // An empty project name does nothing: no request is sent and the screen stays open.
        if (!edtName.getText().toString().equals("")) {
            RequestParams params = null;
            String userPermissionInfo = "";

            boolean invite = false; //초대된 사람이 있는지
            for (int j = 0; j < userList.size(); j++) {
                if (userList.get(j).getPermission().equals("C") || userList.get(j).getPermission().equals("R")) {
                    // Users a with "R" and c with "C" give "a|R,c|C,", which the trim below turns
                    // into "a|R,c|C".
                    userPermissionInfo += userList.get(j).getId() + "|" + userList.get(j).getPermission() + ",";
                    invite = true;
                }
            }

            //콤마 때문에 초대된 사람이 없으면 빈 값이 넘어가야 하므로
            if(invite) {
                userPermissionInfo = userPermissionInfo.substring(0, userPermissionInfo.length() - 1);
            }

            params = new RequestParams();
            params.put("name", edtName.getText().toString());
            params.put("user_permission_info", userPermissionInfo);
            if(EDITMODE){   //수정 할 경우,
                // The node is sent only in edit mode, so a create request has no node parameter.
                params.put("node", getIntent().getStringExtra("node"));
            }

            HttpUtils.getClient().post(ServerConn.URL + ServerConn.makeProjectBoxUrl, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    DLog.d("jiran make resp", response.toString());
                    // Refreshes the main project list before this screen closes, but only after
                    // the server answers; a failed post leaves the screen open.
                    MainActivity.projectRefresh();
                    finish();
                    super.onSuccess(response);
                }
            });
        }
    }

}

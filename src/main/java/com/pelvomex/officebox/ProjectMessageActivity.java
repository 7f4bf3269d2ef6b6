/*
 * Shows the comment thread of the node passed in the intent and lets the user add to it.
 * getComment posts the node, rebuilds commentList and sets a fresh adapter. addComment posts the
 * new text and, on success, calls getComment again so the list reloads from the server. When
 * opened with "isfile", the file name is shown above the list and each new comment carries that
 * file's id. Tapping a comment that has an attached file name starts a download through
 * DownloadCommentFile.
 */
package com.pelvomex.officebox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.adapter.ProjectMessageAdapter;
import com.pelvomex.officebox.common.DownloadCommentFile;
import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.data.CommentItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMessageActivity extends AppCompatActivity {

    ProjectMessageAdapter mProjectMessageAdapter;
    ListView mListView;
    Button btnAdd;
    ArrayList<CommentItem> commentList;
    EditText edtMsg;
    RelativeLayout layoutFile;
    TextView txtFile;

    /**
     * The node whose comments are loaded and added to, taken once from the "node" extra.
     */
    String currentNode;
    /**
     * The file passed as "item"; it is read only when isFILE is true.
     */
    MyListItem mMyListItem;
    boolean isFILE;

    SharedPreferences sp;
    SharedPreferences.Editor ed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_project_message);

        init();
    }

    void init() {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed = sp.edit();

        final View view = LayoutInflater.from(this).inflate(R.layout.title_project_msg, null);
        TextView txtTitle = (TextView) view.findViewById(R.id.title);
        FontManager.setTextFontLite(this, txtTitle);

        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mListView = (ListView) findViewById(R.id.lv);
        layoutFile = (RelativeLayout) findViewById(R.id.layout_file);
        btnAdd = (Button) findViewById(R.id.btn_add);
        edtMsg = (EditText) findViewById(R.id.edt_msg);
        txtFile = (TextView) findViewById(R.id.txt_file);

        currentNode = getIntent().getStringExtra("node");
        isFILE = getIntent().getBooleanExtra("isfile", false);
        // A cast from the serializable "item" extra; for folders it is never used.
        mMyListItem = (MyListItem) getIntent().getSerializableExtra("item");

        /**
         * 파일이면 파일 보여주기
         */
        if (isFILE) {
            layoutFile.setVisibility(View.VISIBLE);
            txtFile.setText(mMyListItem.getName());
        } else {
            layoutFile.setVisibility(View.GONE);
        }

        getComment();

        /**
         * 파일이면 다운로드
         */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks can only arrive once getComment has set an adapter, and commentList is
                // filled in the same step.
                CommentItem data = commentList.get(position);

                // An empty name means the comment has no attached file, so the tap does nothing.
                if (!data.getName().equals("")) {
                    DownloadCommentFile dl = new DownloadCommentFile(ProjectMessageActivity.this);

                    MyListItem item = new MyListItem();
                    item.setSize(data.getSize());
                    item.setId(data.getId());
                    item.setName(data.getName());
                    // The text after the last dot: "report.final.pdf" gives "pdf". A name with no
                    // dot gives the whole name, because lastIndexOf returns -1 and the substring
                    // then starts at 0.
                    item.setExtension(data.getName().substring(data.getName().lastIndexOf(".") + 1, data.getName().length()));
                    dl.toSendFile(item);
                }
            }
        });

        // Keeps the list scrolled to its end whenever the adapter content grows.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    /**
     * 파일 또는 폴더의 댓글 가져오기
     */
    private void getComment() {
        RequestParams params = new RequestParams();
        params.put("node", currentNode);

        HttpUtils.getClient().post(ServerConn.URL + ServerConn.getCommentUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                DLog.i("jiran getComment", response.toString());
                try {
                    // When success is false, the previous list and adapter stay on screen
                    // unchanged.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // A new list and a new adapter on every load, so a reload after adding a
                        // comment replaces the whole thread.
                        commentList = new ArrayList<CommentItem>();
                        JSONArray data = response.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);

                            CommentItem item = new CommentItem();
                            item.setCommentSeq(json.getString("comment_seq"));
                            item.setUserId(json.getString("user_id"));
                            item.setUserName(json.getString("user_name"));
                            item.setProfile(json.getString("profile_thumb"));

                            item.setId(json.getString("id"));
                            item.setName(json.getString("name"));
                            item.setSize(json.getString("size"));
                            item.setComment(json.getString("comment"));
                            item.setRegdate(json.getString("regdate"));

                            commentList.add(item);
                        }

                        mProjectMessageAdapter = new ProjectMessageAdapter(ProjectMessageActivity.this, commentList);
                        mListView.setAdapter(mProjectMessageAdapter);
                        // Moves to the last entry as the server ordered it.
                        mListView.setSelection(mProjectMessageAdapter.getCount() - 1);

                    }
                } catch (Exception e) {
                    DLog.e("jiran e", e.toString());
                }
                super.onSuccess(response);
            }
        });
    }

    public void clickEventAdd(View v) {
        // Empty text is ignored. The field is cleared as soon as the request is sent, without
        // waiting for the server's answer.
        if (!edtMsg.getText().toString().equals("")) {
            addComment(edtMsg.getText().toString());
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtMsg.getWindowToken(), 0);
            edtMsg.setText("");
        }
    }

    /**
     * 메세지 추가
     */
    private void addComment(String msg) {
        RequestParams params = new RequestParams();
        params.put("node", currentNode);
        params.put("comment", msg);
        if (isFILE) {
            // file_id is sent only for files, tying the comment to mMyListItem's id.
            params.put("file_id", mMyListItem.getId());
        }

        HttpUtils.getClient().post(ServerConn.URL + ServerConn.addCommentUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                DLog.d("jiran ", response.toString());

                // Reloads the full thread so the new comment appears with the fields the server
                // assigned.
                getComment();
                super.onSuccess(response);
            }
        });
    }

}

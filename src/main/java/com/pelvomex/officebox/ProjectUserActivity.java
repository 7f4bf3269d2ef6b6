/*
 * Lists and searches the users held in ProjectCreateActivity's static userList; this screen
 * fetches no data of its own. An empty search field shows that whole list. Any other text shows
 * the entries whose id or name contains it, depending on which of the two tabs was last tapped.
 * The right-menu action returns RESULT_OK with an empty intent, and the calling screen then
 * rebuilds its invitee list from the shared list.
 */
package com.pelvomex.officebox;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.adapter.ProjectUserAdapter;
import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.data.ProjectUserItem;
import com.pelvomex.officebox.dec.DLog;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ProjectUserActivity extends AppCompatActivity {

    ListView mListView;
    ProjectUserAdapter mProjectUserAdapter;
    EditText edtSearch;
    ImageView ivRefresh;
    RelativeLayout layoutId, layoutName;
    TextView txtId, txtName;

    boolean SEARCH_ON;
    /**
     * Search results hold references to the same ProjectUserItem objects as the shared list, not
     * copies. It is cleared and refilled on each non-empty text change.
     */
    ArrayList<ProjectUserItem> copy_list;
    /**
     * 0 searches ids; any other value searches names. The tab handlers below set it.
     */
    int SEARCH_TYPE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_user);

        init();
    }

    void init() {
        final View view = LayoutInflater.from(this).inflate(R.layout.title_project_user, null);
        TextView txtTitle = (TextView) view.findViewById(R.id.title);
        FontManager.setTextFontLite(this, txtTitle);
        ivRefresh = (ImageView) view.findViewById(R.id.title_refresh);
        ivRefresh.setVisibility(View.INVISIBLE);
        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mListView = (ListView) findViewById(R.id.lv);
        edtSearch = (EditText) findViewById(R.id.edt_search2);
        layoutId = (RelativeLayout) findViewById(R.id.layout_id);
        layoutName = (RelativeLayout) findViewById(R.id.layout_name);
        txtId = (TextView) findViewById(R.id.txt_id);
        txtName = (TextView) findViewById(R.id.txt_name);

        copy_list = new ArrayList<>();

        // Only logs the names; the list shown is the shared list itself.
        for (int i = 0; i < ProjectCreateActivity.userList.size(); i++) {
            DLog.i("jiran user", ProjectCreateActivity.userList.get(i).getName());
        }
        displayList();

        setEditor();
    }

    void setEditor() {
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                String keyWord = s.toString();
                DLog.e("jiran bookmarkList.get(i).name", keyWord);
                // Clearing the field restores the adapter over the full shared list.
                if (edtSearch.getText().length() == 0) {
                    SEARCH_ON = false;
                    displayList();

                } else {
                    SEARCH_ON = true;
                    copy_list.clear();

                    String name = "";
                    for (int i = 0; i < ProjectCreateActivity.userList.size(); i++) {
                        if (SEARCH_TYPE == 0) {
                            name = ProjectCreateActivity.userList.get(i).getId();
                        } else {
                            name = ProjectCreateActivity.userList.get(i).getName();
                        }

                        // Pattern.quote makes the typed text literal and (?i) ignores case, so
                        // "an" matches both "Brian" and "ANNA".
                        if (name.matches("(?i).*" + Pattern.quote(keyWord) + ".*")) {

                            copy_list.add(ProjectCreateActivity.userList.get(i));
                            DLog.e("jiran bookmarkList.get(i).name", ProjectCreateActivity.userList.get(i).getName());
                        }

                        ProjectUserAdapter adapter = new ProjectUserAdapter(ProjectUserActivity.this, copy_list);
                        mListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Keeps focus in the search field while the list adapter is replaced.
                edtSearch.requestFocus();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void displayList() {
        // The adapter works directly on the shared static list.
        mProjectUserAdapter = new ProjectUserAdapter(ProjectUserActivity.this, ProjectCreateActivity.userList);
        mListView.setAdapter(mProjectUserAdapter);
    }

    public void clickEventRightMenu(View v) {
        Intent it = new Intent();
        // The intent carries no data; ProjectCreateActivity reads the shared list instead.
        setResult(RESULT_OK, it);
        finish();

    }

    public void clickEventId(View v) {
        // Switching tabs does not rerun the current search; the new type applies from the next
        // text change.
        SEARCH_TYPE = 0;
        layoutId.setBackgroundResource(R.drawable.user_select_press);
        layoutName.setBackgroundResource(R.drawable.user_select_none);

        txtId.setTextColor(Color.WHITE);
        txtName.setTextColor(0xff87caf5);
    }

    public void clickEventName(View v) {
        // Selects name search and swaps the highlighted tab and its text colours.
        SEARCH_TYPE = 1;
        layoutId.setBackgroundResource(R.drawable.user_select_none);
        layoutName.setBackgroundResource(R.drawable.user_select_press);

        txtId.setTextColor(0xff87caf5);
        txtName.setTextColor(Color.WHITE);
    }

}

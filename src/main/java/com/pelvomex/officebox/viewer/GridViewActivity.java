/*
 * Shows the image list received as ListData as a grid of thumbnails, scrolled to the shared
 * ViewImagePosition.position, and keeps the Recent flag for the viewer that a tap reopens. The
 * grid is built through a handler message posted from onCreate. Taps are handled by the adapter's
 * per-cell listeners, which start FullImageActivity and close this screen. Back and restart follow
 * the same PIN-lock rule as the viewer.
 */
package com.pelvomex.officebox.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvomex.officebox.PinActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;

import java.util.ArrayList;

public class GridViewActivity extends AppCompatActivity {

    private ArrayList<MyListItem> imagePaths = new ArrayList<MyListItem>();

    private GridView gridView;
    private GridViewImageAdapter adapter;
    private ArrayList<MyListItem> list;
    private boolean recent = false;

    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail_grid_view);
        setTitle(getResources().getString(R.string.thumbnail));
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        imagePaths = (ArrayList<MyListItem>) getIntent()
                .getSerializableExtra("ListData");
        Intent intent = getIntent();
        // Recent is passed to the adapter so a tapped thumbnail reopens the viewer in the same
        // mode.
        recent = intent.getBooleanExtra("Recent", false);
        gridView = (GridView) findViewById(R.id.grid_view);

        // Building the grid is deferred to the handler, so displayGrid runs after onCreate
        // returns, on a later pass of the main looper.
        handler.sendEmptyMessage(1);
    }

    // 그리드 뷰 속성 설정
    private void displayGrid() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen width in pixels lets the adapter make each cell a third of it.
        adapter = new GridViewImageAdapter(GridViewActivity.this, imagePaths,
                dm.widthPixels, recent);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

            }
        });
        // Scrolls to the shared index: the image last shown in the viewer, or a later value
        // written by setGridPosition.
        gridView.setSelection(ViewImagePosition.position);
    }

    /**
     * Called by the adapter for every cell it binds, so the shared index follows the most recently
     * bound cell.
     */
    public void setGridPosition(int position) {
        ViewImagePosition.position = position;
    }

    // 핸들러
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int i = msg.what;
            if (i == 1) {
                // 그리드 뷰 출력 시작
                displayGrid();

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Suppresses the PIN check in the next onRestart, as in the viewer.
        CommonInfo.PINCODE_RELEASE = true;
        finish();
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        DLog.i("jiran ","onRestart");
        // The PIN screen opens only if no release flag was set and the user enabled the PIN; the
        // flag is cleared either way.
        if (!CommonInfo.PINCODE_RELEASE) {
            if (sp.getBoolean("use_pincde_" + CommonInfo.loginId, false)) {
                startActivity(new Intent(this, PinActivity.class));
            }
        }
        CommonInfo.PINCODE_RELEASE = false;
        super.onRestart();
    }

}

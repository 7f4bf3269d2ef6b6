/*
 * Drives the screen for creating, editing, sharing and deleting the share link of one file or
 * folder item passed in the intent. onCreate binds the views in init. initData shows the item and
 * calls requestSetting, which stores the server's link policy and then calls getLinkInfo.
 * getLinkInfo loads the item's existing links, picks the current one and calls updateUI to fill
 * the form. The picked date lives in mYear/mMonth/mDay, and the password, count and view-type
 * choices live in their TextViews; requestLink checks them against the policy and posts them, and
 * a successful save runs initData again. updateUI toggles the menu items, so onCreateOptionsMenu
 * is expected to have run before the server replies.
 */
package com.pelvomex.officebox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.LinkItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.image.ImageLoader;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.pelvomex.officebox.viewer.FullImageActivity;
import com.pelvomex.officebox.viewer.ViewImagePosition;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkActivity extends AppCompatActivity {

    /**
     * Dialog id shared by showDialog in clickEventDate, onCreateDialog and onPrepareDialog for the
     * managed date picker.
     */
    static final int DATE_DIALOG_ID = 1;

    /**
     * Static reference to the options menu, assigned in onCreateOptionsMenu.
     */
    public static Menu mMenu;

    /**
     * Created in onCreateOptionsMenu. updateUI shows them only in edit mode, and
     * onOptionsItemSelected tells them apart by object identity.
     */
    MenuItem menuSend, menuCopy, menuDelete;

    LinearLayout layoutLinkUrl, layoutLinkUse, layoutFunction;
    RelativeLayout layoutFile;

    // 파일, 링크정보
    MyListItem mMyListItem;
    /**
     * Current link. It is null in the intent when no link exists yet, which selects create mode;
     * getLinkInfo replaces it with a fresh object built from the server row.
     */
    LinkItem linkInfoItem;

    // 입력된 파라미터
    String Expdate, Expdate_Limit, Count, Count_Limit;
    /**
     * Policy filled by requestSetting. Expdate and Expdate_Limit are read by character position
     * (year 0-3, month 5-6, day 8-9), so they must be at least ten characters in a yyyy-MM-dd
     * shape.
     */
    boolean RequiredExpdate, RequiredPassword, RequiredCount, ExpdateUnlimited;
    /**
     * View-type code from the settings response; updateUI maps "1" and "2" to their own labels and
     * any other value to the msoffice_info0 label.
     */
    String setting_vd_type;

    /**
     * Selected expiry date. mMonth is zero-based like Calendar and DatePicker, so display and
     * formatting add one where needed.
     */
    int mYear, mMonth, mDay;

    ImageView ivFile;
    TextView txtLinkUrl, txtDownload, txtFileName, txtFileDate, txtFilePath;
    TextView txtDate, txtPassword, txtCount;
    /**
     * Shown only when document viewing is on and the extension is permitted. The vd_type label
     * text is the state that requestLink maps back to a code.
     */
    RelativeLayout vd_type_layout_btn;
    TextView vd_type;

    /**
     * When checked the link has no expiry date: requestLink sends expdate_unlimited "1" and
     * clickEventDate will not open the picker.
     */
    CheckBox checkBox;

    // 생성모드/수정모드
    boolean CREATEMODE = false;
    /**
     * Starts from the intent's "edit" extra. getLinkInfo resets it to false and sets it true only
     * when the server returns link rows outside create mode.
     */
    boolean EDITMODE;
    /**
     * Hash key of the link to display. It comes from the intent's LinkItem, or from the create
     * response in requestLink, and getLinkInfo uses it to choose among returned rows.
     */
    String successLinkid = "";

    SharedPreferences sp;
    SharedPreferences.Editor ed;

    /**
     * Spinner icon in the custom action bar; showProgress animates it and dismissProgress hides it
     * again.
     */
    ImageView ivRefresh;

    // accepts only letters and digits
    protected InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole inserted chunk must match, so pasting a string with one non-alphanumeric
            // character inserts nothing. Returning an empty string drops the input, while null
            // keeps it unchanged.
            if (!Pattern.compile("^[a-zA-Z0-9]*$").matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the custom entry animation instead of the default transition.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		setContentView(R.layout.activity_link);

        // init must run first because initData writes into the views that init binds.
        init();
        initData();
    }

    void init() {

        // sp is read later in onRestart to decide whether the PIN screen is required.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed = sp.edit();

        // The "linkitem" extra is dereferenced throughout init, initData and requestLink, so the
        // caller must always supply it.
        mMyListItem = (MyListItem) getIntent().getSerializableExtra("linkitem");
        linkInfoItem = (LinkItem) getIntent().getSerializableExtra("linkinfo");

        // No LinkItem extra means create mode; otherwise its hash key becomes the link that
        // getLinkInfo looks for.
        if (linkInfoItem == null)
            CREATEMODE = true;
        else
            successLinkid = linkInfoItem.getHashKey();

        // getExtras() is dereferenced directly, so the intent must carry an extras bundle.
        EDITMODE = getIntent().getExtras().getBoolean("edit");

        layoutLinkUrl = (LinearLayout) this.findViewById(R.id.link_url);
        layoutLinkUse = (LinearLayout) this.findViewById(R.id.link_use);
        layoutFunction = (LinearLayout) this.findViewById(R.id.layout_bottom);
        layoutFile = (RelativeLayout) findViewById(R.id.layout_file);

        vd_type_layout_btn = (RelativeLayout) this.findViewById(R.id.vd_type_layout_btn);
        vd_type = (TextView) this.findViewById(R.id.vd_type);

        // functionSet attaches listeners to layoutFile and layoutLinkUrl, so it has to come after
        // those two are looked up.
        functionSet();

        ivFile = (ImageView) findViewById(R.id.iv_file);
        txtLinkUrl = (TextView) findViewById(R.id.txt_linkurl);
        txtDownload = (TextView) findViewById(R.id.txt_download);

        txtFileName = (TextView) findViewById(R.id.txt_filename);
        txtFileDate = (TextView) findViewById(R.id.txt_filedate);
        txtFilePath = (TextView) findViewById(R.id.txt_filepath);
        txtDate = (TextView) findViewById(R.id.txt_date);
        txtPassword = (TextView) findViewById(R.id.edt_password);
        txtCount = (TextView) findViewById(R.id.edt_count);

        checkBox = (CheckBox) findViewById(R.id.cb_limit);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Replaces the action bar title with a custom view whose refresh icon stays invisible
        // until a request starts.
        View mCustomView = mInflater.inflate(R.layout.title_link, null);
        TextView title = (TextView) mCustomView.findViewById(R.id.title);
        FontManager.setTextFontLite(this, title);
        this.ivRefresh = (ImageView) mCustomView.findViewById(R.id.title_refresh);
        this.ivRefresh.setVisibility(View.INVISIBLE);
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The view-type selector is offered only when document viewing is enabled for the user and
        // AppUtils accepts this item's extension against LoginUser.DOCS_EXT.
        if (LoginUser.is_Docs_View && (AppUtils.checkPermissionExt(LoginUser.DOCS_EXT, mMyListItem.getExtension()))) {
            vd_type_layout_btn.setVisibility(View.VISIBLE);
            vd_type_layout_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMsofficeView();
                }
            });
        } else
            vd_type_layout_btn.setVisibility(View.GONE);

    }

    private void initData() {

        // Type 0 is treated as a folder elsewhere ("d"), so folders show only the date while files
        // append "  /  " and the display size.
        txtFileName.setText(mMyListItem.getName());
        txtFileDate.setText(mMyListItem.getDate() + (mMyListItem.getType() == 0 ?
                "" : "  /  " + mMyListItem.getSizeDP()));
        // Image files load a server thumbnail by item id; every other item gets a static icon
        // chosen from its extension.
        if (AppUtils.isImage(mMyListItem.getExtension()))
            new ImageLoader(this).displayImage(ivFile, AppUtils.getThumbnailUrl(mMyListItem.getId()));
        else
            ivFile.setImageResource(AppUtils.getExtensionIcon(mMyListItem.getExtension()));

        // The spinner started here is stopped by getLinkInfo's success or failure callbacks, or by
        // the exception path in requestSetting.
        showProgress();
        requestSetting();
    }


    void requestSetting() {

        // GETs the link policy. On success it stores every policy value before chaining to
        // getLinkInfo, so updateUI always runs with the policy already known.
        HttpUtils.getClient().get(ServerConn.URL + ServerConn.linkSettingUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                DLog.d("jiran ", response.toString());
                try {
                    boolean success = response.getBoolean("success");

                    if (success) {

                        Expdate = JSONData.getString(response, "expdate");
                        Expdate_Limit = JSONData.getString(response, "expdate_limit");
                        Count = JSONData.getString(response, "count");
                        Count_Limit = JSONData.getString(response, "count_limit");
                        RequiredExpdate = JSONData.getBoolean(response, "required_expdate");
                        RequiredPassword = JSONData.getBoolean(response, "required_password");
                        RequiredCount = JSONData.getBoolean(response, "required_count");
                        ExpdateUnlimited = JSONData.getBoolean(response, "expdate_unlimited");
                        setting_vd_type = JSONData.getString(response, "vd_type");

                        getLinkInfo(mMyListItem);
                    } else {
                        // A result_code of "01" sends the user through AppUtils.logout with the
                        // server message; any other failure only shows the "all" message.
                        if (!response.isNull("result_code") && JSONData.getString(response, "result_code").equals("01")) {
                            AppUtils.logout(LinkActivity.this, response.getString("all"));
                        } else {
                            Toast.makeText(LinkActivity.this,
                                    JSONData.getString(response, "all"),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure stops the spinner and shows whatever "all" message the
                    // response holds.
                    DLog.e("jiran requestSetting", e.toString());
                    dismissProgress();
                    Toast.makeText(getBaseContext(), JSONData.getString(response, "all"), Toast.LENGTH_SHORT).show();
                }

                super.onSuccess(response);
            }
        });
    }

    /**
     * Returns true as soon as the request is queued; the real result arrives later in the handler,
     * which ends in updateUI.
     */
    public boolean getLinkInfo(MyListItem item) {

        String nodeid = item.getId();
        // Type 0 items are requested as "d" and all others as "f", the same mapping used by
        // requestLink and the delete call.
        String type = item.getType() == 0 ? "d" : "f";

        DLog.e("jiran getLikeInfo", nodeid + "      " + type);

        String encodedId = "";
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; the id is encoded because it becomes a path segment.
            encodedId = URLEncoder.encode(nodeid, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = ServerConn.URL + ServerConn.linkGetItemUrl + encodedId + "/" + type;
        HttpUtils.getClient().get(path, new JsonHttpResponseHandler() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onSuccess(JSONObject response) {

                try {

                    DLog.e("jiran getLinkInfo", response.toString());

                    boolean success = response.getBoolean("success");
                    if (success) {

                        txtFilePath.setText(JSONData.getString(response, "path"));
                        // Reset so that a response with no rows, or create mode, leaves the form
                        // in create state.
                        EDITMODE = false;

                        // In create mode the returned rows are ignored. After a successful save
                        // requestLink clears CREATEMODE, so the reload that follows reads them.
                        if (!CREATEMODE) {
                            if (!response.isNull("data")) {

                                String server = JSONData.getString(response, "server");
                                JSONArray data = response.getJSONArray("data");

                                for (int i = 0; i < data.length(); i++) {

                                    // Set for any row, even when none of the rows matches
                                    // successLinkid.
                                    EDITMODE = true;
                                    JSONObject jobj = data.getJSONObject(i);
                                    // A row is copied when no link is held yet or its linkid
                                    // equals successLinkid. Example: rows A and B with
                                    // successLinkid B and a link from the intent skip A and copy
                                    // B. With no link held, A is copied first, and B still
                                    // overwrites it only if it matches.
                                    if (linkInfoItem == null || JSONData.getString(jobj, "linkid").equals(successLinkid)) {

                                        linkInfoItem = new LinkItem();
                                        linkInfoItem.setRegdate(JSONData.getString(jobj, "regdate"));
                                        // The server prefix is shared by all rows; updateUI joins
                                        // it with the row's linkpath to form the URL.
                                        linkInfoItem.setServer(server);
                                        linkInfoItem.setHashKey(JSONData.getString(jobj, "linkid"));
                                        linkInfoItem.setPath(JSONData.getString(jobj, "linkpath"));
                                        linkInfoItem.setDownload_count(JSONData.getString(jobj, "download"));
                                        linkInfoItem.setDownload_limit_count(JSONData.getString(jobj, "count"));
                                        linkInfoItem.setExpdate(JSONData.getString(jobj, "expdate"));
                                        linkInfoItem.setExpbuf(JSONData.getString(jobj, "expbuf"));
                                        linkInfoItem.setPassword(JSONData.getString(jobj, "password"));
                                        linkInfoItem.setVDtype(JSONData.getString(jobj, "vd_type"));
                                    }

                                }
                            }
                        }

                        // Runs only on a successful response; the error branch below leaves the
                        // form as it was.
                        dismissProgress();
                        updateUI();

                    } else {
                        if (!response.isNull("result_code") && JSONData.getString(response, "result_code").equals("01")) {
                            AppUtils.logout(LinkActivity.this, response.getString("all"));
                        } else {
                            Toast.makeText(LinkActivity.this,
                                    JSONData.getString(response, "all"),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }

                } catch (JSONException e) {

                    DLog.e("jiran getLikeInfo", e.toString());
                    dismissProgress();

                }
                super.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A network failure only stops the spinner, leaving the form empty.
                DLog.e("jiran getLikeInfo2", throwable.toString());
                dismissProgress();
                super.onFailure(throwable);
            }

        });

        return true;
    }

    //******************************************************************************************
    // 공유링크 설정정보 출력
    //******************************************************************************************
    void updateUI() {

        // Edit mode fills the form from linkInfoItem; the else branch fills it from the policy
        // defaults alone.
        if (EDITMODE) {

            layoutLinkUrl.setVisibility(View.VISIBLE);
            layoutLinkUse.setVisibility(View.VISIBLE);

            menuSend.setVisible(true);
            menuCopy.setVisible(true);
            menuDelete.setVisible(true);

            // Unless expbuf begins with "9999", the link's own expdate replaces the policy default
            // in Expdate, so later setDate(Expdate) calls show the link's date.
            if (linkInfoItem.getExpbuf() == null || !linkInfoItem.getExpbuf().substring(0, 4).equals("9999"))
                Expdate = linkInfoItem.getExpdate();

            txtPassword.setText(linkInfoItem.getPassword());
            txtLinkUrl.setText(linkInfoItem.getServer() + linkInfoItem.getPath());
            // A limit of "0" shows the no-limit text. Example: download "3" and limit "10" show
            // "3/10", while limit "0" shows "3/" followed by that text.
            String strPostfix = linkInfoItem.getDownload_limit_count().equals("0") ?
                                    getResources().getString(R.string.no_download_limit) :
                                    linkInfoItem.getDownload_limit_count();
            txtDownload.setText(
                    linkInfoItem.getDownload_count() + "/" + strPostfix);

            String expbuf = linkInfoItem.getExpbuf();
            String expdate = linkInfoItem.getExpdate();

            // Three cases. If expbuf contains "9999" or "0000", the box is checked and Expdate is
            // used. If expdate is empty, the policy default is used and the box follows
            // ExpdateUnlimited, locked when expiry is required. Otherwise the link's own date is
            // used with the box unchecked.
            if (expbuf.contains("9999") || expbuf.contains("0000")) {
                setDate(Expdate);
                checkBox.setChecked(true);
            } else if (expdate.equals("")) {
                if (RequiredExpdate) {
                    checkBox.setEnabled(false);
                    // Opaque light grey (ARGB 0xffd1d1d1) marks the locked checkbox.
                    checkBox.setTextColor(0xffd1d1d1);
                }
                setDate(Expdate);
                checkBox.setChecked(ExpdateUnlimited);
            } else {
                checkBox.setChecked(false);
                setDate(expdate);
            }

            // The stored code is turned into its label; requestLink later maps the label back, and
            // any unknown code falls back to the info0 label.
            if(linkInfoItem.getVDtype().equals("0")) {
                vd_type.setText(getResources().getString(R.string.msoffice_info0));
            }else if(linkInfoItem.getVDtype().equals("1")){
                vd_type.setText(getResources().getString(R.string.msoffice_info1));
            }else if(linkInfoItem.getVDtype().equals("2")){
                vd_type.setText(getResources().getString(R.string.msoffice_info2));
            }else{
                vd_type.setText(getResources().getString(R.string.msoffice_info0));
            }

            // A limit of "0" shows the no-limit text. An empty limit shows the no-limit text
            // unless counts are required, in which case Count_Limit is shown. Any other value is
            // shown as is.
            if (linkInfoItem.getDownload_limit_count().equals("0")) {
                txtCount.setText(getResources().getString(R.string.nolimit));
            } else if (linkInfoItem.getDownload_limit_count().equals("")) {
                if (!RequiredCount) {
                    txtCount.setText(getResources().getString(R.string.nolimit));
                } else {
                    txtCount.setText(Count_Limit);
                }
            } else {
                txtCount.setText(linkInfoItem.getDownload_limit_count());
            }

        } else {

            // Create state: the URL and usage sections and the three menu items are hidden because
            // no link exists yet.
            layoutLinkUrl.setVisibility(View.GONE);
            layoutLinkUse.setVisibility(View.GONE);

            menuSend.setVisible(false);
            menuCopy.setVisible(false);
            menuDelete.setVisible(false);

            if(setting_vd_type.equals("0")) {
                vd_type.setText(getResources().getString(R.string.msoffice_info0));
            }else if(setting_vd_type.equals("1")){
                vd_type.setText(getResources().getString(R.string.msoffice_info1));
            }else if(setting_vd_type.equals("2")){
                vd_type.setText(getResources().getString(R.string.msoffice_info2));
            }else{
                vd_type.setText(getResources().getString(R.string.msoffice_info0));
            }

            // Both branches set the checkbox to ExpdateUnlimited; a required expiry also disables
            // it and greys its text.
            if (RequiredExpdate) {
                checkBox.setEnabled(false);
                checkBox.setTextColor(0xffd1d1d1);
                checkBox.setChecked(ExpdateUnlimited);
            } else {
                checkBox.setChecked(ExpdateUnlimited);
            }
            setDate(Expdate);

            if (!RequiredCount) {
                txtCount.setText(getResources().getString(R.string.nolimit));
            } else {
                txtCount.setText(Count_Limit);
            }
        }

        // Both branches end by setting mYear/mMonth/mDay through setDate, which this display
        // reads.
        updateDateDisplay();
    }


    public void setMsofficeView() {

        // Builds the three view-type labels in code order 0, 1, 2; requestLink relies on these
        // same strings to send the code.
        final List<String> strings = new ArrayList<String>();

        strings.add(getResources().getString(R.string.msoffice_info0));
        strings.add(getResources().getString(R.string.msoffice_info1));
        strings.add(getResources().getString(R.string.msoffice_info2));

        CharSequence[] seq = strings.toArray(new String[strings.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(LinkActivity.this);
        builder.setItems(seq, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Matches the tapped label back to a resource string and writes that same label,
                // so the visible text becomes the selection.
                if(strings.get(item).equals(getResources().getString(R.string.msoffice_info2)) ) {
                    vd_type.setText(getResources().getString(R.string.msoffice_info2));
                }else if(strings.get(item).equals(getResources().getString(R.string.msoffice_info1))){
                    vd_type.setText(getResources().getString(R.string.msoffice_info1));
                }else if(strings.get(item).equals(getResources().getString(R.string.msoffice_info0))){
                    vd_type.setText(getResources().getString(R.string.msoffice_info0));
                }

            }

        }).show();

    }

    /**
     * Parses fixed positions of a yyyy-MM-dd shaped string; for example, month digits "07" become
     * mMonth 6. Strings shorter than ten characters throw StringIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException.
     */
    public void setDate(String date) {

        mYear = Integer.valueOf(date.substring(0, 4));
        mMonth = Integer.valueOf(date.substring(5, 7)) - 1;
        mDay = Integer.valueOf(date.substring(8, 10));
    }

    public void clickEventLink(View view) {

        // Saves the form, creating or updating the link.
        requestLink();
    }

    public void clickEventDate(View view) {

        // Ignored while the no-expiry box is checked. isShow is cleared so at most one over-limit
        // toast appears for this opening.
        if (!checkBox.isChecked()) {
            isShow = false;
            // showDialog builds the dialog through onCreateDialog only the first time, then calls
            // onPrepareDialog before each display.
            showDialog(DATE_DIALOG_ID);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            // A managed dialog is created only once, so onPrepareDialog resets its date every
            // time it is shown.
            case DATE_DIALOG_ID:
                // Seeds the picker with the current selection; Calendar-style zero-based month.
                return new DatePickerDialog(this,
                        mDateSetListener, mYear, mMonth, mDay
                );
        }

        // Any id other than DATE_DIALOG_ID gets no dialog.
        return null;
    }

    /**
     * Resyncs the reused picker with the current mYear/mMonth/mDay every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
            case DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
                break;
        }
    }

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // Without a required expiry any date is accepted. Otherwise the pick must not be
                // later than Expdate_Limit, and rejected picks leave the previous date in place.
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


                    DLog.v("jiran ",""+ monthOfYear);

                    if (!RequiredExpdate) {
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;

                        updateDateDisplay();
                    } else {
                        // Month is made zero-based so that it compares directly with DatePicker's
                        // monthOfYear.
                        int limitYear = Integer.valueOf(Expdate_Limit.substring(0, 4));
                        int limitMonth = Integer.valueOf(Expdate_Limit.substring(5, 7)) - 1;
                        int limitDay = Integer.valueOf(Expdate_Limit.substring(8, 10));

                        // Since && binds tighter than ||, a date passes if it has an earlier year,
                        // or the same year and an earlier month, or the same year and month with a
                        // day not past the limit. Example: a limit of yyyy-03-10 gives limitMonth
                        // 2, so picking month index 2, day 10 passes and day 11 fails.
                        if(limitYear > year ||
                                limitMonth > monthOfYear && limitYear == year ||
                                limitDay >= dayOfMonth && limitYear == year && limitMonth == monthOfYear) {
                            mYear = year;
                            mMonth = monthOfYear;
                            mDay = dayOfMonth;

                            updateDateDisplay();
                        }else {
                            // The toast shows once; isShow then stays true until clickEventDate
                            // opens the picker again.
                            if(!isShow)
                                Toast.makeText(LinkActivity.this,
                                        getResources().getString(R.string.err_over_day) + "\n" + ":" + Expdate_Limit, Toast.LENGTH_LONG).show();
                            isShow=true;
                        }

                    }
                }
            };

    /**
     * Guards the over-limit toast in mDateSetListener.
     */
    boolean isShow = false;

    // updates the date in the TextView
    private void updateDateDisplay() {

        // Month is shown one-based and without zero padding; month index 0 and day 5 give "yyyy /
        // 1 / 5".
        txtDate.setText(new StringBuilder()
                        .append(mYear).append(" / ").append(mMonth + 1).append(" / ").append(mDay).append("")
        );
    }

    void requestLink() {

        // Every validation failure below stops this spinner and returns before anything is sent.
        showProgress();

        Calendar cal = Calendar.getInstance();
        // Only the date fields are set, so the calendar keeps the current time of day; the format
        // then yields a date such as "-07-" for mMonth 6.
        cal.set(mYear, mMonth, mDay);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sdf.format(cal.getTime());

        // An empty password is rejected only when the policy requires one.
        if (RequiredPassword && txtPassword.getText().toString().length() == 0) {
            Toast.makeText(this,
                    getResources().getString(R.string.msg_input_password),
                    Toast.LENGTH_LONG).show();
            dismissProgress();
            return;
        }

        if (RequiredCount && !RequiredCount
                && (txtCount.getText().toString().length() != 0) && Integer.parseInt(txtCount.getText().toString()) == 0) {

            Toast.makeText(this,
                    R.string.msg_input_linkcount,
                    Toast.LENGTH_LONG).show();
            dismissProgress();
            return;
        }

        if (RequiredCount && !RequiredCount
                && (txtCount.getText().toString().length() != 0) && Integer.parseInt(txtCount.getText().toString()) > Integer.parseInt(Count_Limit)) {
            Toast.makeText(this,
                    getResources().getString(R.string.err_over_count)+"\n" +getResources().getString(R.string.limitcount)+ ": "+Count_Limit,
                    Toast.LENGTH_LONG).show();

            dismissProgress();
            return;
        }

        // With an expiry date, the date must not be in the past. nowDay is created after oriDay
        // and keeps the current time, so picking today is not before oriDay and is accepted.
        if (!checkBox.isChecked()) {

            Date mDate = new Date();
            Calendar oriDay = Calendar.getInstance();
            Calendar nowDay = Calendar.getInstance();

            oriDay.setTime(mDate);
            nowDay.set(mYear,mMonth,mDay);

            if (nowDay.before(oriDay)) {
                Toast.makeText(this,
                        R.string.err_over_date,
                        Toast.LENGTH_LONG).show();
                dismissProgress();
                return;
            }


        } else {

            // An unlimited link is refused when the policy requires an expiry date; the toast
            // appends Expdate_Limit.
            if (RequiredExpdate) {
                Toast.makeText(this,
                        getResources().getString(R.string.err_over_expdate) + Expdate_Limit,
                        Toast.LENGTH_LONG).show();
                dismissProgress();
                return;
            }
        }

        RequestParams params = new RequestParams();

        // Folders are identified by their node and files by their id; the unused key is sent as an
        // empty string.
        params.put("type", mMyListItem.getType() == 0 ? "d" : "f");
        params.put("node", mMyListItem.getType() == 0 ? mMyListItem.getNode() : "");
        params.put("fid", mMyListItem.getType() == 0 ? "" : mMyListItem.getId());
        params.put("password", txtPassword.getText().toString());
        // The formatted date is always sent; the server receives expdate_unlimited alongside to
        // know whether it applies.
        params.put("expdate", strDate);
        params.put("expdate_unlimited", checkBox.isChecked() ? "1" : "0");

        // The visible label is mapped back to "0", "1" or "2", with unknown text falling back to
        // "0"; without document viewing an empty vd_type is sent.
        if(LoginUser.is_Docs_View) {

            String vd_type_string = vd_type.getText().toString();
            if(vd_type_string.equals(getResources().getString(R.string.msoffice_info0)) ) {
                params.put("vd_type", "0");
            } else if(vd_type_string.equals(getResources().getString(R.string.msoffice_info1))) {
                params.put("vd_type", "1");
            } else if(vd_type_string.equals(getResources().getString(R.string.msoffice_info2))) {
                params.put("vd_type", "2");
            } else {
                params.put("vd_type", "0");
            }
        }
        else {
            params.put("vd_type", "");
        }

        // An empty count means no limit. Otherwise the field text is sent, or Count_Limit when the
        // field is empty.
        if (!RequiredCount && (txtCount.getText().toString().equals(getResources().getString(R.string.nolimit)))) {
            params.put("count", "");
        } else {
            params.put("count", txtCount.getText().toString().length() != 0 ?
                    txtCount.getText().toString() : Count_Limit);
        }

        String linkId = "";
        // Editing posts to linkUrl followed by the hash key; creating posts to linkUrl with
        // nothing appended.
        if (EDITMODE) {
            linkId = linkInfoItem.getHashKey();
        }

        String path = ServerConn.URL + ServerConn.linkUrl + linkId;
        HttpUtils.getClient().post(path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                DLog.d("jiran ", response.toString());
                try {

                    boolean success = response.getBoolean("success");
                    if (success) {
                        // The new linkid becomes successLinkid so the reload selects this link.
                        // Clearing CREATEMODE lets getLinkInfo read the rows.
                        successLinkid = response.getString("linkid");
                        CREATEMODE = false;
                        EDITMODE = true;

                        // Makes onBackPressed report "edit" as true to the caller.
                        isEDIT = true;
                        // Reruns both requests so the form shows the server's saved state.
                        initData();
                        Toast.makeText(LinkActivity.this,
                                getResources().getString(R.string.link_saved), Toast.LENGTH_SHORT).show();

                    } else {

                        // Only the first non-empty reason is shown, checked in the order password,
                        // expdate, count, all.
                        String strings[] = new String[]{"password", "expdate", "count", "all"};

                        for (int i = 0; i < strings.length; i++) {
                            String reason = JSONData.getString(response, strings[i]);

                            if (reason.length() > 0) {
                                Toast.makeText(getBaseContext(), reason, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {

                }
                super.onSuccess(response);
            }
        });
    }

    public void showProgress() {

        ivRefresh.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.refresh_progress_anim);
        // Overrides the animation resource's duration to one second per cycle.
        anim.setDuration(1000);
        ivRefresh.startAnimation(anim);
    }

    public void dismissProgress() {

        // clearAnimation must come first; otherwise a running animation could keep drawing the
        // hidden view.
        ivRefresh.clearAnimation();
        ivRefresh.setVisibility(View.INVISIBLE);
	}

	//****************************************************************************************
	// 비밀번호 입력
	//****************************************************************************************
	public void clickEventPassword(View view) {

		// Custom password dialog. OK copies the text into txtPassword unchanged, empty included,
		// and Cancel keeps the old value.
		final Dialog dlg = new Dialog(this);

		// The window feature has to be requested before setContentView below, or Android throws.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout dialog = (RelativeLayout) inflater.inflate(R.layout.dialog_link_password, null);

		final EditText edt = (EditText) dialog.findViewById(R.id.edt);
		RelativeLayout layoutOk = (RelativeLayout) dialog.findViewById(R.id.layout_ok);
		RelativeLayout layoutCancel = (RelativeLayout) dialog.findViewById(R.id.layout_cancel);

		layoutOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				String password = edt.getText().toString();
				dlg.dismiss();
				txtPassword.setText(password);
			}
		});

		layoutCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.dismiss();
			}
		});

		dlg.setContentView(dialog);
		dlg.show();
	}

	public void clickEventCountSub(View view) {

		// Both click handlers share the no-argument dialog builder below.
		clickEventCount();
	}

	public void clickEventCount(View view) {

		clickEventCount();
	}

	public void clickEventCount() {

		// Count dialog. The number typed is checked against the policy only when OK is pressed,
		// not while typing.
		final Dialog dlg = new Dialog(this);

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout dialog = (RelativeLayout) inflater.inflate(R.layout.dialog_link_count, null);

		final EditText edt = (EditText) dialog.findViewById(R.id.edt);
		edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Clears a lone "0", so typing cannot start a count with zero, while "10" is kept
				// because its length is two.
				if (s.length() == 1 && s.toString().equals("0"))
					edt.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		RelativeLayout layoutOk = (RelativeLayout) dialog.findViewById(R.id.layout_ok);
		RelativeLayout layoutCancel = (RelativeLayout) dialog.findViewById(R.id.layout_cancel);

		layoutOk.setOnClickListener(new OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View view) {

				String count = edt.getText().toString();

				DLog.e("jiran ", count);
				dlg.dismiss();

				// With required counts, an empty value, "0" or an over-limit value all fall back
				// to Count_Limit with a toast. Example: against a limit of "100", "99" is accepted
				// and "150" is replaced.
				if (RequiredCount) {
					// numeric comparison of digit strings: a longer number is larger
					boolean overLimit = count.length() > Count_Limit.length()
							|| (count.length() == Count_Limit.length() && count.compareTo(Count_Limit) > 0);
					if (count.equals("") || count.equals("0") || overLimit) {
						txtCount.setText(Count_Limit);
						Toast.makeText(LinkActivity.this,
								getResources().getString(R.string.limitcount) + " : " + Count_Limit, Toast.LENGTH_SHORT).show();
					} else {
						if (count.equals("") || count.equals("0") ) {
							txtCount.setText(getResources().getString(R.string.nolimit));
						} else {
							txtCount.setText(count);
						}
					}
				} else {
					// Without required counts, an empty entry means no limit and any other entry
					// is kept as typed.
					if (count.equals("")) {
						txtCount.setText(getResources().getString(R.string.nolimit));
					} else {
						txtCount.setText(count);
					}
				}
			}
		});

		layoutCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.dismiss();
			}
		});

		dlg.setContentView(dialog);
		dlg.show();
	}

	private void functionSet() {

		// Folders open LinkDetailActivity with their name and node. Image files open the full
		// viewer when the custom image viewer is enabled. Other files go through
		// DownloadProgress.toSendFile.
		layoutFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mMyListItem.getType() == 0) {
					Intent intent = new Intent(LinkActivity.this, LinkDetailActivity.class);
					intent.putExtra("name", mMyListItem.getName());
					intent.putExtra("node", mMyListItem.getNode());
					startActivity(intent);
				} else {
					if (LoginUser.isCustomImageView && (AppUtils.isImage(mMyListItem.getExtension()))){
						moveFullView(mMyListItem);
					} else {
						new DownloadProgress(LinkActivity.this).toSendFile(mMyListItem, 0);
					}
				}
			}
		});

		// Copies the link URL; linkInfoItem is set whenever this layout is visible, because
		// updateUI shows it only in edit mode.
		layoutLinkUrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// The legacy android.text.ClipboardManager setText API stores plain text.
				ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				mClipboardManager.setText(linkInfoItem.getServer() + linkInfoItem.getPath());
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.msg_copylink), Toast.LENGTH_SHORT).show();
			}
		});
	}

    //******************************************************************************************
    // 오른쪽 상단 메뉴
    //******************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The three items are kept in fields; updateUI toggles their visibility and
        // onOptionsItemSelected matches them by identity.
        DLog.e("jiran ", "onCreateOptionsMenu");
        mMenu = menu;
        menuSend = mMenu.add(menuIconWithText(
                getResources().getDrawable(R.drawable.bottom_link_send),
                getResources().getString(R.string.sendlink)));

        menuCopy = mMenu.add(menuIconWithText(
                getResources().getDrawable(R.drawable.bottom_link_copy),
                getResources().getString(R.string.copylink)));

        menuDelete = mMenu.add(menuIconWithText(
                        getResources().getDrawable(R.drawable.bottom_remove),
                        getResources().getString(R.string.delete))
        );

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Four leading spaces are added: the first is covered by the icon's ImageSpan and the rest pad
     * the label. setBounds gives the drawable a size, without which ImageSpan cannot lay it out.
     */
    private CharSequence menuIconWithText(Drawable r, String title) {
        r.setBounds(0, 0, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        SpannableString sb = new SpannableString("    " + title);
        // The size and colour spans cover the whole text, including the icon position.
        sb.setSpan(new RelativeSizeSpan(1.3f), 0, sb.length(), 0);
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main)), 0, sb.length(), 0);
        sb.setSpan(new ImageSpan(r, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Network state 0 only shows an alert and handles no item. Otherwise the send, copy and delete
     * items act on the current link URL or hash key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (AppUtils.getNetworkState(this) == 0) {
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.err_network))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else if (item == menuSend) {

            Intent msg = new Intent();
            msg.setAction(Intent.ACTION_SEND);
            msg.setType("text/*");
            msg.putExtra(Intent.EXTRA_TEXT, linkInfoItem.getServer() + linkInfoItem.getPath());
            // Set before leaving for the share chooser so onRestart does not ask for the PIN on
            // return.
            CommonInfo.PINCODE_RELEASE = true;
            startActivity(msg);
        } else if (item == menuCopy) {
            ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboardManager.setText(linkInfoItem.getServer() + linkInfoItem.getPath());
            Toast.makeText(getBaseContext(),
                getResources().getString(R.string.msg_copylink), Toast.LENGTH_SHORT).show();
        } else if (item == menuDelete) {
            AlertDialog.Builder msg = new AlertDialog.Builder(this);
            msg.setMessage(getResources().getString(R.string.msg_link));
            msg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes only after the user confirms; the negative button just closes the
                    // dialog.
                    requestLinkDel(
                            mMyListItem.getId(),
                            mMyListItem.getType() == 0 ? "d" : "f",
                            linkInfoItem.getHashKey());
                }
            });
            msg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            msg.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the hash key to the delete URL built from the item id and its "d"/"f" type, and
     * returns true at once. Every parsed response, success or not, ends the screen.
     */
    public boolean requestLinkDel(String id, String type, String strLinkId) {

        RequestParams params = new RequestParams();
        params.put("linkid", strLinkId);

        HttpUtils.getClient().post(
                ServerConn.URL + ServerConn.linkDelUrl + id + "/" + type, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DLog.e("jiran requestLinkDel.", response.toString());

                        try {
                            boolean success = response.getBoolean("success");

                            if (success)
                                Toast.makeText(LinkActivity.this,
                                        getResources().getString(R.string.msg_deletelink), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(LinkActivity.this, "Delete failed", Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent();
                            // The caller's "view" extra is echoed back, and "edit" is forced true
                            // so the caller refreshes.
                            intent.putExtra("view", getIntent().getExtras().getString("view"));
                            intent.putExtra("edit", true);
                            setResult(RESULT_OK, intent);
                            finish();

                        } catch (Exception e) {

                        }
                        super.onSuccess(response);
                    }
                });
        return true;
    }

    /**
     * Reported to the caller as "edit"; it becomes true after a successful save in requestLink.
     */
    boolean isEDIT = false;

    //******************************************************************************************
    // 뒤로가기
    //******************************************************************************************
    @Override
    public void onBackPressed() {

        // Keeps the caller's onRestart from demanding the PIN after this screen closes.
        CommonInfo.PINCODE_RELEASE = true;
        Intent intent = new Intent();
        intent.putExtra("view", getIntent().getExtras().getString("view"));
        intent.putExtra("edit", isEDIT);
        // setResult must come before finish for the result to reach the caller.
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" using the device's default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private String getStringDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(System.currentTimeMillis());
    }


    /*****************************************************************
     * 다른 어플에 다녀오면 onRestart() 가 호출된다.
     * 핀코드를 확인하고 사용하기로 하면 핀코드 Activity를 이동시킨다.
     * 만약 내가 선택해서 다른 어플 같은데 연동 하면 다시 돌아오는 순간 다시 핀코드 Activity를 이용하면 사용자가 불편함.
     * 아래와 같이 다녀와야 하는 액티비티에서 startActivity()를 호출하기 전에 CommonInfo.PINCODE_RELEASE = true 로 설정한다.
     *****************************************************************/
    @Override
    public void onRestart() {
        DLog.i("jiran ", "onRestart");
        // The PIN screen opens only when the flag is false and the "use_pincde_" preference for
        // the logged-in id is true. The flag is then cleared, so each release covers only one
        // return.
        if (CommonInfo.PINCODE_RELEASE == false && sp.getBoolean("use_pincde_" + CommonInfo.loginId, false))
            startActivity(new Intent(this, PinActivity.class));
        CommonInfo.PINCODE_RELEASE = false;

        super.onRestart();
    }

    public void moveFullView(MyListItem mFolderItem) {
        Intent intent = new Intent(this, FullImageActivity.class);
        intent.putExtra("MyListItem", mFolderItem);
        // The item goes in the "MyListItem" extra, and the shared static position is reset to -1
        // before the viewer starts.
        ViewImagePosition.position = -1;
        startActivity(intent);
    }
}

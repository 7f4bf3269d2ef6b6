/*
 * Lets the user create or edit a guest share folder on the server by entering a folder name, guest
 * ID, password, permission options and an expiry date, then posting them. A non-empty "node"
 * intent extra puts the screen into edit mode. In that mode requestGetGuest fetches the folder and
 * responseDataUpdate fills the form, and a successful save stores the returned node and reloads
 * through the same path. Permissions are held either as one type string or as four 0/1 flags,
 * depending on whether LoginUser.version parses above 40000. The expiry date lives in
 * mYear/mMonth/mDay, which the date picker, the date label and the save request all share.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestAddFolderActivity extends AppCompatActivity {
    TextView txt_folder_name, txt_guest_id, txt_password, txt_folder_option, txt_date, txt_url;
    LinearLayout layout_guest_url, layoutFunction;
    /**
     * Becomes true once a folder node is known. requestRegisterGuest then appends the encoded node
     * to the save URL instead of posting an empty "node" parameter.
     */
    boolean EDITMODE = false;
    /**
     * mNode holds the raw folder node and is URL-encoded only when placed in a request path.
     * currentNode is encoded once in init and appended unchanged to the delete URL.
     */
    String mNode = "", currentNode = "";
    TextView txt_title;
    RelativeLayout functionSend, functionCopy, functionDel;
    ImageView ivRefresh;

    /**
     * Sent as "type" only when LoginUser.version is absent or not above 40000; it always holds
     * "guest-full", "guest-up" or "guest-down".
     */
    String folder_option_type = "guest-full";

    CheckBox checkBox;

    boolean isShow = false;
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    /**
     * Shared id that showDialog, onCreateDialog and onPrepareDialog use to recognise the date
     * picker.
     */
    static final int DATE_DIALOG_ID = 1;
    /**
     * Expiry date parts; mMonth is zero-based like Calendar, so setDate subtracts one and
     * updateDateDisplay adds one back.
     */
    int mYear;
    int mMonth;
    int mDay;

    /**
     * Permission flags as 0 or 1, used when LoginUser.version parses above 40000. They are posted
     * as guest_full, guest_up, guest_down and guest_view, and setOptionTypeFromFlags renders them
     * as a label.
     */
    int folder_option_full;
    int folder_option_up;
    int folder_option_down;
    int folder_option_view;
    /**
     * Working state of the multi-choice permission dialog: index 0 is "full", 1 upload, 2
     * download, and 3 preview only when LoginUser.is_Docs_View. It is rebuilt from the flags each
     * time the dialog opens.
     */
    boolean[] checks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter,R.anim.start_exit); // 커스텀 Animation 효과
        setContentView(R.layout.activity_add_folder);
        // init looks up views in the layout set just above, so it must run after setContentView.
        init();
    }

    void init(){

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed = sp.edit();

        txt_folder_name = (TextView)findViewById(R.id.edt_folder_name);
        txt_guest_id = (TextView)findViewById(R.id.edt_guest_id);
        txt_password = (TextView)findViewById(R.id.edt_password);
        txt_folder_option = (TextView)findViewById(R.id.edt_folder_option);
        txt_date = (TextView)findViewById(R.id.txt_date);
        txt_url = (TextView)findViewById(R.id.txt_guest_url);
        layout_guest_url = (LinearLayout)findViewById(R.id.guest_url);
        layoutFunction = (LinearLayout)findViewById(R.id.layout_bottom);

        functionSend = (RelativeLayout)findViewById(R.id.function_send);
        functionCopy = (RelativeLayout)findViewById(R.id.function_copy);
        functionDel = (RelativeLayout)findViewById(R.id.function_del);

        checkBox = (CheckBox)findViewById(R.id.cb_limit);

        //custom title
        LayoutInflater inflater = LayoutInflater.from(this);
        // The custom title view's refresh icon doubles as the loading indicator for showProgress
        // and dismissProgress, and stays invisible until a request starts.
        final View cv = inflater.inflate(R.layout.title_add_folder, null);
        txt_title = (TextView)cv.findViewById(R.id.title);
        FontManager.setTextFontLite(this, txt_title);
        ivRefresh = (ImageView)cv.findViewById(R.id.title_refresh);
        ivRefresh.setVisibility(View.INVISIBLE);
        getSupportActionBar().setCustomView(cv);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mNode = getIntent().getStringExtra("node");
        currentNode = getIntent().getStringExtra("currentNode");
        // Encoded here once so requestDelete can append it straight to the delete URL. If encoding
        // throws, the raw value is kept.
        if(currentNode!=null&&currentNode.length()>0) {
            try {
                currentNode = URLEncoder.encode(currentNode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // An existing folder is loaded from the server. A new one starts with all four flags set
        // to 1, the full type, today's date and unlimited expiry checked. The send/copy/delete bar
        // stays hidden because there is no guest URL yet.
        if(mNode!=null&&mNode.length()>0){
            EDITMODE = true;
            requestGetGuest();
        }else {
            folder_option_full = 1;
            folder_option_up = 1;
            folder_option_down = 1;
            folder_option_view = 1;
            // Integer.parseInt throws NumberFormatException if the version string is not numeric;
            // the same check recurs wherever permissions are shown or sent.
            if(LoginUser.version!=null&& Integer.parseInt(LoginUser.version) > 40000){
                setOptionTypeFromFlags();
            }else {
                setOptionType(folder_option_type);
            }
            // getStringDate returns "yyyy-MM-dd HH:mm:ss" and setDate reads only its first ten
            // characters, so the default expiry date is today.
            setDate(getStringDate());
            updateDateDisplay();
            checkBox.setChecked(true);
            layoutFunction.setVisibility(View.INVISIBLE);
        }

        // Hands the displayed guest URL as plain text to whichever app the user picks for
        // ACTION_SEND.
        functionSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/*");
                share.putExtra(Intent.EXTRA_TEXT, txt_url.getText().toString());
                CommonInfo.PINCODE_RELEASE = true;
                startActivity(share);
            }
        });

        // Copies the shown URL to the clipboard; tapping the URL row below does the same.
        functionCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(txt_url.getText().toString());
                Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_copylink), Toast.LENGTH_SHORT).show();
            }
        });

        layout_guest_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(txt_url.getText().toString());
                Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_copylink), Toast.LENGTH_SHORT).show();
            }
        });

        functionDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. On yes, this folder's node goes alone into the node
                // list, the fid list stays empty, and requestDelete runs.
                AlertDialog.Builder builder = new AlertDialog.Builder(GuestAddFolderActivity.this);
                builder.setMessage(getResources().getString(R.string.msg_delete));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<String> fids = new ArrayList<String>();
                        ArrayList<String> nodes = new ArrayList<String>();
                        nodes.add(mNode);
                        requestDelete(currentNode, fids, nodes);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Posts the joined fids and nodes to the delete endpoint for currentNode and returns true as
     * soon as the request is queued, not when the server answers. A success toast is followed by
     * finish. CommonInfo.NOW_LOADING is raised here and cleared in both callbacks.
     */
    public boolean requestDelete(final String currentNode, ArrayList<String> fids, ArrayList<String> nodes){

        CommonInfo.NOW_LOADING = true;
        RequestParams params = new RequestParams();
        String nodestr = "";
        String fidstr = "";

        // Every element but the last gets a trailing comma, then the last is added bare. For
        // example ["a","b"] becomes "a,b", and an empty list leaves the string empty.
        if (fids.size() != 0) {
            for (int i = 0; i < fids.size() - 1; i++) {
                fidstr += fids.get(i);
                fidstr = fidstr + ",";
            }
            fidstr += fids.get(fids.size() - 1);
        }

        if(nodes.size()!=0) {
            for (int i = 0; i < nodes.size() - 1; i++) {
                nodestr += nodes.get(i);
                nodestr = nodestr + ",";
            }
            nodestr += nodes.get(nodes.size()-1);
        }

        params.put("nodes", nodestr);
        params.put("fids", fidstr);
        HttpUtils.getClient().post(ServerConn.URL+ServerConn.deleteUrl+currentNode, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (data.getBoolean("success")) {
                        Toast.makeText(GuestAddFolderActivity.this, getResources().getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // org.json's getString throws JSONException when "all" is missing; the
                        // catch then skips the toast, and NOW_LOADING is still cleared after it.
                        String msg = data.getString("all");
                        if (msg == null || msg.length() == 0) msg = getResources().getString(R.string.delete_failed);
                        Toast.makeText(GuestAddFolderActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CommonInfo.NOW_LOADING = false;
                super.onSuccess(data);
            }
            @Override
            public void onFailure(Throwable error) {
                CommonInfo.NOW_LOADING = false;
                super.onFailure(error);
            }
        });

        return true;
    }

    /**
     * Edits the folder name in a title-less dialog prefilled with the current text, with the
     * cursor at its end. OK copies the text back even when it is empty; only requestRegisterGuest
     * rejects an empty name, and nothing is sent here.
     */
    public void clickEventFolderName(View v){
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout layoutView = (RelativeLayout)inflater.inflate(R.layout.dialog_guest_rename, null);
        final EditText edt = (EditText)layoutView.findViewById(R.id.edt);
        edt.setText(txt_folder_name.getText().toString());
        edt.setSelection(txt_folder_name.getText().toString().length());

        TextView txt = (TextView)layoutView.findViewById(R.id.txt);
        txt.setText(R.string.msg_input_foldername);
        RelativeLayout layout_ok = (RelativeLayout)layoutView.findViewById(R.id.layout_ok);
        RelativeLayout layout_cancel = (RelativeLayout)layoutView.findViewById(R.id.layout_cancel);
        layout_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = edt.getText().toString();
                txt_folder_name.setText(str);
                dlg.dismiss();
            }
        });
        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setContentView(layoutView);
        dlg.show();
    }

    /**
     * Reuses the folder-name dialog layout with the guest ID prompt; OK writes the text back
     * without checking it.
     */
    public void clickEventGuestId(View v){
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout layoutView = (RelativeLayout)inflater.inflate(R.layout.dialog_guest_rename, null);
        final EditText edt = (EditText)layoutView.findViewById(R.id.edt);
        edt.setText(txt_guest_id.getText().toString());
        edt.setSelection(txt_guest_id.getText().toString().length());

        TextView txt = (TextView)layoutView.findViewById(R.id.txt);
        txt.setText(getResources().getString(R.string.guest_input_id));


        RelativeLayout layout_ok = (RelativeLayout)layoutView.findViewById(R.id.layout_ok);
        RelativeLayout layout_cancel = (RelativeLayout)layoutView.findViewById(R.id.layout_cancel);
        layout_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = edt.getText().toString();
                txt_guest_id.setText(str);
                dlg.dismiss();
            }
        });
        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setContentView(layoutView);
        dlg.show();
    }

    /**
     * The password dialog adds a create button. It closes the dialog and calls
     * requestAutoPassword, which fills txt_password with a password generated by the server.
     */
    public void clickEventPassword(View v){
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout layoutView = (RelativeLayout)inflater.inflate(R.layout.dialog_guest_password, null);
        final EditText edt = (EditText)layoutView.findViewById(R.id.edt);
        edt.setText(txt_password.getText().toString());
        edt.setSelection(txt_password.getText().toString().length());
        TextView txt = (TextView)layoutView.findViewById(R.id.txt);
        txt.setText(R.string.msg_input_password);
        RelativeLayout layout_ok = (RelativeLayout)layoutView.findViewById(R.id.layout_ok);
        RelativeLayout layout_cancel = (RelativeLayout)layoutView.findViewById(R.id.layout_cancel);
        RelativeLayout layout_create = (RelativeLayout)layoutView.findViewById(R.id.layout_create);
        // The new password only reaches the server when the form is saved with
        // requestRegisterGuest.
        layout_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = edt.getText().toString();
                dlg.dismiss();
                txt_password.setText(str);
            }
        });

        layout_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                requestAutoPassword();
            }
        });

        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setContentView(layoutView);
        dlg.show();
    }

    /**
     * Versions above 40000 go to the multi-choice flags dialog instead. Otherwise a single-choice
     * list is shown, where item index 0, 1 and 2 map to full, upload and download. A choice
     * applies at once, with no OK step.
     */
    public void clickEventFolderOption(View v){
        if(LoginUser.version!=null&& Integer.parseInt(LoginUser.version) > 40000){
            clickEventFolderOptionFlags();
            return;
        }
        List<String> typeList = new ArrayList<String>();
        typeList.add(getResources().getString(R.string.guest_optontype_full));
        typeList.add(getResources().getString(R.string.guest_optontype_upload));
        typeList.add(getResources().getString(R.string.guest_optontype_download));
        String items[] = new String[typeList.size()];
        items = typeList.toArray(items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.guest_optontype));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item){
                    case 0:
                        folder_option_type = "guest-full";
                        txt_folder_option.setText(getResources().getString(R.string.guest_optontype_full));
                        break;
                    case 1:
                        folder_option_type = "guest-up";
                        txt_folder_option.setText(getResources().getString(R.string.guest_optontype_upload));
                        break;
                    case 2:
                        folder_option_type = "guest-down";
                        txt_folder_option.setText(getResources().getString(R.string.guest_optontype_download));
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Shows the permissions as a multi-choice list over the checks copy of the flags. The flags
     * change only when OK is pressed, so Cancel discards every toggle. Item 0 acts as an "all"
     * switch kept consistent with the others.
     */
    public void clickEventFolderOptionFlags(){
        List<String> typeList = new ArrayList<String>();
        typeList.add(getResources().getString(R.string.guest_optontype_full));
        typeList.add(getResources().getString(R.string.guest_optontype_upload));
        typeList.add(getResources().getString(R.string.guest_optontype_download));
        if(LoginUser.is_Docs_View){
            typeList.add(getResources().getString(R.string.guest_optontype_preview));
            checks = new boolean[] { folder_option_full == 1 ? true: false, folder_option_up == 1 ? true: false, folder_option_down == 1 ? true: false, folder_option_view == 1 ? true: false };
        }else {
            checks = new boolean[] { folder_option_full == 1 ? true: false, folder_option_up == 1 ? true: false, folder_option_down == 1 ? true: false };
        }

        final String items[] = typeList.toArray(new String[typeList.size()]);

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.guest_optontype))
                .setMultiChoiceItems(items, checks,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                ListView listView = ((AlertDialog) dialog).getListView();
                                // Toggling item 0 gives every item the same state, both in the
                                // list view and in checks.
                                if (which == 0) {
                                    for (int i = 0; i < items.length; i++) {
                                        listView.setItemChecked(i, isChecked);
                                        checks[i] = isChecked;
                                    }
                                } else {
                                    // 「ALL」のクリック以外は直接値を変更する
                                    checks[which] = isChecked;

                                    // Unchecking any single item clears "all". Checking one sets
                                    // "all" only when every other permission is checked: with
                                    // preview offered and upload and download already checked,
                                    // checking preview also checks item 0.
                                    if(!isChecked){
                                        checks[0] = false;
                                        listView.setItemChecked(0, false);
                                    }else {
                                        if(LoginUser.is_Docs_View){
                                            if(checks[1]&&checks[2]&&checks[3]){
                                                checks[0] = true;
                                                listView.setItemChecked(0, true);
                                            }
                                        }else {
                                            if(checks[1]&&checks[2]){
                                                checks[0] = true;
                                                listView.setItemChecked(0, true);
                                            }
                                        }
                                    }

                                }
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When preview is not offered, checks has only three entries, so
                        // folder_option_view keeps its previous value.
                        folder_option_full = checks[0]?1:0;
                        folder_option_up = checks[1]?1:0;
                        folder_option_down = checks[2]?1:0;
                        if(LoginUser.is_Docs_View)folder_option_view = checks[3]?1:0;
                        setOptionTypeFromFlags();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Any value other than the three known types, including an empty string, falls back to
     * "guest-full" and its label.
     */
    public void setOptionType(String type){
        if(type.equals("guest-full")) {
            folder_option_type = type;
            txt_folder_option.setText(getResources().getString(R.string.guest_optontype_full));
        }
        else if(type.equals("guest-up")){
            folder_option_type = type;
            txt_folder_option.setText(getResources().getString(R.string.guest_optontype_upload));
        }
        else if(type.equals("guest-down")){
            folder_option_type = type;
            txt_folder_option.setText(getResources().getString(R.string.guest_optontype_download));
        }
        else {
            folder_option_type = "guest-full";
            txt_folder_option.setText(getResources().getString(R.string.guest_optontype_full));
        }
    }

    /**
     * If full is 1, only the full label is shown. Otherwise the enabled permissions are joined by
     * commas without spaces; for example upload and preview give "upload-label,preview-label".
     * With nothing enabled the label is empty, and preview counts only when LoginUser.is_Docs_View
     * is true.
     */
    public void setOptionTypeFromFlags(){
        if(folder_option_full == 1){
            txt_folder_option.setText(getResources().getString(R.string.guest_optontype_full));
        }else {
            String optiontype = "";
            if(folder_option_up == 1){
                optiontype += getResources().getString(R.string.guest_optontype_upload);
            }
            if(folder_option_down == 1){
                if(optiontype.length() > 0){
                    optiontype += ",";
                }
                optiontype += getResources().getString(R.string.guest_optontype_download);
            }
            if(LoginUser.is_Docs_View && folder_option_view == 1){
                if(optiontype.length() > 0){
                    optiontype += ",";
                }
                optiontype += getResources().getString(R.string.guest_optontype_preview);
            }
            txt_folder_option.setText(optiontype);
        }
    }

    /**
     * Asks the server for a generated password and writes it into the field on success, otherwise
     * toasts the "all" message. Network failure shows the generic error. The progress icon is
     * stopped in both callbacks before anything else.
     */
    public void requestAutoPassword(){
        showProgress();
        HttpUtils.getClient().get(ServerConn.URL+ServerConn.guestCreatePW, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgress();
                DLog.d("jiran ", data.toString());
                try {
                    boolean success = JSONData.getBoolean(data,"success");
                    if(success) {
                        String password = JSONData.getString(data, "password");
                        txt_password.setText(password);
                    }
                    else{
                        Toast.makeText(getBaseContext(),JSONData.getString(data, "all"),Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    DLog.e("jiran requestSetting", e.toString());
                }
                super.onSuccess(data);
            }

            @Override
            public void onFailure(Throwable e) {
                dismissProgress();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });
    }

    public void clickEventRegisterGuest(View v){
        requestRegisterGuest();
    }

    /**
     * Counts matches of pattern in number and returns true only when the count equals the string
     * length. With a one-character class such as [a-zA-Z0-9], every character must match: "ab1"
     * gives 3 of 3 and true, "ab-" gives 2 of 3 and false. An empty string gives 0 of 0 and true,
     * and any exception yields false.
     */
    public boolean isValid(String number, Pattern pattern){
        boolean valid = false;
        try {
            Matcher matcher = pattern.matcher(number);
            int cnt = 0;
            while (matcher.find()) {
                cnt++;
            }
            if(number.length() == cnt) valid = true;
        } catch (Exception e) {

        }
        return valid;
    }

    //guest 공유 폴더 생성
    public void requestRegisterGuest(){

        Pattern pattern = Pattern.compile("[a-zA-Z0-9]");

        // Required fields are checked in order: name, guest ID, then password. The first empty one
        // shows its own prompt and stops the save before any request is built.
        if(txt_folder_name != null) {
            if(txt_folder_name.getText().toString().length() <= 0){
                Toast.makeText(this,getResources().getString(R.string.guest_input_folder_name),Toast.LENGTH_LONG).show();
                return;
            }
        }

        if(txt_guest_id != null){
            if(txt_guest_id.getText().toString().length() <= 0){
                Toast.makeText(this,getResources().getString(R.string.guest_input_id),Toast.LENGTH_LONG).show();
                return;
            }
        }

        if(txt_password != null) {
            if(txt_password.getText().toString().length() <= 0){
                Toast.makeText(this,getResources().getString(R.string.msg_input_password),Toast.LENGTH_LONG).show();
                return;
            }
        }
        RequestParams params = new RequestParams();

        String url = "";

        // In edit mode the encoded node becomes the URL suffix; for a new folder the suffix stays
        // empty and "node" is posted as an empty string.
        if(EDITMODE){
            try {
                url = URLEncoder.encode(mNode, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else {
            params.put("node", "");
        }
        params.put("name",txt_folder_name.getText().toString());
        params.put("guestid",txt_guest_id.getText().toString());
        params.put("password",txt_password.getText().toString());
        // Versions above 40000 get the four flags, with guest_view forced to 0 when preview is
        // unavailable. Others get the single type string.
        if(LoginUser.version!=null&& Integer.parseInt(LoginUser.version) > 40000){
            params.put("guest_full", folder_option_full + "");
            params.put("guest_up", folder_option_up + "");
            params.put("guest_down", folder_option_down + "");
            if(LoginUser.is_Docs_View){
                params.put("guest_view", folder_option_view + "");
            }else {
                params.put("guest_view", 0);
            }
        }else {
            params.put("type", folder_option_type);
        }
        // Unlimited expiry sends "on" with an empty expdate. Otherwise the chosen date is checked
        // against the current time before it is formatted.
        if(checkBox.isChecked()){
            params.put("expdate_unlimited", "on");
            params.put("expdate", "");
        }else {
            Date nowDate = new Date();
            Calendar now = Calendar.getInstance(); // 현재시간
            Calendar selected = Calendar.getInstance(); // 선택한 만료일
            now.setTime(nowDate);

            // Calendar.set(year, month, day) changes only the date fields, so selected keeps its
            // time of day from getInstance, which is never earlier than nowDate. Picking today
            // therefore passes, and only earlier days are rejected.
            selected.set(mYear, mMonth, mDay);
            if(selected.before(now)){
                Toast.makeText(this, R.string.err_over_date, Toast.LENGTH_LONG).show();
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(mYear, mMonth, mDay);
            // The zero-based mMonth goes into Calendar unchanged, so the formatted month is one
            // higher; mMonth 0 is written as "-01-".
            SimpleDateFormat format1 = new SimpleDateFormat ( "yyyy-MM-dd");
            String expdate = format1.format( calendar.getTime() );

            DLog.i("expdate", "expdate => " + expdate);
            params.put("expdate", expdate);
        }

        showProgress();
        HttpUtils.getClient().post(ServerConn.URL+ServerConn.guestCreateFolder+url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgress();
                DLog.d("jiran ", data.toString());
                try {
                    boolean success = JSONData.getBoolean(data, "success");
                    if (!success) {
                        // On failure the first non-empty message among these keys is toasted,
                        // checked in this order, with each "^^" turned into a line break. On
                        // success the returned node is stored and requestGetGuest reloads the
                        // folder, which shows the URL and function bar and leaves the screen in
                        // edit mode.
                        String key[] = {"guestid","password", "name", "expdate_unlimited", "all", "type"};
                        for(int i = 0; i < key.length; i++){
                            String msg = JSONData.getString(data, key[i]);
                            if(msg.length() > 0){
                                msg = msg.replaceAll("\\^\\^","\n");
                                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
                        mNode = JSONData.getString(data, "node");
                        requestGetGuest();
                    }
                } catch (Exception e) {
                    DLog.e("jiran requestSetting", e.toString());
                }
                super.onSuccess(data);
            }

            @Override
            public void onFailure(Throwable e) {
                dismissProgress();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });
    }

    /**
     * Switches the title and function bar to edit mode before the response arrives, then fetches
     * the folder by its encoded node. responseDataUpdate fills the form on success, and a network
     * failure only toasts.
     */
    public void requestGetGuest(){

        showProgress();
        String url = "";
        try {
            url = URLEncoder.encode(mNode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        txt_title.setText(getResources().getString(R.string.guest_modified));
        layoutFunction.setVisibility(View.VISIBLE);

        HttpUtils.getClient().get(ServerConn.URL+ServerConn.guestGetFolder+url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgress();
                responseDataUpdate(data);
                EDITMODE = true;
                super.onSuccess(data);
            }

            @Override
            public void onFailure(Throwable e) {
                dismissProgress();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                super.onFailure(e);
            }
        });
    }

    /**
     * Fills the form from a folder response; if "success" is false, the "all" message is toasted
     * instead. Any exception is logged and stops filling at that point, leaving later fields
     * unchanged.
     */
    public void responseDataUpdate(JSONObject data){
        DLog.d("jiran ", data.toString());
        try {
            boolean success = JSONData.getBoolean(data,"success");
            if(success) {
                mNode = JSONData.getString(data, "node");
                String name = JSONData.getString(data, "name");
                String guestid = JSONData.getString(data, "guestid");
                String password = JSONData.getString(data, "password");
                String type = JSONData.getString(data, "type");

                // The flags are read only when guest_full is present and not null, with missing
                // ones defaulting to 0. Otherwise the current flags are kept.
                if(!data.isNull("guest_full")){
                    folder_option_full = JSONData.getInt(data, "guest_full", 0);
                    folder_option_up = JSONData.getInt(data, "guest_up", 0);
                    folder_option_down = JSONData.getInt(data, "guest_down", 0);
                    folder_option_view = JSONData.getInt(data, "guest_view", 0);
                }

                boolean expdate_unlimited = JSONData.getBoolean(data, "expdate_unlimited");
                String expdate = JSONData.getString(data, "expdate");
                String url = JSONData.getString(data, "url");

                txt_folder_name.setText(name);
                txt_guest_id.setText(guestid);
                txt_password.setText(password);
                if(LoginUser.version!=null&& Integer.parseInt(LoginUser.version) > 40000){
                    setOptionTypeFromFlags();
                }else {
                    setOptionType(type);
                }
                // With unlimited expiry the date resets to today, so the picker starts there if
                // the box is later unchecked. Otherwise setDate needs expdate to begin with
                // yyyy-MM-dd.
                if(expdate_unlimited){
                    checkBox.setChecked(true);
                    setDate(getStringDate());
                }else {
                    checkBox.setChecked(false);
                    setDate(expdate);
                }
                updateDateDisplay();
                // The URL row is shown only for a non-empty url; nothing here hides it again.
                if(url!=null&&url.length() > 0){
                    layout_guest_url.setVisibility(View.VISIBLE);
                    txt_url.setText(url);
                }
            }
            else{
                Toast.makeText(getBaseContext(),JSONData.getString(data, "all"),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            DLog.e("jiran requestSetting", e.toString());
        }
    }

    // date picker
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    DLog.v("jiran ", monthOfYear+"");
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDateDisplay();
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {

        // The date picker is created through the managed-dialog API from the current fields.
        // onPrepareDialog resets it on every show, so dates loaded later by setDate appear in the
        // reused dialog.
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
                break;
        }
    }

    /**
     * Renders "year / month / day" with the month made one-based and no zero padding; for example
     * mMonth 2 and mDay 5 end in "/ 3 / 5".
     */
    private void updateDateDisplay() {

        txt_date
                .setText(new StringBuilder().append(mYear).append(" / ")
                        .append((mMonth + 1)).append(" / ").append(mDay)
                        .append(""));
    }

    /**
     * The date can be picked only while the unlimited-expiry box is unchecked.
     */
    public void clickEventDate(View view){
        if(checkBox.isChecked()) return;

        showDialog(DATE_DIALOG_ID);
    }

    @SuppressLint("SimpleDateFormat")
    private String getStringDate(){
        long time = System.currentTimeMillis();
        SimpleDateFormat dayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dayTime.format(time);
    }

    /**
     * Parses fixed positions: characters 0–3 are the year, 5–6 the month and 8–9 the day, with the
     * month made zero-based. "yyyy-07-15" gives mMonth 6 and mDay 15. A string shorter than ten
     * characters throws StringIndexOutOfBoundsException, and non-digits there throw
     * NumberFormatException.
     */
    public void setDate(String date){
        mYear = Integer.valueOf(date.substring(0,4));
        mMonth = Integer.valueOf(date.substring(5,7)) - 1;
        mDay = Integer.valueOf(date.substring(8,10));
    }

    /**
     * Shows the title-bar icon and spins it with the refresh animation, with its duration set to
     * 1000 ms. requestAutoPassword, requestRegisterGuest and requestGetGuest call this before
     * sending and call dismissProgress in both callbacks.
     */
    public void showProgress(){
        ivRefresh.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.refresh_progress_anim);
        anim.setDuration(1000);
        ivRefresh.startAnimation(anim);
    }

    public void dismissProgress(){
        ivRefresh.clearAnimation();
        ivRefresh.setVisibility(View.INVISIBLE);
    }
}

package com.pelvomex.officebox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.PrintInfo;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The launcher. With a saved login (autologin, written by LoginActivity) it logs in again with
 * the saved host, id and password and opens MainActivity, marked "autologin" so that a PIN lock
 * asks first; without one, or when the login fails, it opens LoginActivity.
 */
public class IntroActivity extends Activity {
	String TAG = "jiran IntroActivity";

	SharedPreferences sp;

	String loginCompany, loginId, loginPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		loginCompany = sp.getString("login_company", "");
		loginId = sp.getString("login_id", "");
		loginPwd = sp.getString("login_pwd", "");

		if (sp.getBoolean("autologin", false) && loginCompany.length() > 0 && loginId.length() > 0
				&& loginPwd.length() > 0 && AppUtils.getNetworkState(this) != 0) {
			ServerConn.URL = (sp.getBoolean("ssl", false) ? "https" : "http") + "://" + loginCompany;
			findViewById(R.id.prg_intro).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_intro).setVisibility(View.VISIBLE);
			requestUserLogin();
		} else {
			moveLogin();
		}
	}

	/**
	 * The login request ShareActivity sends, and the same setup of LoginUser that LoginActivity
	 * makes from the reply.
	 */
	private void requestUserLogin() {
		RequestParams params = new RequestParams();
		params.put("lang", AppUtils.getLanguage(this));
		params.put("company_code", loginCompany);
		params.put("id", loginId);
		params.put("password", loginPwd);
		params.put("device", AppUtils.getDevicesUUID(this));
		params.put("login_2ch", "true");

		new HttpUtils(this);

		HttpUtils.getClient().post(ServerConn.URL + ServerConn.loginUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				AppUtils.logD(response);
				try {
					if (response.getBoolean(ServerConn.SUCCESS)) {
						if (!response.isNull("version"))
							LoginUser.version = response.getString("version");
						LoginUser.user_id = loginId;
						CommonInfo.loginId = loginId;
						LoginUser.company_name = JSONData.getString(response, "company_code");
						LoginUser.company_seq = JSONData.getString(response, "company_seq");
						LoginUser.user_name = JSONData.getString(response, "user_name");
						LoginUser.user_seq = JSONData.getString(response, "user_seq");

						// operation_authority may come as an object or as a string holding one
						JSONObject joAuth = new JSONObject(response.getString("operation_authority"));
						if (JSONData.getBoolean(joAuth, "myfolder", true)) {
							LoginUser.MY_FOLDER = true;
							LoginUser.FILE_LINK = JSONData.getBoolean(joAuth, "filelink");
							LoginUser.SHARED_FOLDER = JSONData.getBoolean(joAuth, "sharedfolder");
							LoginUser.PROJECT_FOLDER = JSONData.getBoolean(joAuth, "projectbox");
							LoginUser.GUEST_FOLDER = JSONData.getBoolean(joAuth, "guestfolder");
							LoginUser.MY_DESKTOP = JSONData.getBoolean(joAuth, "mydesktop");
							LoginUser.STORAGE = JSONData.getBoolean(joAuth, "storage", false);
							LoginUser.USE_FILE_UPLOAD_LIMIT = JSONData.getBoolean(joAuth, "upload_limit", false);
							LoginUser.FILE_UPLOAD_SPEED = JSONData.getInt(joAuth, "upload_speed", 2000);
						} else {
							LoginUser.SHARED_FOLDER = true;
							LoginUser.MY_FOLDER = false;
							LoginUser.FILE_LINK = false;
							LoginUser.PROJECT_FOLDER = false;
							LoginUser.GUEST_FOLDER = false;
							LoginUser.MY_DESKTOP = false;
							LoginUser.STORAGE = false;
						}

						if (response.isNull("print_id")) {
							LoginUser.isPRINT = false;
						} else {
							PrintInfo.PRINT_ID = JSONData.getString(response, "print_id");
							LoginUser.isPRINT = !PrintInfo.PRINT_ID.equals("");
						}

						if (!response.isNull("docs_view")) {
							LoginUser.is_Docs_View = JSONData.getBoolean(response, "docs_view");
							LoginUser.DOCS_EXT = JSONData.getString(response, "docs_ext");
						}

						if (JSONData.getBoolean(response, "file_chk", false)) {
							LoginUser.check_file_ext = JSONData.getString(response, "file_ext").split("\\,");
						} else {
							LoginUser.check_file_ext = null;
						}

						if (JSONData.getBoolean(response, "file_size_chk", false)) {
							LoginUser.check_file_size = Long.parseLong(JSONData.getString(response, "file_size"));
						} else {
							LoginUser.check_file_size = 0;
						}

						PreferenceHelper.putString(PreferenceHelper.officebox_ip, ServerConn.URL);
						PreferenceHelper.putString(PreferenceHelper.officebox_id, loginId);
						PreferenceHelper.putString(PreferenceHelper.officebox_password, loginPwd);
						OFB_RestfulAdapter.setOfficeboxServer(ServerConn.URL);

						// A password that must be changed is changed on the login screen.
						boolean passwordTimelimitExceed = JSONData.getBoolean(response, "password_timelimit_exceed");
						if (passwordTimelimitExceed || JSONData.getString(response, "buf").equals("NG")) {
							moveLogin();
							return;
						}

						CommonInfo.APP_START = true;

						Intent intent = new Intent(IntroActivity.this, MainActivity.class);
						intent.putExtra("login", true);
						intent.putExtra("autologin", true);
						startActivity(intent);
						finish();
					} else {
						String msg = JSONData.getString(response, "all");
						if (msg.matches("password"))
							msg = getResources().getString(R.string.err_password);
						AppUtils.Toast(getBaseContext(), msg);
						moveLogin();
					}
				} catch (Exception e) {
					DLog.e(TAG, e.toString());
					AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_server_reply));
					moveLogin();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_server_reply));
				moveLogin();
				super.onFailure(e);
			}
		});
	}

	void moveLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}

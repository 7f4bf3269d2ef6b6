/*
 * Runs the login screen. It reads a company host, user id and password, builds the static
 * ServerConn.URL from SCHEME and the host, and posts a login request. On success it fills the
 * static LoginUser, PrintInfo and CommonInfo fields from the reply and, when no password change is
 * required, saves the login and opens MainActivity. If the server reports an expired password or
 * buf "NG", it shows a change-password dialog; a successful change repeats the login with the new
 * password. The SSL checkbox switches SCHEME between http and https and keeps the choice in shared
 * preferences.
 */
package com.pelvomex.officebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.PrintInfo;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.pelvomex.officebox.webview.WebViewActivity;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{

	/** ** GUI Components **/
	EditText urlEdit;
	EditText idEdit;
	EditText passwordEdit;
	RelativeLayout layoutSSL;
	CheckBox checkSsl;
	ProgressBar mProgressBar;

	ImageView ivUrlDelete;
	ImageView ivIdDelete;

	/** ** Shared Preference **/
	SharedPreferences sp;
	SharedPreferences.Editor editor;

	/**
	 * Set only after clickEventLogin's empty-field checks pass, then read by the login and
	 * password callbacks; loginPassword is replaced by the new password after a successful change.
	 */
	String loginCompany, loginId, loginPassword;
	/**
	 * Filled by the password dialog's OK handler from the dialog's inputs.
	 */
	String strConfirm;
	String strNewpwd;
	String strPwd;

	String SCHEME = "http";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both layouts must provide the same view ids, because init and setFont look them up
		// without checking for null.
		if(AppUtils.checkIsTablet(this)) {
			setContentView(R.layout.activity_login);
		} else {
			setContentView(R.layout.activity_login_ori);
		}

		// Must follow setContentView, since every findViewById in init and setFont searches the
		// layout just set.
		init();
		setFont();
	}

	/**
	 * 폰트를 설정한다.
	 */
	void setFont() {

		final Typeface light = Typeface.createFromAsset(getAssets(), "fonts/Lt.otf");
		final Typeface roman = Typeface.createFromAsset(getAssets(), "fonts/Roman.otf");

		final EditText edtId = (EditText)findViewById(R.id.login_edt_id);
		final EditText edtPass = (EditText)findViewById(R.id.login_edt_password);
		final EditText edtUrl = (EditText)findViewById(R.id.login_edt_url);
		final Button btnLogin = (Button)findViewById(R.id.login_btn_login);

		edtId.setTypeface(light);
		edtPass.setTypeface(light);
		edtUrl.setTypeface(light);
		btnLogin.setTypeface(roman);
	}

	/**
	 * 초기화.
	 */
	void init() {

		// The editor is kept as a field and shared by the SSL listener and the login success path,
		// each of which calls commit itself.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();

		/** Edittext **/
		urlEdit = (EditText) findViewById(R.id.login_edt_url);
		idEdit = (EditText) findViewById(R.id.login_edt_id);
		passwordEdit = (EditText) findViewById(R.id.login_edt_password);

		layoutSSL = (RelativeLayout)findViewById(R.id.layout_ssl);

		ivUrlDelete = (ImageView)findViewById(R.id.iv_del_url);
		ivIdDelete = (ImageView)findViewById(R.id.iv_del_id);

		checkSsl = (CheckBox)findViewById(R.id.cb_check);
		// The listener is attached before setChecked, so restoring a saved true fires it and sets
		// SCHEME to https. Restoring false on an unchecked box fires nothing, so SCHEME stays at
		// its "http" default.
		checkSsl.setOnCheckedChangeListener(mCheckChange);
		checkSsl.setChecked(sp.getBoolean("ssl", false));

		ivUrlDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				urlEdit.setText("");
			}
		});

		ivIdDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				idEdit.setText("");
			}
		});

		/** Get the last input company information **/
		urlEdit.setText(sp.getString("login_company", ""));
		// Restores the last company and id, which are saved only after a login that needs no
		// password change. The text watchers are added later, so this setText does not toggle the
		// delete icons.
		idEdit.setText(sp.getString("login_id", ""));

		mProgressBar = (ProgressBar)findViewById(R.id.prg);

		// The delete icon appears on gaining focus only if the field already has text, and it
		// always hides when focus is lost.
		urlEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true) {
					if(urlEdit.getText().length() != 0) {
						ivUrlDelete.setVisibility(View.VISIBLE);
					}
				} else {
					ivUrlDelete.setVisibility(View.INVISIBLE);
				}

			}
		});

		idEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true) {
					if(idEdit.getText().length() != 0) {
					ivIdDelete.setVisibility(View.VISIBLE);
					}
				} else {
					ivIdDelete.setVisibility(View.INVISIBLE);
				}

			}
		});

		urlEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = s.toString();
				// isFocusable reports whether the view can take focus, not whether it has it, so
				// the icon follows whether the text is empty.
				if(urlEdit.isFocusable()) {
					if(input.length() == 0) {
						ivUrlDelete.setVisibility(View.INVISIBLE);
					} else {
						ivUrlDelete.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		idEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = s.toString();
				if(idEdit.isFocusable()) {
					if(input.length() == 0) {
						ivIdDelete.setVisibility(View.INVISIBLE);
					} else {
						ivIdDelete.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Redraws the checkbox, stores the "ssl" flag and switches SCHEME; a later login or signup
	 * uses the new scheme.
	 */
	CompoundButton.OnCheckedChangeListener mCheckChange = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				checkSsl.setButtonDrawable(R.drawable.check_on);
				editor.putBoolean("ssl", true);
				SCHEME = "https";
			} else {
				checkSsl.setButtonDrawable(R.drawable.check_off);
				editor.putBoolean("ssl", false);
				SCHEME = "http";
			}
			editor.commit();
		}
	};

	/**
	 * 로그인 버튼 클릭 시 호출.
	 */
	public void clickEventLogin(View v){

		String company, id, password;

		/** Shared the entered text **/
		company = urlEdit.getText().toString().trim();
		// Unlike company, id and password are not trimmed, so a value of only spaces passes the
		// empty check.
		id = idEdit.getText().toString();
		password = passwordEdit.getText().toString();

		/** 입력 여부 확인 **/
		if ( company.equals("") ) {
			// The checks run in order, so only the first empty field is reported.
			AppUtils.Toast(getBaseContext(), getResources().getString(R.string.toast_input_url));
		}else if ( id.equals("") ) {
			AppUtils.Toast(getBaseContext(), getResources().getString(R.string.toast_input_id));
		}else if ( password.equals("") ) {
			AppUtils.Toast(getBaseContext(), getResources().getString(R.string.toast_input_password));
		}else {

			loginCompany = company;
			loginId = id;
			loginPassword = password;

			//키보드 가림
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

			// A network state of 0 shows an error dialog, and no request is sent.
			if(AppUtils.getNetworkState(LoginActivity.this) == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.err_network))
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			} else {
				// ServerConn.URL is static and is set here before the request; the password change
				// and the saved officebox_ip read it later.
				ServerConn.URL = SCHEME + "://" + loginCompany;
				requestUserLoginCloud();
			}

		}
	}

	public void clickEventSignup(View v) {

		Intent  intent = new Intent(LoginActivity.this, com.pelvomex.officebox.webview.WebViewActivity.class);
		String company = urlEdit.getText().toString().trim();
		if (!company.equals(""))
			intent.putExtra("server", SCHEME + "://" + company);

		startActivity(intent);
	}

	/**
	 * 서버로 로그인을 시도한다.
	 */
	private void requestUserLoginCloud() {

		// Hidden again in both onSuccess and onFailure.
		mProgressBar.setVisibility(View.VISIBLE);

		RequestParams httpparam = new RequestParams();

		// 인자 설정
		httpparam.put("lang", AppUtils.getLanguage(LoginActivity.this));
		httpparam.put("company_code", loginCompany);
		httpparam.put("id", loginId);
		httpparam.put("password", loginPassword);

		// An HttpUtils instance is created with this activity before the static getClient is used;
		// requestEditPassword does the same.
		new HttpUtils(LoginActivity.this);
		httpparam.put("device", AppUtils.getDevicesUUID(LoginActivity.this));
		httpparam.put("login_2ch", "true");

		// 서버에 요청
		HttpUtils.getClient().post(ServerConn.URL + ServerConn.loginUrl, httpparam, new JsonHttpResponseHandler() {

			// JSONObject로 응답을 받았을 경우
			@Override
			public void onSuccess(JSONObject object) {
				// JSON 개체를 로그에 찍어본다.

				AppUtils.logD(object);

				// A missing "success" key or an unparsable operation_authority throws
				// JSONException, which shows err_server_reply and skips the rest of the success
				// path.
				try {
					// 응답이 성공일 경우
					if ( object.getBoolean( ServerConn.SUCCESS ) ) {

						// 반환 값 설정
						if(!object.isNull("version"))
							LoginUser.version = object.getString("version");
						LoginUser.user_id = loginId;
						LoginUser.user_name = JSONData.getString(object, "user_name");
						CommonInfo.loginId = loginId;


						// 권한이 잇는 폴더
						String auth = object.getString("operation_authority");
						// operation_authority arrives as a string holding JSON, so it is parsed a
						// second time.
						JSONObject json = new JSONObject(auth);

						// A missing "myfolder" key counts as true and takes the per-folder branch.
						if(JSONData.getBoolean(json, "myfolder", true)){ // 권한확인변수
							LoginUser.MY_FOLDER = true;
							LoginUser.FILE_LINK = JSONData.getBoolean(json, "filelink");
							LoginUser.SHARED_FOLDER = JSONData.getBoolean(json, "sharedfolder");
							LoginUser.PROJECT_FOLDER = JSONData.getBoolean(json, "projectbox");
							LoginUser.GUEST_FOLDER = JSONData.getBoolean(json, "guestfolder");
							LoginUser.MY_DESKTOP = JSONData.getBoolean(json, "mydesktop");
							LoginUser.STORAGE = JSONData.getBoolean(json, "storage", false);
							LoginUser.USE_FILE_UPLOAD_LIMIT = JSONData.getBoolean(json, "upload_limit", false);
							// Defaults to 2000 when upload_speed is absent.
							LoginUser.FILE_UPLOAD_SPEED = JSONData.getInt(json, "upload_speed", 2000);
						} else {
							// This branch leaves USE_FILE_UPLOAD_LIMIT and FILE_UPLOAD_SPEED
							// unchanged, so they keep whatever values they held before.
							LoginUser.SHARED_FOLDER = true;
							LoginUser.MY_FOLDER = false;
							LoginUser.FILE_LINK = false;
							LoginUser.PROJECT_FOLDER = false;
							LoginUser.GUEST_FOLDER = false;
							LoginUser.MY_DESKTOP = false;
							LoginUser.STORAGE = false;
						}

						if(object.isNull("print_id")){
							LoginUser.isPRINT = false;
						}else{

							// An empty print_id leaves isPRINT at its previous value; only a null
							// print_id forces it to false.
							PrintInfo.PRINT_ID = JSONData.getString(object, "print_id");
							if(!PrintInfo.PRINT_ID.equals("")){
								LoginUser.isPRINT = true;
							}

						}

						// 문서 뷰어 사용 여부
						if(!object.isNull("docs_view")){
							// Both docs fields are updated only when docs_view is present;
							// otherwise earlier values remain.
							LoginUser.is_Docs_View = JSONData.getBoolean(object, "docs_view");
							LoginUser.DOCS_EXT = JSONData.getString(object, "docs_ext");
						}

						if(JSONData.getBoolean(object, "file_chk", false)){
							// Splits on commas, e.g. "doc,pdf" gives ["doc","pdf"]; null means no
							// extension check.
							LoginUser.check_file_ext = JSONData.getString(object, "file_ext").split("\\,");
						} else {
							LoginUser.check_file_ext = null;
						}

						if(JSONData.getBoolean(object, "file_size_chk", false)){
							// The size limit is 0 whenever file_size_chk is false or absent.
							LoginUser.check_file_size = Long.parseLong(JSONData.getString(object, "file_size"));
						} else {
							LoginUser.check_file_size = 0;
						}

						// These values are stored before the password check, so they are written
						// even when a password change is then required.
						PreferenceHelper.putString(PreferenceHelper.officebox_ip, ServerConn.URL);
						PreferenceHelper.putString(PreferenceHelper.officebox_id, loginId);
						PreferenceHelper.putString(PreferenceHelper.officebox_password, loginPassword);
						OFB_RestfulAdapter.setOfficeboxServer(ServerConn.URL);

						CommonInfo.APP_START = true;

						if(!object.isNull("login2ch_effective"))
							JSONData.getBoolean(object, "login2ch_effective");

						boolean passwordTimelimitExceed = JSONData.getBoolean(object, "password_timelimit_exceed");
						String buf = JSONData.getString(object, "buf");
						// In either case the change dialog opens and MainActivity is not started;
						// the saved login and the autologin flag are written only in the else
						// branch.
						if(passwordTimelimitExceed || buf.equals("NG")){
							editPassword(loginPassword, null);
						} else {
							editor.putString("login_company", loginCompany);
							editor.putString("login_id", loginId);
							editor.putString("login_pwd", loginPassword);
							editor.putBoolean("autologin", true);
							editor.commit();

							// MainActivity 액티비티 시작
							Intent intent = new Intent( LoginActivity.this, MainActivity.class );
							intent.putExtra("login", true);
							startActivity(intent);
							// Finishing removes the login screen from the back stack, so Back from
							// MainActivity does not return here.
							finish();
						}
					}
					// 실패일경우
					else {
						// 비밀번호가 일치하지 않는다.
						if ( JSONData.getString( object, "all" ).matches( "password" ) ) {
							// matches is a whole-string regex test, so only an "all" value of
							// exactly "password" gets the localized message; any other text is
							// shown as received.
							AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_password));
						}
						else{
							AppUtils.Toast(getBaseContext(), JSONData.getString( object, "all" ));
						}
					}
				}
				catch (JSONException e) {
					DLog.e("app e", e.toString());

					AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_server_reply));
				}

				// Runs after every success path, including the one that has just started
				// MainActivity.
				mProgressBar.setVisibility(View.GONE);
			}

			// 네트워크 실패 또는 서버 장애일 경우
			@Override
			public void onFailure(Throwable e) {
				mProgressBar.setVisibility(View.GONE);

				// The class is compared exactly, so a subclass of SSLHandshakeException gets the
				// generic reply message.
				if (e.getClass()==SSLHandshakeException.class) {
					AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_certificate_validation));
				} else {
					AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_server_reply));
				}


				super.onFailure(e);
			}
		});
	}


	/**
	 * 사용자의 비밀번호를 수정한다.
	 */
	public void editPassword(String password, String error) {

		// A fresh dialog is inflated on each call. Each validation failure calls this method again
		// with an error text, so the message appears in a new dialog.
		LinearLayout layout = (LinearLayout)View.inflate(LoginActivity.this, R.layout.dialog_password, null );

		final String input = password;
		final TextView infoText = (TextView)layout.findViewById(R.id.text_info);
		final EditText pwdEdit = (EditText)layout.findViewById(R.id.edt_pwd);
		final EditText newPwdEdit = (EditText)layout.findViewById(R.id.edt_new);
		final EditText confirmEdit = (EditText)layout.findViewById(R.id.edt_confirm);

		// The current-password field stays hidden because the old password comes from the password
		// parameter.
		pwdEdit.setVisibility(View.GONE);

		if (error!=null) {
			infoText.setVisibility(View.VISIBLE);
			infoText.setText(error);
		}

		// 경고창을 생성한다.
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

		// 제목을 설정한다.
		builder.setTitle(getResources().getString(R.string.password_change));

		// view를 설정한다.
		builder.setView(layout);

		// OK 버튼을 설정한다.
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// input is the password this dialog was opened with, which is loginPassword in
				// every call made here.
				strPwd = input;
				strNewpwd = newPwdEdit.getText().toString();
				strConfirm = confirmEdit.getText().toString();

				if (strNewpwd.equals("")) {
					// The positive button dismisses the dialog, so each failed check reopens it
					// with a message. For example, new "abc" with confirm "abd" reaches the
					// password_new_diff case.
					editPassword(loginPassword, getResources().getString(R.string.password_new_enter));
				}
				else if (strConfirm.equals("")) {
					editPassword(loginPassword, getResources().getString(R.string.password_confirm_enter));
				}
				else if (strNewpwd.equals(strConfirm)==false) {
					editPassword(loginPassword, getResources().getString(R.string.password_new_diff));
				}
				else {
					requestEditPassword(strPwd,strNewpwd,strConfirm);
				}
			}
		});

		// CANCEL 버튼을 설정한다.
		builder.setNegativeButton(getResources().getString(R.string.cancel),null);
		builder.show();
	}

	/**
	 * verify_password is final because the success callback reads it; the dialog only sends it
	 * once it equals new_password.
	 */
	private void requestEditPassword(String confirm_password, String new_password, final String verify_password) {

		mProgressBar.setVisibility(View.VISIBLE);

		// 인자 설정
		RequestParams httpparam = new RequestParams();
		httpparam.put("lang", AppUtils.getLanguage(LoginActivity.this));
		httpparam.put("confirm_password", confirm_password);
		httpparam.put("new_password", new_password);
		httpparam.put("verify_password", verify_password);

		// 서버에 요청
		new HttpUtils(LoginActivity.this);
		HttpUtils.getClient().post(ServerConn.URL + ServerConn.edtPasswordUrl, httpparam, new JsonHttpResponseHandler() {

			// JSONObject로 응답을 받았을 경우
			@Override
			public void onSuccess(JSONObject object) {

				// JSON 개체를 로그에 찍어본다.
				AppUtils.logD( object );
				DLog.e("editPassword", object.toString());
				try {
					// 응답이 성공일 경우
					if ( object.getBoolean( ServerConn.SUCCESS ) ) {

						Toast.makeText(LoginActivity.this, getResources().getString(R.string.password_succes), Toast.LENGTH_SHORT).show();

						// The confirmed new password replaces loginPassword, and the login runs
						// again; if it succeeds, that run saves the new password.
						loginPassword = verify_password;
						requestUserLoginCloud();

					}
					else {

						// The new_password message takes priority over "all". With neither
						// present, the dialog reopens without text.
						String text = "";
						// 새 비밀번호 오류일 경우
						if (JSONData.getString(object, "new_password").length()!=0) {
							text = JSONData.getString(object, "new_password");
						}
						// 에러 메시지 오류일 경우
						else if (JSONData.getString(object, "all").length()!=0) {
							text = JSONData.getString(object, "all");
						}

						if (text.length()==0) {
							editPassword(loginPassword, null);
						}
						else {
							// Each "^^" becomes a line break, e.g. "Too short^^Add digits" shows
							// as two lines.
							String replace = text.replaceAll("\\^\\^","\n");
							editPassword(loginPassword, replace);
						}
					}
				}
				catch (Exception e) {
					// This catch takes any Exception, not only JSONException, and shows the
					// generic reply error.
					DLog.e("app e", e.toString());
					AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_server_reply));
				}

				mProgressBar.setVisibility(View.GONE);
			}

			// 네트워크 실패 또는 서버 장애일 경우
			@Override
			public void onFailure(Throwable e) {

				// Only a generic error is shown here; unlike the login failure, certificate errors
				// get no message of their own.
				mProgressBar.setVisibility(View.GONE);

				AppUtils.Toast(getBaseContext(), getResources().getString(R.string.err_server_reply));
				super.onFailure(e);
			}
		});
	}
}

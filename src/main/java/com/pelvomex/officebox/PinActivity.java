/*
 * Shows a four-digit PIN pad that either checks the entry against the PIN stored for the current
 * login ID in default shared preferences, or, when started with the "setting" extra, takes a new
 * PIN twice and stores it once both entries match. Digit and erase buttons edit strPincode, and
 * every edit goes through onPincodeChanged, which redraws the four circles and passes a full entry
 * to checkPincode. In setup mode isFIRST and firstInput carry the first entry over to the
 * confirmation step. The result Intent's "setting" extra is true when a PIN was saved and false
 * when the user backed out. An optional logout button asks for confirmation, calls the logout URL,
 * and on success turns off autologin and opens LoginActivity.
 */
package com.pelvomex.officebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class PinActivity extends Activity{

	SharedPreferences mSharedPreferences;
	/**
	 * Created once in onCreate and reused by checkPincode to commit a newly confirmed PIN.
	 */
	SharedPreferences.Editor mEditor;

	RelativeLayout layout1, layout2, layout3, layout4;

	boolean isSetting = false;	//설정으로 진입한 PIN 코드 Activity인가 ??
	boolean isLogoutBtn = false;
	/**
	 * In setup mode, true while waiting for the first of the two entries; a mismatched
	 * confirmation sets it back to true.
	 */
	boolean isFIRST = true;  //최초 입력값인지 구분하기 위한 값

	/**
	 * Digits typed so far; once it reaches four digits checkPincode runs, and it is cleared unless
	 * the activity finishes.
	 */
	String strPincode = "";  //입력한 숫자를 담을 스트링 변수
	/**
	 * Holds the first setup entry until the confirmation entry can be compared with it.
	 */
	String firstInput; //최초값을 담기 위한 스트링 변수
	TextView txtTop;   //Pincode 상단 Text
	ImageView pin1, pin2, pin3, pin4;
	TextView logoutBtn;// PIN 코드 창에서 로그아웃 버튼

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pin);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mSharedPreferences.edit();

		// getBooleanExtra falls back to false, so without extras the screen opens in plain verify
		// mode with the logout button hidden.
		if(getIntent().getExtras() != null)
		{
			isSetting = getIntent().getBooleanExtra("setting", false);   //설정으로 진입 여부 파악
			isLogoutBtn = getIntent().getBooleanExtra("logout_btn", false);
		}

		// init reads isSetting and isLogoutBtn, so the extras must be read before it runs.
		init();
		initPincode();
	}


	void init()
	{
		txtTop = (TextView)findViewById(R.id.txt); //pin code 상단 text

		logoutBtn = (TextView)findViewById(R.id.pin_logout_btn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		pin1 = (ImageView)findViewById(R.id.pin1);
		pin2 = (ImageView)findViewById(R.id.pin2);
		pin3 = (ImageView)findViewById(R.id.pin3);
		pin4 = (ImageView)findViewById(R.id.pin4);

		if(isSetting == true)  //설정으로 진입한 경우에만
			txtTop.setText(getResources().getString(R.string.pincode_new));   //상단 문구 변환...
		else
			txtTop.setText(getResources().getString(R.string.pincode_enter));

		if(isLogoutBtn == true)
			logoutBtn.setVisibility(View.VISIBLE);
		else
			logoutBtn.setVisibility(View.GONE);
	}

	/****
	 *
	 *입력한 pin code 자리 개수에 따라 작은 원을 이미지 교체
	 *
	 *
	 */
	private void onPincodeChanged() //textView 의 값 길이를 통해 Image 를 변경해주는 함수
	{

		// This runs on every redraw, including the resets done inside checkPincode, so a
		// rejected or cleared entry also buzzes.
		Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(20);

		// The number of filled circles equals the entry length, e.g. "73" fills pin1 and pin2;
		// only length 4 starts the check.
		switch(strPincode.length())
		{
		case 0:
			pin1.setImageResource(R.drawable.pincode_circle_none);
			pin2.setImageResource(R.drawable.pincode_circle_none);
			pin3.setImageResource(R.drawable.pincode_circle_none);
			pin4.setImageResource(R.drawable.pincode_circle_none);
			break;

		case 1:
			pin1.setImageResource(R.drawable.pincode_circle);
			pin2.setImageResource(R.drawable.pincode_circle_none);
			pin3.setImageResource(R.drawable.pincode_circle_none);
			pin4.setImageResource(R.drawable.pincode_circle_none);
			break;

		case 2:
			pin1.setImageResource(R.drawable.pincode_circle);
			pin2.setImageResource(R.drawable.pincode_circle);
			pin3.setImageResource(R.drawable.pincode_circle_none);
			pin4.setImageResource(R.drawable.pincode_circle_none);
			break;

		case 3:
			pin1.setImageResource(R.drawable.pincode_circle);
			pin2.setImageResource(R.drawable.pincode_circle);
			pin3.setImageResource(R.drawable.pincode_circle);
			pin4.setImageResource(R.drawable.pincode_circle_none);
			break;

		case 4:
			pin1.setImageResource(R.drawable.pincode_circle);
			pin2.setImageResource(R.drawable.pincode_circle);
			pin3.setImageResource(R.drawable.pincode_circle);
			pin4.setImageResource(R.drawable.pincode_circle);
			checkPincode();
			break;
		}

	}
	public boolean comparePwd(String pincode)
	{
		// The key is "pincode_" plus the login ID, and a missing PIN reads as "", which a
		// four-digit entry can never equal, so verification fails until a PIN is saved.
		String pincodeString = mSharedPreferences.getString("pincode_"+ CommonInfo.loginId, "");
		return pincode.equals(pincodeString) ? true : false;
	}


	/**
	 * Evaluates a completed four-digit entry.
	 */
	private void checkPincode() {
		// Setup mode is a two-step state machine driven by isFIRST; verify mode compares a single
		// entry.
		if(isSetting == true)
		{
			if(isFIRST == true) //첫 입력인 경우 저장값 가져옴
			{
				// E.g. the first entry "1234" is kept here, and the header switches to the enter
				// prompt for the confirmation.
				firstInput = strPincode;
				isFIRST = false;
				txtTop.setText(getResources().getString(R.string.pincode_enter));  //text 수정
				strPincode = ""; //새로운 입력을 위해 초기화

				// Redraws empty circles. This does not recurse back here, because length 0 never
				// calls checkPincode.
				onPincodeChanged();  //새로운 값을 입력 받기 위해서..

			}
			else  //2번 이상 입력인 경우...
			{
				// With "1234" both times, the PIN is committed under pincode_<loginId> and the
				// caller gets setting=true; with "1234" then "1243", setup restarts from the first
				// entry.
				if(firstInput.equals(strPincode))   //첫번째 입력값과 두번째 입력값을 check
				{
					mEditor.putString("pincode_"+CommonInfo.loginId, strPincode);
					mEditor.commit();
					Intent result = new  Intent();
					result.putExtra("setting", true);
					setResult(RESULT_OK, result);
					finish();
				}
				else //1번째값과 2번째값이 다를 경우 1번 입력으로 돌아감..
				{
					strPincode = ""; //새로운 입력을 위해 초기화
					onPincodeChanged(); ////pincode 색상

					// Reset so that the next full entry is treated as a new first input rather
					// than a confirmation.
					isFIRST = true; //flag 값 변경
					txtTop.setText(getResources().getString(R.string.pincode_new));  //text 수정

					//알럿 실행
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.pincode_diff));
					builder.setIcon(android.R.drawable.ic_dialog_info);
					// The button only closes the alert; the screen is already reset for a new
					// first entry.
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();

				}
			}

		}
		else
		{
			//일치여부 판단
			if(comparePwd(strPincode))
			{
				// In verify mode no result Intent is set; success is signalled only through
				// CommonInfo.PINCODE_RELEASE.
				CommonInfo.PINCODE_RELEASE = true;
				finish();
			}
			else
			{
				// A wrong PIN only changes the header and clears the entry; no count of attempts
				// is kept, so the user can retry without limit.
				txtTop.setText(getResources().getString(R.string.pincode_diff));
				strPincode = ""; //새로운 입력을 위해 초기화
				onPincodeChanged(); ////pincode 색상
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back is handled only in setup mode; in verify mode super is not called, so the back key
		// leaves the PIN screen open.
		if(isSetting == true)
		{
			Intent result = new  Intent();
			result.putExtra("setting", false);
			setResult(RESULT_OK, result);
			finish();
		}

	}

	/**
	 * Every digit button appends its own digit to strPincode and redraws, so entry order is button
	 * press order.
	 */
	private void initPincode() {

		TextView btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0;
		ImageView eraseBtn;

		btn1 = (TextView)findViewById(R.id.txt1);
		btn2 = (TextView)findViewById(R.id.txt2);
		btn3 = (TextView)findViewById(R.id.txt3);
		btn4 = (TextView)findViewById(R.id.txt4);
		btn5 = (TextView)findViewById(R.id.txt5);
		btn6 = (TextView)findViewById(R.id.txt6);
		btn7 = (TextView)findViewById(R.id.txt7);
		btn8 = (TextView)findViewById(R.id.txt8);
		btn9 = (TextView)findViewById(R.id.txt9);
		btn0 = (TextView)findViewById(R.id.txt0);
		eraseBtn = (ImageView)findViewById(R.id.img_erase);

		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "1";
				onPincodeChanged();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "2";
				onPincodeChanged();
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "3";
				onPincodeChanged();
			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "4";
				onPincodeChanged();
			}
		});
		btn5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "5";
				onPincodeChanged();
			}
		});
		btn6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "6";
				onPincodeChanged();
			}
		});
		btn7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "7";
				onPincodeChanged();
			}
		});
		btn8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "8";
				onPincodeChanged();
			}
		});
		btn9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "9";
				onPincodeChanged();
			}
		});
		btn0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strPincode = strPincode + "0";
				onPincodeChanged();
			}
		});
		eraseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//마지막 값 삭제
				if(strPincode.length() > 0)
					strPincode = strPincode.substring(0, strPincode.length()-1);
				// The length check keeps substring from running on an empty entry, and the redraw
				// and vibration still happen on an empty entry.
				onPincodeChanged();
			}
		});

	}

	public void logout()
	{
		// Only the positive button starts the server logout; the negative button has no listener
		// and just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.msg_logout));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestLogout();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no), null);
		builder.show();
	}

	public void requestLogout()
	{
		// Sends a GET to the logout URL. Only a JSON body whose "success" is true clears
		// autologin, opens LoginActivity and closes this screen; false shows a toast, and a
		// missing or malformed "success" is swallowed by the empty catch.
		AsyncHttpClient client = HttpUtils.getClient();
			client.get(ServerConn.URL+ ServerConn.logoutUrl, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(JSONObject jobj) {
					try
					{
						if(jobj.getBoolean("success"))
						{
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PinActivity.this);
							SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean("autologin",false);
							edit.commit();

							Intent i = new Intent(PinActivity.this, LoginActivity.class);
							startActivity(i);
							finish();
						}
						else
						{
							Toast.makeText(PinActivity.this, "Failed", Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e)
					{

					}
					super.onSuccess(jobj);
				}

			});

		}
}

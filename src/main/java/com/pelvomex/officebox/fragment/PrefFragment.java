/*
 * Builds the settings screen inside the main activity: account details, a PIN-lock toggle, disk
 * usage and per-storage credentials fetched from the server, cache clearing, logout and, on
 * tablets only, slideshow options. onResume does the wiring each time the fragment comes back: it
 * looks up views in the host activity, loads the default SharedPreferences into sp and ed,
 * attaches listeners and starts the disk and storage requests. Server calls go through HttpUtils'
 * shared client and update views from their success callbacks. A storage login or deletion ends by
 * calling getStorageAuthList again, so the list follows the server. onActivityResult and
 * requestLogout write through ed, so they depend on onResume having set it first.
 */
package com.pelvomex.officebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.LoginActivity;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.PinActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.pelvomex.officedisplay.scheduler.DeviceAdmReceiver;
import com.pelvomex.officedisplay.scheduler.Dialog_Scheduler;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.pelvomex.officedisplay.utils.PreferenceUtils;
import com.pelvomex.officedisplay.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefFragment extends Fragment {

	/**
	 * Shows and toggles the per-user PIN flag, stored under "use_pincde_" followed by
	 * CommonInfo.loginId.
	 */
	public CheckBox mCheckBox;
	MainActivity mMainActivity;
	TextView txtURL,txtId,txtVersion,txtDisk;
	/**
	 * The default preferences and their editor, both assigned in onResume; every write through ed
	 * in this class is followed by ed.commit().
	 */
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	/**
	 * storage_info is the whole storage section and is hidden when the server lists no storages;
	 * storage_list holds one inflated row per storage and is cleared before each refill.
	 */
	LinearLayout storage_info;// 스토리지 정보
	LinearLayout storage_list;// 스토리지 인증리스트

	TextView animation_txt;
	TextView change_time_txt;
	TextView scaletype_txt;
	ImageView schedule_iv;
	ImageView clock_iv;

	Context mMainContext;

	/**
	 * Used by the schedule button to check for device admin rights for DeviceAdmReceiver and, if
	 * they are missing, to request them.
	 */
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	/**
	 * Request code passed along with ACTION_ADD_DEVICE_ADMIN when the schedule button asks for
	 * admin rights.
	 */
	public static final int RETURN_DEVICE_POLICYMANAGER = 7856;

	public PrefFragment() {
		// The instance is kept across configuration changes, so fields such as the listeners
		// survive a rotation instead of being rebuilt; mMainActivity is taken again on resume.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		// Taken before super.onCreate and taken again in onResume, because the retained instance
		// can outlive the activity it was first attached to.
		mMainActivity = (MainActivity) getActivity();

		super.onCreate(savedInstanceState);

		adminComponent = new ComponentName(getContext(), DeviceAdmReceiver.class);
		devicePolicyManager =  (DevicePolicyManager)getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root view's layout params are not resolved against
		// container.
		return inflater.inflate(R.layout.frag_pref, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Stores the returned boolean extra "setting" as the current user's PIN flag and mirrors it
	 * into the checkbox. setChecked fires the checkbox listener only when the state actually
	 * changes. For example, a false result while the box is checked unchecks it, and the
	 * listener's else branch writes the same false again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//////////////////////////////////////////////////
		// 새로 등록후 여기서 처리한다
		//////////////////////////////////////////////////
		if(data.getBooleanExtra("setting", false)){
			ed.putBoolean("use_pincde_"+CommonInfo.loginId, true);
			mCheckBox.setChecked(true);
		}else{
			ed.putBoolean("use_pincde_"+CommonInfo.loginId, false);
			mCheckBox.setChecked(false);
		}
		// commit writes synchronously, so the flag is on disk before the base class handles the
		// result.
		ed.commit();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// Views are looked up through the host activity rather than this fragment's view.
		// Listeners are attached again on every resume, and each new one replaces the previous
		// one.
		mMainActivity = (MainActivity) getActivity();
		txtURL = (TextView) getActivity().findViewById(R.id.setting_txt_url);
		txtId = (TextView) getActivity().findViewById(R.id.setting_txt_id);
		txtVersion = (TextView) getActivity().findViewById(R.id.setting_txt_version);
		txtDisk = (TextView) getActivity().findViewById(R.id.setting_txt_disk);

		mCheckBox = (CheckBox)getActivity().findViewById(R.id.checkbox);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		ed = sp.edit();
		// The saved state is applied before the listener is attached, so restoring a checked box
		// does not launch PinActivity.
		mCheckBox.setChecked(sp.getBoolean("use_pincde_"+CommonInfo.loginId, false));
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Checking only launches PinActivity with request code 456 and the extra
				// setting=true. The true flag is stored later, in onActivityResult, so the commit
				// below writes nothing new in this branch. Unchecking clears the flag at once.
				if(isChecked){
					CommonInfo.PINCODE_RELEASE = true;
					Intent i = new Intent(getActivity(),PinActivity.class);
					i.putExtra("setting", true);
					getActivity().startActivityForResult(i,456);
				}else{
					ed.putBoolean("use_pincde_"+CommonInfo.loginId, false);
				}
				ed.commit();
			}
		});

		((RelativeLayout)getActivity().findViewById(R.id.setting_layout_logout)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		((RelativeLayout)getActivity().findViewById(R.id.setting_layout_home)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before handing control to another app, in the same way as before starting
				// PinActivity.
				CommonInfo.PINCODE_RELEASE = true;
				Uri url = Uri.parse("http://www.vendor-home.example/");
				Intent i = new Intent(Intent.ACTION_VIEW, url);
				startActivity(i);
			}
		});
		((RelativeLayout)getActivity().findViewById(R.id.setting_layout_cahce)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cacheDelete();
			}
		});

		txtURL.setText(sp.getString("login_company", ""));
		txtId.setText(sp.getString("login_id", ""));
		try {
			// The installed versionName. If the package lookup fails, the exception is ignored and
			// the view keeps its layout text.
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			txtVersion.setText(version);
		} catch (PackageManager.NameNotFoundException e) {}

		storage_list = (LinearLayout) getActivity().findViewById(R.id.storage_list);
		storage_info = (LinearLayout) getActivity().findViewById(R.id.storage_info);
		
		// Both requests return at once; their callbacks fill txtDisk and storage_list later, so
		// the screen first appears without that data.
		getDiskInfo();
		getStorageAuthList();

		/////////////////////////////////////////////////////////////////////////////////////
		// 슬라이드 설정
		/////////////////////////////////////////////////////////////////////////////////////
		LinearLayout ll = (LinearLayout)mMainActivity.findViewById(R.id.setting_display_layout);
		// The slideshow group is shown only on tablets. On other devices it is hidden, and
		// animation_txt, change_time_txt, scaletype_txt and clock_iv are never assigned.
		if(Utils.checkIsTablet(mMainActivity)){
			ll.setVisibility(View.VISIBLE);
			// 페이지 전환
			RelativeLayout rll = (RelativeLayout) mMainActivity.findViewById(R.id.animation_layout);
			rll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pageAnimation();
				}
			});

			animation_txt = (TextView) mMainActivity.findViewById(R.id.animation_txt);
			animation_txt.setText(PreferenceUtils.getPageAnimationString());

			// 페이지 전환시간
			rll = (RelativeLayout)getActivity().findViewById(R.id.change_time_layout);
			rll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pageChangeTime();
				}
			});

			change_time_txt = (TextView)getActivity().findViewById(R.id.change_time_txt);
			change_time_txt.setText(PreferenceUtils.getPageChangeTime());

			// 스케일 타입
			rll = (RelativeLayout)getActivity().findViewById(R.id.scaletype_layout);
			rll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pageScaleType();
				}
			});

			scaletype_txt = (TextView)getActivity().findViewById(R.id.scaletype_txt);
			scaletype_txt.setText(PreferenceUtils.getImageScaleType());

			// 시계 보이기
			rll = (RelativeLayout)getActivity().findViewById(R.id.clock_layout);
			rll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the stored clock flag and swaps the check image to match. clock_iv is
					// assigned just below, before any click can arrive.
					if(PreferenceUtils.isVisibleTimer()){
						PreferenceUtils.setVisibleTimer(false);
						clock_iv.setImageResource(R.drawable.check_off);
					}else{	 
						PreferenceUtils.setVisibleTimer(true);
						clock_iv.setImageResource(R.drawable.check_on);
					}
				}
			});

			clock_iv = (ImageView)getActivity().findViewById(R.id.clock_iv);
			if(PreferenceUtils.isVisibleTimer()){
				clock_iv.setImageResource(R.drawable.check_on);
			}else{
				clock_iv.setImageResource(R.drawable.check_off);
			}

			// 화면 켜짐/꺼짐 스케줄: the screen-off alarm locks through the device admin, so it is
			// asked for first when not yet active.
			schedule_iv = (ImageView)getActivity().findViewById(R.id.schedule_iv);
			schedule_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When admin is not active, the system add-admin screen is started. The
					// scheduler dialog is still shown straight away, without waiting for that
					// result.
					if(!devicePolicyManager.isAdminActive(adminComponent)){
						Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
						getActivity().startActivityForResult(intent, RETURN_DEVICE_POLICYMANAGER);
					}
					// The dialog's time format follows the system's 24-hour setting.
					Dialog_Scheduler.newInstance(null, android.text.format.DateFormat.is24HourFormat(mMainActivity))
							.show(getFragmentManager(), Dialog_Scheduler.TAG);
				}
			});
		}else{
			ll.setVisibility(View.GONE);
		}

		super.onResume();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 디스크 정보
	/////////////////////////////////////////////////////////////////////////////////////
	private void getDiskInfo() {

		// A POST with no parameters. The reply must carry allocate and used as numeric strings,
		// plus usedtext and allocatetext for display.
		HttpUtils.getClient().post(ServerConn.URL + ServerConn.getDiskInfoUrl, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				try {
					double allocate = Double.parseDouble(json.getString("allocate"));
					double used = Double.parseDouble(json.getString("used"));
					// Example: used "1.5" and allocate "4" give 37.5, which "###.#" formats as
					// "37.5"; 25.0 would show as "25" because the fraction digit is optional.
					// Missing keys or unparsable numbers are caught and logged, and txtDisk stays
					// unchanged.
					double per = (used / allocate) * 100.0;

					DecimalFormat df = new DecimalFormat("###.#");
					String percent = df.format(per);

					txtDisk.setText(json.getString("usedtext") +" / " + json.getString("allocatetext") + " (" + percent + "%)" );
					DLog.v("app getDiskInfo", json.toString());
				} catch (Exception e) {
					DLog.e("app ", e.toString());
				}
				super.onSuccess(json);
			}


		});
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 스토리지 인증 리스트 보여주기
	/////////////////////////////////////////////////////////////////////////////////////
	private void getStorageAuthList() {

		// The expected reply is success plus storagelist, an array of objects with title, filepath
		// and auth_id.
		HttpUtils.getClient().get(ServerConn.URL + ServerConn.storageAuthListUrl, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				try {
					DLog.v("app getStorageAuthList", json.toString());
					boolean success = json.getBoolean("success");
					if (success) {

						JSONArray data = json.getJSONArray("storagelist");

						// An empty list hides the whole section. A non-empty list first clears the
						// old rows, so a refresh after a login or deletion does not duplicate
						// them.
						if (data != null  && data.length() > 0) {
							storage_info.setVisibility(View.VISIBLE);
							storage_list.removeAllViews(); // 스토리지 인증리스트 레이아웃 초기화
							for (int i = 0; i < data.length(); i++) {
								JSONObject each = data.getJSONObject(i);

								// title and filepath are final because the row's click listeners
								// capture them.
								final String title = each.getString("title");	// 이름(+이메일)
								final String filepath = each.getString("filepath");
								String authId = each.getString("auth_id");

								LayoutInflater li = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								LinearLayout listitem = (LinearLayout) li.inflate(R.layout.list_storage_pref_auth_item, null);

								RelativeLayout item_ll = (RelativeLayout) listitem.findViewById(R.id.storage_list_item_layout);
								TextView storage_name = (TextView) listitem.findViewById(R.id.storage_name);
								TextView storage_id = (TextView) listitem.findViewById(R.id.storage_id);

								storage_name.setText(title);
								/*
								 * filepath -> 삭제, 재접속시 필요(path)
								 * auth_id -> 해당 스토리지 아이디가 있을시에는 삭제, 아이디가 없을시에는 dialog 팝업 보여주고 로그인
								 */
								if(authId != null && authId.length() > 0 ) {
									// A non-empty auth_id means credentials are registered: the ID
									// is shown, and a click asks to delete them for this filepath.
									// Otherwise the row shows "-" and a click opens loginDialog to
									// register them.
									storage_id.setText(authId);

									item_ll.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder ab = new AlertDialog.Builder(mMainActivity);
											ab.setMessage(getResources().getString(R.string.msg_auth_delete_1) + " " + title + getResources().getString(R.string.msg_auth_delete_2));
											ab.setIcon(android.R.drawable.ic_dialog_info);
											ab.setPositiveButton(getResources().getString(R.string.yes),
											                     new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													setStorageAuthDelete(filepath);
												}
											});
											ab.setNegativeButton(getResources().getString(R.string.no),
											                     null);
											ab.show();
										}
									});
								}else{
									storage_id.setText("-");
									item_ll.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											loginDialog(title, filepath);
										}
									});
								}
								//여기를 레이아웃을 추가한다
								storage_list.addView(listitem);
							}
						}else{
							storage_info.setVisibility(View.GONE);

						}
					} else {
						// When success is false, the toast shows the text that JSONData.getString
						// returns for the key "all".
						Toast.makeText(mMainActivity, JSONData.getString(json, "all"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any JSON error is only logged, even one partway through the loop; rows added
					// before it stay in the list.
					DLog.e("app ", e.toString());
				}
				super.onSuccess(json);
			}


		});
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// 스토리지 인증 삭제
	/////////////////////////////////////////////////////////////////////////////////////
	private void setStorageAuthDelete(String path) {

		// The storage is identified by the filepath from its list row.
		RequestParams params = new RequestParams();
		params.put("path", path);

		HttpUtils.getClient().post(ServerConn.URL + ServerConn.storageAuthDelUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				try {
					DLog.v("app setStorageAuthDelete", json.toString());
					boolean success = json.getBoolean("success");
					if (success) {
						// Reloads the list so the row reflects the server's state after the
						// deletion.
						getStorageAuthList();
					} else {
						Toast.makeText(mMainActivity, JSONData.getString(json, "all"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					DLog.e("app ", e.toString());
				}
				super.onSuccess(json);
			}
		});
	}

	/**
	 * Asks for confirmation first. Each confirmation starts a new thread running deleteRunnable,
	 * so the file walk stays off the main thread.
	 */
	public void cacheDelete(){
		
		AlertDialog.Builder ab = new AlertDialog.Builder(mMainActivity);
		ab.setMessage(getResources().getString(R.string.msg_cache_delete));
		ab.setIcon(android.R.drawable.ic_dialog_info);
		ab.setPositiveButton(getResources().getString(R.string.yes),
		                     new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new Thread(deleteRunnable).start();
			}
		});
		ab.setNegativeButton(getResources().getString(R.string.no),
		                     null);
		ab.show();
	}
	
	/**
	 * Empties the user cache folder but keeps the folder itself. If listFiles returns null,
	 * because the path is missing or is not a directory, it returns without messaging mHandler, so
	 * no toast appears.
	 */
	Runnable deleteRunnable = new Runnable() {
		@Override
		public void run() {
			File f = new File(CommonInfo.getUserCacheDir()); 
			File[] childFileList = f.listFiles();
			if(null == childFileList) return;

			for(File childFile : childFileList){
				DeleteRecursive(childFile);
			}
			// A Toast cannot be shown from this worker thread, so message 2 hands completion to
			// mHandler.
			mHandler.sendEmptyMessage(2);
		}
	};
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructed the fragment.
	 * Message 2 is the only one it acts on.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 2) {
				Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.delete_cache_complete), Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Works depth-first, removing children before their parent because File.delete fails on a
	 * non-empty directory. delete's boolean result is ignored, so a file that cannot be removed is
	 * skipped silently and its parent stays.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);
		fileOrDirectory.delete();
	}
	/////////////////////////////////////////////////////////////////////////////////////
	// 로그아웃
	/////////////////////////////////////////////////////////////////////////////////////
	public void logout() {
		AlertDialog.Builder ab = new AlertDialog.Builder(mMainActivity);
		ab.setMessage(getResources().getString(R.string.msg_logout));
		ab.setIcon(android.R.drawable.ic_dialog_info);
		ab.setPositiveButton(getResources().getString(R.string.yes),
		                     new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				requestLogout();
			}
		});
		ab.setNegativeButton(getResources().getString(R.string.no),
		                     null);
		ab.show();
	}

	public void requestLogout() {
		HttpUtils.getClient().get(ServerConn.URL + ServerConn.logoutUrl, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				try {
					boolean success = json.getBoolean("success");
					// On success, auto-login is turned off, LoginActivity is started and the main
					// activity is finished. A false success shows a toast, and JSON errors are
					// swallowed.
					if (success) {
						ed.putBoolean("autologin", false);
						ed.commit();

						Intent i = new Intent(mMainActivity, LoginActivity.class);
						mMainActivity.startActivity(i);
						mMainActivity.finish();
					} else {
						Toast.makeText(mMainActivity, JSONData.getString(json, "all"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {}
				super.onSuccess(json);
			}
		});
	}


	/////////////////////////////////////////////////////////////////////////////////////
	// 스토리지 인증 추가
	/////////////////////////////////////////////////////////////////////////////////////

	public void loginDialog(String name, final String path) {

		// No title and a transparent window background, so the dialog_login layout draws its own
		// frame.
		final Dialog dlg = new Dialog(mMainActivity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LayoutInflater li = LayoutInflater.from(mMainActivity);
		RelativeLayout dialogLayout = (RelativeLayout) li.inflate(R.layout.dialog_login, null);

		TextView storage_name_txt = (TextView) dialogLayout.findViewById(R.id.txt);
		storage_name_txt.setText(name);

		final EditText edt_id = (EditText) dialogLayout.findViewById(R.id.edt_id);
		final EditText edt_pw = (EditText) dialogLayout.findViewById(R.id.edt_pw);

		RelativeLayout layout_ok = (RelativeLayout) dialogLayout.findViewById(R.id.layout_ok);
		RelativeLayout layout_cancel = (RelativeLayout) dialogLayout.findViewById(R.id.layout_cancel);

		layout_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String id = edt_id.getText().toString();
				String pw = edt_pw.getText().toString();
				// An empty ID shows a toast and keeps the dialog open; the password may be empty.
				// Otherwise login is sent and the dialog closes without waiting for the reply.
				if (id != null && id.length() == 0) {
					Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.toast_input_id), Toast.LENGTH_SHORT).show();
				} else {
					login(id, pw, path);
					dlg.dismiss();
				}
			}
		});
		layout_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edt_id, 0);
				imm.showSoftInput(edt_pw, 0);
				dlg.dismiss();
			}
		});

		dlg.setContentView(dialogLayout);
		dlg.show();
	}

	public void login(String id, String pw, final String path) {
		RequestParams params = new RequestParams();
		// ID and password are joined with a fixed separator and Base64-encoded into one "str"
		// parameter. getBytes uses the platform default charset, and Base64.DEFAULT adds line
		// breaks. path names the storage.
		params.put("str", Base64.encodeToString((id + "{GS}" + pw).getBytes(), Base64.DEFAULT));
		params.put("path", path);

		HttpUtils.getClient().post(ServerConn.URL + ServerConn.storageAuthRegUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				try {
					boolean success = json.getBoolean("success");
					if (success) {
						// Reloads the list so the row shows the newly registered auth_id.
						getStorageAuthList();
					} else {
						Toast.makeText(mMainActivity, JSONData.getString(json, "all"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(json);
			}

			// Only delegates to the base class, so a network failure shows the user nothing.
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
			}
		});
	}


	/////////////////////////////////////////////////////////////////////////////////////
	// 슬라이드 설정
	/////////////////////////////////////////////////////////////////////////////////////
	public void pageChangeTime(){

		// The label array preference_page_change_time and this value array must line up by index:
		// the chosen label is shown, and the value at the same index is stored.
		String[] values = getResources().getStringArray(R.array.preference_page_change_time_values); // 리소스 배열 값
		String value = PreferenceUtils.getPageChangeTime(); // 보여줄 값

		// When nothing matches, the second entry (index 1) stays preselected. For example, a
		// stored value equal to values[3] preselects index 3.
		int checkIdx = 1;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				checkIdx = i;
				break;
			}
		}

		Dialog dialog = new AlertDialog.Builder(mMainActivity)
						.setTitle(getResources().getString(R.string.preference_page_change_time_title)) 
						.setSingleChoiceItems(R.array.preference_page_change_time, checkIdx, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								String title =   getResources().getStringArray(R.array.preference_page_change_time)[which];
								change_time_txt.setText(title);

								String newValue = getResources().getStringArray(R.array.preference_page_change_time_values)[which];
								change_time_txt.setText(title);
								PreferenceHelper.putString(getResources().getString(R.string.preference_page_change_time_key), newValue);
								dialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();

		// Recolors the title divider and title text through framework ids looked up by name. If
		// either view is not found on this theme, the resulting exception is caught and logged,
		// and the dialog stays shown without the color.
		try {
			int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);
			divider.setBackgroundColor(getResources().getColor(R.color.main));

			int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			TextView tv = (TextView) dialog.findViewById(textViewId);
			tv.setTextColor(getResources().getColor(R.color.main));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pageAnimation(){

		// Here the value array serves both as the list items and as the summary text, so the
		// stored value is shown as is. The preselection works as in pageChangeTime.
		String[] values = getResources().getStringArray(R.array.preference_page_animation_values); // 리소스 배열 값
		String value = PreferenceUtils.getPageAnimationString(); // 보여줄 값

		int checkIdx = 1;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				checkIdx = i;
				break;
			}
		}

		Dialog dialog = new AlertDialog.Builder(mMainActivity)
						.setTitle(getResources().getString(R.string.preference_page_animation_title)) 
						.setSingleChoiceItems(R.array.preference_page_animation_values, checkIdx, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								 String newValue = getResources().getStringArray(R.array.preference_page_animation_values)[which];
								 animation_txt.setText(newValue);
								 PreferenceHelper.putString(getResources().getString(R.string.preference_page_animation_key), newValue);
								
								dialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();

		try {
			int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);
			divider.setBackgroundColor(getResources().getColor(R.color.main));

			int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			TextView tv = (TextView) dialog.findViewById(textViewId);
			tv.setTextColor(getResources().getColor(R.color.main));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pageScaleType(){

		String[] values = getResources().getStringArray(R.array.preference_ScaleType_values); // 리소스 배열 값
		// The current value is read with a default from resources, so before any choice is saved
		// that default is preselected when it appears in the list.
		String value = PreferenceHelper.getString(getResources().getString(R.string.preference_ScaleType_key),
		                                       getResources().getString(R.string.preference_ScaleType_default_value));

		int checkIdx = 1;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				checkIdx = i;
				break;
			}
		}

		Dialog dialog = new AlertDialog.Builder(mMainActivity)
						.setTitle(getResources().getString(R.string.preference_ScaleType_title)) 
						.setSingleChoiceItems(R.array.preference_ScaleType_values, checkIdx, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								 String newValue = getResources().getStringArray(R.array.preference_ScaleType_values)[which];
								 scaletype_txt.setText(newValue);
								 PreferenceHelper.putString(getResources().getString(R.string.preference_ScaleType_key), newValue);
								 dialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

		try {
			int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);
			divider.setBackgroundColor(getResources().getColor(R.color.main));
			
			int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			TextView tv = (TextView) dialog.findViewById(textViewId);
			tv.setTextColor(getResources().getColor(R.color.main));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

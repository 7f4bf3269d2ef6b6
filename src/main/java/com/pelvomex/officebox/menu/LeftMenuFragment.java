/*
 * Drives the side navigation menu of eleven rows, indexed 0 to 10, plus a search box, all inside
 * MainActivity. onViewCreated runs init(), setFont() and setOnEditor() in that order, and only
 * when CommonInfo.APP_START is set. The later two read the view fields and mMainActivity that
 * init() fills, so the order matters. init() marks row 0 as selected, hides rows the LoginUser
 * flags deny and attaches the listeners. A touch that ends on a row clears the fragment back
 * stack, calls onMenuSelect() to move the highlight, and then asks MainActivity to show the
 * matching screen, usually after a network check. The logout row instead confirms with the user
 * and sends a logout request to the server.
 */
package com.pelvomex.officebox.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.IntroActivity;
import com.pelvomex.officebox.LoginActivity;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.FontManager;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.fragment.FragManger;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * 사이드 메뉴를 보여주는 Fragment
 */

public class LeftMenuFragment extends Fragment {
	String TAG = "jiran LeftMenuFragment";

	/**
	 * Row selected when init() runs. 0 is the folder row, so the menu opens with that row
	 * highlighted.
	 */
	int MENU_INDEX = 0;
	/**
	 * Each row has one layout, icon, arrow and text field. Their index in onMenuSelect and
	 * applyTouchListener is 0 folder, 1 links, 2 desktop, 3 recent, 4 shared, 5 pref, 6 logs, 7
	 * logout, 8 project, 9 guest and 10 storage.
	 */
	RelativeLayout layoutFolder, layoutLinks, layoutDesktop,
	layoutRecent, layoutShared, layoutPref, layoutLogout, layoutLogs, layoutProject, layoutGuest, layoutStorage;
	
	EditText edtSearch;
	ImageView ivFolder, ivLinks, ivDesktop, ivRecent, ivShared, ivPref, ivLogout, ivLog, ivProject, ivGuest, ivStorage;
	/**
	 * Arrow markers beside a row. onMenuSelect hides them with INVISIBLE rather than GONE, so the
	 * row layout does not shift when the selection moves.
	 */
	ImageView arrowFolder,arrowLinks, arrowDesktop,
	arrowRecent, arrowShared, arrowPref, arrowLogout, arrowLog, arrowProject, arrowGuest, arrowStorage;
	TextView txtFolder, txtLinks, txtDesktop, txtRecent, txtShared, txtPref, txtLogout, txtLog, txtProject, txtGuest, txtStorage;

	/**
	 * Static, so it is shared by every instance of this fragment. init() sets it, and the touch,
	 * editor and font code reach MainActivity through it.
	 */
	static MainActivity mMainActivity;

	/**
	 * A retained instance keeps these fields across configuration changes. onViewCreated still
	 * runs again for each new view, so init() looks every view up again.
	 */
	public LeftMenuFragment() {
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		// Inflating with a null root means the container supplies no layout params for the menu's
		// root view.
		return inflater.inflate(R.layout.menu_left, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When APP_START is false, none of the three setup calls run. All view fields and
		// mMainActivity then stay unset, and no listener is attached.
		if (CommonInfo.APP_START) {
			init();
			setFont();
			setOnEditor();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Every lookup goes through the activity rather than the inflated view, so each id must be
	 * found in the activity's view tree.
	 */
	void init() {
		layoutFolder = (RelativeLayout) getActivity().findViewById(R.id.layout_folder);
		layoutLinks = (RelativeLayout) getActivity().findViewById(R.id.layout_links);
		layoutDesktop = (RelativeLayout) getActivity().findViewById(R.id.layout_desktop);
		layoutRecent = (RelativeLayout) getActivity().findViewById(R.id.layout_recent);
		layoutShared = (RelativeLayout) getActivity().findViewById(R.id.layout_shared);
		layoutLogs = (RelativeLayout) getActivity().findViewById(R.id.layout_log);
		layoutPref = (RelativeLayout) getActivity().findViewById(R.id.layout_pref);
		layoutLogout = (RelativeLayout) getActivity().findViewById(R.id.layout_logout);
		layoutProject = (RelativeLayout) getActivity().findViewById(R.id.layout_project);
		layoutGuest = (RelativeLayout) getActivity().findViewById(R.id.layout_guest);
		layoutStorage = (RelativeLayout) getActivity().findViewById(R.id.layout_storage);
		
		edtSearch = (EditText) getActivity().findViewById(R.id.edt_search);
		ivFolder = (ImageView) getActivity().findViewById(R.id.iv_folder);
		ivLinks = (ImageView) getActivity().findViewById(R.id.iv_links);
		ivDesktop = (ImageView) getActivity().findViewById(R.id.iv_desktop);
		ivRecent = (ImageView) getActivity().findViewById(R.id.iv_recent);
		ivShared = (ImageView) getActivity().findViewById(R.id.iv_shared);
		ivPref = (ImageView) getActivity().findViewById(R.id.iv_pref);
		ivLog = (ImageView) getActivity().findViewById(R.id.iv_log);
		ivLogout = (ImageView) getActivity().findViewById(R.id.iv_logout);
		ivProject = (ImageView) getActivity().findViewById(R.id.iv_project);
		ivGuest = (ImageView) getActivity().findViewById(R.id.iv_guest);
		ivStorage = (ImageView) getActivity().findViewById(R.id.iv_storage);

		arrowFolder = (ImageView) getActivity().findViewById(R.id.iv_folder_arrow);
		arrowLinks = (ImageView) getActivity().findViewById(R.id.iv_links_arrow);
		arrowDesktop = (ImageView) getActivity().findViewById(R.id.iv_desktop_arrow);
		arrowRecent = (ImageView) getActivity().findViewById(R.id.iv_recent_arrow);
		arrowShared = (ImageView) getActivity().findViewById(R.id.iv_shared_arrow);
		arrowLog = (ImageView) getActivity().findViewById(R.id.iv_log_arrow);
		arrowPref = (ImageView) getActivity().findViewById(R.id.iv_pref_arrow);
		arrowLogout = (ImageView) getActivity().findViewById(R.id.iv_logout_arrow);
		arrowProject = (ImageView) getActivity().findViewById(R.id.iv_project_arrow);
		arrowGuest = (ImageView) getActivity().findViewById(R.id.iv_guest_arrow);
		arrowStorage = (ImageView) getActivity().findViewById(R.id.iv_storage_arrow);
		
		txtFolder = (TextView) getActivity().findViewById(R.id.txt_folder);
		txtLinks = (TextView) getActivity().findViewById(R.id.txt_links);
		txtDesktop = (TextView) getActivity().findViewById(R.id.txt_desktop);
		txtRecent = (TextView) getActivity().findViewById(R.id.txt_recent);
		txtShared = (TextView) getActivity().findViewById(R.id.txt_shared);
		txtPref = (TextView) getActivity().findViewById(R.id.txt_pref);
		txtLog = (TextView) getActivity().findViewById(R.id.txt_log);
		txtLogout = (TextView) getActivity().findViewById(R.id.txt_logout);
		txtProject = (TextView) getActivity().findViewById(R.id.txt_project);
		txtGuest = (TextView) getActivity().findViewById(R.id.txt_guest);
		txtStorage = (TextView) getActivity().findViewById(R.id.txt_storage);
		
		// The reference must be set before onMenuSelect and the listeners run, because they all
		// use it.
		mMainActivity = (MainActivity) getActivity();

		// onMenuSelect touches almost every row field. If any lookup above returned null, the
		// resulting exception lands in this catch.
		try{
			onMenuSelect(MENU_INDEX);
		}catch(Exception e){
			//메뉴 초기화에 실패하면 처음부터 다시시작함
			Intent di = new Intent(mMainActivity, IntroActivity.class);
			startActivity(di);
		}

		// Listeners are attached only after the first highlight has been drawn.
		setClickLisetener();

		// Visibility is applied last, so the highlight of row 0 is drawn even when that row ends
		// up hidden.
		setVisibleByAuth();

	}

	/**
	 * Each flag maps to exactly one row. GONE removes the row from the layout, so the visible rows
	 * close up. Recent, pref, logs and logout have no flag and keep their layout visibility.
	 */
	void setVisibleByAuth() {
		if (LoginUser.MY_DESKTOP)
			layoutDesktop.setVisibility(View.VISIBLE);
		else
			layoutDesktop.setVisibility(View.GONE);
		
		if (LoginUser.MY_FOLDER)
			layoutFolder.setVisibility(View.VISIBLE);
		else
			layoutFolder.setVisibility(View.GONE);
		
		if (LoginUser.SHARED_FOLDER)
			layoutShared.setVisibility(View.VISIBLE);
		else
			layoutShared.setVisibility(View.GONE);
		
		if (LoginUser.FILE_LINK)
			layoutLinks.setVisibility(View.VISIBLE);
		else
			layoutLinks.setVisibility(View.GONE);
		
		if (LoginUser.PROJECT_FOLDER)
			layoutProject.setVisibility(View.VISIBLE);
		else
			layoutProject.setVisibility(View.GONE);
		
		if (LoginUser.GUEST_FOLDER)
			layoutGuest.setVisibility(View.VISIBLE);
		else
			layoutGuest.setVisibility(View.GONE);
		
		if (LoginUser.STORAGE)
			layoutStorage.setVisibility(View.VISIBLE);
		else
			layoutStorage.setVisibility(View.GONE);
	}


	/**
	 * Applies the fonts. txt_directbox and txt_jiran are looked up only here and are not kept as
	 * fields.
	 */
	void setFont() {

		// The typeface is set on the UI thread, as views may be touched only there. This relies on
		// init() having set mMainActivity and edtSearch first, which onViewCreated guarantees by
		// calling init() before setFont().
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Typeface myTypeface = Typeface.createFromAsset(
						mMainActivity.getAssets(), "fonts/Th.otf");
				edtSearch.setTypeface(myTypeface);
				// The calls run in sequence inside one try. If one of them throws, the later texts
				// keep their default font and the error is dropped. Typeface.createFromAsset sits
				// outside this try.
				try {
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_directbox));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_folder));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_links));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_desktop));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_recent));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_log));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_shared));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_pref));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_logout));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_jiran));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_project));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_guest));
					FontManager.setTextFontLite(mMainActivity,
					(TextView) mMainActivity.findViewById(R.id.txt_storage));
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Only the IME search action does anything. Other editor actions fall through to the final
	 * return false.
	 */
	void setOnEditor() {
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// When getNetworkState returns 0, the err_network dialog is shown and the
					// typed query stays in the box.
					if (AppUtils.getNetworkState(mMainActivity) == 0) {
						new AlertDialog.Builder(mMainActivity)
						.setMessage(getResources().getString(R.string.err_network))
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					} else {
						// An empty query returns before the keyboard is hidden, so nothing
						// changes.
						if (edtSearch.getText().toString().equals(""))
							return false;
						InputMethodManager immhide = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						immhide.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
						// The text is read here, before setText("") clears the box on the next
						// line.
						mMainActivity.initSearchFragment(edtSearch.getText().toString());
						edtSearch.setText("");
						// 99 matches no switch case and is not 7. The call therefore only resets
						// rows 0 to 6 and 8 to 10 and hides their arrows, so no row stays
						// highlighted while the search screen shows.
						onMenuSelect(99);
					}
				}
				// Returning false leaves the editor free to apply its default handling of the
				// action.
				return false;
			}
		});
	}

	/**
	 * Attaches the handlers for the search box and all eleven rows. Each row index passed to
	 * applyTouchListener must match the same index in onMenuSelect.
	 */
	void setClickLisetener() {
		DLog.e("jiran CommonInfo.NOW_LOADING", CommonInfo.NOW_LOADING + "");
		edtSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the search box deselects every row in the same way as a submitted
				// search.
				onMenuSelect(99);
			}
		});

		// setOnClickListener also marks the row clickable. A clickable view consumes ACTION_DOWN
		// after the touch listener returns false, so the later ACTION_UP still reaches that touch
		// listener.
		layoutFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutLinks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutDesktop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutRecent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutShared.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutPref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutLogs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutProject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutGuest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		layoutStorage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The second argument chooses both the press feedback and the action on release, so it
		// must equal the row's case number.
		applyTouchListener(layoutFolder, 0);
		applyTouchListener(layoutLinks, 1);
		applyTouchListener(layoutDesktop, 2);
		applyTouchListener(layoutRecent, 3);
		applyTouchListener(layoutShared, 4);
		applyTouchListener(layoutPref, 5);
		applyTouchListener(layoutLogs, 6);
		applyTouchListener(layoutLogout, 7);
		applyTouchListener(layoutProject, 8);
		applyTouchListener(layoutGuest, 9);
		applyTouchListener(layoutStorage, 10);
	}

	/**
	 * Draws the selected state for one row. For every index except 7, the other rows (logout
	 * excluded) are first reset to white with main-colored text, and all arrows but the logout
	 * arrow are hidden. Then the switch paints the chosen row. Example: index 3 resets the rows,
	 * then gives recent a main-colored background, white text, recent_file_select and a visible
	 * arrow. An index outside 0 to 10, such as 99, only resets.
	 */
	void onMenuSelect(int index) {

		// The logout row is absent from this reset, and index 7 skips the reset altogether. The
		// rows that were highlighted before a logout tap therefore stay as they were.
		if (index != 7) {
			layoutFolder.setBackgroundColor(Color.WHITE);
			txtFolder.setTextColor(getResources().getColor(R.color.main));
			ivFolder.setImageResource(R.drawable.folder);

			layoutLogs.setBackgroundColor(Color.WHITE);
			txtLog.setTextColor(getResources().getColor(R.color.main));
			ivLog.setImageResource(R.drawable.log);

			layoutLinks.setBackgroundColor(Color.WHITE);
			txtLinks.setTextColor(getResources().getColor(R.color.main));
			ivLinks.setImageResource(R.drawable.link);


			layoutDesktop.setBackgroundColor(Color.WHITE);
			txtDesktop.setTextColor(getResources().getColor(R.color.main));
			ivDesktop.setImageResource(R.drawable.desktop);

			layoutRecent.setBackgroundColor(Color.WHITE);
			txtRecent.setTextColor(getResources().getColor(R.color.main));
			ivRecent.setImageResource(R.drawable.recent_file);

			layoutShared.setBackgroundColor(Color.WHITE);
			txtShared.setTextColor(getResources().getColor(R.color.main));
			ivShared.setImageResource(R.drawable.shared_folder);

			layoutPref.setBackgroundColor(Color.WHITE);
			txtPref.setTextColor(getResources().getColor(R.color.main));
			ivPref.setImageResource(R.drawable.preference);

			layoutProject.setBackgroundColor(Color.WHITE);
			txtProject.setTextColor(getResources().getColor(R.color.main));
			ivProject.setImageResource(R.drawable.projectbox);


			layoutGuest.setBackgroundColor(Color.WHITE);
			txtGuest.setTextColor(getResources().getColor(R.color.main));
			ivGuest.setImageResource(R.drawable.guest);

			layoutStorage.setBackgroundColor(Color.WHITE);
			txtStorage.setTextColor(getResources().getColor(R.color.main));
			ivStorage.setImageResource(R.drawable.storage);

			arrowFolder.setVisibility(View.INVISIBLE);
			arrowLinks.setVisibility(View.INVISIBLE);
			arrowDesktop.setVisibility(View.INVISIBLE);
			arrowShared.setVisibility(View.INVISIBLE);
			arrowPref.setVisibility(View.INVISIBLE);
			arrowRecent.setVisibility(View.INVISIBLE);
			arrowLog.setVisibility(View.INVISIBLE);
			arrowProject.setVisibility(View.INVISIBLE);
			arrowGuest.setVisibility(View.INVISIBLE);
			arrowStorage.setVisibility(View.INVISIBLE);
		} else if (index == 7) {
			// Highlights the logout row at once. The runnable in case 7 then puts it back.
			layoutLogout.setBackgroundColor(getResources().getColor(R.color.main));
			txtLogout.setTextColor(Color.WHITE);
			ivLogout.setImageResource(R.drawable.menu_logout_select);
		}
		switch (index) {
		case 0:
			layoutFolder.setBackgroundColor(getResources().getColor(R.color.main));
			txtFolder.setTextColor(Color.WHITE);
			ivFolder.setImageResource(R.drawable.folder_select);
			arrowFolder.setVisibility(View.VISIBLE);
			
			break;
		case 1:
			layoutLinks.setBackgroundColor(getResources().getColor(R.color.main));
			txtLinks.setTextColor(Color.WHITE);
			ivLinks.setImageResource(R.drawable.link_select);
			arrowLinks.setVisibility(View.VISIBLE);

			break;
		case 2:
			layoutDesktop.setBackgroundColor(getResources().getColor(R.color.main));
			txtDesktop.setTextColor(Color.WHITE);
			ivDesktop.setImageResource(R.drawable.desktop_select);
			arrowDesktop.setVisibility(View.VISIBLE);

			break;
		case 3:
			layoutRecent.setBackgroundColor(getResources().getColor(R.color.main));
			txtRecent.setTextColor(Color.WHITE);
			ivRecent.setImageResource(R.drawable.recent_file_select);
			arrowRecent.setVisibility(View.VISIBLE);
			
			break;
		case 4:
			layoutShared.setBackgroundColor(getResources().getColor(R.color.main));
			txtShared.setTextColor(Color.WHITE);
			ivShared.setImageResource(R.drawable.shared_folder_select);
			arrowShared.setVisibility(View.VISIBLE);

			break;
		case 5:
			layoutPref.setBackgroundColor(getResources().getColor(R.color.main));
			txtPref.setTextColor(Color.WHITE);
			ivPref.setImageResource(R.drawable.preference_select);
			arrowPref.setVisibility(View.VISIBLE);

			break;
		case 6:
			layoutLogs.setBackgroundColor(getResources().getColor(R.color.main));
			txtLog.setTextColor(Color.WHITE);
			ivLog.setImageResource(R.drawable.log_select);
			
			break;
		case 7:
			DLog.i("jiran ", "fdsafsdfs");
			// A Handler built without a Looper uses the current thread's looper, here the UI
			// thread, so the runnable may touch the views.
			Handler handler = new Handler();
			// 로그아웃 메뉴는 잠시 강조한 뒤 원래 모양으로 되돌림
			handler.postDelayed(new Runnable() {  
				public void run() {
					// Runs 30 ms later and puts the logout row back in its unselected colors and
					// icon, so logout appears only as a brief flash.
					layoutLogout.setBackgroundColor(Color.WHITE);
					txtLogout.setTextColor(getResources().getColor(R.color.main));
					ivLogout.setImageResource(R.drawable.menu_logout);
					arrowLogout.setVisibility(View.INVISIBLE);					
				}
			}, 30);

			break;
		case 8:
			layoutProject.setBackgroundColor(getResources().getColor(R.color.main));
			txtProject.setTextColor(Color.WHITE);
			ivProject.setImageResource(R.drawable.projectbox_select);
			arrowProject.setVisibility(View.VISIBLE);
			
			break;
		case 9:
			layoutGuest.setBackgroundColor(getResources().getColor(R.color.main));
			txtGuest.setTextColor(Color.WHITE);
			ivGuest.setImageResource(R.drawable.guest_select);
			arrowGuest.setVisibility(View.VISIBLE);

			break;
		case 10:
			layoutStorage.setBackgroundColor(getResources().getColor(R.color.main));
			txtStorage.setTextColor(Color.WHITE);
			ivStorage.setImageResource(R.drawable.storage_select);
			arrowStorage.setVisibility(View.VISIBLE);
			
			break;
		}
	}

	/**
	 * Gives press feedback on ACTION_DOWN and runs the navigation on ACTION_UP.
	 * idx must be one of the row indices 0 to 10.
	 */
	void applyTouchListener(RelativeLayout layout, final int idx) {

		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN, CANCEL and UP are handled. MOVE and any other action leave the row
				// exactly as it is.
				switch (event.getAction()) {
				// DOWN paints press feedback only: background, text and icon change, but the arrow
				// does not. The highlight and the navigation wait for UP.
				case MotionEvent.ACTION_DOWN:
					switch (idx) {
					case 0:
						layoutFolder.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtFolder.setTextColor(Color.WHITE);
						ivFolder.setImageResource(R.drawable.folder_select);
						break;
					case 1:
						layoutLinks.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtLinks.setTextColor(Color.WHITE);
						ivLinks.setImageResource(R.drawable.link_select);
						break;
					case 2:
						layoutDesktop.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtDesktop.setTextColor(Color.WHITE);
						ivDesktop.setImageResource(R.drawable.desktop_select);
						break;
					case 3:
						layoutRecent.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtRecent.setTextColor(Color.WHITE);
						ivRecent.setImageResource(R.drawable.recent_file_select);
						break;
					case 4:
						layoutShared.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtShared.setTextColor(Color.WHITE);
						ivShared.setImageResource(R.drawable.shared_folder_select);
						break;
					case 5:
						layoutPref.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtPref.setTextColor(Color.WHITE);
						ivPref.setImageResource(R.drawable.preference_select);
						break;
					case 6:
						layoutLogs.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtLog.setTextColor(Color.WHITE);
						ivLog.setImageResource(R.drawable.log_select);
						break;
					// The logout row is given its normal colors on press, unlike the other rows,
					// which switch to the main-colored background.
					case 7:
						layoutLogout.setBackgroundColor(Color.WHITE);
						txtLogout.setTextColor(getResources().getColor(R.color.main));
						ivLogout.setImageResource(R.drawable.menu_logout);
						break;
					case 8:
						layoutProject.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtProject.setTextColor(Color.WHITE);
						ivProject.setImageResource(R.drawable.projectbox_select);
						break;
					case 9:
						layoutGuest.setBackgroundColor(getResources().getColor(
						R.color.main));
						txtGuest.setTextColor(Color.WHITE);
						ivGuest.setImageResource(R.drawable.guest_select);
						break;
					case 10:
						layoutStorage.setBackgroundColor(getResources().getColor(
								R.color.main));
						txtStorage.setTextColor(Color.WHITE);
						ivStorage.setImageResource(R.drawable.storage_select);
						break;
	
					}
					break;
				// A cancelled gesture, for example one taken over by a scrolling parent, opens
				// nothing.
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_UP:
					// Clears the fragment back stack only when it has entries. The flag is set in
					// that case only.
					if (FragManger._manager.getBackStackEntryCount() != 0) {
						MainActivity.sDisableExitAnimation = true;
						// popBackStack() only queues each pop, so the entry count stays the same
						// during this loop. With three entries, three pop requests are queued and
						// together they empty the stack.
						for (int count = 0; count < FragManger._manager
						.getBackStackEntryCount(); ++count)
							FragManger._manager.popBackStack();
					}
					// The highlight moves before the network check. A row tapped while offline is
					// therefore highlighted even though only the error dialog appears.
					onMenuSelect(idx);
					switch (idx) {
					case 0:
						if (AppUtils.getNetworkState(mMainActivity) == 0) {
							new AlertDialog.Builder(mMainActivity)
							.setMessage(getResources().getString(R.string.err_network))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							mMainActivity.initFolderFragment();
						}
						break;
					case 1:
						if (AppUtils.getNetworkState(mMainActivity) == 0) {
							new AlertDialog.Builder(mMainActivity)
							.setMessage(getResources().getString(R.string.err_network))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
					        mMainActivity.initLinkFragment();
						}
						break;
					case 2:
						if (AppUtils.getNetworkState(mMainActivity) == 0) {
							new AlertDialog.Builder(mMainActivity)
							.setMessage(getResources().getString(R.string.err_network))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							mMainActivity.initDeskTopFragment();
						}
						break;
					// Recent, pref (5) and logs (6) open without a network check. All other screen
					// rows show err_network when getNetworkState returns 0.
					case 3:
						mMainActivity.initRecentFragment();
						break;
					case 4:
						if (AppUtils.getNetworkState(mMainActivity) == 0) {
							new AlertDialog.Builder(mMainActivity)
							.setMessage(getResources().getString(R.string.err_network))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							mMainActivity.initSharedFragment();
						}
						break;
					case 5:
						mMainActivity.initPrefFragment();
						break;
					case 6:
						mMainActivity.initLogFragment();
						break;
					// Logout opens the confirmation dialog. The server request is sent only from
					// that dialog's positive button.
					case 7:
						logout();
						break;
					case 8:
						if (AppUtils.getNetworkState(mMainActivity) == 0) {
							new AlertDialog.Builder(mMainActivity)
							.setMessage(getResources().getString(R.string.err_network))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							mMainActivity.initProjectFragment();
						}
						break;
					case 9:
						if (AppUtils.getNetworkState(mMainActivity) == 0) {
							new AlertDialog.Builder(mMainActivity)
							.setMessage(getResources().getString(R.string.err_network))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							mMainActivity.initGuestFragment();
						}
						break;
					case 10:
						if (AppUtils.getNetworkState(mMainActivity) == 0) {
							new AlertDialog.Builder(mMainActivity)
							.setMessage(getResources().getString(R.string.err_network))
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						} else {
							mMainActivity.initStorageFragment();
						}
						break;
					}
					break;
				}

				// Returning false keeps the event unconsumed, so the row's own touch handling,
				// including its click listener, still runs.
				return false;
			}
		});
	}
	/**
	 * Asks the user to confirm. Choosing yes calls requestLogout(), and no does nothing more than
	 * close the dialog.
	 */
	public void logout() {
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setMessage(getResources().getString(R.string.msg_logout));
		alertDialog.setIcon(android.R.drawable.ic_dialog_info);
		alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestLogout();
			}
		});
		// A null listener means the negative button only dismisses the dialog.
		alertDialog.setNegativeButton(getResources().getString(R.string.no), null);
		alertDialog.show();
	}
	//서버에 로그아웃을 요청한는 함수
	public void requestLogout(){
		// Sends a GET request to ServerConn.URL followed by logoutUrl, using the client from
		// HttpUtils. Only the JSONObject success callback is overridden here.
		AsyncHttpClient client = HttpUtils.getClient();
		client.get(ServerConn.URL+ServerConn.logoutUrl, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// getBoolean throws when "success" is missing or is not a boolean. The empty
					// catch below then drops the exception, so neither navigation nor a toast
					// happens.
					boolean success = response.getBoolean("success");
					if (success) {
						//로그인정보를 초기상태로 설정
						SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor ed = mPrefs.edit();
						// Writes autologin as false. commit() completes the write before the login
						// screen is started.
						ed.putBoolean("autologin", false);
						ed.commit();
						
						//로그아웃하고 로그인화면으로 이동
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						getActivity().startActivity(loginIntent);
						// Finishing the activity takes the menu's screen off the task, so Back on
						// the login screen does not return to it.
						getActivity().finish();
					}else{
						// A response that reports failure leaves the user logged in on the current
						// screen and only shows a short toast.
						Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {}
		        // The superclass callback runs after the response has been handled, and it runs
		        // even when the handling above threw.
		        super.onSuccess(response);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
}

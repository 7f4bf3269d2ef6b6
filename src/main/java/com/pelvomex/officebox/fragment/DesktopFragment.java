/*
 * Shows one of four listings in the activity's shared ListView, picked by LOAD_TYPE each time the
 * fragment resumes: the top-level desktop entries in DesktopInfo.DESKTOP_LIST, the drives of
 * DesktopInfo.DESKTOP_ITEM, the folders and files of a remote desktop path, or a box listing. The
 * network methods fetch JSON through the HttpUtils client and build DesktopItem or MyListItem
 * objects. They store the result in the static DesktopInfo state or the list field, then call the
 * matching display method to rebuild the adapter. showProgress and dismissProgress set the global
 * CommonInfo.NOW_LOADING flag, and the click handlers ignore taps while it is set. Copying is a
 * chain: requestCopy gathers the selected files, and reqCopy requests them one at a time, calling
 * itself until every one is converted, then opens FolderSelectDialog.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.DesktopAdapter;
import com.pelvomex.officebox.adapter.DesktopTopAdapter;
import com.pelvomex.officebox.adapter.DriveAdapter;
import com.pelvomex.officebox.adapter.RecentDesktopAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DesktopInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FolderSelectDialog;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.Sorting;
import com.pelvomex.officebox.data.DesktopItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment") public class DesktopFragment extends Fragment {

	/**
	 * Items behind the folder and box listings; refresh, getRecentBox and the sort dialogs replace
	 * it as a whole. Each item's selected flag is also the multi-select state used by the select
	 * and copy methods.
	 */
	ArrayList<MyListItem> list;
	ListView lv;
	ImageView ivRefresh;
	ImageView noimage;
	/**
	 * Assigned only when displayList finds a non-empty list, so the select methods and dialogSort
	 * need that branch to have run.
	 */
	DesktopAdapter desktopAdapter;
	DriveAdapter driveAdapter;
	RecentDesktopAdapter recentAdapter;
	/**
	 * 0: 바탕화면 목록, 1: 드라이브 목록, 2: 폴더 내용, 그 외: Recent Box
	 */
	int LOAD_TYPE = 0;
	
	// 파일 복사시 사용하는 변수
	public static String connectFolder = "";
	String currentPath;
	/**
	 * sendList holds the files chosen for copying; sendList_setup gets their converted copies in
	 * the same order, so its size is the index of the next file to request.
	 */
	ArrayList<MyListItem> sendList, sendList_setup;
	/**
	 * While true, a tap in the folder listing toggles selection instead of opening or downloading;
	 * this class only reads it.
	 */
	public static boolean ITEM_LONG_CLICK_MODE = false;
	String currentTitle;
	MainActivity mMainActivity;
	/**
	 * Passed on unchanged to DesktopAdapter and FolderSelectDialog.
	 */
	String mAutoupload = "";
	
	/**
	 * Each flag flips on every pick of its sort key, so picking the same key twice reverses the
	 * order. Both sort dialogs share these flags.
	 */
	Boolean typerev = false;
	Boolean namerev = false;
	Boolean daterev = false;
	
	/**
	 * The editor records image file names against their ids in getRecentBox.
	 */
	SharedPreferences sp;
	SharedPreferences.Editor ed;

	/**
	 * Leaves list null and LOAD_TYPE at 0, so a fragment built this way shows the desktop list on
	 * resume. Retaining the instance keeps the fields across activity re-creation, since none are
	 * saved to a Bundle.
	 */
	public DesktopFragment() {
		// onDestroy(), onCreate()를 생성자 호출 없이 수행하게 한다.
		this.setRetainInstance(true);
	}

	/**
	 * Every new instance clears the static connectFolder. The drive fragment pushed from
	 * displayDesktopList passes null for list and path and 1 for LOAD_TYPE.
	 */
	public DesktopFragment(ImageView ivRefresh, ArrayList<MyListItem> list,
			String currentPath, int LOAD_TYPE, String mAutoupload, String currentTitle) {
		this.ivRefresh = ivRefresh;
		this.list = list;
		this.currentPath = currentPath;
		this.currentTitle = currentTitle;
		this.LOAD_TYPE = LOAD_TYPE;
		connectFolder = "";
		this.mAutoupload = mAutoupload;
		
		// onDestroy(), onCreate()를 생성자 호출 없이 수행하게 한다.
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logNode("  onCreate() ==========================================");
		// Clears the activity flag so a newly created fragment starts with its normal transaction
		// animations.
		MainActivity.sDisableExitAnimation = false;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
			int nextAnim) {
		// While the activity flag is set, an exiting fragment plays clear_stack_exit in place of
		// the transaction's own animation; entering fragments are not affected.
		if (MainActivity.sDisableExitAnimation && !enter) {
			return AnimationUtils.loadAnimation(this.getActivity(),
					R.anim.clear_stack_exit);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root layout's params are not resolved against the
		// container.
		return inflater.inflate(R.layout.frag_desktop, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Views are looked up from the activity, not from this fragment's view, and again on every
		// resume, so a fragment shown again after Back rebuilds its adapter from its current
		// state.
		lv = (ListView) getActivity().findViewById(R.id.lv);
		noimage = (ImageView) getActivity().findViewById(R.id.noimage);
		ivRefresh = (ImageView) getActivity().findViewById(R.id.iv_main_refresh);
		
		// The editor is created here, so getRecentBox depends on onResume having run first.
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		ed = sp.edit();
		mMainActivity = (MainActivity) getActivity();

		// 드라이브 리스트 보여줄지, 아니면 바탕화면 보여줄지
		if (LOAD_TYPE == 0)
			displayDesktopList();
		else if (LOAD_TYPE == 1)
			displayDriveList();
		else if (LOAD_TYPE == 2)
			displayList();
		else
			displayRecent();
	}

	/**
	 * Shows the placeholder image for an empty list. Otherwise a tap sends the item straight to
	 * DownloadProgress with mode 0, with no size limit and no folder check.
	 */
	public void displayRecent() {
		if (list.size() == 0) {
			noimage.setVisibility(View.VISIBLE);
			lv.setVisibility(View.INVISIBLE);
		} else {
			noimage.setVisibility(View.INVISIBLE);
			lv.setVisibility(View.VISIBLE);

			recentAdapter = new RecentDesktopAdapter(getActivity(), list);
			lv.setAdapter(recentAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// Taps are dropped while any request started by showProgress is still open.
					if (!CommonInfo.NOW_LOADING) {
						MyListItem item = list.get(pos);
						(new DownloadProgress(getActivity())).toSendFile(item, 0);
					}
				}
			});
		}
	}
	
	/**
	 * Builds the folder listing. The slide-expandable wrapper uses the toggle button and
	 * expandable area ids from each row of DesktopAdapter.
	 */
	public void displayList() {
		mMainActivity.menuSort.setVisible(true);

		if (list.size() == 0) {
			noimage.setVisibility(View.VISIBLE);
			lv.setVisibility(View.INVISIBLE);
		} else {
			noimage.setVisibility(View.INVISIBLE);
			lv.setVisibility(View.VISIBLE);

			desktopAdapter = new DesktopAdapter(getActivity(), list, mAutoupload, ivRefresh);
			final SlideExpandableListAdapter sAdapter = new SlideExpandableListAdapter(
					lv ,desktopAdapter,
					R.id.expandable_toggle_button,
					R.id.expandable);
			lv.setAdapter(sAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					if (!CommonInfo.NOW_LOADING) {
						MyListItem item = list.get(pos);
						if (!ITEM_LONG_CLICK_MODE) {
							// Type 0 marks folders, as set by refresh; opening one hands its full
							// path as node and name to the activity.
							if (item.getType() == 0) {
								// 폴더인 경우 폴더 탐색
								mMainActivity.switchDesktop(item.getNode(),
										item.getName(), currentTitle);
							} else {
								// 파일인 경우 파일 다운로드
								DLog.e("jiran ", item.getSize());
								// The size string is parsed as bytes, and 20,000,000 is the limit:
								// "25000000" shows err_20, while "19999999" goes on to
								// reqDownload.
								if (Long.valueOf(item.getSize()) > 20000000L) {
									Toast.makeText(
											mMainActivity,
											mMainActivity.getResources()
													.getString(R.string.err_20),
											Toast.LENGTH_SHORT).show();
								} else {
									reqDownload(item);
								}
							}
						} else {
							// 복수 선택 모드일때
							// 선택 리스트에 추가 또는 삭제처리
							item.setSelected(!item.getSelected());
							// Redraws the rows so the changed selection shows; the list itself is
							// not reordered.
							desktopAdapter.notifyDataSetChanged();
						}
					} else {
						DLog.e("jiran ", "나우로딩");
					}
				}
			});
			
			// With no network, only a message dialog appears and nothing is selected. Otherwise
			// the pressed item is toggled and the activity enters action mode. Returning true
			// consumes the press, so no normal click follows it.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
						long id) {
					// 네트워크 상태 확인
					if (AppUtils.getNetworkState(mMainActivity) == 0) {
						new AlertDialog.Builder(mMainActivity)
								.setMessage(
										DesktopFragment.this
												.getResources()
												.getString(
														R.string.err_network))
								.setPositiveButton(
										DesktopFragment.this
												.getResources()
												.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											// Nothing to do; the button press closes the dialog.
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					} else {
						MyListItem item = list.get(pos);
						// 선택 리스트 추가
						item.setSelected(!item.getSelected());
						desktopAdapter.notifyDataSetChanged();
						mMainActivity.showActionMode();
					}
					return true;
				}
			});
		}
	}

	/**
	 * Clears every item's selection and redraws; this needs desktopAdapter to exist.
	 */
	public void selectRelease() {
		for (int i = 0; i < list.size(); i++)
			list.get(i).setSelected(false);
		desktopAdapter.notifyDataSetChanged();
	}
	
	public void selectAll() {
		for (int i = 0; i < list.size(); i++)
			list.get(i).setSelected(true);
		desktopAdapter.notifyDataSetChanged();
	}

	/**
	 * True when every item is selected, and also true for an empty list, because the loop never
	 * runs.
	 */
	public boolean selectedAll() {
		boolean flag = true;
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getSelected() != true) {
				flag = false;
				break;
			}
		return flag;
	}

	/**
	 * True as soon as one selected item is found.
	 */
	public boolean selected() {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getSelected() == true)
				return true;
		return false;
	}

	/**
	 * Any selected folder cancels the whole copy with a toast before any request is made. With
	 * nothing selected both lists stay empty, so reqCopy opens the dialog at once with an empty
	 * list.
	 */
	public void requestCopy() {
		sendList = new ArrayList<MyListItem>();
		sendList_setup = new ArrayList<MyListItem>();
		for (int i = 0; i < list.size(); i++) {
			MyListItem item = list.get(i);
			if (item.getSelected()) {
				if (item.getType() == 0) {
					Toast.makeText(mMainActivity,
							mMainActivity.getResources().getString(R.string.err_nofolder_move),
							Toast.LENGTH_SHORT).show();
					return;
				} else
					sendList.add(item);
			}
		}
		reqCopy();
	}
	
	/**
	 * Rows come from DesktopInfo.DESKTOP_LIST. Only a null list shows the placeholder; an empty
	 * list still shows the ListView.
	 */
	public void displayDesktopList() {
		mMainActivity.menuSort.setVisible(false);

		if (DesktopInfo.DESKTOP_LIST == null) {
			noimage.setVisibility(View.VISIBLE);
			lv.setVisibility(View.INVISIBLE);
		} else {
			noimage.setVisibility(View.INVISIBLE);
			lv.setVisibility(View.VISIBLE);

			DesktopTopAdapter adapter = new DesktopTopAdapter(getActivity());
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// Stored first, because displayDriveList, refresh, reqDownload and reqCopy all
					// read the socket id of the chosen desktop from here.
					DesktopInfo.DESKTOP_ITEM = DesktopInfo.DESKTOP_LIST.get(pos);
					if (DesktopInfo.DESKTOP_LIST.get(pos).getName()
							.equals("Recent Box")) {
						// Recent Box 가져오기
						DesktopFragment.connectFolder = "Recent Box";
						// Recent Box lists the user's auto-upload node, while Mail Box and Cool
						// Box use the node id that refreshTop stored as their socket id. The name
						// picked is kept in connectFolder as the breadcrumb title of the next
						// screen.
						getRecentBox(LoginUser.AUTO_UPLOAD_NODE, false);
					} else if (DesktopInfo.DESKTOP_LIST.get(pos).getName()
							.equals("Mail Box")) {
						// Mail Box 가져오기
						DesktopFragment.connectFolder = "Mail Box";
						getRecentBox(DesktopInfo.DESKTOP_ITEM.getSocketId(), false);
					} else if (DesktopInfo.DESKTOP_LIST.get(pos).getName()
							.equals("Cool Box")) {
						// Cool Box 가져오기
						DesktopFragment.connectFolder = "Cool Box";
						getRecentBox(DesktopInfo.DESKTOP_ITEM.getSocketId(), false);
					} else if (DesktopInfo.DESKTOP_LIST.get(pos).getStatus()
							.equals("on")) {
						// An online desktop opens a new DesktopFragment with LOAD_TYPE 1 on the
						// back stack. Its breadcrumb short title "drive" is one of the special
						// paths refresh checks.
						FragManger._manager
								.beginTransaction()
								.setBreadCrumbTitle(
										DesktopInfo.DESKTOP_LIST.get(pos).getName())
								.setBreadCrumbShortTitle("drive")
								.setCustomAnimations(
										R.anim.fragment_slide_left_enter,
										R.anim.fragment_slide_left_exit,
										R.anim.fragment_slide_right_enter,
										R.anim.fragment_slide_right_exit)
								.replace(
										R.id.content_frame,
										new DesktopFragment(ivRefresh, null, null,
												1, "", currentTitle))
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
								.addToBackStack(null).commit();
					} else {
						// A desktop whose status is not "on" cannot be browsed, so only a toast
						// appears.
						Toast.makeText(mMainActivity,
								getString(R.string.err_remote), Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
	}

	/**
	 * Lists the drives of DesktopInfo.DESKTOP_ITEM. Each drive string is passed as both node and
	 * name when it is opened.
	 */
	public void displayDriveList() {
		mMainActivity.menuSort.setVisible(false);

		if (DesktopInfo.DESKTOP_ITEM.getDriveList() == null) {
			noimage.setVisibility(View.VISIBLE);
			lv.setVisibility(View.INVISIBLE);
		} else {
			noimage.setVisibility(View.INVISIBLE);
			lv.setVisibility(View.VISIBLE);

			driveAdapter = new DriveAdapter(getActivity());
			lv.setAdapter(driveAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// 바탕화면 폴더 열기
					mMainActivity.switchDesktop(DesktopInfo.DESKTOP_ITEM
							.getDriveList().get(pos), DesktopInfo.DESKTOP_ITEM
							.getDriveList().get(pos), currentTitle);
				}
			});
		}
	}

	// 원격 소켓 접속 메소드 1 시작

	public boolean refreshTop() {
		// Reloads the top-level list. Each entry of content becomes a DesktopItem, then Cool Box
		// and Mail Box rows are added after the desktops when the response carries them.
		showProgress();
		// url 지정
		String mRequestUrl = ServerConn.URL + ServerConn.desktopListUrl;
		// Http 호출 객체 준비
		HttpUtils.getClient().get(mRequestUrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					ArrayList<DesktopItem> data = new ArrayList<DesktopItem>();

					if (JSONData.getBoolean(response, "success")) {
						JSONArray content = response.getJSONArray("content");

						for (int i = 0; i < content.length(); i++) {
							JSONObject listObject = content.getJSONObject(i);
							DesktopItem tempItem = new DesktopItem();
							tempItem.setName(JSONData.getString(listObject, "name"));
							tempItem.setSocketId(JSONData.getString(listObject,
									"socketid"));
							tempItem.setUserId(JSONData.getString(listObject,
									"userid"));
							tempItem.setStatus(JSONData.getString(listObject,
									"status"));

							ArrayList<String> list = new ArrayList<String>();

							// Drives are read only for online desktops, so an offline one gets an
							// empty drive list. This getString throws when status is missing,
							// which sends the whole reload to the catch.
							if (listObject.getString("status").equals("on")) {

								JSONArray drives = listObject
										.getJSONArray("drives");
								for (int j = 0; j < drives.length(); j++) {
									list.add(drives.get(j).toString());
								}
							}

							tempItem.setDriveList(list);

							data.add(tempItem);
						}

						// isNull covers both a missing key and a JSON null; an empty string is
						// skipped too, so no box row is added without a node id.
						if (!response.isNull("coolBox")
								&& !JSONData.getString(response, "coolBox").equals("")) {
							LoginUser.COOLBOX = JSONData.getString(response,
									"coolBox");
							DesktopItem coolbox = new DesktopItem();
							coolbox.setName("Cool Box");
							coolbox.setSocketId(JSONData.getString(response,
									"coolBox"));
							coolbox.setUserId("");
							coolbox.setStatus("");
							data.add(coolbox);
						}

						if (!response.isNull("mailBox")
								&& !JSONData.getString(response, "mailBox").equals("")) {
							LoginUser.MAILBOX = JSONData.getString(response,
									"mailBox");
							DesktopItem mailbox = new DesktopItem();
							mailbox.setName("Mail Box");
							mailbox.setSocketId(JSONData.getString(response,
									"mailBox"));
							mailbox.setUserId("");
							mailbox.setStatus("");
							data.add(mailbox);
						}
					}

					// Replaced even when success is false; the list is then empty, not null.
					DesktopInfo.DESKTOP_LIST = data;
					displayDesktopList();
					dismissProgress();
				} catch (Exception e) {
					dismissProgress();
					Toast.makeText(mMainActivity,
							getResources().getString(R.string.err_network),
							Toast.LENGTH_SHORT).show();
				}
				// Calls the library's base handler after the app's own handling.
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				dismissProgress();
				Toast.makeText(mMainActivity,
						getResources().getString(R.string.err_network),
						Toast.LENGTH_SHORT).show();
				super.onFailure(e);
			}
		});

		return true;
	}

	// AutoUpload 폴더 새로고침
	public void folderRefresh() {
		((FolderFragment) FragManger._manager
				.findFragmentById(R.id.content_frame)).refresh(
				LoginUser.AUTO_UPLOAD_NODE, null);
	}

	/**
	 * Loads a remote folder for the current desktop. "top" reloads the desktop list and "recent"
	 * refreshes the FolderFragment that must be in content_frame; these, and "drive", return
	 * false. A real path sends the request and returns true before the reply arrives.
	 */
	public boolean refresh(String path) {
		// 로딩 중 표시
		CommonInfo.NOW_LOADING = true;

		// 특수 경로 처리
		if (path.equals("top")) {
			refreshTop();
			return false;
		}
		if (path.equals("drive")) {

			return false;
		}
		if (path.equals("recent")) {
			folderRefresh();
			return false;
		}

		showProgress();
		
		String query = null;
		try {
			// The path goes into a query string, so it is form-encoded: "C:\Docs" becomes
			// "C%3A%5CDocs" and spaces become "+".
			query = URLEncoder.encode(path, "utf-8");
		} catch (UnsupportedEncodingException e1) {
		}

		// reqtype=2 with the desktop's socket id and the encoded path; reqDownload and reqCopy
		// build the same shape on the download URL.
		String mRequestUrl = ServerConn.URL + ServerConn.desktopListUrl
				+ "?reqtype=2&" + "socketid="
				+ DesktopInfo.DESKTOP_ITEM.getSocketId() + "&" + "path="
				+ query;
		
		DLog.e("jiran ServerConn.URL + ServerConn.desktopListUrl", mRequestUrl);

		// A local list, so the shown list is replaced only once the reply has been parsed.
		final ArrayList<MyListItem> list = new ArrayList<MyListItem>();

		HttpUtils.getClient().get(mRequestUrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				DLog.d("jiran 디탑하위", response.toString());
				try {
					if (response.getBoolean("success")) {
						JSONObject content = response.getJSONObject("content");
						// 하위 디렉토리 & 파일
						JSONArray dirs = content.getJSONArray("dirs");
						JSONArray files = content.getJSONArray("files");
						 // Folders are added before files, so folders come first until the user
						 // sorts.
						 for(int i = 0; i < dirs.length(); i++) { //디렉토리
		    					JSONObject jobj = dirs.getJSONObject(i);
		    					MyListItem li = new MyListItem();
							li.setType(0);
							li.setId(JSONData.getString(jobj, "fullname"));
							li.setExtension("folder");
							li.setName(JSONData.getString(jobj, "name"));
							li.setNode(JSONData.getString(jobj, "fullname"));
							li.setSize(JSONData.getString(jobj, "size"));
							// A size that is not a number makes parseFloat throw, and the reply
							// ends in the network-error toast.
							li.setSizeDP(sizeConverter(JSONData.getString(jobj, "size")));
							li.setDate(JSONData.getString(jobj, "mtime"));
							list.add(li);
						}
						 for(int i = 0; i < files.length(); i++) { //파일
	 		    					JSONObject jobj = files.getJSONObject(i);
	 		    					MyListItem li = new MyListItem();
								li.setType(1);
								li.setId(JSONData.getString(jobj, "fullname"));
								li.setName(JSONData.getString(jobj, "name"));
								li.setNode(JSONData.getString(jobj, "fullname"));
								li.setSize(JSONData.getString(jobj, "size"));
								li.setSizeDP(sizeConverter(JSONData.getString(jobj, "size")));
								li.setDate(JSONData.getString(jobj, "mtime"));
								// The extension comes from the name here, while folders always get
								// "folder".
								li.setExtension(getExtension(JSONData.getString(jobj,"name")));
								list.add(li);
							}
					}
					// Assigned even when success is false, in which case displayList shows the
					// placeholder.
					DesktopFragment.this.list = list;
 
					dismissProgress();
					displayList();
				} catch (Exception e) {
					dismissProgress();
					Toast.makeText(mMainActivity,
							getResources().getString(R.string.err_network),
							Toast.LENGTH_SHORT).show();
				}
				// Cleared again after the catch, so the flag is also reset on the exception path.
				CommonInfo.NOW_LOADING = false;
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				CommonInfo.NOW_LOADING = false;
				dismissProgress();
				Toast.makeText(mMainActivity,
						getResources().getString(R.string.err_network),
						Toast.LENGTH_SHORT).show();

				super.onFailure(e);
			}
		});

		return true;

	}

	// 원격 소켓 접속 메소드 1 완료

	/**
	 * reqNode 폴더의 목록을 가져온다. isREFRESH가 true이면 현재 화면을 갱신하고,
	 * 아니면 FolderFragment로 이동한다.
	 * */
	public boolean getRecentBox(String reqNode, boolean isREFRESH) {
		// Posts to listUrl plus the node, sorted by "+datetime". Every item gets the path "My
		// Desktop/Recent Box/" whatever box was requested. With isREFRESH the listing is redrawn
		// here as a box listing; otherwise a FolderFragment is pushed with it.
		DLog.d("jiran ", "getAutoUpload :  " + reqNode);

		// 네트워크 연결
		showProgress();
		// 반환해줄 list
		final ArrayList<MyListItem> list = new ArrayList<MyListItem>();

		RequestParams rp = new RequestParams();
		rp.put("sort", "+datetime");

		String mRequestUrl = ServerConn.URL + ServerConn.listUrl + reqNode;

		HttpUtils.getClient().post(mRequestUrl, rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jo) {
				try {
					DLog.d("jiran refresh", jo.toString());
					final boolean result = jo.getBoolean("success");
					// 리스트 성공 또는 실패
					if (result) {
						// Sorting is offered only once the server reports success.
						mMainActivity.menuSort.setVisible(true);
						// With total 0 the folders and files arrays are not read, so the list
						// stays empty.
						if (jo.getInt("total") == 0) {
							// 파일 및 폴더가 0개 일때는 아무것도 추가하지 않는다
						} else {
							JSONArray folders = jo.getJSONArray("folders");
							for (int i = 0; i < folders.length(); i++) {
								JSONObject jobj = folders.getJSONObject(i);
								MyListItem li = new MyListItem();
								li.setType(0);
								li.setCurrentNode(reqNode);
								li.setExtension("folder");
								li.setPath("My Desktop/Recent Box/");
								li.setId(JSONData.getString(jobj, "node"));
								li.setLink(JSONData.getBoolean(jobj, "link"));
								li.setNode(JSONData.getString(jobj, "node"));
								li.setName(JSONData.getString(jobj, "name"));
								li.setDate(JSONData.getString(jobj, "datetime"));
								li.setThumbnail(false);
								list.add(li);
							}
							JSONArray files = jo.getJSONArray("files");
							for (int i = 0; i < files.length(); i++) {
								JSONObject jobj = files.getJSONObject(i);
								MyListItem li = new MyListItem();
								li.setType(1);
								li.setCurrentNode(reqNode);
								li.setId(JSONData.getString(jobj, "id"));
								li.setPath("My Desktop/Recent Box/");
								li.setName(JSONData.getString(jobj, "name"));
								li.setLink(JSONData.getBoolean(jobj, "link"));
								li.setDate(JSONData.getString(jobj, "datetime"));
								li.setExtension(JSONData.getString(jobj, "extension"));
								li.setThumbnail(JSONData.getBoolean(jobj, "thumbnail"));
								li.setSizeDP(JSONData.getString(jobj, "sizetext"));
								li.setSize(JSONData.getString(jobj, "size"));

								// Image file names are saved in the default preferences against
								// their file id; a second file with the same name overwrites the
								// first.
								if (AppUtils.isImage(li.getExtension())) {
									ed.putString(JSONData.getString(jobj, "name"), JSONData.getString(jobj, "id"));
									ed.commit();
								}

								list.add(li);
							}

						}
						dismissProgress();
						if (isREFRESH) {
							DesktopFragment.this.list = list;
							displayRecent();
						} else {
							DLog.e("jiran jobj.getString()", JSONData.getString(jo, "node"));
							// The breadcrumb title is the box name from connectFolder and the
							// short title is the node from the reply. commitAllowingStateLoss lets
							// the push happen even if the reply arrives after the activity has
							// saved its state.
							FragManger._manager
									.beginTransaction()
									.setBreadCrumbTitle(connectFolder)
									.setBreadCrumbShortTitle(JSONData.getString(jo, "node"))
									.setCustomAnimations(
											R.anim.fragment_slide_left_enter,
											R.anim.fragment_slide_left_exit,
											R.anim.fragment_slide_right_enter,
											R.anim.fragment_slide_right_exit)
									.replace(
											R.id.content_frame,
											new FolderFragment(list, JSONData.getString(jo, "node"), ivRefresh,
													currentTitle, false))
									.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
									.addToBackStack(null).commitAllowingStateLoss();
						}

					} else {
						dismissProgress();
						// On success false the server's "all" message is shown as it is.
						Toast.makeText(mMainActivity, jo.getString("all"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed reply only stops the spinner; no message is shown.
					dismissProgress();
				}
				super.onSuccess(jo);
			}

			@Override
			public void onFailure(Throwable e) {
				dismissProgress();
				Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT)
						.show();
				super.onFailure(e);
			}
		});

		return true;
	}
	
	// 원격 소켓 접속 메소드 2 시작
	// path 반드시 인코딩 필요함
	public boolean reqDownload(final MyListItem item) {

		// Asks the desktop for the file at item.getId(). The reply's inner content holds a new id,
		// and a copy of the item with that id, but otherwise the same fields, goes to
		// DownloadProgress.
		showProgress();

		String query = null;
		try {
			query = URLEncoder.encode(item.getId(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
		}

		String mRequestUrl = ServerConn.URL + ServerConn.desktopDownUrl
				+ "?reqtype=2&" + "socketid="
				+ DesktopInfo.DESKTOP_ITEM.getSocketId() + "&path=" + query;

		HttpUtils.getClient().get(mRequestUrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response.getBoolean("success")) {
						JSONObject result = response.getJSONObject("content");
						// The outer success covers the request; the inner one covers the desktop's
						// own result. Each has its own error handling.
						if(result.getBoolean("success")) {
							final MyListItem nitem = new MyListItem();
							nitem.setType(1);
							nitem.setCurrentNode(item.getCurrentNode());
							nitem.setId(result.getString("id"));
							nitem.setPath(item.getPath());
							nitem.setName(item.getName());
							nitem.setDate(item.getDate());
							nitem.setCreator(item.getCreator());
							nitem.setExtension(item.getExtension());
							nitem.setThumbnail(item.getThumbnail());
							nitem.setSizeDP(item.getSizeDP());
							nitem.setLink(item.getLink());
							nitem.setSize(item.getSize());
							(new DownloadProgress(getActivity())).toSendFile(nitem, 0);
						} else {
							String err = JSONData.getString(result, "all");
							// An empty "all" message falls back to the generic err_unknown text.
							if(err.length() > 0) {
								Toast.makeText(mMainActivity, err, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// Result code "01" logs the user out with the server's message; other
						// failures only show a toast.
						if (!response.isNull("result_code") && JSONData.getString(response, "result_code").equals("01")) {
							AppUtils.logout(mMainActivity, response.getString("all"));
						} else {
							Toast.makeText(mMainActivity, JSONData.getString(response, "all"), Toast.LENGTH_SHORT).show();
						}
					}
					dismissProgress();
				} catch (Exception e) {

				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				dismissProgress();
				Toast.makeText(mMainActivity, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT)
						.show();
				super.onFailure(e);
			}
		});

		return true;
	}

	/**
	 * Converts the selected files one request at a time. Each success appends a converted copy and
	 * calls reqCopy again. With three files, calls fetch index 0, 1 and 2, and the fourth call
	 * finds 3 == 3 and opens the folder dialog with the copies.
	 */
	public boolean reqCopy() {
		showProgress();

		// Both sizes equal means every file has been converted, or nothing was selected.
		if (sendList.size() == sendList_setup.size()) {
			dismissProgress();
			new FolderSelectDialog(getActivity(), sendList_setup, mAutoupload, false).show();
		} else {

			int idx = sendList_setup.size();

			final MyListItem item = sendList.get(idx);

			String query = null;
			try {
				query = URLEncoder.encode(item.getId(), "utf-8");
			} catch (UnsupportedEncodingException e1) {
			}

			String mRequestUrl = ServerConn.URL + ServerConn.desktopDownUrl
					+ "?reqtype=2&" + "socketid="
					+ DesktopInfo.DESKTOP_ITEM.getSocketId() + "&" + "path="
					+ query;

			HttpUtils.getClient().get(mRequestUrl,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject jo) {
							try {
								if (jo.getBoolean("success")) {
									DLog.e("jiran 데탑 다운", jo.toString());
									MyListItem nitem = new MyListItem();
									JSONObject result = jo.getJSONObject("content");
									
									// Any failure ends the chain; files after it are not
									// requested, and the dialog does not open.
									if(result.getBoolean("success")) {
									nitem.setType(1);
									nitem.setCurrentNode(item.getCurrentNode());
									nitem.setId(result.getString("id"));
									nitem.setName(item.getName());
									nitem.setDate(item.getDate());
									nitem.setCreator(item.getCreator());
									nitem.setExtension(item.getExtension());
									nitem.setThumbnail(item.getThumbnail());
									nitem.setSizeDP(item.getSizeDP());
									nitem.setLink(item.getLink());
									nitem.setSize(item.getSize());
									sendList_setup.add(nitem);
									// Recursion is the loop: the next request starts only after
									// this reply.
									reqCopy();
									} else {
										dismissProgress();
										String err = JSONData.getString(result, "all");
										if(err.length() > 0) {
											Toast.makeText(mMainActivity, err, Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown),
													Toast.LENGTH_SHORT).show();
										}
									}
								} else {
									dismissProgress();
									String err = JSONData.getString(jo, "all");
									if(err.length() > 0) {
										Toast.makeText(mMainActivity, err, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown),
												Toast.LENGTH_SHORT).show();
									}
								}
							} catch (Exception e) {
								Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown),
										Toast.LENGTH_SHORT).show();
							}
							super.onSuccess(jo);
						}

						@Override
						public void onFailure(Throwable e) {
							// A transport failure stops the spinner without a message.
							dismissProgress();
							super.onFailure(e);
						}
					});
		}

		return true;
	}

	// 원격 소켓 접속 메소드 2 완료

	public void showProgress() {
		// Sets the global loading flag that the click handlers check before doing anything.
		CommonInfo.NOW_LOADING = true;
		ivRefresh.setVisibility(View.VISIBLE);
		final Animation mCircleAnim = AnimationUtils.loadAnimation(
				getActivity(), R.anim.refresh_progress_anim);
		// One full turn of the spinner animation takes 1000 ms, overriding the duration set in the
		// animation resource.
		mCircleAnim.setDuration(1000);
		ivRefresh.startAnimation(mCircleAnim);
	}

	public void dismissProgress() {
		// Clears the global flag for every listing, not just this one.
		CommonInfo.NOW_LOADING = false;
		ivRefresh.clearAnimation();
		ivRefresh.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Choice 0 sorts by type, 1 by name and 2 by date. Its flag is flipped first, so the first
	 * pick of a key passes true. The sorted list is assigned back to list before the redraw.
	 */
	public void dialogSort() {
		
		DLog.e("jiran ", "Desktop sort");
		
		List<String> l = new ArrayList<String>();
		
		l.add(getResources().getString(R.string.sort_type));
		l.add(getResources().getString(R.string.sort_name));
		l.add(getResources().getString(R.string.sort_date));
		
		final CharSequence items [] = l.toArray(new String[l.size()]);
		
		new AlertDialog.Builder(getActivity())
		.setTitle(getResources().getString(R.string.sort))
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					typerev = !typerev;
					list = Sorting.sortData(list, 0, typerev);
					break;
				case 1:
					namerev = !namerev;
					list = Sorting.sortData(list, 1, namerev);
					break;
				case 2:
					daterev = !daterev;
					list = Sorting.sortData(list, 2, daterev);
					break;
				}
				// An empty folder has no first item and no adapter to redraw.
				if (list.size() > 0) {
					DLog.e("jiran ", list.get(0).getName());
					desktopAdapter.notifyDataSetChanged();
				}
			}
		}).show();
	}
	
	/**
	 * Works like dialogSort but redraws the box listing. It shares the direction flags, so a name
	 * sort in one listing reverses the next name sort in the other.
	 */
	public void dialogSortRecent() {
		
		DLog.e("jiran ", "Desktop sort");
		
		List<String> l = new ArrayList<String>();
		
		l.add(getResources().getString(R.string.sort_type));
		l.add(getResources().getString(R.string.sort_name));
		l.add(getResources().getString(R.string.sort_date));
		
		final CharSequence items [] = l.toArray(new String[l.size()]);
		
		new AlertDialog.Builder(getActivity())
		.setTitle(getResources().getString(R.string.sort))
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					typerev = !typerev;
					list = Sorting.sortData(list, 0, typerev);
					break;
				case 1:
					namerev = !namerev;
					list = Sorting.sortData(list, 1, namerev);
					break;
				case 2:
					daterev = !daterev;
					list = Sorting.sortData(list, 2, daterev);
					break;
				}
				// displayRecent() makes no adapter for an empty listing.
				if (recentAdapter != null)
					recentAdapter.notifyDataSetChanged();
			}
		}).show();
	}
	
	/**
	 * 파일의 확장자 추출
	 * 
	 * @param filename
	 *            파일 이름
	 * @return 확장자 명
	 * */
	private String getExtension(String filename) {
		// Takes the text after the last dot: "report.final.pdf" gives "pdf" and "a." gives "".
		// With no dot, lastIndexOf returns -1, so the whole name comes back.
		int last = filename.lastIndexOf(".");
		return filename.substring(last + 1, filename.length());
	}
	
	/**
	 * Uses 1024-based units. 3000 gives 2.93 with no decimals, "3KB"; 1572864 gives "1.50MB";
	 * 2147483648 gives "2.00GB". Sizes under 512 bytes show "0KB". String.format uses the default
	 * locale, so the decimal separator may be a comma.
	 */
	private String sizeConverter(String size) {
		Float fsize = Float.parseFloat(size);
		String sizeDP = "";
		if (fsize < 1024 * 1024) {
			sizeDP = String.format("%.0f", fsize / 1024) + "KB";
		} else if (fsize < 1024 * 1024 * 1024) {
			sizeDP = String.format("%.2f", fsize / 1024 / 1024) + "MB";
		} else {
			sizeDP = String.format("%.2f", fsize / 1024 / 1024 / 1024) + "GB";
		}
		return sizeDP;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {		
		// Nothing extra is written to the bundle; the fields survive only because the instance is
		// retained.
		super.onSaveInstanceState(outState);
	}
}

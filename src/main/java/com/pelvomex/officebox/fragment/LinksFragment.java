/*
 * Shows folders and files fetched from the link list endpoint in a ListView and lets the user
 * open, reload and sort them. onResume binds to the current activity's list and refresh icon, then
 * calls displayList, which wraps the list field in a new adapter and opens a LinkDialog on a
 * click. refresh fetches JSON asynchronously into a fresh list, then swaps it in and calls
 * displayList again. The spinning refresh icon shows while a request runs, and the shared
 * CommonInfo.NOW_LOADING flag marks it. refresh and dialogSort rely on onResume having run first,
 * since they use the views and activity it sets.
 */
package com.pelvomex.officebox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.pelvomex.officebox.adapter.LinksAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.LinkDialog;
import com.pelvomex.officebox.common.Sorting;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LinksFragment extends Fragment {
	String TAG = "acme SearchFragment";

	ListView lv;
	LinksAdapter linksAdapter;
	ImageView ivRefresh;

	ProgressDialog mProgressDialog;

	MainActivity mMainActivity;
	ArrayList<MyListItem> list = new ArrayList<MyListItem>();

	/**
	 * Sort direction for each key; every pick of the same option flips its flag, so the first pick
	 * passes true and the next false.
	 */
	Boolean typerev = false;
	Boolean namerev = false;
	Boolean daterev = false;

	public static boolean ITEM_LONG_CLICK_MODE = false;

	/**
	 * Retained instance keeps list across activity recreation instead of rebuilding the fragment.
	 * Restored through this constructor, the list starts empty until a refresh.
	 */
	public LinksFragment() {
		setRetainInstance(true);
	}

	/**
	 * Keeps the caller's list reference; the icon passed here is replaced in onResume by the
	 * current activity's own.
	 */
	public LinksFragment(ArrayList<MyListItem> list, ImageView ivRefresh) {
		this.list = list;
		this.ivRefresh = ivRefresh;
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logNode("  onCreate() ==========================================");
		// Re-enables the normal exit animation on each creation; onCreateAnimation uses
		// clear_stack_exit only while this static flag is set.
		MainActivity.sDisableExitAnimation = false;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Only exit transitions are overridden; enter animations keep the default.
		if (MainActivity.sDisableExitAnimation && !enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.clear_stack_exit);
		}
		else {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root.
		return inflater.inflate(R.layout.frag_folder, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mMainActivity = (MainActivity) getActivity();
		// The ListView is looked up in the activity rather than in this fragment's view, and
		// displayList needs it set.
		lv = (ListView) getActivity().findViewById(R.id.lv);
		// The refresh icon is the current activity's, also when this fragment was restored.
		ivRefresh = (ImageView) getActivity().findViewById(R.id.iv_main_refresh);

		mProgressDialog = new ProgressDialog(mMainActivity);
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.setCancelable(true);

		displayList();
		
		// Hidden after displayList so the icon appears only while showProgress is active.
		ivRefresh.setVisibility(View.INVISIBLE);
	}

	public void displayList() {
		// A new adapter is built on each call over the current list, which is how a swapped list
		// from refresh reaches the screen.
		linksAdapter = new LinksAdapter(getActivity(), list);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes list directly, matching the adapter built on the same list.
				MyListItem folderData = list.get(position);
				
				String nodeData = "";
				try {
					// If encoding fails, nodeData stays empty and the dialog still opens.
					nodeData = URLEncoder.encode(folderData.getId(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				};
				
				String type = "";
				// Type 0 is set for folders in refresh and maps to d; any other type, such as 1
				// for files, maps to f.
				if(folderData.getType() == 0){
					type = "d";
				}
				else {
					type = "f";
				}
				
				new LinkDialog(getActivity(), folderData, nodeData, type).show();
			}
		});

		lv.setAdapter(linksAdapter);
	}

	public boolean refresh() {
		// Global flag marking a request in flight; the response handlers reset it.
		CommonInfo.NOW_LOADING = true;

		showProgress();
		HttpUtils httpUtils = new HttpUtils(getActivity());
		// Results collect in a new list; the shown list and its adapter stay until displayList
		// runs on success.
		final ArrayList<MyListItem> tempList = new ArrayList<MyListItem>();
		// The request is asynchronous, so refresh returns true at once, before either callback
		// runs.
		httpUtils.getClient().get(ServerConn.URL + ServerConn.linkListUrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {
				try {
					DLog.d("acme jobj", jobj.toString());
					boolean success = jobj.getBoolean("success");
					if (success) {
						// Each key is optional; folders are added before files, so the new list
						// starts with all folders.
						if (!jobj.isNull("folders")) {
							JSONArray jsonArrayfolders = jobj.getJSONArray("folders");

							for (int i = 0; i < jsonArrayfolders.length(); i++) {
								JSONObject j = jsonArrayfolders.getJSONObject(i);

								MyListItem item = new MyListItem();
								item.setType(0);
								item.setExtension("folder");
								// Folders use node as both their id and their node.
								item.setId(j.getString("node"));
								item.setNode(j.getString("node"));
								item.setName(j.getString("name"));
								item.setDate(j.getString("datetime"));
								tempList.add(item);
							}
						}
						if (!jobj.isNull("files")) {
							JSONArray jsonArrayfiles = jobj.getJSONArray("files");

							for (int i = 0; i < jsonArrayfiles.length(); i++) {
								JSONObject j = jsonArrayfiles.getJSONObject(i);

								MyListItem item = new MyListItem();
								item.setType(1);
								item.setId(j.getString("id"));
								item.setName(j.getString("name"));
								item.setDate(j.getString("datetime"));
								item.setExtension(getExtension(j.getString("name")));
								item.setSizeDP(sizeConverter(j.getString("size")));
								item.setSize(j.getString("size"));
								tempList.add(item);
							}
						}

						// With both keys missing only a notice is shown; the empty tempList still
						// replaces the shown list below.
						if (jobj.isNull("folders") && jobj.isNull("files")) {
							String nodata = mMainActivity.getResources().getString(R.string.err_nolink);
							Toast.makeText(mMainActivity, nodata, Toast.LENGTH_SHORT).show();
						}
					} else {
						// When success is false, the all field is shown as the message and the
						// list is still replaced by the empty tempList.
						String error = jobj.getString("all");
						Toast.makeText(mMainActivity, error, Toast.LENGTH_SHORT).show();
					}
					CommonInfo.NOW_LOADING = false;
					list = tempList;
					displayList();
					dismissProgress();
				} catch (JSONException e) {
					dismissProgress();
					String errstr = mMainActivity.getResources().getString(R.string.err_network);
					Toast.makeText(mMainActivity, errstr, Toast.LENGTH_SHORT).show();
				}
				super.onSuccess(jobj);
			}

			@Override
			public void onFailure(Throwable e) {
				// A network failure keeps the previous list on screen.
				CommonInfo.NOW_LOADING = false;
				dismissProgress();
				String errstr = mMainActivity.getResources().getString(R.string.err_network);
				Toast.makeText(mMainActivity, errstr, Toast.LENGTH_SHORT).show();
				super.onFailure(e);
			}
		});
		return true;
	}

	public void showProgress() {
		ivRefresh.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_progress_anim);
		// The duration is fixed at 1000 ms whatever the animation resource sets.
		anim.setDuration(1000);
		ivRefresh.startAnimation(anim);
	}

	public void dismissProgress() {
		// The spin is stopped before hiding so a later showProgress restarts it from a clean
		// state.
		ivRefresh.clearAnimation();
		ivRefresh.setVisibility(View.INVISIBLE);
	}

	public void dialogSort() {
		List<String> elements = new ArrayList<String>();
		elements.add(getResources().getString(R.string.sort_type));
		elements.add(getResources().getString(R.string.sort_name));
		elements.add(getResources().getString(R.string.sort_date));

		// The dialog index order matches the switch below: 0 type, 1 name, 2 date.
		CharSequence[] CS = elements.toArray(new String[elements.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(R.string.sort)).setItems(CS, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The flag is toggled before sorting, so the first pick of an option sorts
					// with true.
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
				default:
					break;
				}
				linksAdapter.notifyDataSetChanged();

			}
		}).show();
	}

	/**
	 * Returns the text after the last dot: report.final.pdf gives pdf, a name ending in a dot
	 * gives an empty string, and a name without a dot is returned whole.
	 */
	private String getExtension(String name) {

		int extIndex = name.lastIndexOf(".");
		String extension = name.substring(extIndex + 1, name.length());

		return extension;
	}

	/**
	 * Treats the string as bytes: below 1048576 it gives whole KB, below 1073741824 two-decimal
	 * MB, else GB; 512000 gives 500KB and 2097152 gives 2.00MB. Formatting uses the default
	 * locale, so the decimal separator can differ.
	 */
	private String sizeConverter(String new_size) {
		Float size = Float.parseFloat(new_size);
		String convertedSize;
		if (size < 1048576) {
			convertedSize = String.format("%.0fKB", size / 1024);
		} else if (size < 1073741824) {
			convertedSize = String.format("%.2fMB", size / 1024 / 1024);
		} else {
			convertedSize = String.format("%.2fGB", size / 1024 / 1024 / 1024);
		}
		return convertedSize;
	}

}

/*
 * Lets the user pick a destination folder on the server and copy or move a fixed set of selected
 * items there, as a dialog built on AlertDialog.Builder. The constructor splits the selected items
 * into folder nodes and file ids, then firstList shows the top-level roots. Each tap fetches one
 * level over HTTP: getList for folder children, getProjectList and getFileList for project boxes.
 * Each fetched level pushes its node and rows onto two parallel stacks, which the up row pops to
 * go back. currentNode tracks the level on screen, and requestCopy sends it to the server as the
 * target; responses arrive asynchronously and then update the list, progress bar and stacks.
 */
package com.pelvomex.officebox.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.FolderSelectProjectAdapter;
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
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSelectDialog extends AlertDialog.Builder {
	Activity mActivity;
	ListView lv;
	ProgressBar prg;
	/**
	 * Parallel history stacks: each entry in listStack holds the rows shown for the node at the
	 * same depth in nodeStack. The bottom pair is "0" with top3lists, pushed by firstList, and the
	 * node "p" marks the project box list.
	 */
	Stack<ArrayList<MyListItem>> listStack;
	Stack<String> nodeStack;
	RelativeLayout layoutUpper;
	/**
	 * Read by FolderSelectAdapter whenever it draws a row: true on the top-level list, which hides
	 * dates and picks icons by row name, and false on folder levels. displayTop and displayList
	 * set it before installing their adapter.
	 */
	boolean isFIRST = true;
	TextView copy_btn, move_btn;
	/**
	 * Built once in init from the selected items: folderlist holds the node values of type 0
	 * items, and filelist holds the ids of every other item.
	 */
	ArrayList<String> filelist, folderlist;

	ArrayList<MyListItem> projectFileList;
	/**
	 * Set by getList and getFileList just before each request and read only when that request's
	 * URL is built.
	 */
	String encodedNode;

	boolean DESKTOP_MODE;
	/**
	 * The top-level roots built by firstList, kept so the project box up handlers can show them
	 * again without rebuilding.
	 */
	ArrayList<MyListItem> top3lists;

	/**
	 * The node whose level is on screen; requestCopy sends it as the destination, and displayList
	 * uses it to decide which buttons show.
	 */
	String currentNode;
	/**
	 * The node passed to the constructor; requestCopy URL-encodes it and appends it to the copy
	 * action path.
	 */
	String fromNode;
	ArrayList<MyListItem> itemlist;

	/**
	 * init must run before firstList, because firstList uses the stacks, progress bar and list
	 * view that init creates. The "1" given to currentNode here is replaced by "0" in firstList.
	 */
	public FolderSelectDialog(Activity activity, ArrayList<MyListItem> itemlist, String node, boolean DESKTOP_MODE) {
		super(activity);
		mActivity = activity;
		this.DESKTOP_MODE = DESKTOP_MODE;
		fromNode = node;
		currentNode = "1";
		this.itemlist = itemlist;
		init();
		firstList();
	}

	void init() {

		RelativeLayout v = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.dialog_folder_select, null);

		lv = (ListView) v.findViewById(R.id.lv);
		copy_btn = (TextView) v.findViewById(R.id.copy_btn);
		move_btn = (TextView) v.findViewById(R.id.move_btn);
		layoutUpper = (RelativeLayout) v.findViewById(R.id.layout_upper);
		prg = (ProgressBar) v.findViewById(R.id.prg);
		listStack = new Stack<ArrayList<MyListItem>>();
		nodeStack = new Stack<String>();

		setView(v);

		filelist = new ArrayList<String>();
		folderlist = new ArrayList<String>();
		// Each selected item goes into exactly one list. For example, a type 0 folder with node
		// "A" and a file with id "B" give folderlist ["A"] and filelist ["B"].
		for (int i = 0; i < itemlist.size(); i++) {
			if (itemlist.get(i).getType() == 0) {
				folderlist.add(itemlist.get(i).getNode());
			} else {
				filelist.add(itemlist.get(i).getId());
			}
		}

		// Both buttons send the lists fixed in init; the destination is whatever currentNode holds
		// at click time.
		copy_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCopy("copy", filelist, folderlist);
			}
		});

		move_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				requestCopy("move", filelist, folderlist);
			}
		});

	}

	/**
	 * for request sending copy or move
	 * 
	 * @param method
	 *            copy or move
	 * @param filelist
	 *            file list to send
	 * @param folderlist
	 *            folder list to send
	 * @return always true
	 */
	public boolean requestCopy(final String method, ArrayList<String> filelist, ArrayList<String> folderlist) {
		// Each item is sent as an "item|destination" pair, with pairs joined by commas. With
		// filelist ["a","b"] and currentNode "1", fids becomes "a|1,b|1": the loop stops one
		// short, so the last pair gets no trailing comma. An empty list leaves the string "".
		String url = ServerConn.URL;
		String action = ServerConn.copyUrl;
		RequestParams params = new RequestParams();

		String fids = "";
		if (filelist.size() != 0) {
			for (int i = 0; i < filelist.size() - 1; i++) {
				fids = fids + filelist.get(i) + "|" + currentNode;
				fids = fids + ",";
			}
			fids = fids + filelist.get(filelist.size() - 1) + "|" + currentNode;
		}
		String nodes = "";
		if (folderlist.size() != 0) {
			for (int i = 0; i < folderlist.size() - 1; i++) {
				nodes = nodes + folderlist.get(i) + "|" + currentNode;
				nodes = nodes + ",";
			}
			nodes = nodes + folderlist.get(folderlist.size() - 1) + "|" + currentNode;
		}
		

		// method is sent as given, and replace is always "all"; node repeats the destination
		// already carried in every pair.
		params.put("method", method);
		params.put("node", currentNode);
		params.put("nodes", nodes);
		params.put("fids", fids);
		params.put("replace", "all");

		DLog.i("FolderSelectDialog", "params => " + params.toString());

		// URLEncoder escapes characters such as "{", so a node "1{2" appears in the path as
		// "1%7B2".
		String encodedFromNode = null;
		try {
			encodedFromNode = URLEncoder.encode(fromNode, "utf-8");
		} catch (UnsupportedEncodingException e1) {

		}

		// The handler runs after the response arrives, so requestCopy returns before either
		// callback runs.
		HttpUtils.getClient().post(url + action + encodedFromNode, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				DLog.e("jiran " + "파일 복사", response.toString());

				try {

					if (response.getBoolean("success")) {

						// Outside desktop mode the activity must be a MainActivity, since it is
						// cast to refresh its folder view; the destination is also stored in
						// CommonInfo.copyNode.
						if (!DESKTOP_MODE) {
							((MainActivity)mActivity).folderRefresh();
							CommonInfo.copyNode = currentNode;
						}

						if (method.equals("copy")) {
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.copy_complete), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.move_complete), Toast.LENGTH_SHORT).show();
						}
					} else {
						// On refusal, the shared and guest roots get their own messages, and any
						// other node shows the server's "all" text. If "all" is absent, getString
						// throws, and the catch only prints the trace, so no toast appears.
						if (currentNode.equals("1{2")) {
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.msg_only_sharefolder), Toast.LENGTH_SHORT).show();
						} else if (currentNode.equals("1{3")) {
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.msg_only_guestfolder), Toast.LENGTH_SHORT).show();
						} else {
							// errorbox
							Toast.makeText(mActivity, response.getString("all"), Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e) {
				DLog.d("jiran ", e.toString());
				// The failure message is chosen by the same method string as on success: anything
				// other than "copy" is reported as a move.
				if (method.equals("copy")) {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.copy_failed), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.move_failed), Toast.LENGTH_SHORT).show();
				}
				super.onFailure(e);
			}

		});

		return true;
	}

	/**
	 * to list "My Folder, Shared Folder, Guest Folder"
	 * 
	 * @param list
	 */
	public void displayTop(final ArrayList<MyListItem> list) {
		// Copy and move are hidden on this screen, so the root node "0" set by firstList is never
		// sent as a destination from here.
		isFIRST = true;
		layoutUpper.setVisibility(View.GONE);
		FolderSelectAdapter adapter = new FolderSelectAdapter(mActivity, list);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A row named "Project Box" opens the project list; any other row loads that
				// node's child folders.
				if (list.get(position).getName().equals("Project Box")) {
					getProjectList();
				} else {
					getList(list.get(position).getNode());
				}
			}
		});
		copy_btn.setVisibility(View.GONE);
		move_btn.setVisibility(View.GONE);
	}

	/**
	 * to list the folders of a node
	 * 
	 * @param list
	 */
	public void displayList(final ArrayList<MyListItem> list) {
		isFIRST = false;
		layoutUpper.setVisibility(View.VISIBLE);

		FolderSelectAdapter adapter = new FolderSelectAdapter(mActivity, list);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				getList(list.get(position).getNode());
			}
		});

		// The up row pops the current level from both stacks and makes the new top the current
		// node. Trace: after roots, "1" and a child "X", both stacks hold 3 entries. Up leaves 2
		// and shows the list of "1"; up again leaves 1, and displayTop shows the roots.
		layoutUpper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listStack.pop();
				nodeStack.pop();
				currentNode = nodeStack.get(nodeStack.size() - 1);

				DLog.d("jiran list", listStack.size() + "");

				if (listStack.size() == 1) {
					displayTop(listStack.get(listStack.size() - 1));
				} else if (currentNode.equals("p")) {
					// Back at the project list: it is left and loaded again as when Project Box is
					// tapped, so its rows open project folders and copy/move stay hidden.
					listStack.pop();
					nodeStack.pop();
					currentNode = nodeStack.get(nodeStack.size() - 1);
					displayTop(top3lists);
					getProjectList();
				} else {
					displayList(listStack.get(listStack.size() - 1));
				}
			}
		});

		// The shared ("1{2") and guest ("1{3") roots never show copy. Desktop mode never shows
		// move, so only copy is offered there.
		if (DESKTOP_MODE) {
			if (currentNode.equals("1{2") || currentNode.equals("1{3")) {
				copy_btn.setVisibility(View.GONE);
			} else {
				copy_btn.setVisibility(View.VISIBLE);
			}
			move_btn.setVisibility(View.GONE);

		} else {
			if (currentNode.equals("1{2") || currentNode.equals("1{3")) {
				// in shared, guest folder, do not display "move, copy" button
				copy_btn.setVisibility(View.GONE);
				move_btn.setVisibility(View.GONE);
			} else {
				// display "move, copy" button
				copy_btn.setVisibility(View.VISIBLE);
				move_btn.setVisibility(View.VISIBLE);
			}
		}

	}

	public void firstList() {
		top3lists = new ArrayList<MyListItem>();
		MyListItem myfile;
		// Only roots enabled by the LoginUser flags are listed, each as a type 0 folder row; with
		// all three flags off, the root list is empty.
		if (LoginUser.MY_FOLDER) {

			myfile = new MyListItem();
			myfile.setType(0);
			myfile.setNode("1");
			myfile.setCurrentNode("1");
			myfile.setExtension("folder");
			myfile.setName("My Folder");
			myfile.setDate("");
			myfile.setThumbnail(false);
			top3lists.add(myfile);
		}

		if (LoginUser.SHARED_FOLDER) {
			myfile = new MyListItem();
			myfile.setType(0);
			myfile.setNode("1{2");
			myfile.setCurrentNode("1{2");
			myfile.setExtension("folder");
			myfile.setName("Shared Folder");
			myfile.setDate("");
			myfile.setThumbnail(false);
			top3lists.add(myfile);
		}

		if (LoginUser.GUEST_FOLDER) {
			myfile = new MyListItem();
			myfile.setType(0);
			myfile.setNode("1{3");
			myfile.setCurrentNode("1{3");
			myfile.setExtension("folder");
			myfile.setName("Guest Folder");
			myfile.setDate("");
			myfile.setThumbnail(false);
			top3lists.add(myfile);
		}

		// The root pair is pushed before displayTop, so the up handlers always have a bottom level
		// to return to. "0" is the value currentNode holds on the top screen.
		nodeStack.add("0");
		listStack.add(top3lists);

		prg.setVisibility(View.INVISIBLE);
		currentNode = "0";
		displayTop(top3lists);
	}

	public void getProjectList() {
		prg.setVisibility(View.VISIBLE);

		String url = ServerConn.URL;
		String action = ServerConn.getProjectBoxUrl;
		RequestParams params = new RequestParams();
		params.put("", "");

		// The rows built below are type 11 and carry node, name, date and creator; the adapter
		// uses the creator to pick their icon.
		final ArrayList<MyListItem> lists = new ArrayList<MyListItem>();

		HttpUtils.getClient().post(url + action, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					DLog.d("jiran getProjectList", response.toString());

					if (response.getBoolean("success")) {
						if (!response.isNull("folders")) {
							JSONArray projects = response.getJSONArray("folders");

							for (int i = 0; i < projects.length(); i++) {
								JSONObject proj = projects.getJSONObject(i);

								MyListItem file = new MyListItem();
								file.setType(11);
								file.setNode(proj.getString("node"));
								file.setName(proj.getString("name"));
								file.setDate(proj.getString("datetime"));
								file.setCreator(proj.getString("creator"));

								lists.add(file);

							}
						}

					}

					// The "p" level is pushed even when success is false or "folders" is null,
					// leaving an empty list on screen; only an exception while parsing skips the
					// push.
					nodeStack.add("p");
					listStack.add(lists);
					prg.setVisibility(View.INVISIBLE);
					currentNode = "p";

					// The project adapter is wrapped in SlideExpandableListAdapter, which ties
					// each row's toggle button to its expandable area; the list shows the wrapper.
					FolderSelectProjectAdapter adapter = new FolderSelectProjectAdapter(mActivity, lists, true);
					lv.setAdapter(adapter);
					SlideExpandableListAdapter slideadapter = new SlideExpandableListAdapter(lv, adapter, R.id.expandable_toggle_button,
							R.id.expandable);
					lv.setAdapter(slideadapter);
					layoutUpper.setVisibility(View.VISIBLE);

					// This handler replaces the one set by displayList. Popping "p" from two
					// entries leaves one, which returns to the roots; one or two entries after the
					// pop show top3lists, and more entries show the previous folder list.
					layoutUpper.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							listStack.pop();
							nodeStack.pop();
							currentNode = nodeStack.get(nodeStack.size() - 1);

							DLog.d("jiran list", listStack.size() + "");

							if (listStack.size() == 1 || listStack.size() == 2) {
								displayTop(top3lists);
							} else {
								displayList(listStack.get(listStack.size() - 1));
							}
						}
					});

					// Tapping a project opens its folders through getFileList with that project's
					// node.
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							getFileList(lists.get(position).getNode());
						}
					});

				} catch (Exception e) {
					prg.setVisibility(View.INVISIBLE);
					DLog.e("jiran getProjectList", e.toString());

				}
				super.onSuccess(response);
			}

		});
	}

	/**
	 * for file list project box
	 * 
	 * @param node
	 */
	public void getFileList(final String node) {

		// Unlike getList, this method appends the node after a "/" to the project box action.
		prg.setVisibility(View.VISIBLE);

		try {
			encodedNode = URLEncoder.encode(node, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		this.projectFileList = new ArrayList<MyListItem>();

		String url = ServerConn.URL;
		String action = ServerConn.getProjectBoxUrl;
		RequestParams params = new RequestParams();
		params.put("sort", "+datetime");

		HttpUtils.getClient().post(url + action + "/" + encodedNode, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					DLog.d("jiran getFileList", response.toString());

					if (response.getBoolean("success")) {
						// These overwrite the global LoginUser permission flags, so they hold the
						// values for the last project folder opened.
						LoginUser.UPLOAD = response.getBoolean("upload");
						LoginUser.DOWNLOAD = response.getBoolean("download");
						LoginUser.CREATE = response.getBoolean("create");
						JSONArray jsFiles = response.getJSONArray("folders");
						for (int i = 0; i < jsFiles.length(); i++) {
							JSONObject js = jsFiles.getJSONObject(i);

							MyListItem file = new MyListItem();
							file.setType(0);
							file.setCurrentNode(node);
							file.setExtension("folder");
							file.setId(js.getString("node"));
							file.setNode(js.getString("node"));
							file.setName(js.getString("name"));
							file.setDate(js.getString("datetime"));
							file.setThumbnail(false);

							projectFileList.add(file);
						}

						// A level is pushed only on success. On refusal, a toast shows the
						// server's "all" text, and the stacks and currentNode stay unchanged, so
						// the project list remains on screen.
						nodeStack.add(node);
						listStack.add(projectFileList);
						prg.setVisibility(View.INVISIBLE);
						currentNode = node;
						displayList(projectFileList);

					} else {
						Toast.makeText(mActivity, response.getString("all"), Toast.LENGTH_SHORT).show();
					}
					prg.setVisibility(View.INVISIBLE);

				} catch (JSONException e) {
					prg.setVisibility(View.INVISIBLE);
					DLog.e("jiran  ", e.toString());
				}
			}
		});

	}

	/**
	 * for file list
	 * 
	 * @param reqNodeName
	 */
	public boolean getList(final String reqNodeName) {
		// Loads the child folders of reqNodeName and pushes them as a new level. It returns true
		// as soon as the request is queued, before any response arrives.
		DLog.d("jiran ", reqNodeName);

		try {
			encodedNode = URLEncoder.encode(reqNodeName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final ArrayList<MyListItem> reqFolders = new ArrayList<MyListItem>();

		prg.setVisibility(View.VISIBLE);

		String url = ServerConn.URL;
		String action = ServerConn.listUrl;
		RequestParams params = new RequestParams();
		params.put("sort", "+datetime");

		HttpUtils.getClient().post(url + action + encodedNode, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {

					// A total of 0 skips parsing, so an empty list is pushed and the level still
					// opens with no rows.
					if (response.getInt("total") != 0) {
						JSONArray js_folders = response.getJSONArray("folders");

						for (int i = 0; i < js_folders.length(); i++) {
							JSONObject js = js_folders.getJSONObject(i);
							MyListItem myfolder = new MyListItem();
							myfolder.setType(0);
							myfolder.setCurrentNode(reqNodeName);
							myfolder.setExtension("folder");
							myfolder.setNode(js.getString("node"));
							myfolder.setName(js.getString("name"));
							myfolder.setDate(js.getString("datetime"));
							myfolder.setThumbnail(false);
							reqFolders.add(myfolder);
						}
					}

					// If parsing throws, nothing from here runs: no level is pushed and the
					// progress bar stays visible.
					nodeStack.add(reqNodeName);
					listStack.add(reqFolders);
					prg.setVisibility(View.INVISIBLE);
					currentNode = reqNodeName;
					displayList(reqFolders);

				} catch (JSONException e) {
				}
				super.onSuccess(response);
			}

		});

		return true;
	}

	/**
	 * Draws root and folder rows. items refers to the caller's list, and isFIRST from the
	 * enclosing dialog decides the row style when each row is drawn.
	 */
	class FolderSelectAdapter extends BaseAdapter {

		public ArrayList<Bitmap> iconsSmall;
		ArrayList<MyListItem> items;
		Context mContext;
		public String tempNode;

		public FolderSelectAdapter(Context context, ArrayList<MyListItem> orderItems) {
			mContext = context;
			items = orderItems;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

		@Override
		public Object getItem(int idx) {
			return items.get(idx);
		}

		@Override
		public long getItemId(int idx) {
			return idx;
		}

		public boolean getItemSelected(int idx) {
			return items.get(idx).getSelected();
		}

		@Override
		public View getView(final int idx, View convertView, ViewGroup parent) {

			ViewHolder holder;
			final MyListItem item = (MyListItem) getItem(idx);

			// Recycled rows reuse the ViewHolder stored in their tag; new rows are inflated and
			// tagged once, so their views are looked up only once.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_folder_select, parent, false);
				holder = new ViewHolder();

				holder.filename = (TextView) convertView.findViewById(R.id.filename);
				holder.filedate = (TextView) convertView.findViewById(R.id.filedate);
				holder.filedateLayout = (RelativeLayout) convertView.findViewById(R.id.filedate_layout);
				holder.fileimage = (ImageView) convertView.findViewById(R.id.icon);
				holder.btn = (Button) convertView.findViewById(R.id.expandable_toggle_button);

				convertView.setTag(holder);
			}

			// Only type 0 and type 11 rows are filled in; a row of any other type keeps whatever a
			// recycled view last showed.
			if (item.getType() == 0 || item.getType() == 11) {

				holder.filename.setText(item.getName());

				if (!isFIRST) {
					holder.filedateLayout.setVisibility(View.VISIBLE);
					// The shown date drops its last three characters. Rows from firstList carry
					// empty dates but are drawn only while isFIRST is true, in the branch below.
					holder.filedate.setText(item.getDate().substring(0, item.getDate().length() - 3));

					holder.fileimage.setImageResource(R.drawable.icon_folder);
				} else {
					holder.filedateLayout.setVisibility(View.GONE);

					// Root icons are chosen by display name, so any name other than "My Folder" or
					// "Shared Folder" gets the guest icon.
					if (item.getName().equals("My Folder")) {
						holder.fileimage.setImageResource(R.drawable.folder);
					} else if (item.getName().equals("Shared Folder")) {
						holder.fileimage.setImageResource(R.drawable.shared_folder);
					} else {
						holder.fileimage.setImageResource(R.drawable.guest);
					}
				}

				holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// For type 11 rows this replaces the icon set above: one image when the creator
				// equals LoginUser.user_id, another otherwise. getCreator must return non-null for
				// these rows.
				if (item.getType() == 11) {
					if (item.getCreator().equals(LoginUser.user_id)) {
						holder.fileimage.setImageResource(R.drawable.projectbox01);

					} else {
						holder.fileimage.setImageResource(R.drawable.projectbox02);

					}
				}
			}

			return convertView;
		}

		private class ViewHolder {
			TextView filedate, filename;
			ImageView fileimage;
			RelativeLayout filedateLayout;
			Button btn;
		}
	}

}

/*
 * Builds a dialog that lists the share links of one item, lets the user pick one, and copies,
 * edits or deletes it. The constructor inflates the layout and wires the buttons, then starts an
 * asynchronous GET whose callback fills the shared lists field and binds it to the ListView
 * through displayList. Tapping a row stores it in selectItem, which every action reads and refuses
 * to use while it is null. Deleting posts the link's hash key, then asks the fragment in the
 * content frame to refresh. A nested adapter renders folder rows from MyListItem.
 */
package com.pelvomex.officebox.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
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

import com.pelvomex.officebox.LinkActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.LinkAdapter;
import com.pelvomex.officebox.data.LinkItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.fragment.FragManger;
import com.pelvomex.officebox.fragment.LinksFragment;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkDialog extends AlertDialog.Builder {
	Activity mActivity;
	/**
	 * Row last tapped in the list; it stays null until a tap, and while it is null every action
	 * shows the select-a-link toast instead of acting.
	 */
	LinkItem selectItem;
	/**
	 * Rows of the current fetch; getList and requestLinkDel each replace it with a new list, so an
	 * adapter holds whichever list was current when displayList ran.
	 */
	ArrayList<LinkItem> lists;
	ListView lv;
	ProgressBar prg;
	RelativeLayout layoutCopy;
	RelativeLayout layoutEdit;
	RelativeLayout layoutDelete;
	/**
	 * Item whose links are shown; it is passed unchanged to LinkActivity as the linkitem extra.
	 */
	MyListItem linkItem;
	/**
	 * Together with linkType, this forms the tail of both request URLs, which end in
	 * linkId/linkType.
	 */
	String linkId;
	String linkType;
	LinksFragment linksFragment;

	public LinkDialog(final Activity activity, MyListItem linkItem, String linkId,String linkType) {
		super(activity);
		mActivity = activity;
		this.linkItem = linkItem;
		this.linkId = linkId;
		this.linkType = linkType;
		// init must run before getList, because getList shows the progress bar that init looks up;
		// in the other order prg would still be null.
		init();
		getList(this.linkId, this.linkType);
		// The fragment in the content frame must be a LinksFragment or this cast throws
		// ClassCastException; only the delete callback uses it.
		linksFragment = (LinksFragment) FragManger._manager.findFragmentById(R.id.content_frame);
	}

	void init() {

		LayoutInflater inf = LayoutInflater.from(mActivity);
		RelativeLayout root = (RelativeLayout) inf.inflate(R.layout.dialog_link, null);

		lv = (ListView) root.findViewById(R.id.lv);
		layoutCopy = (RelativeLayout) root.findViewById(R.id.layout_copy);
		layoutEdit = (RelativeLayout) root.findViewById(R.id.layout_edit);
		layoutDelete = (RelativeLayout) root.findViewById(R.id.layout_delete);
		prg = (ProgressBar) root.findViewById(R.id.prg);

		setView(root);
		// The three inline rows start hidden, so the Copy, Delete and Edit dialog buttons are the
		// visible actions; the row listeners below fire only once the rows are made visible.
		layoutCopy.setVisibility(View.GONE);
		layoutEdit.setVisibility(View.GONE);
		layoutDelete.setVisibility(View.GONE);
		// The Copy button puts the server base plus the link's path on the clipboard, whereas the
		// copy row builds base + "/" + hash key.
		setNegativeButton("Copy", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(selectItem!=null){
					ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(ServerConn.URL + selectItem.getPath());
					Toast.makeText(mActivity, "Link Url Copied",
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mActivity,mActivity.getResources().getString(R.string.seleftlink),Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Delete asks for confirmation in a second dialog; only its Yes runs requestLinkDel, and
		// No just closes it.
		setNeutralButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(selectItem!=null){
					AlertDialog.Builder dg = new AlertDialog.Builder(mActivity);
					dg.setMessage(mActivity.getResources().getString(R.string.msg_link));
					dg.setPositiveButton(mActivity.getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									requestLinkDel(linkId, linkType, selectItem.getHashKey());
								}
							});
					dg.setNegativeButton(mActivity.getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					dg.show();
				}else{
					Toast.makeText(mActivity,mActivity.getResources().getString(R.string.seleftlink),Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Edit opens LinkActivity with the parent item, the chosen link and edit=true; the edit
		// row sends the same two items without that flag.
		setPositiveButton("Edit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if(selectItem!=null){
					Intent intent = new Intent(mActivity, LinkActivity.class);
					intent.putExtra("linkitem", linkItem);
					intent.putExtra("edit", true);
					intent.putExtra("linkinfo", selectItem);
					mActivity.startActivity(intent);
				}else{
					Toast.makeText(mActivity,mActivity.getResources().getString(R.string.seleftlink),Toast.LENGTH_SHORT).show();
				}
			}
		});
		layoutCopy.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectItem!=null){
					ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(ServerConn.URL + "/"+selectItem.getHashKey());
					Toast.makeText(mActivity, "Link Url Copied",
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mActivity,mActivity.getResources().getString(R.string.seleftlink),Toast.LENGTH_SHORT).show();
				}
			}
		});
		layoutEdit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectItem!=null){
					// Set only on this row path before launching the editor; the Edit button does
					// not set it.
					CommonInfo.PINCODE_RELEASE=true;
					Intent intent = new Intent(mActivity, LinkActivity.class);
					intent.putExtra("linkitem", linkItem);
					intent.putExtra("linkinfo", selectItem);
					mActivity.startActivity(intent);
				}else{
					Toast.makeText(mActivity,mActivity.getResources().getString(R.string.seleftlink),Toast.LENGTH_SHORT).show();
				}
			}
		});
		layoutDelete.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectItem!=null){
					AlertDialog.Builder dg = new AlertDialog.Builder(mActivity);
					dg.setMessage(mActivity.getResources().getString(R.string.msg_delete));
					dg.setPositiveButton(mActivity.getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							requestLinkDel(linkId, linkType, selectItem.getHashKey());
						}
					});
					dg.setNegativeButton(mActivity.getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
						}
					});

					dg.show();
				}else{
					Toast.makeText(mActivity,mActivity.getResources().getString(R.string.seleftlink),Toast.LENGTH_SHORT).show();
				}
			}
		});


	}

	/**
	 * Binds lists to a fresh adapter; it is called from the fetch callback once the rows are
	 * parsed.
	 */
	public void displayList() {
		final LinkAdapter adapter = new LinkAdapter(mActivity, lists);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Single selection: every row is cleared and then the tapped one is marked, so at
				// most one row is flagged. For example, tapping row 2 after row 0 clears row 0 and
				// flags row 2 before the redraw.
				selectItem = lists.get(position);

				for(int i=0;i<lists.size();i++){
					lists.get(i).setSelected(false);
				}
				lists.get(position).setSelected(true);
				adapter.notifyDataSetChanged();
			}
		});

	}

	/* link list */
	public boolean getList(String linkId, String linkType) {
		DLog.d("jiran ", "getList    " + linkId +"  "+ linkType);
		// A new list on each call, so rows from an earlier fetch are dropped; it is filled
		// asynchronously, and the method returns true before any response arrives.
		lists = new ArrayList<LinkItem>();

		prg.setVisibility(View.VISIBLE);
		AsyncHttpClient client;
		client = HttpUtils.getClient();

		// The URL is ServerConn.URL + linkGetItemUrl + linkId + "/" + linkType; the handler runs
		// later, when the response arrives.
		client.get(ServerConn.URL+ServerConn.linkGetItemUrl+linkId+"/"+linkType, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {
				JSONArray array;
				try {
					DLog.e("jiran jobj", jobj.toString());
					if (jobj.getBoolean("success")) {
						array = jobj.getJSONArray("data");

						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);

							LinkItem item = new LinkItem();
							// Maps JSON keys onto LinkItem: linkid becomes the hash key used by
							// the copy row and by delete, and linkpath becomes the path used by
							// the Copy button. A missing key throws JSONException, which stops the
							// loop, leaves the progress bar shown and binds nothing.
							item.setHashKey(obj.getString("linkid"));
							item.setDownload_count(obj.getString("download"));
							item.setDownload_limit_count(obj.getString("count"));
							item.setExpdate(obj.getString("expdate"));
							item.setExpbuf(obj.getString("expbuf"));
							item.setPassword(obj.getString("password"));
							item.setPath(obj.getString("linkpath"));

							lists.add(item);
						}

						prg.setVisibility(View.INVISIBLE);
						displayList();

					}else{
						// When success is false, no list is bound; the bar is hidden and the user
						// is either logged out or shown the server's "all" message.
						prg.setVisibility(View.INVISIBLE);
						// result code "01": session is no longer valid
						if(!jobj.isNull("result_code") && JSONData.getString(jobj,"result_code").equals("01")) {
							AppUtils.logout(mActivity,jobj.getString("all"));
						}else {
							Toast.makeText(mActivity, JSONData.getString(jobj,"all" ), Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {

					DLog.e("jiran JSONException", e.toString());
				}

				super.onSuccess(jobj);
			}

		});

		return true;
	}
	/* link delete */
	public boolean requestLinkDel(String linkId, String linkType,String hashKey) {

		// Replaces the backing field before posting; the ListView keeps its existing adapter until
		// a later fetch binds a new one.
		lists = new ArrayList<LinkItem>();

		prg.setVisibility(View.VISIBLE);

		AsyncHttpClient client; 
		client =HttpUtils.getClient(); 


		RequestParams params = new RequestParams();
		// Only the link's hash key goes in the POST body; linkId and linkType travel in the URL
		// path.
		params.put("linkid",hashKey);
		

		client.post(ServerConn.URL+ServerConn.linkDelUrl+linkId+"/"+linkType,params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject jobj) {
				DLog.e("jiran requestLinkDel.", jobj.toString());
				try {
					if(jobj.getBoolean("success")){
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.msg_deletelink),Toast.LENGTH_SHORT).show();

					}else{
						Toast.makeText(mActivity, "Delete failed",Toast.LENGTH_SHORT).show();

					}
					// Refreshes the fragment whether or not the server reported success; any
					// exception in this block is caught and ignored.
					linksFragment.refresh();

				} catch (Exception e) {
				}
				super.onSuccess(jobj);
			}

		});


		return true;
	}

	/**
	 * Adapter over MyListItem rows that inflates list_folder_select and reuses rows through a
	 * ViewHolder kept in each view's tag.
	 */
	class FolderSelectAdapter extends BaseAdapter {

		ArrayList<MyListItem> items;
		Context mContext;
		public ArrayList<Bitmap> iconsSmall;
		public String tempNode;

		public FolderSelectAdapter(Context ctx, ArrayList<MyListItem> items) {
			this.mContext = ctx;
			this.items = items;
		}

		public int getCount() {

			return items.size();
		}

		public Object getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public boolean getItemSelected(int position) {
			return items.get(position).getSelected();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			final MyListItem item = (MyListItem) getItem(position);

			// A recycled view already carries its holder in the tag, so the lookups below run only
			// for newly inflated rows.
			if (convertView != null)
				holder = (ViewHolder) convertView.getTag();
			else {

				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater
						.inflate(R.layout.list_folder_select, parent, false);
				holder = new ViewHolder();
				holder.filename = (TextView) convertView
						.findViewById(R.id.filename);
				holder.filedate = (TextView) convertView
						.findViewById(R.id.filedate);
				holder.fileimage = (ImageView) convertView
						.findViewById(R.id.icon);

				holder.btn = (Button) convertView
						.findViewById(R.id.expandable_toggle_button);
				convertView.setTag(holder);

			}

			// type 0 is a folder
			if (item.getType() == 0) {
				holder.filename.setText(item.getName());
				// Drops the last three characters of the date, so "10:20:30" becomes "10:20"; a
				// date shorter than three characters throws StringIndexOutOfBoundsException. Rows
				// of other types keep whatever a recycled view last showed.
				holder.filedate.setText(item.getDate().substring(0,
						item.getDate().length() - 3));
				holder.fileimage.setImageResource(R.drawable.icon_folder);
				holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);

			}

			return convertView;
		}

		private class ViewHolder {

			TextView filename;
			TextView filedate;
			ImageView fileimage;
			Button btn;
		};

		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}
}

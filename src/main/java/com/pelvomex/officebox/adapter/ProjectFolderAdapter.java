/*
 * Binds a project folder listing in which type 0 items are folders and type 1 items are files, and
 * wires each row's forward, rename, message, delete and copy/move buttons. Rename and delete post
 * to the server through the shared HttpUtils client. When the JSON reply reports success, they ask
 * the hosting MainActivity to reload the folder, so the adapter relies on being hosted by that
 * activity. Delete and rename are shown only to the item's creator. Thumbnails for image files
 * come from a ThumbLoader created with the adapter.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.PrintActivity;
import com.pelvomex.officebox.ProjectMessageActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FolderSelectDialog;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.image.ImageLoader;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectFolderAdapter extends BaseAdapter {

	Activity mActivity;
	ArrayList<MyListItem> items;
	/**
	 * Node of the folder being shown; message, delete and copy/move actions send this node rather
	 * than each item's own node.
	 */
	String currentNode;

	/**
	 * URL-encoded form of the node last passed to requestDelete, appended to the delete URL.
	 */
	String encodedNode;
	public ArrayList<Bitmap> iconsSmall;
	ImageLoader imageLoader;
	public String tempNode;
	
	/**
	 * Loads image thumbnails into file rows; it is created once per adapter, so all rows share it.
	 */
	ThumbLoader mThumbLoader;

	public ProjectFolderAdapter(Activity activity, ArrayList<MyListItem> data, String currentNode) {
		mActivity = activity;
		items = data;
		this.currentNode = currentNode;

		imageLoader = new ImageLoader(mActivity);

		mThumbLoader = new ThumbLoader(activity);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Selection lives in the data items themselves, and getView paints selected rows grey from
	 * this same flag.
	 */
	public boolean getItemSelected(int position) {
		return items.get(position).getSelected();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when items are inserted or
		// removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final MyListItem item = (MyListItem) getItem(position);
		ViewHolder holder;
		// Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row is
		// first inflated.
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			view = inflater.inflate(R.layout.list_project_folder, parent, false);
			holder = new ViewHolder();
			holder.layout = (LinearLayout) view.findViewById(R.id.layout);
			holder.filename = (TextView) view.findViewById(R.id.filename);
			holder.filedate = (TextView) view.findViewById(R.id.filedate);
			holder.filesize = (TextView) view.findViewById(R.id.filesize);
			holder.fileimage = (ImageView) view.findViewById(R.id.icon);
			holder.layoutForward = (RelativeLayout) view.findViewById(R.id.layout_forward);
			holder.layoutDel = (RelativeLayout) view.findViewById(R.id.layout_del);
			holder.layoutMsg = (RelativeLayout) view.findViewById(R.id.layout_msg);
			holder.layoutRename = (RelativeLayout) view.findViewById(R.id.layout_rename);
			holder.layoutCopyMove = (RelativeLayout) view.findViewById(R.id.layout_info);
			view.setTag(holder);
		}
		
		DLog.d("jiran item.getCreator()", item.getCreator());
		// Both branches set visibility because a recycled row may still show the previous item's
		// buttons; the creator comparison is exact and case-sensitive.
		if (item.getCreator().equals(LoginUser.user_id)) {
			holder.layoutDel.setVisibility(View.VISIBLE);
			holder.layoutRename.setVisibility(View.VISIBLE);
		} else {
			holder.layoutDel.setVisibility(View.GONE);
			holder.layoutRename.setVisibility(View.GONE);
		}
		
		// Type 0 rows are folders and get no forward or message buttons, no size, and an icon
		// chosen by extension; type 1 rows are files. Any other type leaves these views as the
		// recycled row had them.
		if (item.getType() == 0) {
			holder.layoutForward.setVisibility(View.GONE);
			holder.layoutMsg.setVisibility(View.GONE);
			
			holder.filename.setText(item.getName());

			// 작성일
			String date = item.getDate();
			// Drops the last three characters, so a 19-character date keeps its first 16; a date
			// shorter than three characters makes substring throw.
			date = date.substring(0, date.length() - 3);
			holder.filedate.setText(date);

			// 파일크기
			holder.filesize.setText("");

			holder.fileimage.setImageResource(AppUtils.getExtensionIcon(item.getExtension()));
			holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		} else if (item.getType() == 1) {
			holder.layoutForward.setVisibility(View.VISIBLE);
			holder.layoutMsg.setVisibility(View.VISIBLE);
			
			holder.filename.setText(item.getName());
			String date = item.getDate();
			date = date.substring(0, date.length() - 3);
			holder.filedate.setText(date + " / " + item.getCreator());

			// 파일크기
			holder.filesize.setText(item.getSizeDP());

			// Image files get a thumbnail fetched by item id, and other files get a static
			// extension icon; CENTER_CROP fills the icon box in both cases.
			if (AppUtils.isImage(item.getExtension())) {
				String thumbUrl = AppUtils.getThumbnailUrl(item.getId());
				mThumbLoader.displayImage(mActivity, thumbUrl, "0", holder.fileimage, true, false);
			} else {
				holder.fileimage.setImageResource(AppUtils.getExtensionIcon(item.getExtension()));
			}
			holder.fileimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		// The background is set in both cases so a recycled row does not keep the previous item's
		// highlight.
		if (item.getSelected()) {
			holder.layout.setBackgroundColor(0xffd4d4d4);
		} else {
			holder.layout.setBackgroundColor(Color.TRANSPARENT);
		}

		// Listeners are re-attached on every bind, so each one closes over the item at the current
		// position rather than the row's earlier item.
		holder.layoutForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				forwardFile(item);
			}
		});
		holder.layoutRename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dlg = new Dialog(mActivity);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.dialog_rename, null);
				final EditText edt = (EditText) layout.findViewById(R.id.edt);
				// The dialog starts with the name minus its trailing ".extension". For files,
				// requestRename adds the extension back.
				edt.setText(item.getName().replaceAll(Pattern.quote("." + item.getExtension()) + "$", ""));
				
				RelativeLayout layoutOk = (RelativeLayout) layout.findViewById(R.id.layout_ok);
				RelativeLayout layoutCancel = (RelativeLayout) layout.findViewById(R.id.layout_cancel);
				layoutOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String rename = edt.getText().toString();
						// Nothing is sent when the edited text equals the starting text, and a
						// name with a forbidden character only shows an error toast. The dialog is
						// dismissed in every case.
						if (!rename.equals(item.getName().replaceAll(Pattern.quote("." + item.getExtension()) + "$", ""))) {
							if(fileNameCheck(rename)){
								requestRename(item, rename);
							}else{
								Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_rename_char), Toast.LENGTH_SHORT).show();
							}
						}
						dlg.dismiss();
					}
				});
				layoutCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				dlg.setContentView(layout);
				dlg.show();
			
			}
		});
		holder.layoutMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the message screen for this file, passing the folder node, the item itself
				// and a flag marking it as a file.
				Intent intent = new Intent(mActivity, ProjectMessageActivity.class);
				intent.putExtra("node", currentNode);
				intent.putExtra("item", item);
				intent.putExtra("isfile", true);
				mActivity.startActivity(intent);
			}
		});
		holder.layoutDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(mActivity.getResources().getString(R.string.msg_delete));
				builder.setPositiveButton(mActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Folders are deleted by node and files by id; the other list stays empty
						// but is still sent.
						ArrayList<String> fileIds = new ArrayList<String>();
						ArrayList<String> folder = new ArrayList<String>();
						if (item.getType() == 0) {
							folder.add(item.getNode());
						} else {
							fileIds.add(item.getId());
						}
						requestDelete(currentNode, fileIds, folder);
					}
				});
				builder.setNegativeButton(mActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
		});
		
		holder.layoutCopyMove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<MyListItem> files = new ArrayList<MyListItem>();
				files.add(item);
				FolderSelectDialog fsd = new FolderSelectDialog(mActivity, files, currentNode, false);
				fsd.show();
			}
		});

		return view;
	}
	
	/**
	 * Returns false as soon as any character is one of ? : < > | \ * /, checking one character at
	 * a time; for example "a:b" fails at index 1. An empty name passes.
	 */
	public static boolean fileNameCheck(String sName) {
		for (int i = 0; i < sName.length(); ++i) {
			if (sName.substring(i, i+1).equals("?"))return false;
			if (sName.substring(i, i+1).equals(":"))return false;
			if (sName.substring(i, i+1).equals("<"))return false;
			if (sName.substring(i, i+1).equals(">"))return false;
			if (sName.substring(i, i+1).equals("|"))return false;
			if (sName.substring(i, i+1).equals("\\"))return false;
			if (sName.substring(i, i+1).equals("*"))return false;
			if (sName.substring(i, i+1).equals("/"))return false;
		}
		return true;
	}

	/**
	 * Fetches a thumbnail over HTTP and sets it on the view when the bytes arrive. The handler
	 * accepts only the MIME type derived from the extension, and MimeTypeMap yields null for an
	 * unknown extension.
	 */
	public void getThumb(final ImageView iv, MyListItem item) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		final String ext = item.getExtension();
		String mimeType = mime.getMimeTypeFromExtension(ext);
		String[] allowedTypes = { mimeType };
		String thumb = AppUtils.getThumbnailUrl(item.getId());
		HttpUtils.getClient().get(mActivity, thumb, new BinaryHttpResponseHandler(allowedTypes) {
			@Override
			public void onSuccess(byte[] binaryData) {
				Bitmap bm = byteArrayToBitmap(binaryData);
				iv.setImageBitmap(bm);
				super.onSuccess(binaryData);
			}
		});
	}

	/**
	 * BitmapFactory returns null for bytes it cannot decode, and setImageBitmap then clears the
	 * image.
	 */
	public Bitmap byteArrayToBitmap(byte[] byteArray) {
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}

	/**
	 * The menu always offers other-app and mail, and adds print only when the extension is
	 * printable and the user has printing enabled. Choices 0 and 1 map to toSendFile modes 1 and
	 * 2; any other index can only be print, since that entry is added last.
	 */
	public void forwardFile(final MyListItem item) {
		List<String> alItems = new ArrayList<String>();
		alItems.add(mActivity.getResources().getString(R.string.otherapp));
		alItems.add(mActivity.getResources().getString(R.string.send_mail));
		if (AppUtils.isPrint(item.getExtension())) {
			if (LoginUser.isPRINT) {
				alItems.add(mActivity.getResources().getString(R.string.print));
			}
		}
		// This local array shadows the items field within this method.
		final CharSequence[] items = alItems.toArray(new String[alItems.size()]);
		final DownloadProgress downloadProgress = new DownloadProgress(mActivity);
		new AlertDialog.Builder(mActivity).setTitle(item.getName()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (i == 0) {
					downloadProgress.toSendFile(item, 1);
				} else if (i == 1) {
					downloadProgress.toSendFile(item, 2);
				} else {
					Intent intent = new Intent(mActivity, PrintActivity.class);
					intent.putExtra("printitem", item);
					mActivity.startActivity(intent);
				}
			}
		}).show();
	}

	/**
	 * Folders are renamed by node with the name as typed. Files are renamed by id, with "." and
	 * the original extension appended, so a file's extension cannot be changed here. For "report"
	 * and extension "pdf", the name sent is "report.pdf".
	 */
	public void requestRename(final MyListItem item, final String rename) {
		RequestParams params = new RequestParams();
		String url = "";
		if (item.getType() == 0) {
			params.put("node", item.getNode());
			url = ServerConn.renameFolderUrl;
			params.put("name", rename);
		} else {
			params.put("id", item.getId());
			url = ServerConn.renameFileUrl;
			params.put("name", rename + "." + item.getExtension());
		}
		String destUrl = ServerConn.URL + url;
		HttpUtils.getClient().post(destUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {
				DLog.e("jiran rename", jobj.toString());
				try {
					// On success the list is reloaded through MainActivity, and that cast throws
					// if another activity hosts the adapter. On failure the server's "all" text is
					// shown.
					if (jobj.getBoolean("success")) {
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.rename_complete), Toast.LENGTH_SHORT).show();
						((MainActivity) mActivity).projectFolderRefresh();
					} else {
						Toast.makeText(mActivity, jobj.getString("all"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(jobj);
			}

			@Deprecated
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
			}

		});
	}

	/**
	 * Joins ids into comma-separated strings, so [a, b, c] becomes "a,b,c" and an empty list
	 * becomes "". The current node is URL-encoded into the path. The method returns true at once;
	 * the outcome arrives only in the callbacks.
	 */
	public boolean requestDelete(final String currentNode, ArrayList<String> fileIds, ArrayList<String> nodeIds) {
		// Raises the shared loading flag; the success and failure callbacks both lower it again.
		CommonInfo.NOW_LOADING = true;
		RequestParams rq = new RequestParams();
		String fids = "";
		if (fileIds.size() != 0) {
			for (int i = 0; i < fileIds.size() - 1; i++) {
				fids = fids + fileIds.get(i);
				fids = fids + ",";
			}
			fids = fids + fileIds.get(fileIds.size() - 1);
		}
		String nodes = "";
		if (nodeIds.size() != 0) {
			for (int i = 0; i < nodeIds.size() - 1; i++) {
				nodes = nodes + nodeIds.get(i);
				nodes = nodes + ",";
			}
			nodes = nodes + nodeIds.get(nodeIds.size() - 1);
		}
		try {
			encodedNode = URLEncoder.encode(currentNode, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		rq.put("nodes", nodes);
		rq.put("fids", fids);

		String url = ServerConn.URL + ServerConn.deleteUrl + encodedNode;
		HttpUtils.getClient().post(url, rq, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {
				try {
					if (jobj.getBoolean("success")) {
						((MainActivity) mActivity).projectFolderRefresh();
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
					} else {
						// An empty server message falls back to the generic delete-failed text. If
						// "all" is missing, getString throws JSONException, and the flag is still
						// cleared after the catch.
						String msg = jobj.getString("all");
						if (msg == null || msg.length() == 0) {
							msg = mActivity.getResources().getString(R.string.delete_failed);
						}
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				CommonInfo.NOW_LOADING = false;
				super.onSuccess(jobj);
			}

			@Override
			public void onFailure(Throwable error) {
				CommonInfo.NOW_LOADING = false;
				super.onFailure(error);
			}

		});

		return true;
	}

	private class ViewHolder {
		LinearLayout layout;
		
		TextView filename;
		TextView filedate;
		TextView filesize;
		
		ImageView fileimage;
		
		RelativeLayout layoutForward;
		RelativeLayout layoutMsg;
		RelativeLayout layoutRename;
		RelativeLayout layoutDel;
		RelativeLayout layoutCopyMove;
	}
}

/*
 * Backs a list of desktop files and folders: getView binds each MyListItem row and wires its
 * forward, link and copy/move buttons. Each button starts an asynchronous GET that asks the server
 * to fetch the chosen item from the desktop held in DesktopInfo.DESKTOP_ITEM. A successful reply
 * fills the shared newItem field, which is then handed to the link screen, to the forward menu in
 * forwardFile, or to a FolderSelectDialog. showProgress and dismissProgress bracket each request
 * by animating ivRefresh and toggling the global CommonInfo.NOW_LOADING flag. requestDelete posts
 * a batch delete and refreshes the MainActivity folder view when it succeeds.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.LinkActivity;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.PrintActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DesktopInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FolderSelectDialog;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DesktopAdapter extends BaseAdapter {
	/**
	 * The caller's list itself is stored, not a copy, so changes the caller makes to it show up
	 * after notifyDataSetChanged.
	 */
	ArrayList<MyListItem> items;
	Activity mActivity;
	/**
	 * One instance shared by requestDownload and requestCopyMove; each successful reply overwrites
	 * its fields before it is handed to an activity or dialog.
	 */
	MyListItem newItem = new MyListItem();
	public ArrayList<Bitmap> iconsSmall;
	public String tempNode;
	/**
	 * Folder node the list shows; requestCopyMove passes it to FolderSelectDialog.
	 */
	String currentNode;
	/**
	 * Spinner image animated by showProgress and hidden by dismissProgress; both dereference it,
	 * so it must not be null.
	 */
	ImageView ivRefresh;

	public DesktopAdapter(Activity mActivity, ArrayList<MyListItem> items,
			String currentNode, ImageView ivRefresh) {
		this.mActivity = mActivity;
		this.items = items;
		this.currentNode = currentNode;
		this.ivRefresh = ivRefresh;
	}

	@Override
	public int getCount() {
		return items.size();

	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {

		return 2;
	}

	/**
	 * Reads the selection flag stored on the item; getView uses the same flag to shade the row.
	 */
	public boolean getItemSelected(int position) {
		return items.get(position).getSelected();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyListItem item = (MyListItem) getItem(position);

		// Rows are recycled: a reused convertView already carries its ViewHolder in its tag, so
		// findViewById runs only when a row is first inflated.
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.list_desktop_folder, parent, false);

			holder = new ViewHolder();

			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.layout);

			holder.filename = (TextView) convertView
					.findViewById(R.id.filename);
			holder.filedate = (TextView) convertView
					.findViewById(R.id.filedate);
			holder.filesize = (TextView) convertView
					.findViewById(R.id.filesize);

			holder.fileimage = (ImageView) convertView.findViewById(R.id.icon);
			holder.fileext = (TextView) convertView.findViewById(R.id.icon_text);

			holder.expBtn = (Button) convertView
					.findViewById(R.id.expandable_toggle_button);
			holder.layoutForward = (RelativeLayout) convertView
					.findViewById(R.id.layout_forward);
			holder.layoutLink = (RelativeLayout) convertView
					.findViewById(R.id.layout_link);
			holder.layoutCopyMove = (RelativeLayout) convertView
					.findViewById(R.id.layout_info);
			// Storing the holder in the tag is what lets the recycled branch above skip the view
			// lookups.
			convertView.setTag(holder);
		}

		// The type branches below set layoutLink again for types 0 and 1, so this flag decides its
		// visibility only for items of any other type.
		if (LoginUser.FILE_LINK) {
			holder.layoutLink.setVisibility(View.VISIBLE);
		} else {
			holder.layoutLink.setVisibility(View.GONE);
		}

		
		// Type 0 rows show only name, date and icon: forward, link and toggle are hidden, size is
		// blank, and the copy/move click is removed so a recycled row cannot keep a type 1
		// listener.
		if (item.getType() == 0) {
			holder.layoutForward.setVisibility(View.GONE);
			holder.layoutLink.setVisibility(View.GONE);
			holder.expBtn.setVisibility(View.GONE);
			holder.filename.setText(item.getName());
			// Drops the last three characters of the date string; a date shorter than three
			// characters would make substring throw.
			holder.filedate.setText(item.getDate().substring(0,
					item.getDate().length() - 3));
			holder.filesize.setText("");
			holder.fileext.setText("");
			holder.fileimage.setImageResource(getExtensionIcon(item
					.getExtension()));
			holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.layoutCopyMove.setOnClickListener(null);

		} else if (item.getType() == 1) {
			// Type 1 rows show every action, the display size from getSizeDP, and get a copy/move
			// listener.
			holder.layoutForward.setVisibility(View.VISIBLE);
		
			holder.layoutLink.setVisibility(View.VISIBLE);
			holder.expBtn.setVisibility(View.VISIBLE);
			holder.filename.setText(item.getName());
			holder.filedate.setText(item.getDate().substring(0,
					item.getDate().length() - 3));

			holder.filesize.setText(item.getSizeDP());
			holder.fileimage.setImageResource(getExtensionIcon(item
					.getExtension()));
			holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.fileext.setText("");

			// The copy/move listener is attached only in the type 1 branch; type 0 rows clear it.
			holder.layoutCopyMove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					requestCopyMove(item, 1);

				}
			});
		}

		// Selected rows get an opaque light grey (ARGB 0xFFD4D4D4); unselected rows are reset to
		// transparent, which matters because a recycled row may have been shaded before.
		if (item.getSelected()) {
			holder.layout.setBackgroundColor(0xFFD4D4D4);
		} else {
			holder.layout.setBackgroundColor(Color.TRANSPARENT);
		}

		// Listeners are rebuilt on each bind so they capture this position's item rather than the
		// item the recycled row showed last.
		holder.layoutForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				
				// Sizes above 20,000,000 are refused with err_20 before any request: 20,000,001
				// shows the toast, while 20,000,000 goes on to requestDownload with openType 1,
				// which leads to the forward menu.
				if(Long.valueOf(item.getSize())> 20000000L )
				{
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_20), Toast.LENGTH_SHORT).show();
				}else {
					requestDownload(item,1);
				}

			}
		});

		holder.layoutLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
			  // Without LoginUser.LINK the user gets a link_right dialog whose OK button only
			  // closes it; otherwise the same size limit applies and openType 0 leads to
			  // LinkActivity.
			  if(LoginUser.LINK ){
					
					if(Long.valueOf(item.getSize())> 20000000L )
					{
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_20), Toast.LENGTH_SHORT).show();
					}else {
						requestDownload(item,0);
					}
	
				  
				}else {
					AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
	      			adb.setMessage(mActivity.getResources().getString(R.string.link_right));

					adb.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adb.show();
				}
			
			}
		});

		return convertView;
	}

	/**
	 * Starts the fetch and returns true at once, before any reply arrives; the result is handled
	 * only in the callbacks. openType 0 sends the prepared item to LinkActivity, and any other
	 * value sends it to forwardFile.
	 */
	public boolean requestDownload(final MyListItem item, final int openType) {

		showProgress();

		String encodedId = null;
		// Java always supports UTF-8, so the catch is not reached in practice and encodedId holds the
		// encoded id.
		try {
			encodedId = URLEncoder.encode(item.getId(), "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		// The query carries reqtype=2, the desktop's socket id and the encoded item id;
		// DesktopInfo.DESKTOP_ITEM must be set or building the URL throws.
		HttpUtils.getClient().get(
				ServerConn.URL + ServerConn.desktopDownUrl + "?reqtype=2"
						+ "&socketid=" + DesktopInfo.DESKTOP_ITEM.getSocketId()
						+ "&path=" + encodedId, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						DLog.e("jiran 데탑 다운", result.toString());
						try {
							// Two flags are checked: the outer one for the request and
							// content.success for the fetch itself. The copy in newItem takes the
							// id returned in content, not the original item id.
							boolean success = result.getBoolean("success");
							if (success) {

								JSONObject jsonContent = result.getJSONObject("content");
								boolean down = jsonContent.getBoolean("success");
								if (down) {

									newItem.setType(1);
									newItem.setCurrentNode(item.getCurrentNode());
									newItem.setId(jsonContent.getString("id"));
									// The path is set to a fixed value here; requestCopyMove does
									// not set path.
									newItem.setPath("My Desktop/Recent Box/");
									newItem.setName(item.getName());
									newItem.setDate(item.getDate());
									newItem.setCreator(item.getCreator());
									newItem.setExtension(item.getExtension());
									newItem.setThumbnail(item.getThumbnail());
									newItem.setSizeDP(item.getSizeDP());
									newItem.setLink(item.getLink());
									newItem.setSize(item.getSize());

									if (openType == 0) {
										CommonInfo.PINCODE_RELEASE = true;

										Intent i = new Intent(mActivity,LinkActivity.class);

										i.putExtra("view", "desktop");
										i.putExtra("linkitem", newItem);
										i.putExtra("edit", false);

										mActivity.startActivity(i);
									} else {
										forwardFile(newItem);

									}

								} else {

									dismissProgress();

									// Prefers the server's 'all' message; an empty one falls back
									// to err_unknown.
									String resultMsg = JSONData.getString(jsonContent, "all");
									if (resultMsg.length() > 0) {
										Toast.makeText(mActivity,
												resultMsg, Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(
												mActivity,
												mActivity
														.getResources()
														.getString(
																R.string.err_unknown),
												Toast.LENGTH_SHORT).show();
									}
								}
							} else {

								dismissProgress();
								// result_code 01 logs the user out with the server's 'all'
								// message; any other failure only toasts that message.
								if (!result.isNull("result_code")
										&& JSONData
												.getString(result, "result_code").equals("01")) {
									AppUtils.logout(mActivity, result.getString("all"));

								} else {
									Toast.makeText(mActivity,
											JSONData.getString(result, "all"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							// Any JSON or runtime error is only logged, and the spinner is still
							// hidden by the call below.
							DLog.e("jiran e", e.toString());
						}
						// Runs on every path through onSuccess, so the spinner is hidden even when
						// a branch above already did so.
						dismissProgress();
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error) {
						// Network failures only hide the spinner; the user gets no message.
						dismissProgress();
						super.onFailure(error);
					}
				});

		return true;
	}

	/**
	 * Sends the same request and applies the same reply checks as requestDownload. A successful
	 * fetch instead opens a FolderSelectDialog on currentNode, holding just the fetched copy.
	 * Returns true before the reply arrives.
	 */
	public boolean requestCopyMove(final MyListItem item, final int openType) {

		showProgress();

		String encodedId = null;
		try {
			encodedId = URLEncoder.encode(item.getId(), "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		HttpUtils.getClient().get(
				ServerConn.URL + ServerConn.desktopDownUrl + "?reqtype=2"
						+ "&socketid=" + DesktopInfo.DESKTOP_ITEM.getSocketId()
						+ "&path=" + encodedId, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						DLog.e("jiran 데탑 다운", result.toString());
						try {
							boolean success = result.getBoolean("success");
							if (success) {

								JSONObject jsonContent = result.getJSONObject("content");
								boolean down = jsonContent.getBoolean("success");
								if (down) {

									newItem.setType(1);
									newItem.setCurrentNode(item.getCurrentNode());
									newItem.setId(jsonContent.getString("id"));
									newItem.setName(item.getName());
									newItem.setDate(item.getDate());
									newItem.setCreator(item.getCreator());
									newItem.setExtension(item.getExtension());
									newItem.setThumbnail(item.getThumbnail());
									newItem.setSizeDP(item.getSizeDP());
									newItem.setLink(item.getLink());
									newItem.setSize(item.getSize());

									dismissProgress();

									//임시 파일 이동
									ArrayList<MyListItem> items = new ArrayList<MyListItem>();
									items.add(newItem);
									new FolderSelectDialog(mActivity, items, currentNode, true).show();

								} else {

									dismissProgress();

									String resultMsg = JSONData.getString(jsonContent, "all");
									if (resultMsg.length() > 0) {
										Toast.makeText(mActivity,
												resultMsg, Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(
												mActivity,
												mActivity
														.getResources()
														.getString(
																R.string.err_unknown),
												Toast.LENGTH_SHORT).show();
									}
								}
							} else {

								dismissProgress();
								if (!result.isNull("result_code")
										&& JSONData
												.getString(result, "result_code").equals("01")) {
									AppUtils.logout(mActivity, result.getString("all"));

								} else {
									Toast.makeText(mActivity,
											JSONData.getString(result, "all"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							DLog.e("jiran e", e.toString());
						}
						dismissProgress();
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error) {
						dismissProgress();
						super.onFailure(error);
					}
				});

		return true;
	}

	public void copyMoveFile(MyListItem item) {

	}

	/**
	 * Builds the action menu for a fetched file: send to box, other app and mail, plus print only
	 * when AppUtils.isPrint accepts the extension and LoginUser.isPRINT is set.
	 */
	public void forwardFile(MyListItem item) {

		List<String> items = new ArrayList<String>();

		items.add(mActivity.getResources().getString(R.string.send_tobox));
		items.add(mActivity.getResources().getString(R.string.otherapp));
		items.add(mActivity.getResources().getString(R.string.send_mail));
		if(AppUtils.isPrint(item.getExtension())&& LoginUser.isPRINT){
			items.add(mActivity.getResources().getString(R.string.print));
		}

		// The menu has three or four entries, so which is 0 to 2, or 3 only when print was added.
		CharSequence[] cs = items.toArray(new String[items.size()]);

		final MyListItem it = item;
		final DownloadProgress dlPro = new DownloadProgress(mActivity);

		new AlertDialog.Builder(mActivity)
				.setTitle(item.getName())
				.setItems(cs, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 picks a destination folder starting from
						// LoginUser.AUTO_UPLOAD_NODE; 1 and 2 hand the file to DownloadProgress
						// with modes 1 and 2; any other index can only be the print entry and
						// opens PrintActivity.
						if (which == 0) {
							ArrayList<MyListItem> items = new ArrayList<MyListItem>();
							items.add(it);
							new FolderSelectDialog(mActivity, items,
									LoginUser.AUTO_UPLOAD_NODE, true).show();
						} else if (which == 1) {

							dlPro.toSendFile(it, 1);
						} else if(which == 2){
							dlPro.toSendFile(it, 2);
						}else {
							Intent i = new Intent(mActivity, PrintActivity.class);
							i.putExtra("printitem", it);
							mActivity.startActivity(i);		
						}
					}
				}).show();

	}

	/**
	 * Posts the node and file ids as comma-joined form fields to deleteUrl followed by the
	 * currentNode argument, which here shadows the field. Returns true before any reply. On
	 * success the activity is cast to MainActivity, so this must only be called from that
	 * activity.
	 */
	public boolean requestDelete(String currentNode,
			ArrayList<String> node, ArrayList<String> fids) {

		RequestParams params = new RequestParams();

		// Joins with commas and no trailing separator: [a, b, c] becomes "a,b,c", and an empty
		// list gives an empty string.
		String nodesParam = "";
		if (node.size() != 0) {
			for (int i = 0; i < node.size() - 1; i++) {
				nodesParam += node.get(i);
				nodesParam += ",";
			}
			nodesParam = nodesParam + node.get(node.size() - 1);

		}
		String fidsParam = "";
		if (fids.size() != 0) {
			for (int i = 0; i < fids.size() - 1; i++) {
				fidsParam += fids.get(i);
				fidsParam += ",";
			}
			fidsParam = fidsParam + fids.get(fids.size() - 1);
		}
		params.put("nodes", nodesParam);
		params.put("fids", fidsParam);

		HttpUtils.getClient().post(
				ServerConn.URL + ServerConn.deleteUrl + currentNode, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							boolean success = result.getBoolean("success");
							if (success) {

								((MainActivity) mActivity).folderRefresh();

								Toast.makeText(
										mActivity,
										mActivity
												.getResources()
												.getString(
														R.string.delete_complete),
										Toast.LENGTH_SHORT).show();
							} else {

								// JSONObject.getString throws if 'all' is missing, which lands in
								// the catch with no toast; an empty message falls back to
								// delete_failed.
								String resultMsg = result.getString("all");

								if (resultMsg == null || resultMsg.length() == 0) {
									resultMsg = mActivity.getResources().getString(
											R.string.delete_failed);
								}
								Toast.makeText(mActivity,resultMsg , Toast.LENGTH_SHORT).show();

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error) {
						// Failures show nothing to the user.
						super.onFailure(error);
					}
				});

		return true;
	}

	/**
	 * Caches a row's child views and is attached to the row as its tag.
	 */
	private class ViewHolder {
		LinearLayout layout;
		TextView filename, filesize, filedate, fileext;
		ImageView fileimage;
		RelativeLayout layoutForward,layoutLink,layoutCopyMove;
		Button expBtn;
	}

	/**
	 * Maps an extension to a drawable, ignoring case. Anything longer than four characters except
	 * "folder" gets file_s_long, so "jpeg" (four) shows the image icon while "xhtml" (five) never
	 * reaches the table. Unmatched short extensions get file_s_etc, and a null ext throws.
	 */
	public int getExtensionIcon(String ext) {
		if (ext.equalsIgnoreCase("folder") || ext.length() <= 4) {

			if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
				return R.drawable.file_s_doc;
			} else if (ext.equalsIgnoreCase("hwp")) {
				return R.drawable.hwp;
			} else if (ext.equalsIgnoreCase("zip")) {
				return R.drawable.zip_new;
			} else if (ext.equalsIgnoreCase("pdf")) {
				return R.drawable.file_s_pdf;
			} else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
				return R.drawable.file_s_ppt;
			} else if (ext.equalsIgnoreCase("txt")) {
				return R.drawable.file_s_txt;
			} else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
				return R.drawable.file_s_xls;
			} else if (ext.equalsIgnoreCase("folder")) {
				return R.drawable.icon_folder;
			} else if (ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("asf")
					|| ext.equalsIgnoreCase("mpg") || ext.equalsIgnoreCase("mpeg")
					|| ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("mov")
					|| ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("mkv")
					|| ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp")) {
				return R.drawable.file_s_movie;
			} else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("m4a")
					|| ext.equalsIgnoreCase("flac") || ext.equalsIgnoreCase("wma")
					|| ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("wav")) {
				return R.drawable.file_s_music;
			} else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
					|| ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp")
					|| ext.equalsIgnoreCase("gif")) {
				return R.drawable.file_s_image;
			} else {
				return R.drawable.file_s_etc;
			}
		} else {
			return R.drawable.file_s_long;
		}
	}

	/**
	 * Sets the global loading flag and animates ivRefresh; the 1000 ms set here overrides the
	 * duration in the animation resource.
	 */
	public void showProgress() {
		CommonInfo.NOW_LOADING = true;
		ivRefresh.setVisibility(View.VISIBLE);
		Animation refreshImgAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.refresh_progress_anim);
		refreshImgAnim.setDuration(1000);
		ivRefresh.startAnimation(refreshImgAnim);

	}

	/**
	 * Reverses showProgress; INVISIBLE keeps the spinner's layout space.
	 */
	public void dismissProgress() {
		CommonInfo.NOW_LOADING = false;
		ivRefresh.clearAnimation();
		ivRefresh.setVisibility(View.INVISIBLE);
	}
}

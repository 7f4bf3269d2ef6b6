/*
 * Lists storage files and folders as rows and turns row taps into server requests. getView binds
 * each MyListItem through a cached ViewHolder and wires the forward, link and copy/move areas.
 * Those handlers call requestDownload or requestCopyMove, which send a GET to the storage download
 * endpoint; on success they copy the tapped item into the shared newItem, using the id the server
 * returned. That item then goes to LinkActivity, the forwardFile chooser or a FolderSelectDialog.
 * Both request methods start with showProgress, which spins ivRefresh and sets
 * CommonInfo.NOW_LOADING, and their response handlers clear both through dismissProgress.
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

public class StorageAdapter extends BaseAdapter {
	/**
	 * Rows shown by the list; the positions passed to getItem, getItemSelected and getView index
	 * straight into it.
	 */
	ArrayList<MyListItem> items;
	Activity mActivity;
	/**
	 * One scratch item reused by every successful download or copy/move response; each response
	 * overwrites its fields before handing it on.
	 */
	MyListItem newItem = new MyListItem();
	public ArrayList<Bitmap> iconsSmall;
	public String tempNode;
	/**
	 * Folder node handed to every FolderSelectDialog this adapter opens.
	 */
	String currentNode;
	/**
	 * Spinner that showProgress shows and rotates and dismissProgress stops and hides.
	 */
	ImageView ivRefresh;

	public StorageAdapter(Activity activity, ArrayList<MyListItem> items,
			String currentNode, ImageView ivRefresh) {
		this.mActivity = activity;
		this.items = items;
		this.currentNode = currentNode;
		this.ivRefresh = ivRefresh;
	}

	/**
	 * Caches a row's child views on the row itself through setTag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		LinearLayout layout;
		TextView filename;
		TextView filedate;
		TextView filesize;
		ImageView fileimage;
		TextView fileext;
		Button expBtn;
		RelativeLayout layoutForward;
		RelativeLayout layoutCopyMove;
		RelativeLayout layoutLink;
	}

	@Override
	public int getCount() {
		// 아이템 수를 반환
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		// 아이템을 반환
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// 아이템 position 값을 반환
		return pos;
	}

	/**
	 * Reads the selection flag kept on the item; getView uses the same flag to tint the row.
	 */
	public boolean getItemSelected(int position) {
		// 아이템 선택 여부를 반환
		MyListItem item = items.get(position);

		return item.getSelected();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final MyListItem item = (MyListItem) getItem(pos);

		// A recycled row already carries the ViewHolder set in the inflate branch below; the cast
		// relies on every row coming from that branch.
		if (convertView != null) {
			// 재사용되는 뷰는 저장된 holder를 사용
			holder = (ViewHolder) convertView.getTag();
		} else {
			LayoutInflater linf = LayoutInflater.from(mActivity);
			convertView = linf.inflate(R.layout.list_desktop_folder, parent,
					false);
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
			convertView.setTag(holder);
		}

		// This setting only stands for rows whose type is neither 0 nor 1, since both type
		// branches below set the link area again.
		if (LoginUser.FILE_LINK) {
			holder.layoutLink.setVisibility(View.VISIBLE);
		} else {
			holder.layoutLink.setVisibility(View.GONE);

		}

		if (item.getType() == 0) {
			// type이 0번이면 folder
			holder.layoutForward.setVisibility(View.GONE);
			holder.layoutLink.setVisibility(View.GONE);
			holder.expBtn.setVisibility(View.GONE);
			holder.filename.setText(item.getName());
			// Drops the last three characters of the date text, e.g. a value ending "12:34:56"
			// shows as "12:34"; a date shorter than three characters would throw.
			holder.filedate.setText(item.getDate().substring(0, item.getDate().length() - 3));
			holder.filesize.setText("");
			holder.fileext.setText("");

			// getExtensionIcon maps the extension "folder" to the folder icon; any other extension
			// gets a file icon here too.
			holder.fileimage.setImageResource(getExtensionIcon(item.getExtension()));

			holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.layoutCopyMove.setOnClickListener(null);

		} else if (item.getType() == 1) {
			// type이 1번이면 file
			holder.layoutForward.setVisibility(View.VISIBLE);
			holder.layoutLink.setVisibility(View.VISIBLE);
			holder.expBtn.setVisibility(View.VISIBLE);
			holder.filename.setText(item.getName());
			holder.filedate.setText(item.getDate().substring(0, item.getDate().length() - 3));
			// Files show the preformatted size text, while the size checks below read the raw
			// size.
			holder.filesize.setText(item.getSizeDP());
			holder.fileimage.setImageResource(getExtensionIcon(item.getExtension()));
			holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.fileext.setText("");
			// Set only on file rows; folder rows clear the one a recycled file row left.
			holder.layoutCopyMove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 파일 복사 이동
					requestCopyMove(item, 1);
				}
			});
		}

		// Set on every bind because a recycled row keeps the previous item's background.
		if (item.getSelected()) {
			// 선택된 경우 회색
			holder.layout.setBackgroundColor(0xffD4D4D4);
		} else {
			// 선택안된경우
			holder.layout.setBackgroundColor(Color.TRANSPARENT);
		}

		// Attached on every row, folders included, but folder rows hide this area. Sizes above
		// 20,000,000 stop with a toast; otherwise requestDownload with openType 1 ends in the
		// forwardFile chooser.
		holder.layoutForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 다운로드후 intent 보내기
				if (Long.valueOf(item.getSize()) > 20000000) {
					Toast.makeText(
							mActivity,
							mActivity.getResources().getString(
									R.string.err_20_storage),
							Toast.LENGTH_SHORT).show();
				} else {
					requestDownload(item, 1);
				}
			}
		});
		
		// Needs LoginUser.LINK: with it, the same size limit applies and openType 0 ends in
		// LinkActivity; without it, a dialog shows the link_right message.
		holder.layoutLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//다운로드 후 업로드 링크
				if(LoginUser.LINK) {
					if (Long.valueOf(item.getSize()) > 20000000) {
						Toast.makeText(
								mActivity,
								mActivity.getResources().getString(
										R.string.err_20_storage),
								Toast.LENGTH_SHORT).show();
					} else {
						requestDownload(item, 0);
					}
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
					alert.setMessage(mActivity.getResources().getString(
							R.string.link_right));
	
					alert.setPositiveButton(
							mActivity.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
	
								// The empty handler means OK only closes the dialog.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
	
								}
							});
					alert.show();
				}
			}
		});

		return convertView;
	}

	/**
	 * Returns true as soon as the request is queued; the outcome arrives later in the handler.
	 * openType 0 opens LinkActivity with the prepared item, and any other value opens forwardFile.
	 */
	public boolean requestDownload(final MyListItem item, final int openType) {
		showProgress();
		final String url;
		String fidEn = null;

		try {
			// The item id goes into the query string, so it is URL-encoded as UTF-8.
			fidEn = URLEncoder.encode(item.getId(), "utf-8");
		} catch (UnsupportedEncodingException e1) {

		}

		// requestCopyMove builds this same URL; only the step after success differs.
		url = ServerConn.URL + ServerConn.storageDownUrl + "?reqtype=2&path="
				+ fidEn;

		DLog.e("jiran url", url);

		HttpUtils.getClient().get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				JSONObject result;

				DLog.e("jiran 데탑 다운", object.toString());
				try {
					// Two success flags are checked: the outer one for the call and the one inside
					// "content" for the prepared file, whose returned id replaces the item's own
					// id in newItem.
					if (object.getBoolean("success")) {
						result = object.getJSONObject("content");
						if (result.getBoolean("success")) {
							newItem.setType(1);
							newItem.setCurrentNode(item.getCurrentNode());
							newItem.setId(result.getString("id"));
							newItem.setPath(item.getPath());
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
								Intent intent = new Intent(mActivity,
										LinkActivity.class);
								intent.putExtra("view", "desktop");
								intent.putExtra("linkitem", newItem);
								intent.putExtra("edit", false);
								mActivity.startActivity(intent);
							} else {
								forwardFile(newItem);
							}
						} else {
							dismissProgress();
							// The message is read as text and checked for length, falling back to
							// err_unknown when it comes back empty.
							String errMsg = JSONData.getString(result, "all");
							
							if(errMsg.length() > 0) {
								Toast.makeText(mActivity, errMsg, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_unknown),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						dismissProgress();
						// A result_code of "01" logs the user out with the server's "all" message;
						// any other failure just shows that message as a toast.
						if (!object.isNull("result_code")
								&& JSONData.getString(object, "result_code")
										.equals("01")) {
							AppUtils.logout(mActivity,
									object.getString("all"));
						} else {
							Toast.makeText(mActivity,
									JSONData.getString(object, "all"),
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					// Any parsing error is only logged; the dismissProgress after the try still
					// runs, so the spinner stops either way.
					DLog.e("jiran e", e.toString());
				}
				dismissProgress();
				super.onSuccess(object);
			}

			@Override
			public void onFailure(Throwable error) {
				// Network failures stop the spinner too, with no message to the user.
				dismissProgress();
				DLog.e("jiran Throwable", error.toString());
				super.onFailure(error);
			}
		});
		return true;
	}

	/**
	 * Fetches the same prepared file as requestDownload, then opens a FolderSelectDialog to pick
	 * the copy or move target, with its last flag false where forwardFile's send-to-box option
	 * passes true. Returns true once the request is queued.
	 */
	public boolean requestCopyMove(final MyListItem item, int requestType) {
		showProgress();
		final String url;
		String fidEn = null;

		try {
			fidEn = URLEncoder.encode(item.getId(), "utf-8");
		} catch (UnsupportedEncodingException e1) {

		}
		
		url = ServerConn.URL + ServerConn.storageDownUrl + "?reqtype=2&path="
				+ fidEn;

		DLog.e("jiran url", url);

		HttpUtils.getClient().get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				JSONObject result;

				DLog.e("jiran 데탑 다운", object.toString());
				try {
					if (object.getBoolean("success")) {
						result = object.getJSONObject("content");
						if (result.getBoolean("success")) {
							newItem.setType(1);
							newItem.setCurrentNode(item.getCurrentNode());
							newItem.setId(result.getString("id"));
							newItem.setName(item.getName());
							newItem.setDate(item.getDate());
							newItem.setCreator(item.getCreator());
							newItem.setExtension(item.getExtension());
							newItem.setThumbnail(item.getThumbnail());
							newItem.setSizeDP(item.getSizeDP());
							newItem.setLink(item.getLink());
							newItem.setSize(item.getSize());
							// The spinner stops before the dialog opens.
							dismissProgress();
							ArrayList<MyListItem> selectItem = new ArrayList<MyListItem>();
							selectItem.add(newItem);
							FolderSelectDialog d = new FolderSelectDialog(mActivity,
									selectItem, currentNode, false);
							d.show();
						} else {					
							dismissProgress();
							if (!object.isNull("result_code")
									&& JSONData.getString(object, "result_code")
											.equals("01")) {
								AppUtils.logout(mActivity,
										object.getString("all"));
							} else {
								Toast.makeText(mActivity,
										JSONData.getString(object, "all"),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						dismissProgress();
						String errMsg = JSONData.getString(object, "all");
						
						if(errMsg.length() > 0) {
							Toast.makeText(mActivity, errMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_unknown),
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					DLog.e("jiran e", e.toString());
				}
				dismissProgress();
				super.onSuccess(object);
			}

			@Override
			public void onFailure(Throwable error) {
				dismissProgress();
				DLog.e("jiran Throwable", error.toString());
				super.onFailure(error);
			}
		});
		return true;
	}

	/**
	 * Shows a chooser titled with the file name, offering send to box, other app and mail, plus
	 * print when the extension is printable and LoginUser.isPRINT is set.
	 */
	public void forwardFile(final MyListItem item) {
		final DownloadProgress downProg;
		List<String> forwardType = new ArrayList<String>();

		forwardType.add(mActivity.getResources().getString(R.string.send_tobox));
		forwardType.add(mActivity.getResources().getString(R.string.otherapp));
		forwardType.add(mActivity.getResources().getString(R.string.send_mail));

		if (AppUtils.isPrint(item.getExtension()) && LoginUser.isPRINT){
			forwardType.add(mActivity.getResources().getString(R.string.print));
		}

		// toArray needs a typed String array sized to the list so it can serve as a
		// CharSequence[].
		final CharSequence forward[] = forwardType
				.toArray(new String[forwardType.size()]);

		downProg = new DownloadProgress(mActivity);
		new AlertDialog.Builder(mActivity)
				.setTitle(item.getName())
				.setItems(forward, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the order the options were added, so any index past 2 can
						// only be the print option, which exists only when it was added above.
						if(which == 0) {
							ArrayList<MyListItem> selectItem = new ArrayList<MyListItem>();
							selectItem.add(item);
							FolderSelectDialog d = new FolderSelectDialog(mActivity,
									selectItem, currentNode,true);
							d.show();
						} else if(which == 1) {
							// toSendFile gets 1 for the other-app option and 2 for mail.
							downProg.toSendFile(item, 1);
						} else if(which == 2) {
							downProg.toSendFile(item, 2);
						} else {
							Intent printIntent = new Intent(mActivity, PrintActivity.class);
							printIntent.putExtra("printitem", item);
							mActivity.startActivity(printIntent);
						}
					}

				}).show();
	}

	public void copyMoveFile(MyListItem item) {
	}

	/**
	 * Posts the comma-joined file ids and node ids as "fids" and "nodes" to the delete URL with
	 * deletePath appended. On success it casts mActivity to MainActivity to refresh the folder, so
	 * deletes need this adapter to live in MainActivity.
	 */
	public boolean requestDelete(final String deletePath,
			ArrayList<String> deletedFid, ArrayList<String> deletedNode) {
		RequestParams params = new RequestParams();
		String fids = "";
		String nodes = "";

		// Joins with commas and no trailing comma, e.g. ["a","b","c"] becomes "a,b,c"; an empty
		// list leaves "".
		if (deletedFid.size() != 0) {
			for (int i = 0; i < deletedFid.size() - 1; i++) {
				fids += deletedFid.get(i);
				fids += ",";
			}
			fids += deletedFid.get(deletedFid.size() - 1);
		}

		if (deletedNode.size() != 0) {
			for (int i = 0; i < deletedNode.size() - 1; i++) {
				nodes += deletedNode.get(i);
				nodes += ",";
			}
			nodes += deletedNode.get(deletedNode.size() - 1);
		}

		params.put("nodes", nodes);
		params.put("fids", fids);

		HttpUtils.getClient().post(ServerConn.URL + ServerConn.deleteUrl + deletePath,
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject object) {
						try {
							if (object.getBoolean("success")) {

								((MainActivity) mActivity).folderRefresh();

								Toast.makeText(
										mActivity,
										mActivity.getResources().getString(
												R.string.delete_complete),
										Toast.LENGTH_SHORT).show();

							} else {
								// getString throws when "all" is absent, which ends in the catch
								// below with no toast; an empty message falls back to
								// delete_failed.
								String message = object.getString("all");
								if (message == null || message.length() == 0) {
									message = mActivity.getResources()
											.getString(R.string.delete_failed);
								}
								Toast.makeText(mActivity, message,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						super.onSuccess(object);
					}

					@Override
					public void onFailure(Throwable error) {
						// Network failures go only to the base handler, with no message to the
						// user.
						super.onFailure(error);
					}
				});
		return true;
	}

	/**
	 * Matches case-insensitively and in order, so the length test comes first: any extension over
	 * four characters other than "folder" gets the long icon. For example, "backup" gives
	 * file_s_long, while "docx" still reaches the doc icon. "folder" is excluded there because its
	 * six letters would otherwise stop it before the folder check. Unlisted extensions fall to
	 * file_s_etc.
	 */
	public int getExtensionIcon(String ext) {
		if (!ext.equalsIgnoreCase("folder") && ext.length() > 4) {
			// 확장자가 긴 파일
			return R.drawable.file_s_long;
		} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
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
		} else if (// 영상파일
		ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("asf")
				|| ext.equalsIgnoreCase("mpg") || ext.equalsIgnoreCase("mpeg")
				|| ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("mov")
				|| ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("mkv")
				|| ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp")) {
			return R.drawable.file_s_movie;
		} else if (// 음악파일
		ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("m4a")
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
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void showProgress() {
		CommonInfo.NOW_LOADING = true;
		ivRefresh.setVisibility(View.VISIBLE);
		Animation rotation = AnimationUtils.loadAnimation(mActivity,
				R.anim.refresh_progress_anim);
		// Sets the rotation to 1000 ms regardless of the duration in the animation resource.
		rotation.setDuration(1000);
		ivRefresh.startAnimation(rotation);
	}

	public void dismissProgress() {
		// Undoes showProgress by clearing the shared loading flag, stopping the rotation and
		// hiding the spinner; calling it again only repeats the same settings.
		CommonInfo.NOW_LOADING = false;
		ivRefresh.clearAnimation();
		ivRefresh.setVisibility(View.INVISIBLE);
	}
}

/*
 * Supplies list_search rows for search results, each built from a MyListItem and drawn in one of
 * two ways chosen by the item's type. Type 0 items show a name, a trimmed date and an icon from
 * this class's getExtensionIcon. Type 1 items add a size and show either a thumbnail fetched
 * through ThumbLoader for image extensions or an icon from AppUtils. forwardFile is separate from
 * row binding: it opens a two-choice dialog and hands the picked item to DownloadProgress. Rows
 * are reused through a ViewHolder stored in each row's tag.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.data.MyListItem;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

	Activity mActivity;
	ThumbLoader mThumbLoader;

	ArrayList<MyListItem> items;
	public ArrayList<Bitmap> iconsSmall;
	public String tempNode;

	public SearchAdapter(Activity activity, ArrayList<MyListItem> items) {
		this.mActivity = activity;
		// One ThumbLoader is created per adapter and shared by every row that shows an image
		// thumbnail.
		mThumbLoader = new ThumbLoader(mActivity);
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Reads the selected flag straight from the item, so it reflects whatever the item currently
	 * holds, not any state kept in the adapter.
	 */
	public boolean getItemSelected(int position) {
		return items.get(position).getSelected();
	}

	/**
	 * Binds the item at position into a new or recycled row. Only types 0 and 1 write to the
	 * views, so an item of any other type leaves a recycled row showing the values of the item it
	 * last held.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		MyListItem listData = (MyListItem) getItem(position);

		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_search, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			viewHolder.filename = (TextView) convertView.findViewById(R.id.filename);
			viewHolder.filedate = (TextView) convertView.findViewById(R.id.filedate);
			viewHolder.filesize = (TextView) convertView.findViewById(R.id.filesize);
			viewHolder.fileimage = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.fileext = (TextView) convertView.findViewById(R.id.icon_text);

			convertView.setTag(viewHolder);
		}

		// Type 0 rows blank the size and use this class's icon table, scaled with FIT_CENTER.
		if (listData.getType() == 0) {
			viewHolder.filename.setText(listData.getName());
			// Cuts the final three characters from the date, as in the type 1 branch; a date
			// shorter than three characters throws StringIndexOutOfBoundsException.
			viewHolder.filedate.setText(listData.getDate().substring(0, listData.getDate().length() - 3));
			viewHolder.filesize.setText("");
			viewHolder.fileext.setText("");

			viewHolder.fileimage.setImageResource(getExtensionIcon(listData.getExtension()));
			viewHolder.fileimage.setScaleType(ScaleType.FIT_CENTER);
		} else if (listData.getType() == 1) {
			viewHolder.filename.setText(listData.getName());
			viewHolder.filedate.setText(listData.getDate().substring(0, listData.getDate().length() - 3));
			viewHolder.filesize.setText(listData.getSizeDP());

			// Image extensions get a thumbnail loaded from the URL AppUtils builds from the item
			// id. All other extensions get an icon from AppUtils.getExtensionIcon, not from the
			// method in this class.
			if (AppUtils.isImage(listData.getExtension())) {
				mThumbLoader.displayImage(mActivity, AppUtils.getThumbnailUrl(listData.getId()), "0", viewHolder.fileimage, true, false);
			} else {
				viewHolder.fileimage.setImageResource(AppUtils.getExtensionIcon(listData.getExtension()));
			}

			// CENTER_CROP is set on every type 1 bind, whether a thumbnail or an icon was chosen,
			// which undoes the FIT_CENTER a recycled type 0 row may carry.
			viewHolder.fileimage.setScaleType(ScaleType.CENTER_CROP);
			viewHolder.fileext.setText("");
		}

		return convertView;
	}

	private class ViewHolder {
		LinearLayout layout;
		TextView filename;
		TextView filedate;
		TextView filesize;
		ImageView fileimage;
		TextView fileext;
	}

	/**
	 * Shows a dialog titled with the item's name that offers two actions, built from the otherapp
	 * and send_mail string resources in that order. A tap on the first entry calls toSendFile with
	 * 1, and any other entry calls it with 2.
	 */
	public void forwardFile(final MyListItem item) {
		final List<String> listItems = new ArrayList<String>();

		listItems.add(mActivity.getResources().getString(R.string.otherapp));
		listItems.add(mActivity.getResources().getString(R.string.send_mail));

		// This local array shadows the adapter's items field, so the dialog lists these two action
		// labels, not the search results.
		final CharSequence[] items = listItems.toArray(new String[listItems.size()]);

		// The DownloadProgress is created when the dialog opens, not when an entry is tapped, so
		// the click listener reuses it.
		final DownloadProgress downloadProgress = new DownloadProgress(mActivity);

		// 리스트 생성 및 다이얼로그 생성
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(item.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					downloadProgress.toSendFile(item, 1);
				} else {
					downloadProgress.toSendFile(item, 2);
				}
			}
		});
		builder.show();
	}

	/**
	 * Mirrors RecentDesktopAdapter.getExtensionIcon. Non-folder extensions longer than four
	 * characters get file_s_long before any other comparison. Comparisons ignore case, and
	 * unmatched values get file_s_etc.
	 */
	public int getExtensionIcon(String ext) {
		int result = 0;
		if (!ext.equalsIgnoreCase("folder") && ext.length() > 4) {
			result = R.drawable.file_s_long;
		} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
			result = R.drawable.file_s_doc;
		} else if (ext.equalsIgnoreCase("hwp")) {
			result = R.drawable.hwp;
		} else if (ext.equalsIgnoreCase("zip")) {
			result = R.drawable.zip_new;
		} else if (ext.equalsIgnoreCase("pdf")) {
			result = R.drawable.file_s_pdf;
		} else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
			result = R.drawable.file_s_ppt;
		} else if (ext.equalsIgnoreCase("txt")) {
			result = R.drawable.file_s_txt;
		} else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
			result = R.drawable.file_s_xls;
		} else if (ext.equalsIgnoreCase("folder")) {
			result = R.drawable.icon_folder;
		} else if (ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("asf") || ext.equalsIgnoreCase("mpg") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("mov")
				|| ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp")) {
			result = R.drawable.file_s_movie;
		} else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("flac") || ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("wav")) {
			result = R.drawable.file_s_music;
		} else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("gif")) {
			result = R.drawable.file_s_image;
		} else {
			result = R.drawable.file_s_etc;
		}
		return result;
	}

}

/*
 * Supplies the grid cells for a list of UploadItem objects. getView inflates a cell or reuses one
 * through its ViewHolder, then loads the picture with Picasso from the readable thumbnail file or
 * from the media-store id. It sets the check mark from the item's selected flag. The adapter keeps
 * the caller's list, so changes to it show once the adapter is notified.
 */
package com.pelvomex.officebox.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.UploadItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * The cells of the upload screen's gallery grid: each device image with a check mark that shows
 * whether it is selected for upload.
 */
public class UploadImageAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater mInflater;
	ArrayList<UploadItem> list;

	public UploadImageAdapter(Context context, ArrayList<UploadItem> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new cells are inflated; a reused cell brings its ViewHolder in its tag, which saves
		// the lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_upload_image, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_upload_image);
			holder.check = (ImageView) convertView.findViewById(R.id.iv_upload_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UploadItem item = list.get(position);

		// The file path is used when it can be read, otherwise the media store entry by id.
		Uri uri = null;
		if (item.getThumbnailPath() != null && new File(item.getThumbnailPath()).canRead()) {
			uri = Uri.fromFile(new File(item.getThumbnailPath()));
		} else if (item.getId() != null) {
			// A non-numeric id leaves no uri, so the placeholder icon is set directly.
			try {
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						Long.parseLong(item.getId()));
			} catch (NumberFormatException e) {
				uri = null;
			}
		}
		if (uri != null) {
			// fit() sizes the picture to the cell, and the same icon serves as placeholder and
			// error image.
			Picasso.with(mContext).load(uri).placeholder(R.drawable.file_s_image)
					.error(R.drawable.file_s_image).fit().centerCrop().into(holder.image);
		} else {
			holder.image.setImageResource(R.drawable.file_s_image);
		}

		// A null selected flag counts as not selected.
		boolean selected = item.getSelected() != null && item.getSelected();
		holder.check.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		ImageView check;
	}
}

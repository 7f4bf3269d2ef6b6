/*
 * Binds a list of comments, each row showing a profile picture, user name, date, an optional file
 * name and the comment text. Picasso loads profile pictures from their URLs.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.CommentItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProjectMessageAdapter extends BaseAdapter {

	Activity mActivity;
	ArrayList<CommentItem> items;
	
	public ProjectMessageAdapter(Activity activity, ArrayList<CommentItem> data) {
		mActivity = activity;
		items = data;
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
	public View getView(final int position, View view, ViewGroup parent) {
		final CommentItem item = (CommentItem) getItem(position);
		ViewHolder holder;
		// A recycled row's holder comes from its tag; for a new row, the tag is attached only at
		// the end of getView, after binding.
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			view = inflater.inflate(R.layout.list_comment, parent, false);
			
			holder = new ViewHolder();
			holder.iv = (ImageView) view.findViewById(R.id.iv);
			holder.name = (TextView) view.findViewById(R.id.txt_name);
			holder.date = (TextView) view.findViewById(R.id.txt_date);
			holder.file = (TextView) view.findViewById(R.id.txt_file);
			holder.comment = (TextView) view.findViewById(R.id.txt_comment);
		}

		// The file name line is hidden when the comment has no file name, and it is shown again
		// otherwise because the row may be recycled from one where it was hidden.
		if (item.getName().equals("")) {
			holder.file.setVisibility(View.GONE);
		} else {
			holder.file.setVisibility(View.VISIBLE);
		}
		
		// The profile image is requested only when a URL is present. Otherwise a recycled row's
		// pending load is cancelled and the default picture shown.
		if (!item.getProfile().equals("")) {
			Picasso.with(mActivity).load(item.getProfile()).into(holder.iv);
		} else {
			Picasso.with(mActivity).cancelRequest(holder.iv);
			holder.iv.setImageResource(R.drawable.profile_image);
		}
		holder.name.setText(item.getUserName());
		holder.date.setText(item.getRegdate());
		holder.file.setText(item.getName());
		holder.comment.setText(item.getComment());
		
		// Setting the tag on every bind is harmless for recycled rows and is what first attaches
		// the holder to a newly inflated one.
		view.setTag(holder);
		
		return view;
	}
	
	private class ViewHolder {
		ImageView iv;
		TextView name;
		TextView date;
		TextView file;
		TextView comment;
	}
}

/*
 * Binds a list of ProjectUserItem rows, each with an id, a name and three selectable cells, and
 * lets the user change each item's permission code in place. getView reads the item's permission
 * to highlight one cell. Tapping a cell writes a new code into that same item object and calls
 * notifyDataSetChanged, so the list redraws and the highlight moves. The adapter keeps the
 * caller's list by reference, so the caller sees the changed permissions directly.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.ProjectUserItem;

import java.util.ArrayList;

public class ProjectUserAdapter extends BaseAdapter {

	Activity mActivity;

	/**
	 * Held by reference: taps change permissions on these objects, not on copies.
	 */
	ArrayList<ProjectUserItem> items;

	public ProjectUserAdapter(Activity activity, ArrayList<ProjectUserItem> list) {
		mActivity = activity;
		items = list;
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
		// The position doubles as the id, so ids stay stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ProjectUserItem item = (ProjectUserItem) getItem(position);

		ViewHolder viewHolder = null;

		// A recycled row already carries its ViewHolder as its tag, so only a newly inflated row
		// pays for inflation and the findViewById lookups.
		if (convertView != null)
			viewHolder = (ViewHolder) convertView.getTag();
		else {
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.list_project_user, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView.findViewById(R.id.txt_id);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.txt_name);
			viewHolder.fileimage = (ImageView) convertView
					.findViewById(R.id.icon);

			viewHolder.layoutAll = (RelativeLayout) convertView
					.findViewById(R.id.layout_all);
			viewHolder.layoutWrite = (RelativeLayout) convertView
					.findViewById(R.id.layout_write);
			viewHolder.layoutExcept = (RelativeLayout) convertView
					.findViewById(R.id.layout_except);

			viewHolder.txtAll = (TextView) convertView.findViewById(R.id.txt_all);
			viewHolder.txtWrite = (TextView) convertView.findViewById(R.id.txt_write);
			viewHolder.txtExcept = (TextView) convertView.findViewById(R.id.txt_except);
		}

		viewHolder.id.setText(item.getId());
		viewHolder.name.setText(item.getName());

		// One of the three cells is highlighted: "C" selects the first, "R" the second, and any
		// other code, including "E", the third. getPermission must not return null here, or equals
		// throws.
		if(item.getPermission().equals("C")){
			viewHolder.layoutAll.setBackgroundResource(R.drawable.user_select_press);
			viewHolder.layoutWrite.setBackgroundResource(R.drawable.user_select_none);
			viewHolder.layoutExcept.setBackgroundResource(R.drawable.user_select_none);
			
			// The selected label gets opaque white text and the other two get the second color.
			viewHolder.txtAll.setTextColor(0xffffffff);
			viewHolder.txtWrite.setTextColor(0xff87caf5);
			viewHolder.txtExcept.setTextColor(0xff87caf5);
		} else if(item.getPermission().equals("R")){
			viewHolder.layoutAll.setBackgroundResource(R.drawable.user_select_none);
			viewHolder.layoutWrite.setBackgroundResource(R.drawable.user_select_press);
			viewHolder.layoutExcept.setBackgroundResource(R.drawable.user_select_none);

			viewHolder.txtAll.setTextColor(0xff87caf5);
			viewHolder.txtWrite.setTextColor(0xffffffff);
			viewHolder.txtExcept.setTextColor(0xff87caf5);
		} else{
			viewHolder.layoutAll.setBackgroundResource(R.drawable.user_select_none);
			viewHolder.layoutWrite.setBackgroundResource(R.drawable.user_select_none);
			viewHolder.layoutExcept.setBackgroundResource(R.drawable.user_select_press);

			viewHolder.txtAll.setTextColor(0xff87caf5);
			viewHolder.txtWrite.setTextColor(0xff87caf5);
			viewHolder.txtExcept.setTextColor(0xffffffff);
		}
		
		// Listeners are attached on every bind, not just at inflation, so a recycled row acts on
		// the item now at this position rather than the one it showed before.
		viewHolder.layoutAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setPermission("C");
				// Redrawing the visible rows runs the permission branch above again, which moves
				// the highlight.
				notifyDataSetChanged();
			}
		});

		viewHolder.layoutWrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setPermission("R");
				notifyDataSetChanged();
			}
		});

		viewHolder.layoutExcept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setPermission("E");
				notifyDataSetChanged();
			}
		});
		
		// Setting the tag here also covers a row that was just inflated, since that is when its
		// holder is first created.
		convertView.setTag(viewHolder);

		return convertView;
	}

	private class ViewHolder {
		TextView id;
		TextView name;

		ImageView fileimage;
		RelativeLayout layoutAll, layoutWrite, layoutExcept;
		TextView txtAll, txtWrite, txtExcept;
	}

}

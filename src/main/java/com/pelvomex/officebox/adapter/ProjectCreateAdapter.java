/*
 * Supplies rows for a list of project users, each showing the user's id, name and a permission
 * label. The adapter keeps a reference to the list it was given rather than a copy, so changes to
 * that list show once the adapter is told its data changed.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.ProjectUserItem;

import java.util.ArrayList;

public class ProjectCreateAdapter extends BaseAdapter {

	Activity mActivity;
	ArrayList<ProjectUserItem> items;
	
	public ProjectCreateAdapter(Activity activity, ArrayList<ProjectUserItem> data) {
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
	public View getView(int position, View view, ViewGroup parent) {
		final ProjectUserItem item = (ProjectUserItem) getItem(position);
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the three view lookups run
		// only once per inflated row.
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			view = inflater.inflate(R.layout.list_project_create, parent, false);
			holder = new ViewHolder();
			holder.id = (TextView) view.findViewById(R.id.txt_id);
			holder.name = (TextView) view.findViewById(R.id.txt_name);
			holder.status = (TextView) view.findViewById(R.id.txt_status);
			view.setTag(holder);
		}

		holder.id.setText(item.getId());
		holder.name.setText(item.getName());
		// Only the exact code "C" shows the all label; any other value, including "c", shows the
		// read label, and a null permission would throw here.
		holder.status.setText(item.getPermission().equals("C")?mActivity.getResources().getString(R.string.all):mActivity.getResources().getString(R.string.read));
		
		return view;
	}

	private class ViewHolder {
		TextView id;
		TextView name;
		TextView status;
	}
}

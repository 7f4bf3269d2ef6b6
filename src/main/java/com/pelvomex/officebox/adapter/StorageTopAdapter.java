/*
 * Shows each storage in StorageInfo.STORAGE_LIST as a row with its name and one fixed storage
 * icon. The adapter holds that shared list by reference and reads it on every count and bind.
 */
package com.pelvomex.officebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.StorageInfo;
import com.pelvomex.officebox.data.StorageItem;

import java.util.ArrayList;

public class StorageTopAdapter extends BaseAdapter {
	ArrayList<StorageItem> itemlists;
	LayoutInflater inflater;
	Context context;
	ImageView noimage;

	public StorageTopAdapter(Context context) {
		this.context = context;
		// Keeps a reference to the shared list rather than a copy, so changes to it show here once
		// the list view is refreshed.
		this.itemlists = StorageInfo.STORAGE_LIST;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return itemlists.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the item's string form rather than the StorageItem itself.
		return itemlists.get(position).toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Only new rows are inflated; recycled rows are filled again below, looking up their views
		// on each bind.
		if (v == null) {
			v = inflater.inflate(R.layout.list_desktop, parent, false);
		}

		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView txt = (TextView) v.findViewById(R.id.txt);
		
		txt.setText(itemlists.get(position).getName());

		img.setImageResource(R.drawable.icon_storage);

		return v;
	}
}

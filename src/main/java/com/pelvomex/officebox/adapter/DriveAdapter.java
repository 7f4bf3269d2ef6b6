/*
 * Lists the drive names of the current desktop, DesktopInfo.DESKTOP_ITEM, using the desktop row
 * layout; the entry named exactly "Desktop" gets its own icon, and every other drive gets the
 * generic drive icon.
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
import com.pelvomex.officebox.common.DesktopInfo;

import java.util.ArrayList;

public class DriveAdapter extends BaseAdapter {
	ArrayList<String> itemlists;
	Context context;
	LayoutInflater inflater;
	ImageView noimage;

	public DriveAdapter(Context context) {
		this.context = context;
		// Read once here, so DESKTOP_ITEM must already be set; reassigning it later does not
		// change this adapter's list.
		this.itemlists = DesktopInfo.DESKTOP_ITEM.getDriveList();
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return itemlists.size();
	}

	@Override
	public String getItem(int position) {

		return itemlists.get(position).toString();
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses convertView when available; the name text and icon are set again on every bind.
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.list_desktop, parent, false);
		} else
			view = convertView;
		ImageView imgIcon=(ImageView) view.findViewById(R.id.img);
		TextView txtSub=(TextView) view.findViewById(R.id.txt);
		txtSub.setText(itemlists.get(position).toString());
		if (itemlists.get(position).toString().equals("Desktop")) {
			imgIcon.setImageResource(R.drawable.icon_batang);
		} else {
			imgIcon.setImageResource(R.drawable.icon_drive);
		}
		return view;
	}


}

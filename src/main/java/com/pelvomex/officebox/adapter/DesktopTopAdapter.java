/*
 * Lists the desktops in DesktopInfo.DESKTOP_LIST, one row per DesktopItem showing its name. The
 * icon is chosen by exact name: Recent Box, Cool Box and Mail Box get their own icons, and any
 * other name gets the desktop icon.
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
import com.pelvomex.officebox.data.DesktopItem;

import java.util.ArrayList;

public class DesktopTopAdapter extends BaseAdapter {

	ArrayList<DesktopItem> itemlists;
	Context context;
	LayoutInflater inflater;
	ImageView noimage;

	public DesktopTopAdapter(Context context) {
		this.context = context;
		// The list reference is read once here; if DESKTOP_LIST is later reassigned, this adapter
		// keeps showing the earlier list.
		this.itemlists = DesktopInfo.DESKTOP_LIST;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return itemlists.size();
	}

	@Override
	public String getItem(int position) {

		// Returns the item's toString text, not the DesktopItem itself.
		return itemlists.get(position).toString();
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses convertView when given, but looks up its children on every call.
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.list_desktop, parent, false);
		} else
			view = convertView;
		ImageView imgIcon=(ImageView) view.findViewById(R.id.img);
		TextView txtSub=(TextView) view.findViewById(R.id.txt);
		txtSub.setText(itemlists.get(position).getName());
	
		// Names are compared case-sensitively, so "recent box" gets the default icon.
		if (itemlists.get(position).getName().equals("Recent Box")) {
			imgIcon.setImageResource(R.drawable.icon_recentbox);
		} else if (itemlists.get(position).getName()
				.equals("Cool Box")) {
			imgIcon.setImageResource(R.drawable.icon_coolbox);
		} else if (itemlists.get(position).getName()
				.equals("Mail Box")) {
			imgIcon.setImageResource(R.drawable.icon_mailbox);
		} else{
			imgIcon.setImageResource(R.drawable.icon_desktop);
		}
		return view;
	}

}

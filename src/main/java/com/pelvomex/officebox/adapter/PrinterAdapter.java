/*
 * Shows PrinterItem entries from list_printer with the printer name, the agent name, and an arrow
 * visible only on items whose select flag is set. It keeps no view holder, so each bind repeats
 * the three findViewById lookups on the reused or new row.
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
import com.pelvomex.officebox.data.PrinterItem;

import java.util.ArrayList;

public class PrinterAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<PrinterItem> itemlists;
	ImageView noimage;

	public PrinterAdapter(Context context, ArrayList<PrinterItem> itemlists) {
		this.context = context;
		this.itemlists = itemlists;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return itemlists.size();
	}

	/**
	 * Returns the item's toString text rather than the PrinterItem itself, so callers get a String
	 * from getItem.
	 */
	@Override
	public String getItem(int position) {
		return itemlists.get(position).toString();
	}

	


	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(R.layout.list_printer, parent, false);
		}
		
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView agent = (TextView) view.findViewById(R.id.agent);
		ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

		name.setText(itemlists.get(position).getPrinter());
		agent.setText(itemlists.get(position).getAgent());
		
		// Visibility is reset in both branches so a recycled row does not keep the arrow of
		// another printer.
		if(itemlists.get(position).getSelect())
			arrow.setVisibility(View.VISIBLE);
		else
			arrow.setVisibility(View.GONE);
		
		

		return view;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

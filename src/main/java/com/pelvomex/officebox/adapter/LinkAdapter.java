/*
 * Binds a list of LinkItem records to rows inflated from list_link. Each row shows the link's
 * address, expiry, password and download count, and rows whose item is marked selected are
 * highlighted. The adapter keeps the caller's list by reference, so edits to that list appear on
 * the next bind once the list view is told to refresh. Row views are recycled through a ViewHolder
 * stored as the view's tag. forwardFile is separate from binding: it opens a two-entry chooser and
 * hands the chosen MyListItem to a new DownloadProgress.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.data.LinkItem;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.server.ServerConn;

import java.util.ArrayList;
import java.util.List;

public class LinkAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied; getCount and getItem read it directly, so every position
	 * passed in must be below its current size.
	 */
	ArrayList<LinkItem> items;
	Activity mActivity;
	
	
	
	public LinkAdapter(Activity activity, ArrayList<LinkItem> items) {
		this.mActivity = activity;
		this.items = items;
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
	public int getViewTypeCount() {
	  return 2;
	}
	
	/**
	 * Reads the same selection flag that getView uses to pick the row background.
	 */
	public boolean getItemSelected(int index) {
		return items.get(index).getSelected();
	}
	
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LinkItem item = (LinkItem)getItem(position);

		ViewHolder holder;

		// A recycled row already carries its ViewHolder as tag, so the findViewById lookups run
		// only when a new row is inflated.
		if(convertView != null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_link, parent, false);
			holder = new ViewHolder();
			
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout_main);
			holder.url = (TextView)convertView.findViewById(R.id.txt_url);
			holder.date = (TextView)convertView.findViewById(R.id.txt_date);
			holder.pwd = (TextView)convertView.findViewById(R.id.txt_password);
			holder.download = (TextView)convertView.findViewById(R.id.txt_download);
			
			convertView.setTag(holder);
		}
		
		
		String expireDate = "";
		// An expiry buffer starting with "9999" is shown as the unlimited label. Otherwise the
		// first ten characters of the expiry date are shown, so "YYYY-MM-DD hh:mm:ss" displays as
		// "YYYY-MM-DD". Each substring throws if its string is shorter than the length taken.
		if(item.getExpbuf().substring(0, 4).equals("9999")){
			expireDate = mActivity.getResources().getString(R.string.nolimit);
		}else{
			expireDate = item.getExpdate().substring(0,10);
		}
		
		
		// The shown address is ServerConn.URL, a slash, then the item's hash key.
		holder.url.setText(ServerConn.URL + "/" + item.getHashKey());
		holder.date.setText(mActivity.getResources().getString(R.string.expiredate) + " : " + expireDate);
		holder.pwd.setText(mActivity.getResources().getString(R.string.password) + " : " + item.getPassword());
		// A limit equal to the string "0" is displayed as unlimited. For example, count 3 with
		// limit "0" shows "3/" plus the unlimited label, while limit "5" shows "3/5".
		if(item.getDownload_limit_count().equals("0")){
			holder.download.setText(mActivity.getResources().getString(R.string.downloadcount) + " : " + item.getDownload_count() + "/" + mActivity.getResources().getString(R.string.nolimit));
		}else{
			holder.download.setText(mActivity.getResources().getString(R.string.downloadcount)  + " : " + item.getDownload_count() + "/" + item.getDownload_limit_count());
		}
		
		// Both branches set a background, so a recycled row never keeps the highlight of the item
		// it showed before.
		if(item.getSelected())
			holder.layout.setBackgroundResource(R.drawable.list_select);
		else
			holder.layout.setBackgroundResource(R.drawable.list_selector_none);
		
		return convertView;
	}
	

	public String tempNode;
	
	
	
	private class ViewHolder{
		RelativeLayout layout;
		
		TextView url;
		TextView date;
		TextView pwd;
		TextView download;
	}
	
	
	

	
	
	public void forwardFile(MyListItem item) {
		final MyListItem itemIn = item;
		
		List<String> leftList = new ArrayList<String>();
		leftList.add(mActivity.getResources().getString(R.string.otherapp));
		leftList.add(mActivity.getResources().getString(R.string.send_mail));
		 
		final CharSequence[] menuItems = leftList.toArray(new String[leftList.size()]);

		final DownloadProgress downloadProgress = new DownloadProgress(mActivity);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		 
		builder
			.setTitle(item.getName())
	    	.setItems(menuItems, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

	    			// Index 0 is the first menu entry (otherapp) and sends mode 1; any other
	    			// index, here only the send_mail entry, sends mode 2.
	    			if(id == 0)
	    				downloadProgress.toSendFile(itemIn, 1);
	    			else
	    				downloadProgress.toSendFile(itemIn, 2);
	    				
	    		}
	    	})
	    	.show();
	}
	
}

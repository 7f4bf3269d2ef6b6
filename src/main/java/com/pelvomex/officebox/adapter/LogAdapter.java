/*
 * Renders LogItem entries from list_log. Each row shows a device icon, the device name with IP and
 * an internal or external tag, an action icon and message chosen by the item's code, an optional
 * filename line, and the registration date. The icon and the message come from two parallel chains
 * of code comparisons, getActionImage and getLog, which must be kept in step when a code is added.
 * Rows are recycled through a ViewHolder tag.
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
import com.pelvomex.officebox.data.LogItem;

import java.util.ArrayList;

public class LogAdapter extends BaseAdapter {

	Activity activity;
	/**
	 * Held by reference; getCount and getItem index it directly.
	 */
	ArrayList<LogItem> items;
	

	
	public LogAdapter(Activity activity, ArrayList<LogItem> items) {
		this.activity = activity;
		this.items = items;
	}


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public LogItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogItem item = getItem(position);
		
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as tag, so the six view lookups run only
		// on first inflate.
		if(convertView != null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			convertView = LayoutInflater.from(activity).inflate(R.layout.list_log, parent, false);
			holder = new ViewHolder();
			holder.device = (TextView)convertView.findViewById(R.id.txt_device);
			holder.txt = (TextView)convertView.findViewById(R.id.txt);
			holder.file = (TextView)convertView.findViewById(R.id.file);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			
			
			holder.ivDevice = (ImageView)convertView.findViewById(R.id.iv_device);
			holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		}
		

		
		// Device type "M" picks the phone icon; any other value picks the computer icon.
		holder.ivDevice.setImageResource(getDevice(item.device_type));
		

		// 동일네트워크인지 외부네트워크인지..
		String area = item.is_inside.equals("Y") ? "Internal" : "External";
		holder.device.setText( item.device_name + " (" + item.ip + "/" + area + ")");
		
		
		holder.ivIcon.setImageResource(getActionImage(item.code));
		
		String addtxt1;
		// The same nine codes decide both the bracketed path suffix here and the filename line
		// below. The lists are written out twice, so a code added to one must be added to the
		// other to keep rows consistent.
		if(item.code.equals("2110") ||item.code.equals("2111") ||item.code.equals("2112") ||item.code.equals("2113") ||item.code.equals("9101") || 
				item.code.equals("2100") || item.code.equals("2101") ||item.code.equals("9301") ||item.code.equals("9300"))
			addtxt1 = " [" +  item.path + "]";
		else
			addtxt1 = "";
		
		if(item.code.equals("2110") ||item.code.equals("2111") ||item.code.equals("2112") ||item.code.equals("2113") ||item.code.equals("9101")
				 || item.code.equals("2100") || item.code.equals("2101") ||item.code.equals("9301") ||item.code.equals("9300")){
			// Visibility is set both ways because a recycled row may still show a filename from
			// its previous item.
			holder.file.setVisibility(View.VISIBLE);
			holder.file.setText(item.filename);
		}else
			holder.file.setVisibility(View.GONE);

		


		// getLog returns an empty string for an unmatched code, so such a row shows only the path
		// suffix, if any.
		holder.txt.setText(getLog(item.code) + addtxt1);
		holder.date.setText(item.regdate);

		return convertView;
	}
	
	/**
	 * A null deviceType throws here, since equals is called on it.
	 */
	private int getDevice(String deviceType){
		int device;
		
		if(deviceType.equals("M"))
			device = R.drawable.log_phone;
		else 
			device = R.drawable.log_computer;
			
		
		return device;
	}
	
	/**
	 * Several codes share one icon each; any code not listed falls back to the same icon as the
	 * four codes starting with 11.
	 */
	public int getActionImage(String code){
		int image;
		
		if (code.equals("1100")) {
			image = R.drawable.log_login_logs;
		} else if (code.equals("1101")) {
			image = R.drawable.log_login_logs;
		} else if (code.equals("1102")) {
			image = R.drawable.log_login_logs;
		}else if (code.equals("1120")) {
			image = R.drawable.log_login_logs;
		} else if (code.equals("2100")) {
			image = R.drawable.log_file_link;
		} else if (code.equals("2101")) {
			image = R.drawable.log_file_link;
		} else if (code.equals("2110")) {
			image = R.drawable.log_upload;
		} else if (code.equals("2111")) {
			image = R.drawable.log_download;
		} else if (code.equals("2112")) {
			image = R.drawable.log_direct_upload;
		} else if (code.equals("2113")) {
			image = R.drawable.log_direct_upload;
		} else if (code.equals("9100")) {
			image = R.drawable.log_direct_print;
		} else if (code.equals("9101")) {
			image = R.drawable.log_direct_print;
		}else if (code.equals("9102")) {
			image = R.drawable.log_direct_print;
		} else if (code.equals("9200")) {
			image = R.drawable.log_direct_access;
		} else if (code.equals("9300")) {
			 image = R.drawable.log_send;
		} else if (code.equals("9301")) {
			 image = R.drawable.log_send;
		}else {
			image = R.drawable.log_login_logs;
		} 
	
		return image;
	}

	
	
	
	/**
	 * Each matched code looks up a string resource through the activity. 1102 and 1120 share one
	 * message, as do 2110 and 2113. An unmatched code leaves msg as the empty string, and a null
	 * code throws.
	 */
	public String getLog(String code){
		String msg = "" ;
		
		if (code.equals("1100")) {
			// 로그인에 성공했습니다.
			msg = activity.getResources().getString(R.string.LOGINSUCCESS);
		} else if (code.equals("1101")) {
			// 로그인에 실패했습니다
			msg = activity.getResources().getString(R.string.LOGINFAIL);
		} else if (code.equals("1102")) {
			// 접근이 차단되었습니다.
			msg = activity.getResources().getString(R.string.BLOCKACCESS);
		}else if (code.equals("1120")) {
			// 접근이 차단되었습니다.
			msg = activity.getResources().getString(R.string.BLOCKACCESS);
		} else if (code.equals("2100")) {
			// 파일링크 생성
			msg = activity.getResources().getString(R.string.LINKCREATE);
		} else if (code.equals("2101")) {
			// 파일링크 접근
			msg = activity.getResources().getString(R.string.LINKDOWNLOAD);
		} else if (code.equals("2110")) {
			// 파일을 업로드했습니다
			msg = activity.getResources().getString(R.string.FILEUPLOAD);
		} else if (code.equals("2111")) {
			// 파일을 다운로드 했습니다.
			msg = activity.getResources().getString(R.string.FILEDOWNLOAD);
		} else if (code.equals("2112")) {
			// 자동업로드되었습니다
			msg = activity.getResources().getString(R.string.FILEAUTOUPLOAD);
		} else if (code.equals("2113")) {
			// 업로드되었습니다.
			msg = activity.getResources().getString(R.string.FILEUPLOAD);
		} else if (code.equals("9100")) {
			// 프린트요청
			msg = activity.getResources().getString(R.string.DIRECTPRINTREQUEST);
		} else if (code.equals("9101")) {
			// 프린트성공
			msg = activity.getResources().getString(R.string.DIRECTPRINTSUCCESS);
		}else if (code.equals("9102")) {
			// 프린트실패
			msg = activity.getResources().getString(R.string.DIRECTPRINTFAIL);
		} else if (code.equals("9200")) {
			// 웹브라우저에 접근했습니다
			msg = activity.getResources().getString(R.string.DIRECTACCESS);
		} else if (code.equals("9300")) {
			// 전송 확인
			msg = activity.getResources().getString(R.string.send_mail);
		} else if (code.equals("9301")) {
			// 전송 확인
			msg = activity.getResources().getString(R.string.otherapp);
		}
		
		return msg;
	}
	
	
	private class ViewHolder{
		ImageView ivDevice;
		TextView device;
		
		ImageView ivIcon;
		TextView txt;
		TextView file;
		
		TextView date;
	}
	
	

}

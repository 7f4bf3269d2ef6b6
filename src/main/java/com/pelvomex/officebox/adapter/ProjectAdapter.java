/*
 * Lists ProjectItem entries from list_project and, for projects the logged-in user created, shows
 * a toggle leading to rename and delete. Rename starts ProjectCreateActivity in edit mode with the
 * project's name and node. Delete asks for confirmation, then posts the node to the server, and on
 * success calls MainActivity.projectRefresh. The btnHIDE flag, fixed at construction, keeps the
 * toggle hidden on every row.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.ProjectCreateActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.ProjectItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProjectAdapter extends BaseAdapter {

	ArrayList<ProjectItem> items;
	Activity mActivity;
	/**
	 * When true, the toggle stays hidden on every row whether or not the user created the project.
	 */
	boolean btnHIDE;
	
	
	
	public ProjectAdapter(Activity activity, ArrayList<ProjectItem> items, boolean btnHIDE) {
		this.mActivity = activity;
		this.items = items;
		this.btnHIDE = btnHIDE;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ProjectItem item = (ProjectItem)getItem(position);

		ViewHolder holder;

		// A recycled row reuses its ViewHolder tag; only a fresh inflate performs the lookups and
		// the initial button setup.
		if(convertView != null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_project, parent, false);
			holder = new ViewHolder();
			
			holder.layout  = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.filename = (TextView)convertView.findViewById(R.id.filename);
			holder.filedate = (TextView)convertView.findViewById(R.id.filedate);
			holder.fileimage = (ImageView)convertView.findViewById(R.id.icon);
			
			holder.btn = (Button)convertView.findViewById(R.id.expandable_toggle_button);
			holder.layoutDel = (RelativeLayout)convertView.findViewById(R.id.layout_del);
			holder.layoutRename = (RelativeLayout)convertView.findViewById(R.id.layout_rename);
			
			// This first-inflate setting is overwritten by the creator check below on every bind,
			// so that check decides final visibility.
			if(btnHIDE)
				holder.btn.setVisibility(View.GONE);
			else
				holder.btn.setVisibility(View.VISIBLE);
			
			
			convertView.setTag(holder);
		}
		
		holder.filename.setText(item.getName());
		holder.filedate.setText(item.getDatetime());
		// The rename/delete toggle appears only when the creator equals LoginUser.user_id and the
		// adapter was not built with btnHIDE. This check runs on every bind. A null creator throws.
		if (item.getCreator().equals(LoginUser.user_id)) {
			holder.fileimage.setImageResource(R.drawable.projectbox01);
			holder.btn.setVisibility(btnHIDE ? View.GONE : View.VISIBLE);
		} else {
			holder.btn.setVisibility(View.GONE);
			holder.fileimage.setImageResource(R.drawable.projectbox02);
		}
		
		
		// Listeners are replaced on every bind, so a recycled row's actions always target the item
		// captured in this call.
		holder.layoutRename.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ProjectCreateActivity.class);
				
				// The started activity receives the edit flag plus this project's name and node
				// under these keys.
				intent.putExtra("edit", true);
				intent.putExtra("name", item.getName());
				intent.putExtra("node", item.getNode());
				
				mActivity.startActivity(intent);
			}
		});
		
		
		holder.layoutDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(mActivity.getResources().getString(R.string.msg_delete));

				builder.setPositiveButton(mActivity.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// Deletion runs only after the positive button; the negative
								// button does nothing beyond closing the dialog.
								deleteProject(item.getNode());
								
							}
						});
				builder.setNegativeButton(mActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});

				builder.show();
				
				
				
			}
		});
		
		return convertView;
	}
	
	
	
	
	/**
	 * Sends the node as a form parameter to ServerConn.URL plus destoryProjectBoxUrl through the
	 * shared HttpUtils client. Only onSuccess is overridden, so the list is refreshed only when
	 * the request succeeds.
	 */
	private void deleteProject(String node) {
		
		RequestParams params = new RequestParams();

		params.put("node", node);

		HttpUtils.getClient().post(ServerConn.URL + ServerConn.destoryProjectBoxUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				DLog.d("jiran deleteProject", response.toString());
				// The refresh goes through a static MainActivity call, so the rebuilt list comes
				// from there rather than from this adapter's own items.
				MainActivity.projectRefresh();
				
				super.onSuccess(response);
			}

		});
		
	}


	private class ViewHolder{
		LinearLayout layout;
		
		TextView filename;
		TextView filedate;
		ImageView fileimage;
		RelativeLayout layoutDel;
		RelativeLayout layoutRename;
		
		Button btn;
	}
	
	

}

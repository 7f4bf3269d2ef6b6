/*
 * Lists the device's images from MediaStore in a grid so the user can pick files to upload,
 * checking extension and size limits on each tap. onResume initializes UploadManager, finds the
 * grid and starts a thread that queries MediaStore into a new list. On success, that thread posts
 * message 1 to the handler, which runs displayGrid. displayGrid publishes the list through
 * CommonInfo.uploadlist and binds the adapter. Selection state lives on the UploadItem objects,
 * and selectRelease needs displayGrid to have run first so that the adapter exists.
 */
package com.pelvomex.officebox.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.UploadImageAdapter;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.UploadManager;
import com.pelvomex.officebox.data.UploadItem;

import java.util.ArrayList;

public class UploadMedia extends Fragment{

	GridView gv;
	
	UploadImageAdapter adapter; 
	ArrayList<UploadItem> list;
	
	/**
	 * Runs the MediaStore query off the main thread and posts message 1 only when it succeeds; on
	 * failure the grid keeps whatever it showed before.
	 */
	Runnable load=new Runnable() {
		@Override
		public void run() {
			if(getImageList())
				handler.sendEmptyMessage(1);
		}
	};
	public UploadMedia(){
		
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.frag_upload_media, null);
	}
	
	@Override
	public void onResume() {
		// Initialized on every resume, before the grid is loaded.
		UploadManager.init(getActivity()); 
		
		gv=(GridView)getActivity().findViewById(R.id.gv);
		
		// Each resume starts a new thread and builds a fresh list, so the grid is reloaded every
		// time the fragment comes back.
		new Thread(load).start();
		super.onResume();
	}
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs it,
	 * and displayGrid runs there rather than on the loader thread.
	 */
	private final Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1 : 	//success
					displayGrid();
					break;
				
				default : 
					break;
			}
		}
	};

	private void displayGrid(){
		// The grid's own list: a reload on resume fills a new one in the background, which the
		// taps below must not read before it is shown.
		final ArrayList<UploadItem> list = this.list;
		// The same list object is shared, so selections made in the grid are visible through
		// CommonInfo.uploadlist.
		CommonInfo.uploadlist = list;
		adapter = new UploadImageAdapter(getActivity(),list );
		gv.setAdapter(adapter);
	
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// A tap changes the selection only when both checks pass.
				boolean isExtCheck = false;
				boolean isFileSize = false;
				
				// file extension check
				
				if(LoginUser.check_file_ext != null && LoginUser.check_file_ext.length > 0){
					
					String ext = list.get(position).getExtension().toLowerCase();
					
					for(int i = 0; i < LoginUser.check_file_ext.length; i ++){
						
						// Both sides are lower-cased, so "JPG" matches "jpg".
						if(ext.equals(LoginUser.check_file_ext[i].toLowerCase())){
							isExtCheck = true;
							break;
						}
					}
					
				}else{
					
					isExtCheck = true;
					
				}
				
				// The limit is in whole megabytes; dividing the byte count by 1048576 truncates,
				// so 5,500,000 bytes counts as 5 and passes a limit of 5.
				if(LoginUser.check_file_size > 0){
					
					long size = Long.parseLong(list.get(position).getSize()) / 1048576;
	
					if(size > LoginUser.check_file_size)
						isFileSize = false;
					else
						isFileSize = true;
						
				}else{
					isFileSize = true;
				}
				
				if(isExtCheck == true && isFileSize == true){
					list.get(position).setSelected(!list.get(position).getSelected());
					
					//list 적용
					adapter.notifyDataSetChanged();
					
				}else{
					// When both checks fail, only the extension message is shown.
					if(isExtCheck == false){
						Toast.makeText(getActivity(), getResources().getString(R.string.err_file_ext_check), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), getResources().getString(R.string.err_file_size_check), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Clears the flag on every item of the current list and redraws the grid.
	 */
	public void selectRelease(){
		
		// 전체 해제하기...
		for(int i =0; i < list.size(); i++){
			list.get(i).setSelected(false);
		}
		//list 적용
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A null cursor gives an empty list and true. With no rows, moveToLast fails and the first
	 * read throws, so the method returns false and no message is sent.
	 */
	public boolean getImageList(){

		Cursor imagecursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		list =new ArrayList<UploadItem>();
		if (imagecursor != null)
		{
			int icount;
			try {
			String data = null;
			// walk the images from the last row backwards
			imagecursor.moveToLast();
			icount = imagecursor.getColumnCount();
			
			do{
				 data =imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.IS_PRIVATE));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.TITLE));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
				UploadItem item=new UploadItem();
				 String id= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media._ID));
				 data = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				 String tempName= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				 String path= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA));
				 String filesize= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE));
				 String datemodified= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
				 String orientation= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
						item.setId(id);
						item.setName(tempName);
						// Takes the text after the last dot, so "photo.JPG" gives "JPG"; a name
						// without a dot gives the whole name.
						item.setExtension(tempName.substring(tempName.lastIndexOf(".")+1, tempName.length()));
						item.setPath(path);
						// The file itself serves as its thumbnail source.
						item.setThumbnailPath(path);
						item.setSize(filesize);
						item.setType(0);
						item.setThumbnailType(0);
						item.setDate(datemodified);
						item.setOrientation(orientation);
						list.add(item);
				  // Stops after reading the first row, so the rows come out in reverse cursor
				  // order.
				  if (imagecursor.isFirst())
						break;
					
					imagecursor.moveToPrevious();
				}  while (true );
			} catch (Exception e) {
				return false;
			} finally {
				// The cursor is closed on every path, including the early return on an exception.
				imagecursor.close();
			}
	}
		return true;
	}

}

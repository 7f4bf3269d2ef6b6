/*
 * Binds MyListItem entries to rows inflated from list_links, choosing icon and text by item type.
 * Type 0 rows get a name, a trimmed date and an icon from this class's own extension lookup. Type
 * 1 rows also get a size, plus either a server thumbnail or an icon from AppUtils. Items of any
 * other type leave the row's earlier contents in place. One ImageLoader built in the constructor
 * serves every thumbnail request, and forwardFile offers the same two-entry send chooser as the
 * link list.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LinksAdapter extends BaseAdapter {

	/**
	 * Held by reference; getCount and getItem read it directly, so positions must be below its
	 * current size.
	 */
	ArrayList<MyListItem> items;
	Activity mActivity;
	public ArrayList<Bitmap> iconsSmall;
	

	/**
	 * Created once per adapter so all rows share it; each row passes it the target ImageView and
	 * the thumbnail URL for the item's id.
	 */
	ImageLoader imageLoader;
	
	public LinksAdapter(Activity activity, ArrayList<MyListItem> items) {
		this.mActivity = activity;
		this.items = items;

		
		imageLoader = new ImageLoader(mActivity);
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
	
	public boolean getItemSelected(int index) {
		return items.get(index).getSelected();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MyListItem item = (MyListItem)getItem(position);

		ViewHolder holder;

		// A recycled row carries its ViewHolder as tag, so view lookups happen only on first
		// inflate.
		if(convertView != null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_links, parent, false);
			holder = new ViewHolder();
			
			holder.layout  = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.filename = (TextView)convertView.findViewById(R.id.filename);
			holder.filedate = (TextView)convertView.findViewById(R.id.filedate);
			holder.filesize = (TextView)convertView.findViewById(R.id.filesize);
			holder.fileimage = (ImageView)convertView.findViewById(R.id.icon);
			holder.fileext = (TextView)convertView.findViewById(R.id.icon_text);
			
			convertView.setTag(holder);
		}
		
		// Type 0 uses getExtensionIcon below while type 1 uses AppUtils.getExtensionIcon. These
		// are separate lookups, so an icon change must be made in the one that row type uses.
		if (item.getType() == 0) {
			holder.filename.setText(item.getName());
			// The last three characters of the date are dropped, so "YYYY-MM-DD hh:mm:ss" shows as
			// "YYYY-MM-DD hh:mm". A null or empty date shows blank.
			if (item.getDate() != null && item.getDate().length() > 0)
				holder.filedate.setText(item.getDate().substring(0, item.getDate().length() - 3));
			else
				holder.filedate.setText("");
			// Size and extension text are cleared here because the row may be recycled from a type
			// 1 item that set them.
			holder.filesize.setText("");
			holder.fileext.setText("");
			holder.fileimage.setImageResource(getExtensionIcon(item.getExtension()));
			holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if (item.getType() == 1) {
			holder.filename.setText(item.getName());
			// This branch has no null or empty check, so the date must be present and at least
			// three characters long.
			holder.filedate.setText(item.getDate().substring(0,
					item.getDate().length() - 3));
			holder.filesize.setText(item.getSizeDP());
			
			// Image extensions load a server thumbnail keyed by item id; other extensions get a
			// static icon. CENTER_CROP is then applied to either result, unlike FIT_CENTER for
			// type 0.
			if(AppUtils.isImage(item.getExtension())) {
				
				imageLoader.displayImage(holder.fileimage, AppUtils.getThumbnailUrl(item.getId()));
				
			} else {
				holder.fileimage.setImageResource(AppUtils.getExtensionIcon(item.getExtension()));
			}
			
			holder.fileimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.fileext.setText("");
		}
		
		
		return convertView;
	}
	

	public String tempNode;
	

	
	private class ViewHolder{
		LinearLayout layout;
		
		TextView filename;
		TextView filedate;
		TextView filesize;
		ImageView fileimage;
		TextView fileext;
	}
	
	

	
	

	
	/**
	 * The chooser entries come from two string resources in fixed order, so the click index alone
	 * decides the send mode: 1 for the first entry, 2 otherwise.
	 */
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

	    			if(id == 0)
	    				downloadProgress.toSendFile(itemIn, 1);
	    			else
	    				downloadProgress.toSendFile(itemIn, 2);
	    				
	    		}
	    	})
	    	.show();
	}
	
	
	/**
	 * Tests run in order and the first match wins. Any extension longer than four characters other
	 * than "folder" gets the long icon before the named checks, so "flac" (four characters)
	 * reaches the music case but "mpeg4" does not. Matching ignores case, so "JPG" and "jpg" both
	 * return the image icon. Unmatched extensions fall through to the generic icon, and a null
	 * extension throws.
	 */
	public int getExtensionIcon(String extension) {

		if (!extension.equalsIgnoreCase("folder")
				&& extension.length() > 4) {
			return R.drawable.file_s_long;
		} else if (extension.equalsIgnoreCase("doc")
				|| extension.equalsIgnoreCase("docx")) {
			return R.drawable.file_s_doc;
		} else if (extension.equalsIgnoreCase("hwp")) {
			return R.drawable.hwp;
		} else if (extension.equalsIgnoreCase("zip")) {
			return R.drawable.zip_new;
		} else if (extension.equalsIgnoreCase("pdf")) {
			return R.drawable.file_s_pdf;
		} else if (extension.equalsIgnoreCase("ppt")
				|| extension.equalsIgnoreCase("pptx")) {
			return R.drawable.file_s_ppt;
		} else if (extension.equalsIgnoreCase("txt")) {
			return R.drawable.file_s_txt;
		} else if (extension.equalsIgnoreCase("xls")
				|| extension.equalsIgnoreCase("xlsx")) {
			return R.drawable.file_s_xls;
		} else if (extension.equalsIgnoreCase("folder")) {
			return R.drawable.icon_folder;
		} else if (extension.equalsIgnoreCase("avi")
				|| extension.equalsIgnoreCase("asf")
				|| extension.equalsIgnoreCase("mpg")
				|| extension.equalsIgnoreCase("mpeg")
				|| extension.equalsIgnoreCase("wmv")
				|| extension.equalsIgnoreCase("mov")
				|| extension.equalsIgnoreCase("flv")
				|| extension.equalsIgnoreCase("mkv")
				|| extension.equalsIgnoreCase("mp4")
				|| extension.equalsIgnoreCase("3gp")) {
			return R.drawable.file_s_movie;
		} else if (extension.equalsIgnoreCase("mp3")
				|| extension.equalsIgnoreCase("m4a")
				|| extension.equalsIgnoreCase("flac")
				|| extension.equalsIgnoreCase("wma")
				|| extension.equalsIgnoreCase("ogg")
				|| extension.equalsIgnoreCase("wav")) {
			return R.drawable.file_s_music;
		} else if (extension.equalsIgnoreCase("jpg")
				|| extension.equalsIgnoreCase("jpeg")
				|| extension.equalsIgnoreCase("png")
				|| extension.equalsIgnoreCase("bmp")
				|| extension.equalsIgnoreCase("gif")) {
			return R.drawable.file_s_image;
		} else {
			return R.drawable.file_s_etc;
		}
	}

}

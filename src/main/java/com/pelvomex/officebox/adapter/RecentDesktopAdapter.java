/*
 * Turns a list of MyListItem entries into rows of the list_recent layout, showing each item's
 * name, a shortened date, its size text and an icon picked from its extension. getView reuses rows
 * through a ViewHolder kept in each row's tag, so the child views are looked up only when a row is
 * first inflated, while every bind rewrites all of them. getExtensionIcon maps an extension string
 * to a drawable resource, and sizeConverter turns a byte count string into a KB, MB or GB label.
 * The list is kept by reference, so getCount and getItem read its current contents on each call.
 */
package com.pelvomex.officebox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.image.ImageLoader;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class RecentDesktopAdapter extends BaseAdapter {

	Activity context;
	ArrayList<MyListItem> itemlist;
	public ArrayList<Bitmap> iconsSmall;
	public String tempNode;

	ImageLoader imageLoader;

	@SuppressWarnings("unchecked")
	public RecentDesktopAdapter(Activity context, ArrayList<MyListItem> itemlist) {
		super();
		this.context = context;
		this.itemlist = itemlist;

		// The loader is built once per adapter from the same Activity that supplies the layout
		// inflater.
		imageLoader = new ImageLoader(context);

	}

	@Override
	public int getCount() {
		return itemlist.size();
	}

	@Override
	public Object getItem(int position) {
		return itemlist.get(position);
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
	 * Fills one row for the item at position, either by reusing convertView and its cached
	 * ViewHolder or by inflating a fresh row. Every text and image field is reset on each call, so
	 * a recycled row shows nothing left over from its previous item.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		MyListItem listData = (MyListItem) getItem(position);

		ViewHolder viewHolder = null;
		// A non-null convertView was produced by the else branch below, so its tag is known to
		// hold a ViewHolder.
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();

		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_recent, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.filename = (TextView) convertView.findViewById(R.id.filename);
			viewHolder.filedate = (TextView) convertView.findViewById(R.id.filedate);
			viewHolder.filesize = (TextView) convertView.findViewById(R.id.filesize);
			viewHolder.fileext = (TextView) convertView.findViewById(R.id.icon_text);
			viewHolder.fileimage = (ImageView) convertView.findViewById(R.id.icon);
			// CENTER_CROP set here is replaced by FIT_CENTER on every bind below, so rows are
			// shown with FIT_CENTER.
			viewHolder.fileimage.setScaleType(ScaleType.CENTER_CROP);
			convertView.setTag(viewHolder);

		}
		viewHolder.fileext.setText("");
		viewHolder.filename.setText(listData.getName());
		// Drops the last three characters of the date string: a 19-character value is shown as its
		// first 16 characters. A date shorter than three characters makes substring throw
		// StringIndexOutOfBoundsException.
		viewHolder.filedate.setText(listData.getDate().substring(0, listData.getDate().length() - 3));
		viewHolder.filesize.setText(listData.getSizeDP());
		viewHolder.fileimage.setImageResource(getExtensionIcon(listData.getExtension()));
		viewHolder.fileimage.setScaleType(ScaleType.FIT_CENTER);

		return convertView;
	}

	private class ViewHolder {
		TextView filename;
		TextView filedate;
		TextView filesize;
		ImageView fileimage;
		TextView fileext;
	}

	/**
	 * Converts a decimal byte count string into a label with whole KB below 1024*1024, two-decimal
	 * MB below 1024*1024*1024, and two-decimal GB otherwise. Each branch first builds a
	 * concatenated string and then replaces it with the formatted one, so only the String.format
	 * result is returned.
	 */
	@SuppressLint("DefaultLocale")
	private String sizeConverter(String size) {
		String result = "";
		// A string that isn't a number makes parseFloat throw NumberFormatException.
		float num = Float.parseFloat(size);
		// For example "2048" becomes 2KB, "1572864" becomes 1.50MB and "2147483648" becomes
		// 2.00GB. The decimal separator follows the device's default locale.
		if (num < 1048576) {
			result = (num / 1024) + "KB";
			result = String.format("%.0fKB", num / 1024);
		} else if (num < 1073741824) {
			result = (num / 1024 / 1024) + "MB";
			result = String.format("%.2fMB", num / 1024 / 1024);
		} else {
			result = (num / 1024 / 1024 / 1024) + "GB";
			result = String.format("%.2fGB", num / 1024 / 1024 / 1024);
		}
		return result;
	}

	public int getExtensionIcon(String ext) {
		int resid = 0;

		// Any extension longer than four characters, except "folder", gets the long-name icon
		// before any name is compared. Four-letter types such as "docx", "jpeg", "mpeg" or "flac"
		// still reach their own branches, but a five-letter one such as "xhtml" never does. All
		// comparisons ignore case, and any unmatched value falls through to file_s_etc.
		if (!ext.equalsIgnoreCase("folder") && ext.length() > 4) {
			resid = R.drawable.file_s_long;
		} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
			resid = R.drawable.file_s_doc;
		} else if (ext.equalsIgnoreCase("hwp")) {
			resid = R.drawable.hwp;
		} else if (ext.equalsIgnoreCase("zip")) {
			resid = R.drawable.zip_new;
		} else if (ext.equalsIgnoreCase("pdf")) {
			resid = R.drawable.file_s_pdf;
		} else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
			resid = R.drawable.file_s_ppt;
		} else if (ext.equalsIgnoreCase("txt")) {
			resid = R.drawable.file_s_txt;
		} else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
			resid = R.drawable.file_s_xls;
		} else if (ext.equalsIgnoreCase("folder")) {
			resid = R.drawable.icon_folder;
		} else if (ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("asf") || ext.equalsIgnoreCase("mpg") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("mov")
				|| ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp")) {
			resid = R.drawable.file_s_movie;
		} else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("flac") || ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("wav")) {
			resid = R.drawable.file_s_music;
		} else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("gif")) {
			resid = R.drawable.file_s_image;
		} else {
			resid = R.drawable.file_s_etc;
		}
		return resid;
	}

}

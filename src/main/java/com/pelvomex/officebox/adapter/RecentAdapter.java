/*
 * Lists recently used local files with name, modified time, size and a thumbnail or type icon, and
 * offers a forward action and a delete action on each row. getView fills each row. The forward
 * cell opens a choice dialog that either hands a decrypted copy to another app or to mail through
 * a FileProvider URI, or starts PrintActivity with the item. Delete asks for confirmation and then
 * runs on a background thread that removes the file or folder tree and posts to mHandler. mHandler
 * reloads the list through RecentFragment when that fragment is showing.
 */
package com.pelvomex.officebox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.PrintActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.PrintInfo;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.dec.FileCoder;
import com.pelvomex.officebox.fragment.FragManger;
import com.pelvomex.officebox.fragment.RecentFragment;
import com.pelvomex.officebox.server.HttpUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecentAdapter extends BaseAdapter {

	/**
	 * Held by reference; getCount and getItem read the caller's list directly.
	 */
	ArrayList<MyListItem> itemlist;

	Activity mActivity;
    public ArrayList<Bitmap> iconsSmall;
    public String tempNode;
    /**
     * Default preferences. getView looks up a string stored under each file's name to choose
     * between a server thumbnail and a plain icon.
     */
    SharedPreferences sp;
    ThumbLoader mThumbLoader;
    FileCoder mFileCoder;

    /**
     * Everything getView and the forward actions need is created once here, including one
     * FileCoder that decrypted reuses for every file.
     */
    public RecentAdapter(Activity activity, ArrayList<MyListItem> list) {
		mActivity = activity;
		itemlist = list;
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mThumbLoader = new ThumbLoader(mActivity);
        mFileCoder = new FileCoder(CommonInfo.getSecureKey());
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
		// The position doubles as the id, so ids stay stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final MyListItem item = (MyListItem) getItem(position);

		ViewHolder viewHolder = null;

		// A recycled row already carries its ViewHolder as its tag, so only a new row is inflated
		// and looked up.
		if (convertView != null)
			viewHolder = (ViewHolder) convertView.getTag();
		else {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_recent, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.filename = (TextView) convertView.findViewById(R.id.filename);
			viewHolder.filedate = (TextView) convertView.findViewById(R.id.filedate);
			viewHolder.filesize = (TextView) convertView.findViewById(R.id.filesize);
			viewHolder.fileext = (TextView) convertView.findViewById(R.id.icon_text);
			viewHolder.fileimage = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.fileimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.layoutForward = (RelativeLayout) convertView.findViewById(R.id.layout_forward);
			viewHolder.layoutDel = (RelativeLayout) convertView.findViewById(R.id.layout_del);
			convertView.setTag(viewHolder);
		}

		// Cleared on every bind because a recycled row may still hold text from the row it showed
		// before.
		viewHolder.fileext.setText("");
		viewHolder.filename.setText(item.getName());
		// getDate must be a numeric millisecond string and getSize a numeric byte count; either
		// helper throws on other text.
		viewHolder.filedate.setText(getStringDate(item.getDate()));
		viewHolder.filesize.setText(sizeConverter(item.getSize()));
		// An image shows a server thumbnail only when a preference entry exists under its file
		// name. A missing entry returns the default value, and the image-type icon from AppUtils
		// is used instead. Non-image files use this class's own getExtensionIcon.
		if (AppUtils.isImage(item.getExtension())) {
            DLog.e("jiran item.getId()", item.getId());

            String cachePath = sp.getString(item.getName(), "123");
            if (cachePath.equals("123")) {
                viewHolder.fileimage.setImageResource(AppUtils.getExtensionIcon(item.getExtension()));
            } else {
                mThumbLoader.displayImage(mActivity, AppUtils.getThumbnailUrl(item.getId()), "0", viewHolder.fileimage, true, false);
            }
        } else {
            viewHolder.fileimage.setImageResource(getExtensionIcon(item.getExtension()));
        }
        viewHolder.fileimage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Listeners are reattached on each bind, so they capture the item now at this position,
		// including on recycled rows.
		viewHolder.layoutForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forwardFile(item);
			}
		});

		viewHolder.layoutDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the positive button deletes; the negative button does nothing beyond
				// closing the dialog.
				AlertDialog.Builder msgDlg = new AlertDialog.Builder(mActivity);
				msgDlg.setMessage(mActivity.getResources().getString(R.string.msg_delete));
				msgDlg.setPositiveButton(mActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						// deleteRunnable reads this shared field, so it must be set before the
						// thread starts.
						deletefile = new File(item.getPath());
						// Deletion runs off the UI thread because a directory may hold many files.
						Thread t = new Thread(deleteRunnable);
						t.start();
					}
				});
				msgDlg.setNegativeButton(mActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				msgDlg.show();
			}
		});

		return convertView;
	}

	private class ViewHolder {
		TextView filename, filesize, filedate, fileext;
		ImageView fileimage;

		RelativeLayout layoutDel, layoutForward;
	}

	/**
	 * Written on the UI thread just before each delete thread starts; deleteRunnable reads it once
	 * at the start of run.
	 */
	File deletefile;
	Runnable deleteRunnable = new Runnable() {
		public void run() {
			DeleteRecursive(deletefile);
		}
	};

	/**
	 * Depth first: children go before their directory, because File.delete does not remove a
	 * non-empty directory. Each call, whether for a file or a directory, sends one message to
	 * mHandler. Deleting a folder that holds three files therefore sends four messages and reloads
	 * the list up to four times.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
		mHandler.sendEmptyMessage(0);
	}

	Handler imageLoadHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Created on the thread that builds the adapter, so handleMessage runs there even when the
	 * delete thread sends. The list is reloaded only while a RecentFragment is in content_frame.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Object shown = FragManger._manager.findFragmentById(R.id.content_frame);
			if (shown instanceof RecentFragment)
				((RecentFragment) shown).getFiles();
		}
	};

	/**
	 * The choice list is rebuilt on each call. The print entry is added only when AppUtils.isPrint
	 * accepts the extension and LoginUser.isPRINT is set, so the dialog shows either two or three
	 * entries.
	 */
	public void forwardFile(final MyListItem item) {
		List<Object> choiceList = new ArrayList<Object>();

		choiceList.add(mActivity.getResources().getString(R.string.otherapp));
		choiceList.add(mActivity.getResources().getString(R.string.send_mail));
		if (AppUtils.isPrint(item.getExtension()) && LoginUser.isPRINT) {
			choiceList.add(mActivity.getResources().getString(R.string.print));
		}

		final CharSequence[] choices = choiceList
				.toArray(new String[choiceList.size()]);

        final DownloadProgress downloadProgress = new DownloadProgress(mActivity);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(item.getName())
		.setItems(choices,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the order of choiceList: 0 opens in another app, 1 sends
						// mail, anything else prints.
						if (which == 0) {
							// openinFile receives the path of the plain copy under descDir, not
							// the cached file at item.getPath().
							openinFile(decrypted(item), item.getExtension());
						} else
						if (which == 1) {
							sendEmail(item);
						} else {
                            Intent printIntent = new Intent(mActivity, PrintActivity.class);
                            // putExtra with a whole MyListItem compiles only if MyListItem is
                            // Serializable or Parcelable; the item goes with a recent flag set to
                            // true.
                            printIntent.putExtra("printitem", item);
                            printIntent.putExtra("recent", true);
                            mActivity.startActivity(printIntent);
						}
					}
				});

		builder.show();
	}

	/**
	 * The cache holds cipher text: the plain copy goes to descDir, as RecentFragment opens it.
	 */
	private String decrypted(MyListItem item) {
		// The copy keeps the item's name, so forwarding the same file again writes over the
		// earlier plain copy.
		File plain = new File(CommonInfo.descDir + item.getName());
		try {
			mFileCoder.decrypt(new File(item.getPath()), plain);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plain.getPath();
	}

	private void openinFile(String path, String extension) {
		DLog.v("jiran ", "openinFile       " + path);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		final String mimeType = mime.getMimeTypeFromExtension(extension);
		
		// The authority must match this app's FileProvider declaration. The content URI lets the
		// receiving app read the file through the provider instead of by its file path.
		final Uri fileUri = FileProvider.getUriForFile(mActivity, "com.pelvomex.officebox.fileprovider", new File(path));
        Intent sendFileIntent = new Intent(Intent.ACTION_SEND);
        sendFileIntent.setType(mimeType);
        sendFileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

		ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> packageNames = new ArrayList<String>();
		ArrayList<Intent> intents = new ArrayList<Intent>();
        // Lists the activities that accept ACTION_SEND for this type, so the app can show its own
        // picker instead of the system chooser.
        List<ResolveInfo> resInfos = mActivity.getPackageManager().queryIntentActivities(sendFileIntent, 0);

		PackageManager pm = mActivity.getPackageManager();
		// list every app able to receive the file, except this one
		for(ResolveInfo info : resInfos) {
			if(!info.loadLabel(pm).equals("OfficeFolder")) {
				names.add(""+info.loadLabel(pm));
				// names and packageNames are filled together, so one index refers to the same app
				// in both lists.
				packageNames.add(info.activityInfo.packageName);
			}
		}

		if (names.size() != 0) {
			// setItems needs an array, so the labels are copied in the order they were found.
			final String[] items = new String[names.size()];
			int k = 0;
			for (String n : names) {
				items[k++] = n;
			}

			AlertDialog dialog = null;
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getResources().getString(R.string.otherapp));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@SuppressLint("InlinedApi")
				public void onClick(DialogInterface dialog, int which) {
					Intent tmpIntent = new Intent(Intent.ACTION_SEND);
					// setPackage limits the intent to the app that was tapped; which indexes
					// items, and so packageNames as well.
					tmpIntent.setPackage(packageNames.get(which));
					
					if (mimeType == null) {
						tmpIntent.setType("*/*");
					} else {
						tmpIntent.setType(mimeType);
					}
					
					tmpIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					try {
						// Set to true before each hand-off to another app, here and in sendEmail.
						CommonInfo.PINCODE_RELEASE = true;
						mActivity.startActivity(tmpIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_open), Toast.LENGTH_LONG).show();
					}
				}
			});

			dialog = builder.create();
			dialog.show();
		} else {
			Intent tmpIntent = new Intent(Intent.ACTION_SEND);
			tmpIntent.setType("*/*");
			tmpIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			
			try {
				CommonInfo.PINCODE_RELEASE = true;
				mActivity.startActivity(tmpIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_open), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void sendEmail(MyListItem item) {
		Uri fileUri;
		DLog.v("jiran ", "sendmail");
		
		// Mail also gets the decrypted copy under descDir, never the cached file.
		fileUri = FileProvider.getUriForFile(mActivity, "com.pelvomex.officebox.fileprovider", new File(decrypted(item)));

		String string_send = "";
		// For a file named a.pdf with size "2048", the line reads "File : a.pdf (2048)", using the
		// raw size string rather than sizeConverter's text.
		string_send += "File : " + item.getName() + " (" + item.getSize() + ")" + "\n";

		CommonInfo.PINCODE_RELEASE = true;
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_STREAM, fileUri);
		it.setType("plain/text");
		it.putExtra(Intent.EXTRA_TEXT, "--Transferred By DirectBox-- \n" + string_send);
		mActivity.startActivity(it);
	}

	private void sendPrint(final MyListItem item){
        FileInputStream fis;
        AsyncHttpClient httpClient = new HttpUtils.Client();

        try {
            fis = new FileInputStream(item.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fis = null;
        }

        String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension());
        RequestParams params = new RequestParams();
        params.put("uaid", PrintInfo.mPrinterItem.getUaid());
        params.put("agent", PrintInfo.mPrinterItem.getAgent());
        params.put("file", fis, item.getName() , ext);
        params.put("filename", item.getName());
        params.put("extension", "." + item.getExtension());
        params.put("paper", PrintInfo.reqPaper);
        params.put("orientation", PrintInfo.reqRotate);
        params.put("copies", PrintInfo.reqCount);
        params.put("collated", "1");

        DLog.d("jiran ", PrintInfo.upload_url);
        DLog.i("jiran mPrinterItem.getUaid()", PrintInfo.mPrinterItem.getUaid());
        DLog.i("jiran ", item.getName() +    "    " + ext);
        DLog.i("jiran ", "." + item.getExtension());
        DLog.i("jiran ", PrintInfo.reqPaper);
        DLog.i("jiran ", PrintInfo.reqRotate);
        DLog.i("jiran ", PrintInfo.reqCount);

        httpClient.post(PrintInfo.upload_url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Toast.makeText(mActivity, "Success!", Toast.LENGTH_SHORT).show();
                mActivity.finish();
                super.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                DLog.e("jiran e", throwable.toString());
            }
        });
    }

	@SuppressLint("SimpleDateFormat")
	private String getStringDate(String millis) {

		String result = "";
		long lonNumber = 0;

		// millis is epoch milliseconds. A non-numeric string throws NumberFormatException.
		// Example: "0" gives "01-01 00:00" in UTC. The year is not shown.
		lonNumber = Long.valueOf(millis).longValue();
		java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
				"MM-dd HH:mm");
		result = formatter.format(lonNumber);

		return result;
	}

	/**
	 * The thresholds are binary. Below 1,048,576 bytes the size is shown in whole KB, below
	 * 1,073,741,824 in MB with two decimals, and above that in GB. Example: "1536" is 1.5 KB,
	 * which %.0f rounds half up to "2KB", and "5242880" gives "5.00MB". String.format uses the
	 * default locale, so the decimal separator follows the device. Each branch's first assignment
	 * is replaced by the formatted string on the next line. A non-numeric string makes parseFloat
	 * throw.
	 */
	private String sizeConverter(String size) {
		String sizeStr = "";
		Float sizeBytes = Float.parseFloat(size);
		if (sizeBytes < 1024 * 1024) {
            sizeStr = sizeBytes / 1024 + "KB";
            sizeStr = String.format("%.0fKB", (sizeBytes / 1024));
        } else if (sizeBytes < 1024 * 1024 * 1024) {
			sizeStr = sizeBytes / 1024 / 1024 + "MB";
			sizeStr = String.format("%.2fMB", (sizeBytes / 1024 / 1024));
		} else {
			sizeStr = sizeBytes / 1024 / 1024 / 1024 + "GB";
			sizeStr = String.format("%.2fGB", (sizeBytes / 1024 / 1024 / 1024));
		}
		return sizeStr;
	}

	/**
	 * Any extension longer than four characters, other than "folder", gets the long-name icon
	 * without further checks, so "docxx" maps to file_s_long while the four-letter "flac" maps to
	 * music. Matching ignores case, so "PDF" and "pdf" give the same icon. An empty string or an
	 * unlisted short extension falls through to file_s_etc.
	 */
	public int getExtensionIcon(String extension_str) {
		if (extension_str.equalsIgnoreCase("folder") || extension_str.length() <= 4) {
			if (extension_str.equalsIgnoreCase("doc")
					|| extension_str.equalsIgnoreCase("docx")) {
				return R.drawable.file_s_doc;
			} else if (extension_str.equalsIgnoreCase("hwp")) {
				return R.drawable.hwp;
			} else if (extension_str.equalsIgnoreCase("ppt")
					|| extension_str.equalsIgnoreCase("pptx")) {
				return R.drawable.file_s_ppt;
			} else if (extension_str.equalsIgnoreCase("xls")
					|| extension_str.equalsIgnoreCase("xlsx")) {
				return R.drawable.file_s_xls;
			}else if (extension_str.equalsIgnoreCase("folder")) {
				return R.drawable.icon_folder;
			} else if (extension_str.equalsIgnoreCase("avi")
					|| extension_str.equalsIgnoreCase("asf")
					|| extension_str.equalsIgnoreCase("mpg")
					|| extension_str.equalsIgnoreCase("mpeg")
					|| extension_str.equalsIgnoreCase("wmv")
					|| extension_str.equalsIgnoreCase("mov")
					|| extension_str.equalsIgnoreCase("flv")
					|| extension_str.equalsIgnoreCase("mkv")
					|| extension_str.equalsIgnoreCase("mp4")
					|| extension_str.equalsIgnoreCase("3gp")) {
				return R.drawable.file_s_movie;
			} else if (extension_str.equalsIgnoreCase("mp3")
					|| extension_str.equalsIgnoreCase("m4a")
					|| extension_str.equalsIgnoreCase("flac")
					|| extension_str.equalsIgnoreCase("wma")
					|| extension_str.equalsIgnoreCase("ogg")
					|| extension_str.equalsIgnoreCase("wav")) {
				return R.drawable.file_s_music;
			} else if (extension_str.equalsIgnoreCase("jpg") || extension_str.equalsIgnoreCase("jpeg")
					|| extension_str.equalsIgnoreCase("png") || extension_str.equalsIgnoreCase("bmp")
					|| extension_str.equalsIgnoreCase("gif")) {
				return R.drawable.file_s_image;
			} else if (extension_str.equalsIgnoreCase("pdf")) {
				return R.drawable.file_s_pdf;
			} else if (extension_str.equalsIgnoreCase("txt")) {
				return R.drawable.file_s_txt;
			} else if (extension_str.equalsIgnoreCase("zip")) {
				return R.drawable.zip_new;

			} else {
				return R.drawable.file_s_etc;
			}
		} else {
			return R.drawable.file_s_long;
		}
	}

}

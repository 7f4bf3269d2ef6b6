/*
 * Downloads a server file for a list item, keeps it encrypted in a per-item cache folder, and
 * decrypts it on demand so it can be opened, shared, emailed, printed or saved to the gallery.
 * toSendFile first asks checkDownload whether the encrypted copy exists. On a hit it decrypts at
 * once. On a miss DownloadFileAsync streams the bytes into a temporary file, encrypts them into
 * the cache and posts a message to mHandler. The handler routes each message code and openType to
 * the decrypt step and then to the chosen action. The steps share item, openType, srcPath,
 * savePath and openFile, so checkDownload must set the paths before any download or decrypt runs.
 */
package com.pelvomex.officebox.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.dec.FileCoder;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class DownloadProgress {
	Activity mActivity;
	private ProgressDialog mProgressDialog;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	MyListItem item;
	/**
	 * Chosen action: 0 opens in a viewer, 1 shares via ACTION_SEND, 2 emails, 3 saves to DCIM, 4
	 * prints; any other value only decrypts.
	 */
	int openType;
	DownloadProgress downloadProgress;
	// 0: decrypted file ready, 9: saved to gallery, 44: download failed, other: download finished
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// Message 0 comes from operateFile's worker once decryption ends; dismissing mProgress
			// here keeps the dialog work on the handler's thread.
			if (msg.what == 0) {
				mProgress.dismiss();
				if (openType == 0) {
					openFile(openFile);
				} else if (openType == 1) {
					openinFile(openFile);
				} else if (openType == 2) {
					sendEmail(openFile);
				} else if (openType == 4) {
					sendPrint(openFile);
				}
			} else if (msg.what == 9) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.save_complete), Toast.LENGTH_LONG).show();
			} else if (msg.what == 44) {
				// The failure dialog can only be closed with its OK button, whose listener does
				// nothing beyond closing it.
				AlertDialog.Builder alertdialog = new AlertDialog.Builder(mActivity);
				alertdialog.setMessage(mActivity.getString(R.string.err_unknown));
				alertdialog.setIcon(android.R.drawable.ic_dialog_info);
				alertdialog.setPositiveButton(mActivity.getResources().getString(R.string.ok), new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertdialog.setCancelable(false);
				alertdialog.show();

			} else {
				// Reached by message 1 after a finished download has been encrypted into the
				// cache, and openType again chooses gallery save or decrypt-and-act.
				if (openType == 3) {
					saveFile();
				} else {
					operateFile();
				}
			}
			super.handleMessage(msg);
		};

	};
	/**
	 * Path of the encrypted cached copy; srcPath is the temporary plaintext download target. Both
	 * are set by checkDownload.
	 */
	String savePath;
	String srcPath;

	/**
	 * Set by the progress dialog's cancel listener and read by the download loop and by
	 * onPostExecute's worker thread.
	 */
	boolean isStop = false;

	public DownloadProgress(Activity activity) {
		mActivity = activity;
	}

	/**
	 * item and openType must be stored before checkDownload, because localFileName and the later
	 * handler branches read them.
	 */
	public void toSendFile(MyListItem item, int opentype) {
		this.item = item;
		openType = opentype;
		if (checkDownload()) {
			if (opentype == 3) {
				saveFile();
			} else {
				operateFile();
			}
		} else {
			startDownload();
		}

	}

	/**
	 * Wait dialog shown during decryption, separate from mProgressDialog used for downloads.
	 */
	ProgressDialog mProgress;

	/**
	 * Decrypts the cached copy into descDir under the item's name. Message 0 then dismisses the
	 * dialog and runs the action chosen by openType.
	 */
	private void operateFile() {
		mProgress = new ProgressDialog(mActivity);
		mProgress.setMessage("Please wait..");
		mProgress.show();
		new Thread(new Runnable() {
			public void run() {
				// The decrypted copy goes to descDir under the item's bare file name, overwriting
				// any earlier file with that name.
				openFile = new File(CommonInfo.descDir + localFileName());
				try {
					mFileCoder.decrypt(new File(savePath), openFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even when decrypt threw, since the catch only prints the stack trace.
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	File openFile;

	/**
	 * Works like operateFile, but for openType 3 it writes the decrypted file into the DCIM folder
	 * and has it scanned into the media store.
	 */
	private void saveFile() {
		mProgress = new ProgressDialog(mActivity);
		mProgress.setMessage("Please wait..");
		mProgress.show();
		new Thread(new Runnable() {
			public void run() {
				// Unlike operateFile, the target is the DCIM folder, so the plaintext stays there
				// for the media scanner.
				openFile = new File(CommonInfo.DCIMDir + localFileName());

				try {
					mFileCoder.decrypt(new File(savePath), openFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mProgress.dismiss();
				mHandler.sendEmptyMessage(9);

				// A connection is built only when none is pending; onScanCompleted clears msc, so
				// the next save creates a new client bound to its own path.
				if (msc == null) {
					MediaScanManager manager = new MediaScanManager(openFile.getPath());
					msc = new MediaScannerConnection(mActivity, manager);
				}
				msc.connect();
			}
		}).start();
	}

	
	private MediaScannerConnection msc = null;
	
	/**
	 * connect leads to onMediaScannerConnected, which scans the saved path, and then to
	 * onScanCompleted, which disconnects and clears the shared field.
	 */
	public class MediaScanManager implements MediaScannerConnectionClient {
		private String mOrgPath;

		public MediaScanManager(String orgPath) {
			mOrgPath = orgPath;
		}
		public void onMediaScannerConnected() {
			msc.scanFile(mOrgPath, null);
		}
		public void onScanCompleted(String path, Uri uri) {
	        DLog.i("TAG", "onScanCompleted(" + path + ", " + uri + ")");
			msc.disconnect();
			msc = null;
		}
	}
	/**
	 * One coder with the secure key encrypts downloads into the cache and decrypts them out again.
	 */
	FileCoder mFileCoder = new FileCoder(CommonInfo.getSecureKey());;

	/**
	 * Opens the decrypted file in an external viewer through ACTION_VIEW, deriving the MIME type
	 * from the item's extension.
	 */
	private void openFile(File file) {
		String type = "";
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		type = mtm.getMimeTypeFromExtension(item.getExtension().toLowerCase());

		// A content URI from the app's FileProvider is used; FLAG_GRANT_READ_URI_PERMISSION below
		// is what lets the viewer read it.
		Uri data = FileProvider.getUriForFile(mActivity, "com.pelvomex.officebox.fileprovider", file);

		// These extension checks are case sensitive, while the lookup above lowercases the
		// extension.
		if (item.getExtension().equals("dwg")) {
			type = "application/acad";
		} else if (item.getExtension().equals("hwp")) {
			type = "application/hwp";
		} else if (type != null && type.equals("application/x-koan") || AppUtils.isMedia(item.getExtension())) {
			type = "video/*";
		}

			try{
			intent.setDataAndType(data, type) ;
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Every startActivity call in this class is preceded by setting this flag to true.
				CommonInfo.PINCODE_RELEASE = true;
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			
				DLog.e("jiran e", e.toString());
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_open), Toast.LENGTH_LONG).show();
			}
	}

	/**
	 * Always downloads, even when a cached copy exists; checkDownload is called here only to fill
	 * srcPath and savePath. openType 0 means the result opens in a viewer.
	 */
	public void commentDownload(MyListItem item) {
		this.item = item;
		openType = 0;
		checkDownload();
		String downloadUrl = ServerConn.URL + ServerConn.downloadUrl;
		String fileid = this.item.getId();
		new DownloadFileAsync().execute(new String[] { downloadUrl + fileid });
	}

	private void startDownload() {

		if (!AppUtils.isImage(item.getExtension())) {
		}

		// The request URL is the server base, the download path and the item id appended with no
		// separator.
		String downloadUrl = ServerConn.URL + ServerConn.downloadUrl;
		String fileid = item.getId();
		new DownloadFileAsync().execute(new String[] { downloadUrl + fileid });

	}

	/**
	 * Keeps only the last path segment, so a name like "docs/a/report.pdf" becomes "report.pdf",
	 * while "." and ".." become "_" and "__" so they never name a directory.
	 */
	private String localFileName() {
		String name = new File(item.getName()).getName();
		if (name.equals(".") || name.equals("..")) {
			name = name.replace('.', '_');
		}
		return name;
	}

	/**
	 * Builds the cache folder from the user cache dir plus the item id, creates it if missing,
	 * fills srcPath and savePath, and returns whether the encrypted copy is already there.
	 */
	private boolean checkDownload() {

		String path = CommonInfo.getUserCacheDir() + item.getId() + "/";
		// Whitespace and colons are removed from the folder part only, since the file name is
		// appended afterwards.
		path = path.replaceAll("\\p{Space}", "").replaceAll(":", "");
		File mFile = new File(path);
		if (!mFile.exists()) {
			mFile.mkdirs();
		}

		// Every download uses this same temporary file in descDir.
		srcPath = CommonInfo.descDir + "enc.dat";
		savePath = path + localFileName();

		mFile = new File(savePath);

		if (!mFile.exists()) {
			return false;
		} else {
			return true;
		}

	}
	
	/**
	 * onPreExecute shows a horizontal progress dialog on the UI thread, doInBackground streams the
	 * response into srcPath, and onPostExecute hands encryption to a worker thread.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		File mFile;
		/**
		 * Starts true and is cleared by any exception or a size outside the tolerance.
		 */
		boolean complete = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			mProgressDialog.setCanceledOnTouchOutside(false);
			isStop = false;
			// Cancelling with the back key only raises isStop; the loop notices it on its next
			// chunk.
			mProgressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isStop = true;

				}
			});
		}

		@Override
		protected String doInBackground(String... aurl) {
			mFile = new File(srcPath);
			if (!mFile.exists()) {
				try {
					mFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			HttpResponse mHttpResponse = null;

			try {
				mHttpResponse = doDown(aurl[0].toString());
				// If doDown returned null, this dereference throws and the catch below marks the
				// download incomplete.
				int statusCode = mHttpResponse.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					// The expected length comes from the item's size string; a size of "0" makes
					// the percent division throw, which also ends as incomplete.
					int lengthOfFile = Integer.parseInt(item.getSize());
					InputStream is = mHttpResponse.getEntity().getContent();
					OutputStream os = new FileOutputStream(srcPath);

					byte[] buffer = new byte[1024];

					long total = 0;
					int len;
					while ((len = is.read(buffer)) != -1) {
						total += len;
						// total is a long, so total*100 cannot overflow; for example 51200 of
						// 204800 bytes publishes "25".
						publishProgress("" + (int) ((total * 100) / lengthOfFile));
						os.write(buffer, 0, len);
						// After a cancel the temporary file is deleted on a separate thread and
						// the loop stops early.
						if (isStop) {
							final File file = new File(srcPath);
							if (file.exists()) {
								new Thread(new Runnable() {
									public void run() {
										file.delete();
									}
								}).start();
							}
							break;
						}
					}

					DLog.i("DownloadFileAsync", "total => " + total + ",  lengthOfFile => " + lengthOfFile);
					// A size within FILE_SIZE_ERROR_RANGE of the expected length on either side
					// counts as complete; with a range of 10 and 1000 expected, totals from 990 to
					// 1010 pass.
					if ((total < (lengthOfFile - CommonInfo.FILE_SIZE_ERROR_RANGE)) || ((lengthOfFile + CommonInfo.FILE_SIZE_ERROR_RANGE) < total)) {
						complete = false;
					}

					os.flush();
					os.close();
					is.close();

				} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
					// Non-200 statuses throw only so that the catch below clears complete.
					throw new Exception("");
				} else {
					throw new Exception("");
				}

			} catch (Exception e) {
				complete = false;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Progress arrives as a decimal string and is parsed back to the dialog's 0–100 scale.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {

			// Encryption runs off the UI thread, and the result reaches the UI only through
			// mHandler messages.
			new Thread(new Runnable() {
				public void run() {
					try {
						// A failed download deletes the temporary file and shows the error dialog
						// (message 44) unless the user cancelled, so a cancel stays silent.
						if (!complete) {
							mFile.delete();
							mProgressDialog.dismiss();
							if (!isStop) {
								mHandler.sendEmptyMessage(44);
							}
							return;
						}
						// The plaintext temporary file is encrypted into savePath, which is where
						// checkDownload finds the cached copy later.
						mFileCoder.encrypt(mFile, new File(savePath));
					} catch (Exception e) {
						DLog.e("jiran", e.toString());
						e.printStackTrace();
					}
					mProgressDialog.setProgress(99);
					mProgressDialog.dismiss();
					if (!isStop) {
						// Message 1 falls into the handler's default branch. That branch decrypts
						// the cached copy and then saves or opens it according to openType.
						mHandler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Logs code 9300 to the server, then offers the decrypted file through ACTION_SEND with a body
	 * naming the file and its size.
	 */
	private void sendEmail(File file){
		DLog.v("jiran ", "sendmail");
		addLogOpenin("9300",  item.getId());
		Uri uri = FileProvider.getUriForFile(mActivity, "com.pelvomex.officebox.fileprovider", file);
		String msg = "File : " + item.getName()+ " ("+item.getSize()+")\n";
		CommonInfo.PINCODE_RELEASE = true;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "--Transferred By DirectBox-- \n" + msg);
		// The cast requires the activity passed to the constructor to be a MainActivity, or a
		// ClassCastException is thrown.
		mActivity.startActivity(sendIntent);
		((MainActivity) mActivity).mailSend = true;
	}
	
	
	

	/**
	 * Shares the decrypted file through ACTION_SEND, logging code 9301 first. The MIME type comes
	 * from the extension as stored, without lowercasing.
	 */
	private void openinFile(File file) {

		ArrayList<String> title = new ArrayList<String>();
		final ArrayList<String> pack = new ArrayList<String>();

		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		final String mimeType = mtm.getMimeTypeFromExtension(item.getExtension());
		final Uri uri = FileProvider.getUriForFile(mActivity, "com.pelvomex.officebox.fileprovider", file);
		Intent mIntent = new Intent(Intent.ACTION_SEND);

		mIntent.setType(mimeType);

		mIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	
		mActivity.getPackageManager().queryIntentActivities(mIntent, 0);

		addLogOpenin("9301", item.getId());
		if (title.size() != 0) {

			final String[] titles = title.toArray(new String[title.size()]);

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(mActivity);
			alt_bld.setTitle(mActivity.getResources().getString(R.string.otherapp));
			alt_bld.setItems(titles, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent i = new Intent(Intent.ACTION_SEND);

					// The row index chosen in the dialog selects the package at the same index in
					// pack.
					i.setPackage(pack.get(which));

					if (mimeType == null) {
						i.setType("*/*");
					} else {
						i.setType(mimeType);
					}
					i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					try {
						CommonInfo.PINCODE_RELEASE = true;
						mActivity.startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_open), Toast.LENGTH_LONG).show();
					}
				}
			});
			AlertDialog alt = alt_bld.create();

			alt.show();

		} else {

			Intent i = new Intent(Intent.ACTION_SEND);

			i.setType("*/*");
			i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			try {
				CommonInfo.PINCODE_RELEASE = true;
				mActivity.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_open), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Posts the action code and file id as "code" and "reginfo" to the log endpoint; the call is
	 * asynchronous and its response is only logged.
	 */
	private void addLogOpenin(String code, String fid){
		DLog.e("jiran ", "addLogOpenin"+fid);
		RequestParams reqParam = new RequestParams();
		reqParam.put("code", code);
		reqParam.put("reginfo",fid);
		HttpUtils.getClient().post(ServerConn.URL+ServerConn.logAddUrl, reqParam, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				DLog.e("jiran ", response.toString());
				DLog.e("jiran ", response.toString());
				DLog.e("jiran ", response.toString());
				super.onSuccess(response);
			}

		});
	}

	/**
	 * Issues a GET through the shared client's HttpClient with its cookie store attached. The
	 * HTTP/1.1 setting and the 60-second connect and read timeouts are written to that shared
	 * client's parameters. Returns null if an IOException or ParseException is thrown.
	 */
	public HttpResponse doDown(String strurl) {

		DLog.d("jiran ~", strurl);
		HttpGet download = new HttpGet(strurl);
		download.setHeader("Connection", "Keep-Alive");
		try {
			HttpClient mHttpClient = HttpUtils.getClient().getHttpClient();
			HttpContext mHttpContext = new BasicHttpContext();
			mHttpContext.setAttribute(ClientContext.COOKIE_STORE, HttpUtils.getCookie());
			mHttpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			return mHttpClient.execute(download, mHttpContext);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	
	 /**
	  * Uploads the decrypted file as multipart form data with the printer settings from PrintInfo.
	  * On success it shows a toast and finishes the activity; a failure is only logged.
	  */
	 private void sendPrint(File file){
	    	
	    	AsyncHttpClient client = new HttpUtils.Client();
	    	FileInputStream fileStream = null;
	    	
	    	try {
	    		fileStream = new FileInputStream(file.getPath());
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    	}

	    	DLog.e("jiran ", savePath);
	    	MimeTypeMap mtm = MimeTypeMap.getSingleton();
	    	String mimeType = "";
	    	mimeType = mtm.getMimeTypeFromExtension(item.getExtension());

	    	RequestParams params = new RequestParams();
	    	params.put("uaid", PrintInfo.mPrinterItem.getUaid());

	    	params.put("agent", PrintInfo.mPrinterItem.getAgent());

	    	params.put("file", fileStream, item.getName(), mimeType);

	    	params.put("filename", item.getName());

	    	params.put("extension", "."+item.getExtension());
	    	// A size containing "x" or "X", such as "210x297", is sent as paper CUSTOM with that
	    	// string; otherwise the named paper is sent.
	    	if(PrintInfo.reqPaperSize.contains("x") || PrintInfo.reqPaperSize.contains("X")){
	    		params.put("paper", "CUSTOM");
	    		params.put("custompapersize", PrintInfo.reqPaperSize);
	    	}else{
	    		params.put("paper", PrintInfo.reqPaper);
	    	}
	    	// Only a rotation of exactly "0" gives PORTRAIT; any other value gives LANDSCAPE.
	    	if(PrintInfo.reqRotateNum.equals("0") ){
	    		params.put("orientation", "PORTRAIT");
	    	}else{
	    		params.put("orientation", "LANDSCAPE");
	    	}


	    	params.put("copies", PrintInfo.reqCount);
	    	params.put("collated", "1");
	    	params.put("eco", PrintInfo.reqColor);

	    	params.put("printer", PrintInfo.reqColor);
	    	params.put("fill", PrintInfo.reqFill);

	    	params.put("printer", PrintInfo.mPrinterItem.getPrinter());

	    	DLog.d("jiran PrintInfo.mPrinterItem.getPrinter()", PrintInfo.mPrinterItem.getPrinter());



	    	client.post(PrintInfo.upload_url, params, new JsonHttpResponseHandler(){

	    		@Override
	    		public void onSuccess(JSONObject response) {
	    			DLog.i("jiran 프린트", response.toString() );

	    			Toast.makeText(mActivity, "Success!", Toast.LENGTH_SHORT).show();
	    			mActivity.finish();
					super.onSuccess(response);
	    		}



	    		@Override
				public void onFailure(Throwable e) {
					DLog.e("jiran e", e.toString());
				}


			});

	    }
}

/*
 * Downloads a server item into a per-item folder under the app's cache directory and opens the
 * finished file in an external viewer. toSendFile builds and checks the target path, then
 * startDownload builds the request URL and runs DownloadFileAsync. That task streams the response
 * from doDown into savePath and updates a progress dialog. The outer object and the task share
 * item, savePath, mProgressDialog and isStop, so toSendFile must set item and savePath before the
 * task reads them. Cancelling the dialog sets isStop, which ends the copy loop and deletes the
 * partial file.
 */
package com.pelvomex.officebox.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.dec.FileCoder;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class DownloadCommentFile {

	public final static int DIALOG_DOWNLOAD_PROGRESS = 0;
	ProgressDialog mProgress;

	Activity mActivity;

	MyListItem item;
	DownloadCommentFile downloadProgress;
	String savePath;

	File openFile;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				mProgress.dismiss();
				openFile(openFile);
			}
			super.handleMessage(msg);
		}
	};

	boolean isStop = false;

	FileCoder mFileCoder = new FileCoder(CommonInfo.getSecureKey());

	public DownloadCommentFile(Activity act) {
		mActivity = act;
	}

	public void toSendFile(MyListItem item) {
		this.item = item;
		String folderPath = this.item.getId();
		folderPath = CommonInfo.cacheDir + folderPath;
		// Whitespace and colons are removed from the joined folder path, so id "a b:1" gives
		// cacheDir + "ab1"; the item name appended next is not cleaned this way.
		folderPath = folderPath.replaceAll("\\p{Space}", "");
		folderPath = folderPath.replaceAll(":", "");
		String target = folderPath + "/" + this.item.getName();
		// The folder and the full target are both checked after canonical resolution, so an id or
		// name whose ".." climbs out of the cache directory is rejected before any folder is made
		// or request is sent.
		if (!isInsideCacheDir(folderPath) || !isInsideCacheDir(target)) {
			DLog.e("jiran ", "invalid download path");
			return;
		}
		File file = new File(folderPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		savePath = target;
		startDownload();
	}

	/**
	 * Both paths are resolved canonically and the path is accepted only if it equals the base or
	 * starts with base plus a separator; the added separator keeps a sibling such as "cache2" from
	 * matching "cache". Any IOException while resolving counts as outside.
	 */
	private static boolean isInsideCacheDir(String path) {
		try {
			String base = new File(String.valueOf(CommonInfo.cacheDir))
					.getCanonicalPath();
			String resolved = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return resolved.equals(base) || resolved.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// 다운로드 받은 파일을 처리
	private void openFile(File file) {

		// The MIME type comes from the item's lowercased extension, not from the file's bytes, and
		// the file is exposed through the FileProvider authority with a read grant so the viewing
		// app can open it.
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		String mimeType = myMime.getMimeTypeFromExtension(item.getExtension()
				.toLowerCase());
		DLog.e("jiran ", item.getExtension().toLowerCase());
		Uri path = FileProvider.getUriForFile(mActivity,
				"com.pelvomex.officebox.fileprovider", file);
		newIntent.setDataAndType(path, mimeType);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// The CommonInfo flag is set before the launch and is not reset here, even when no
			// activity is found.
			CommonInfo.PINCODE_RELEASE = true;
			mActivity.startActivity(newIntent);

		} catch (android.content.ActivityNotFoundException e) {
			// 에러 메세지 표시
			DLog.e("jiran e", e.toString());
			Toast.makeText(
					mActivity,
					mActivity.getResources().getString(R.string.err_open),
					Toast.LENGTH_LONG).show();
		}

	}

	private ProgressDialog mProgressDialog;

	// 파일 다운로드 시작
	private void startDownload() {

		StringBuilder builder = new StringBuilder();
		// The item id is appended directly with no encoding, so id "42" gives base URL + download
		// path + "42".
		builder.append(ServerConn.URL + ServerConn.downloadUrl);
		builder.append(item.getId());
		DLog.d("jiran url.toString())", builder.toString());
		new DownloadFileAsync().execute(builder.toString());
	}

	/**
	 * Sends a GET through the shared client with the shared cookie store, and sets HTTP/1.1 and
	 * 60-second connect and read timeouts on that client's params. On an IO or parse error it
	 * returns null.
	 */
	public HttpResponse doDown(String url) {

		DLog.d("jiran ~", url);

		HttpGet httpget = new HttpGet(url);
		httpget.setHeader("Connection", "Keep-Alive");

		try {
			HttpClient client = HttpUtils.getClient().getHttpClient();

			HttpContext context = new BasicHttpContext();

			context.setAttribute(ClientContext.COOKIE_STORE,
					HttpUtils.getCookie());
			HttpParams param = client.getParams();
			param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			param.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			param.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			return client.execute(httpget, context);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	// 파일 다운로드 background
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		/**
		 * The file this task writes; onPostExecute passes it to openFile on success.
		 */
		File mFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// 다운로드 진행 창 띄우기
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The cancel listener only sets isStop; the background loop reads it after each chunk.
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();

			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							isStop = true;
						}
					});
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			// A failure from createNewFile is only logged; the FileOutputStream opened later
			// creates or truncates the file anyway.
			mFile = new File(savePath);
			if (!mFile.exists()) {
				try {
					mFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {

				// A null response from doDown fails on getStatusLine and lands in the empty catch.
				HttpResponse res = doDown(aurl[0].toString());

				// 실제 데이터를 받는곳
				final int statusCode = res.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {

					long total = 0;

					// The item's size string is the byte total for the percentage: 512 of 2048
					// bytes read publishes "25". A non-numeric size throws into the catch.
					int totalSize = Integer.parseInt(item.getSize());

					InputStream input = res.getEntity().getContent();

					OutputStream output = new FileOutputStream(savePath);

					byte data[] = new byte[1024];

					while ((count = input.read(data)) != -1) {

						total += count;
						// publishing the progress....
						publishProgress(""
								+ (int) (((total * 100) / totalSize)));
						output.write(data, 0, count);

						// The check comes after the chunk is written, so the partial file is
						// deleted on another thread and the loop breaks. The streams are still
						// flushed and closed below.
						if (isStop) {
							final File file = new File(savePath);
							if (file.exists()) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										file.delete();
									}
								}).start();
							}
							break;
						}
					}

					output.flush();
					output.close();
					input.close();

					// A cancelled download returns null, so its deleted file is not opened.
					return isStop ? null : savePath;
				} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
					// Any non-200 status, a null response or a bad size string ends in the empty
					// catch and returns null, so onPostExecute shows an error instead of mFile.
					throw new Exception("");
				} else {
					throw new Exception("");
				}

			} catch (Exception e) {
			}
			return null;

		}

		/* 진행되는 상황 */
		protected void onProgressUpdate(String... progress) {
			// The progress string built in doInBackground is parsed back to an int for the dialog.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/* post 현재 작업이 끝난 후 */
		protected void onPostExecute(String savedPath) {
			// runs on the UI thread, so the error Toasts here and in openFile can be shown
			mProgressDialog.setProgress(99);
			mProgressDialog.dismiss();
			if (savedPath != null) {
				openFile(mFile);
			} else if (!isStop) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_unknown),
						Toast.LENGTH_LONG).show();
			}
		}
	}

}

/*
 * Receives a file shared from another app, logs in with the credentials saved in default
 * preferences, and then offers the file for upload. onCreate reads the saved company code, id and
 * password and sets the static ServerConn.URL, choosing https or http by the "ssl" flag. init
 * takes the EXTRA_STREAM Uri and posts the login request. On a successful reply the handler stores
 * the user's identity, folder rights and file limits in LoginUser's static fields. It then builds
 * an UploadItem from the Uri, checks its extension and size against those limits, and either opens
 * a ShareSelectDialog or shows an error whose OK button finishes the activity; login and reply
 * errors go through onFailed instead.
 */
package com.pelvomex.officebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.JSONData;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.common.ShareSelectDialog;
import com.pelvomex.officebox.common.UploadManager;
import com.pelvomex.officebox.data.UploadItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {
	
	/**
	 * The shared content's Uri, set once in init and read only after the login reply arrives;
	 * saveToCache passes this field, not its own argument, to getExtension.
	 */
	Uri mUri;
	
	SharedPreferences sp;
    SharedPreferences.Editor ed;
    
    String loginUrl = "";
    String loginId = "" ;
    String loginPwd = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed = sp.edit();
        
        loginUrl = sp.getString("login_company", "");
        loginId = sp.getString("login_id", "");
        loginPwd = sp.getString("login_pwd", "");
        ServerConn.URL = (sp.getBoolean("ssl",false) ? "https":"http") + "://"+sp.getString("login_company", "");

        DLog.i("ShareActivity", "ServerConn.URL => "+ServerConn.URL);
        
		init();
	}
	
	void init() {

		// The launching intent is expected to carry EXTRA_STREAM; nothing here checks the extras
		// before reading them.
		Bundle extra = getIntent().getExtras();
		mUri = extra.getParcelable(Intent.EXTRA_STREAM);
		
		UploadManager.init(this);
		requestUserLogin();
	}

    private void requestUserLogin() {

        RequestParams params = new RequestParams();
        
        params.put("lang", AppUtils.getLanguage(this));
        params.put("company_code", loginUrl);
        params.put("id", loginId);
        params.put("password", loginPwd);
        params.put("device", AppUtils.getDevicesUUID(this));
        
        params.put("login_2ch","true");
		
		// An HttpUtils is built with this activity before its static client is fetched; the
		// instance itself is not kept.
		new HttpUtils(this);
		
        HttpUtils.getClient().post(ServerConn.URL+ServerConn.loginUrl, params, new JsonHttpResponseHandler() {

        	@Override
        	public void onSuccess(JSONObject response) {
        		AppUtils.logD(response);

        		try {
        			// A reply without the success key throws JSONException and ends in the
        			// server-reply error.
        			if (response.getBoolean(ServerConn.SUCCESS)) {
        				AppUtils.log(loginId);

        				LoginUser.user_id = loginId;
        				LoginUser.company_name = JSONData.getString(response, "company_code");
        				LoginUser.company_seq = JSONData.getString(response, "company_seq");
        				LoginUser.user_name = JSONData.getString(response, "user_name");
        				LoginUser.user_seq = JSONData.getString(response, "user_seq");
        				
        				// operation_authority arrives as a JSON string nested in the reply, so it
        				// is parsed a second time into its own object.
        				String strAuth = response.getString("operation_authority");
        				JSONObject joAuth = new JSONObject(strAuth);

        				// myfolder counts as true when absent; users with it get the per-area
        				// flags from the reply, while users without it get only the shared folder,
        				// with every other area turned off.
        				if (JSONData.getBoolean(joAuth, "myfolder",true)) {
        					LoginUser.MY_FOLDER = true;
        					LoginUser.FILE_LINK = JSONData.getBoolean(joAuth, "filelink");
        					LoginUser.SHARED_FOLDER = JSONData.getBoolean(joAuth,"sharedfolder");
        					LoginUser.PROJECT_FOLDER = JSONData.getBoolean(joAuth,"projectbox");
        					LoginUser.GUEST_FOLDER = JSONData.getBoolean(joAuth,"guestfolder");

        					LoginUser.MY_DESKTOP = true;
        					LoginUser.STORAGE = JSONData.getBoolean(joAuth, "storage", false);
        				} else {
        					LoginUser.SHARED_FOLDER = true;
        					LoginUser.MY_FOLDER = false;
        					LoginUser.FILE_LINK = false;
        					LoginUser.PROJECT_FOLDER = false;
        					LoginUser.GUEST_FOLDER = false;

        					LoginUser.MY_DESKTOP = false;
        					LoginUser.STORAGE = false;
        				}

        				String check_file_ext;
        				boolean is_permission = false;
        				boolean is_size_permission = true;

        				if (JSONData.getBoolean(response,"file_chk",false)) {
        					// file_ext is a comma list, so "pdf,DOCX" becomes {"pdf","DOCX"}; with
        					// file_chk off or absent the array is null, which the check below
        					// treats as allowing every extension.
        					LoginUser.check_file_ext = JSONData.getString(response, "file_ext").split("\\,");
        				} else {
        					LoginUser.check_file_ext = null;
        				}

        				if (JSONData.getBoolean(response,"file_size_chk",false)) {
        					// Zero means no size limit in the check below, so an absent or false
        					// file_size_chk turns the limit off.
        					LoginUser.check_file_size = Long.parseLong(JSONData.getString(response, "file_size"));
        				} else {
        					LoginUser.check_file_size = 0;
        				}

        				// The static start flag is set before the file is examined, so it is true
        				// even when the file is later refused.
        				CommonInfo.APP_START = true;
        				
        				UploadItem item = getUploadItem();
        				if (item == null) {
        					return;
        				}

        				// 확장자 검사
        				if (LoginUser.check_file_ext != null && LoginUser.check_file_ext.length > 0) {
        					// Both sides are lowercased, so "PDF" matches a listed "pdf".
        					check_file_ext = item.getExtension().toLowerCase();
        					for (int i = 0; i < LoginUser.check_file_ext.length; i++) {

        						if (check_file_ext.equals(LoginUser.check_file_ext[i].toLowerCase())) {
        							is_permission = true;
        							break;
        						}
        					}
        				} else {
        					is_permission = true;
        				}

        				// size limit is given in megabytes
        				if (LoginUser.check_file_size > 0) {
        					// Integer division floors the size, so with a 10 MB limit a file of
        					// 11,429,478 bytes (about 10.9 MB) yields 10 and still passes, while
        					// 11,534,336 bytes yields 11 and is refused.
        					long f_size = Long.parseLong(item.getSize()) / (1024 * 1024);
        					if (f_size > LoginUser.check_file_size) {
        						is_size_permission = false;
        					}
        				}

        				if (is_permission && is_size_permission) {
        					new ShareSelectDialog(ShareActivity.this,item).show();
        				} else {
        					// When both checks fail, only the extension message is shown.
        					if (!is_permission) {
        						AlertDialog.Builder Msgbox = new AlertDialog.Builder(ShareActivity.this);
        						Msgbox.setMessage(getResources().getString(R.string.err_file_ext_check));
        						Msgbox.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        							public void onClick(DialogInterface dialog, int which) {
        								endApp();
        							}
        						});
        						Msgbox.show();
        					} else {
        						AlertDialog.Builder Msgbox = new AlertDialog.Builder(ShareActivity.this);
        						Msgbox.setMessage(getResources().getString(R.string.err_file_size_check));
        						Msgbox.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        							public void onClick(DialogInterface dialog, int which) {
        								endApp();
        							}
        						});
        						Msgbox.show();
        					}
        				}
        			} else {
        				// matches needs the whole "all" value to equal "password"; that case gets
        				// the localized password message, while any other text is shown as the
        				// server sent it.
        				if (response.getString("all").matches("password")) {
        					onFailed(getResources().getString(R.string.err_password));
        				} else {
        					onFailed(response.getString("all"));
        				}
        			}
        		} catch (JSONException e) {
        			// Also reached when operation_authority is missing or is not valid JSON text.
        			onFailed(getResources().getString(R.string.err_server_reply));
        		}
        	}

        	@Override
        	public void onFailure(Throwable e) {
        		// Transport or HTTP errors show the same message as a malformed reply.
        		onFailed(getResources().getString(R.string.err_server_reply));
        		super.onFailure(e);
        	}
		});
	}
	
	public void endApp() {
        finish();
    }
	
	/**
	 * Every login failure ends here; pressing OK opens LoginActivity and finishes this activity.
	 */
	void onFailed(String msg) {
        new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                }).show();
	}

	/**
	 * Builds the upload entry from mUri. On any error it shows a toast, finishes and returns null.
	 */
	public UploadItem getUploadItem() {
		
		UploadItem uploadItem = new UploadItem();
		// Any exception, including the IOException thrown for a file inside the app's own data
		// directory or a null path that makes new File throw, ends in the same toast.
		try {
			String scheme = mUri.getScheme();
			// A file: Uri is used in place; any other scheme is first resolved to a real path or
			// copied into the cache.
			if (scheme.equals("file")) {
				File f = new File(mUri.getPath());
				if (isInAppDataDir(f)) {
					throw new IOException("Not a shareable file: " + f.getPath());
				}
				uploadItem.setId(f.getName());
				uploadItem.setName(f.getName());
				// Takes the text after the last dot, so "report.v2.pdf" gives "pdf"; a name with
				// no dot gives lastIndexOf -1, and the whole name becomes the extension.
				uploadItem.setExtension(f.getName().substring(f.getName().lastIndexOf(".") + 1,f.getName().length()));
				uploadItem.setPath(f.getPath());
				uploadItem.setThumbnailType(6);
				// The byte count is stored as a decimal string, which the size check parses back
				// with Long.parseLong.
				uploadItem.setSize(f.length()+"");
				uploadItem.setType(2);
				uploadItem.setOrientation("0");
			} else {
				String path;
				// Only Uris whose text contains "contentprovider" go through the media query for a
				// real path; all others are copied into the cache.
				if (mUri.toString().contains("contentprovider")){
					path = getRealPathFromURI(mUri);
					// A null path skips the data-directory check and then fails at new File below.
					if (path != null && isInAppDataDir(new File(path))) {
						throw new IOException("Not a shareable file: " + path);
					}
				} else  {
					path = saveToCache(mUri); 
				}
				File f = new File(path);
				uploadItem.setId(f.getName());
				uploadItem.setName(f.getName());
				uploadItem.setExtension(f.getName().substring(f.getName().lastIndexOf(".") + 1,f.getName().length()));
				uploadItem.setPath(f.getPath());
				uploadItem.setThumbnailType(0);
				uploadItem.setSize(f.length()+"");
				uploadItem.setType(2);
				uploadItem.setOrientation("0");
			}
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.err_open), Toast.LENGTH_SHORT).show();
            finish();
            return null;
		}
		return uploadItem;
	}
	
    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the separator suffix keeps
     * a sibling such as dataDir + "2" from matching while still matching anything inside dataDir.
     */
    private boolean isInAppDataDir(File f) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = f.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    public String getRealPathFromURI(Uri contentUri)
    {
        // Only the DATA column, the media file's path on disk, is requested; the first row's value
        // is returned as is and can be null.
        String[] proj = { MediaStore.Audio.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    
    /**
     * Copies the content into the app cache under the Uri's last path segment, adding an extension
     * from the MIME type when that name has no dot, so a path ending "/42" with type image/jpeg
     * becomes "42.jpg".
     */
    private String saveToCache(Uri sourceUri) {
        int pos = sourceUri.getPath().lastIndexOf("/");
        String fn = sourceUri.getPath().substring(pos + 1);
        if (!fn.contains("."))
        {
            fn = fn + String.format(".%s", getExtension(this, mUri));
        }
        File file = new File(getCacheDir().getPath(), fn);

        OutputStream fos = null;
        InputStream is = null;
        try {
            // The canonical parent must be the cache directory itself; a name such as ".." that
            // resolves elsewhere returns null before anything is written.
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(getCacheDir().getCanonicalFile())) {
                return null;
            }
            is = getContentResolver().openInputStream(sourceUri);
            // openInputStream can return null; then no copy is made here.
            if ( is != null )
            {
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int i;
                while ((i = is.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
                fos.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A partly written copy is deleted, so the length test below sees zero and returns
            // null.
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }

        // An empty, missing or failed copy returns null rather than a path.
        if ( file.length() > 0 )
        {
            Uri.Builder build = new Uri.Builder();
            // A file Uri is built only to read its path back, which is the absolute path of the
            // cached copy.
            return build.scheme("file").path(file.getAbsolutePath()).build().getPath();
        }
        else
            return null;
    }
    
    /**
     * content: Uris take the extension from the resolver's MIME type, other schemes from the file
     * name in the path; either branch yields null when no mapping is known.
     */
    public static String getExtension(Context context, Uri uri) {
        String extension = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        }
        else {      
                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        return extension;
    } 

}

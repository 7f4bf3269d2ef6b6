package com.pelvomex.officebox.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.pelvomex.officebox.data.UploadItem;
import com.pelvomex.officedisplay.MyApplication;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Process-wide flags and the app's working folders. Every folder path ends in "/" and is created
 * when it is asked for. They all live under the app's external files folder (its files folder
 * when no external storage is mounted), which res/xml/file_paths.xml shares through the
 * FileProvider.
 */
public class CommonInfo {

	/**
	 * Set once a login finished, so the left menu builds its rows when MainActivity starts.
	 */
	public static boolean APP_START = false;
	/**
	 * True while a list request runs; screens ignore a second request until it ends.
	 */
	public static boolean NOW_LOADING = false;
	/**
	 * Set before in-app navigation or before handing a file to another app, so the next
	 * onRestart skips the PIN screen once.
	 */
	public static boolean PINCODE_RELEASE = false;
	public static boolean ACTIVITY_VIEW = false;

	/**
	 * The id of the logged-in user. The PIN settings and the file cache are kept per id.
	 */
	public static String loginId;
	/**
	 * The folder a copy or upload went into; that folder reloads once when it is shown next.
	 */
	public static String copyNode = "";
	/**
	 * The gallery items of the upload screen, with their selection.
	 */
	public static ArrayList<UploadItem> uploadlist = new ArrayList<UploadItem>();

	public static int NOTI_ID = 1001;
	public static String NOTI_CHANNEL_ID = "officebox_upload";

	/**
	 * Bytes a download may differ from the listed size and still count as complete.
	 */
	public static int FILE_SIZE_ERROR_RANGE = 1024;

	/**
	 * Downloaded attachments of project comments, opened from here as they are.
	 */
	public static String cacheDir;
	/**
	 * Decrypted working copies of cached files, removed when the viewer closes.
	 */
	public static String descDir;
	/**
	 * Images saved by the user (Save image), scanned into the gallery.
	 */
	public static String DCIMDir;

	private static final String PREF_SECURE_KEY = "secure_key";

	/**
	 * The application the folders above were computed for.
	 */
	private static Context sDirsOwner;

	static {
		initDirs();
	}

	/**
	 * Computes the folders for the running application and creates them. getUserCacheDir and
	 * getSecureKey run it again when the application instance has changed, and every user of the
	 * folders calls one of them first.
	 */
	public static synchronized void initDirs() {
		Context ctx = MyApplication.getInstance();
		if (ctx == null)
			return;
		cacheDir = dir("attach");
		descDir = dir("desc");
		DCIMDir = dcimDir();
		sDirsOwner = ctx;
	}

	private static void checkDirs() {
		if (sDirsOwner != MyApplication.getInstance())
			initDirs();
		// The viewer empties this folder after use; keep it present.
		if (descDir != null)
			new File(descDir).mkdirs();
	}

	/**
	 * The encrypted file cache of the logged-in user: one folder per file id holding the file
	 * under its name, i.e. <dir>/<id>/<name>. Blanks, colons and slashes of the login id are
	 * replaced, since callers strip blanks and colons from the paths they build on this one.
	 */
	public static String getUserCacheDir() {
		checkDirs();
		String user = loginId == null ? "" : loginId.replaceAll("[\\p{Space}:/\\\\]", "_");
		return dir("box/" + (user.length() > 0 ? user : "_"));
	}

	/**
	 * The key FileCoder encrypts the cache with: made once from random bytes and kept in the
	 * preferences, so files cached before a restart still decrypt.
	 */
	public static synchronized String getSecureKey() {
		checkDirs();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
		String key = sp.getString(PREF_SECURE_KEY, null);
		if (key == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			key = Base64.encodeToString(bytes, Base64.NO_WRAP);
			sp.edit().putString(PREF_SECURE_KEY, key).commit();
		}
		return key;
	}

	private static File baseDir() {
		Context ctx = MyApplication.getInstance();
		File base = null;
		try {
			base = ctx.getExternalFilesDir(null);
		} catch (Exception e) {
			base = null;
		}
		if (base == null)
			base = ctx.getFilesDir();
		return base;
	}

	private static String dir(String name) {
		File f = new File(baseDir(), name);
		if (!f.exists())
			f.mkdirs();
		return f.getAbsolutePath() + "/";
	}

	private static String dcimDir() {
		Context ctx = MyApplication.getInstance();
		File f = null;
		try {
			f = ctx.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		} catch (Exception e) {
			f = null;
		}
		if (f == null)
			f = new File(ctx.getFilesDir(), Environment.DIRECTORY_DCIM);
		if (!f.exists())
			f.mkdirs();
		return f.getAbsolutePath() + "/";
	}
}

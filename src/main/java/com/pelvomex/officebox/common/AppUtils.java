package com.pelvomex.officebox.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pelvomex.officebox.LoginActivity;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.ServerConn;
import com.pelvomex.officedisplay.MyApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers shared by the screens: messages, logout, logging, network and device facts, the
 * list sort, and what the app does with a file of a given extension.
 */
public class AppUtils {

	private static final String TAG = "officebox";

	/**
	 * The order of the sort dialog's rows, the same as LoginUser.sortType and Sorting.sortData:
	 * 0 type (extension), 1 name, 2 date. The values are the list keys the server sorts on.
	 */
	private static final String[] SORT_KEYS = {"extention", "name", "datetime"};

	private static final String PREF_DEVICE_UUID = "device_uuid";
	private static final String PREF_SORT = "sort_type";
	private static final String PREF_SORT_DESC = "sort_desc";
	private static boolean sSortLoaded = false;

	public static void Toast(Context ctx, String msg) {
		android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show();
	}

	/**
	 * Ends the session after the server said it is over (result_code "01"): shows its message,
	 * turns automatic login off and opens the login screen on a new task, so Back cannot return
	 * to the screens of the old session.
	 */
	public static void logout(Context ctx, String msg) {
		if (msg != null && msg.length() > 0)
			Toast(ctx, msg.replaceAll("\\^\\^", "\n"));

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		sp.edit().putBoolean("autologin", false).commit();

		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(intent);
	}

	public static void log(String msg) {
		DLog.d(TAG, msg);
	}

	public static void logD(JSONObject json) {
		DLog.d(TAG, json == null ? "null" : json.toString());
	}

	/**
	 * Logs a step of a fragment's life (onCreate, onResume ...).
	 */
	public static void logNode(String msg) {
		DLog.d(TAG + " node", msg);
	}

	/**
	 * 0 when no network is connected, 1 on Wi-Fi, 2 on any other connection.
	 */
	public static int getNetworkState(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return 0;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * The language of the app's current locale, e.g. "en", sent to the server as "lang".
	 */
	public static String getLanguage(Context ctx) {
		Locale locale = ctx.getResources().getConfiguration().locale;
		if (locale == null)
			locale = Locale.getDefault();
		return locale.getLanguage();
	}

	/**
	 * An id of this installation, made once and kept in the preferences, sent as the device id.
	 */
	public static synchronized String getDevicesUUID(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String uuid = sp.getString(PREF_DEVICE_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString(PREF_DEVICE_UUID, uuid).commit();
		}
		return uuid;
	}

	/**
	 * True on a large or extra-large screen.
	 */
	public static boolean checkIsTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The "sort" value of list requests: "+" while LoginUser.sortDesc is set, else "-",
	 * followed by the key of LoginUser.sortType, e.g. "+datetime".
	 */
	public static String getNetworkSortStr() {
		loadSort();
		int sort = LoginUser.sortType;
		if (sort < 0 || sort >= SORT_KEYS.length)
			sort = 2;
		return (LoginUser.sortDesc ? "+" : "-") + SORT_KEYS[sort];
	}

	/**
	 * The rows of the sort dialog, in the order of LoginUser.sortType.
	 */
	public static List<String> getSortStr(Context ctx) {
		List<String> list = new ArrayList<String>();
		list.add(ctx.getResources().getString(R.string.sort_type));
		list.add(ctx.getResources().getString(R.string.sort_name));
		list.add(ctx.getResources().getString(R.string.sort_date));
		return list;
	}

	/**
	 * Applies a row of the sort dialog: a new key starts in its first direction, the key already
	 * in use flips its direction. The choice is kept in the preferences.
	 */
	public static void setSortValue(Context ctx, int which) {
		loadSort();
		if (which < 0 || which >= SORT_KEYS.length)
			return;
		if (LoginUser.sortType == which) {
			LoginUser.sortDesc = !LoginUser.sortDesc;
		} else {
			LoginUser.sortType = which;
			LoginUser.sortDesc = true;
		}
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putInt(PREF_SORT, LoginUser.sortType)
				.putBoolean(PREF_SORT_DESC, LoginUser.sortDesc)
				.commit();
	}

	/**
	 * Reads the saved sort once per process.
	 */
	private static synchronized void loadSort() {
		if (sSortLoaded)
			return;
		Context ctx = MyApplication.getInstance();
		if (ctx == null)
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		LoginUser.sortType = sp.getInt(PREF_SORT, LoginUser.sortType);
		LoginUser.sortDesc = sp.getBoolean(PREF_SORT_DESC, LoginUser.sortDesc);
		sSortLoaded = true;
	}

	private static boolean isOneOf(String ext, String... list) {
		if (ext == null)
			return false;
		for (String e : list) {
			if (e.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * Extensions the image viewer and the thumbnails handle.
	 */
	public static boolean isImage(String ext) {
		return isOneOf(ext, "jpg", "jpeg", "png", "bmp", "gif");
	}

	/**
	 * Movie extensions, handed to other apps as video.
	 */
	public static boolean isMedia(String ext) {
		return isOneOf(ext, "avi", "asf", "mpg", "mpeg", "wmv", "mov", "flv", "mkv", "mp4", "3gp",
				"m4v", "webm");
	}

	/**
	 * Extensions the print relay accepts: documents, text and images.
	 */
	public static boolean isPrint(String ext) {
		return isOneOf(ext, "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "hwp", "txt")
				|| isImage(ext);
	}

	/**
	 * True when ext is in extList, a list like "doc,docx,.pdf" (commas, blanks, "|" or ";"
	 * between entries, a leading dot allowed), ignoring case.
	 */
	public static boolean checkPermissionExt(String extList, String ext) {
		if (extList == null || ext == null || ext.length() == 0)
			return false;
		for (String e : extList.split("[,;|\\s]+")) {
			e = e.trim();
			if (e.startsWith("."))
				e = e.substring(1);
			if (e.length() > 0 && e.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * True when the name holds a character a file name may not have: \ / : * ? " < > |
	 */
	public static boolean containsIllegalCharacters(String name) {
		if (name == null)
			return false;
		for (char c : "\\/:*?\"<>|".toCharArray()) {
			if (name.indexOf(c) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Which folder section a folder screen belongs to, from the section title it carries: the
	 * titles MainActivity gives Shared folder and Guest folders, anything else is My folder.
	 */
	public static int fragmentCheck(String title) {
		Context ctx = MyApplication.getInstance();
		if (title != null && ctx != null) {
			if (title.equals(ctx.getString(R.string.shared_folder)))
				return MainActivity.SHARED;
			if (title.equals(ctx.getString(R.string.guest_folder)))
				return MainActivity.GUEST;
		}
		return MainActivity.FOLDER;
	}

	/**
	 * The 200-pixel thumbnail of a file.
	 */
	public static String getThumbnailUrl(String id) {
		return ServerConn.URL + "/app/item/image/" + id + "/200";
	}

	/**
	 * The list icon of an extension.
	 */
	public static int getExtensionIcon(String ext) {
		if (ext == null)
			return R.drawable.file_s_etc;
		if (ext.equalsIgnoreCase("folder"))
			return R.drawable.icon_folder;
		if (isOneOf(ext, "doc", "docx"))
			return R.drawable.file_s_doc;
		if (isOneOf(ext, "hwp"))
			return R.drawable.hwp;
		if (isOneOf(ext, "zip"))
			return R.drawable.zip_new;
		if (isOneOf(ext, "pdf"))
			return R.drawable.file_s_pdf;
		if (isOneOf(ext, "ppt", "pptx"))
			return R.drawable.file_s_ppt;
		if (isOneOf(ext, "txt"))
			return R.drawable.file_s_txt;
		if (isOneOf(ext, "xls", "xlsx"))
			return R.drawable.file_s_xls;
		if (isMedia(ext))
			return R.drawable.file_s_movie;
		if (isOneOf(ext, "mp3", "m4a", "flac", "wma", "ogg", "wav"))
			return R.drawable.file_s_music;
		if (isImage(ext))
			return R.drawable.file_s_image;
		if (ext.length() > 4)
			return R.drawable.file_s_long;
		return R.drawable.file_s_etc;
	}
}

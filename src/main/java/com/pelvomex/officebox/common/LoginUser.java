/*
 * Holds the signed-in session as static fields shared across the app: the user and company
 * identity, on/off feature flags, list sorting, and upload and viewer settings. None of this is
 * instance state, so every reader sees the last value written, and the values last only as long as
 * the process.
 */
package com.pelvomex.officebox.common;

public class LoginUser {
	public static String user_id;
	public static String user_name;
	public static String user_seq;
	public static String company_name;
	public static String company_seq;
	public static String version;
	/**
	 * Every feature flag starts false, so a feature stays off until it is set to true.
	 */
	public static boolean MY_FOLDER = false;
	public static boolean SHARED_FOLDER = false;
	public static boolean PROJECT_FOLDER = false;
	public static boolean GUEST_FOLDER = false;
	public static boolean MY_DESKTOP = false;
	public static boolean FILE_LINK = false;
	public static boolean LINK = false;
	public static boolean DOWNLOAD = false;
	public static boolean CREATE = false;
	public static boolean UPLOAD = false;
	public static boolean USE_FILE_UPLOAD_LIMIT = false; // 업로드 제한
	public static boolean STORAGE = false; // storage view
	public static int VIEWING_FRAGMENT = 0;
	public static boolean sortDesc = true;
	/**
	 * Sort key, with descending order set by sortDesc.
	 */
	public static int sortType = 2;// 정렬
	public static int FILE_UPLOAD_SPEED = 2000;
	public static long check_file_size = 0;
	public static String[] check_file_ext;
	public static String AUTO_UPLOAD_NODE="1000";
	public static String LIST_LIMIT_COUNT = "1000";
	public static boolean is_Docs_View = false;
	public static boolean isCLOUD = true;
	public static boolean isCustomImageView = true; // imgview
	public static boolean isPRINT = true;
	public static String DOCS_EXT = "";
	public static String MAILBOX ="";
	public static String COOLBOX ="";
}

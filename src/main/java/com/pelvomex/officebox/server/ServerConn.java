package com.pelvomex.officebox.server;

/**
 * The server address and the path of every server call.
 *
 * URL is assigned at login (LoginActivity: scheme + "://" + the host typed on the login screen),
 * so it changes after this class is loaded. Every path below is therefore relative and every
 * caller puts the current URL in front of it at call time, e.g. ServerConn.URL +
 * ServerConn.listUrl + node. Paths that end in "/" take a node or id appended directly; the
 * others take their arguments as form or query parameters.
 *
 * The paths follow the scheme the slideshow part (officedisplay/network/OFB_Interface) uses on
 * the same server, so where both name the same thing they share one path: login, item lists,
 * download, upload, disk info and images.
 */
public class ServerConn {

	/** Base address, e.g. "http://127.0.0.1:8089". Empty until the first login. */
	public static String URL = "";

	/** Key of the result flag in every JSON answer. */
	public static final String SUCCESS = "success";

	// 로그인, 사용자
	public static final String loginUrl = "/app/pb/auth/login";
	public static final String logoutUrl = "/app/pb/auth/logout";
	public static final String edtPasswordUrl = "/app/user/password";
	public static final String getDiskInfoUrl = "/app/user/diskinfo";
	public static final String getProfileUrl = "/app/user/profile";
	public static final String addProfileUrl = "/app/user/profile/upload";
	public static final String getUserListUrl = "/app/user/lists";

	// 폴더, 파일 (+ node or id)
	public static final String listUrl = "/app/item/lists/";
	public static final String searchUrl = "/app/item/search";
	public static final String deleteUrl = "/app/item/delete/";
	public static final String copyUrl = "/app/item/copy/";
	public static final String createFolderUrl = "/app/item/create/";
	public static final String renameFolderUrl = "/app/item/rename/folder";
	public static final String renameFileUrl = "/app/item/rename/file";
	public static final String uploadUrl = "/app/item/upload";
	public static final String downloadUrl = "/app/item/download/";
	/** + id + "/" + size (200 thumbnail, 700 viewer, 1000 slideshow). */
	public static final String imageUrl = "/app/item/image/";

	// 공유 링크
	public static final String linkListUrl = "/app/link/lists";
	public static final String linkSettingUrl = "/app/link/setting";
	public static final String linkGetItemUrl = "/app/link/item/";
	public static final String linkUrl = "/app/link/save/";
	public static final String linkDelUrl = "/app/link/delete/";

	// 게스트 폴더
	public static final String guestCreatePW = "/app/guest/password";
	public static final String guestCreateFolder = "/app/guest/save/";
	public static final String guestGetFolder = "/app/guest/item/";

	// 프로젝트 박스
	public static final String getProjectBoxUrl = "/app/project/lists";
	public static final String makeProjectBoxUrl = "/app/project/save";
	public static final String destoryProjectBoxUrl = "/app/project/delete";
	public static final String uploadProjectBoxUrl = "/app/project/upload";
	public static final String getProjectUserListUrl = "/app/project/users";
	public static final String getCommentUrl = "/app/project/comment/lists";
	public static final String addCommentUrl = "/app/project/comment/add";

	// 내 데스크탑, 스토리지
	public static final String desktopListUrl = "/app/desktop/lists";
	public static final String desktopDownUrl = "/app/desktop/download";
	public static final String storageListUrl = "/app/storage/lists";
	public static final String storageDownUrl = "/app/storage/download";
	public static final String storageAuthRegUrl = "/app/storage/auth/register";
	public static final String storageAuthListUrl = "/app/storage/auth/lists";
	public static final String storageAuthDelUrl = "/app/storage/auth/delete";

	// 로그
	public static final String logListUrl = "/app/log/lists";
	public static final String logAddUrl = "/app/log/add";

	// 웹 페이지
	/** Sign-up page (webview.WebViewActivity). */
	public static final String signupUrl = "/app/signup";
	/** Documents viewer page (webview.WebActivity), + file id. */
	public static final String docViewUrl = "/app/docs/view/";
}

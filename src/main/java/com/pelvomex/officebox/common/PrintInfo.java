/*
 * Static print settings shared process-wide: request options kept as strings, defaulting to
 * portrait, A4 and one copy, along with relative endpoint paths that begin with "/" and a base
 * URL. All of them can be changed at run time.
 */
package com.pelvomex.officebox.common;

import com.pelvomex.officebox.data.PrinterItem;

public class PrintInfo {
	public static String reqRotate = "PORTRAIT";
	public static String reqRotateNum = "0";
	public static String reqColor = "0";
	public static String reqFill = "1";
	public static String reqPaper = "A4";
	public static String reqPaperSize = "A4";
	public static String reqCount = "1";

	public static String PRINT_ID = "";

	// User
	public static String User_Regist = "/app/user";

	public static String Agent_Search = "/app/agent/search";
	public static String Agent_Status = "/app/agent/status";

	public static String Upload_Prepare = "/app/upload/prepare";
	public static String upload_url = "";

	public static String URL = "http://relay.example";

	public static PrinterItem mPrinterItem;
}

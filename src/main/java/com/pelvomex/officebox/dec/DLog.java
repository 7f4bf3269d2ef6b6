package com.pelvomex.officebox.dec;

import android.util.Log;

import com.pelvomex.officedisplay.MyApplication;

/**
 * Debug logging for the app. Every level writes through android.util.Log only while
 * MyApplication.DEBUG is set (a debuggable build), so a release build logs nothing.
 */
public class DLog {

	public static void d(String tag, String msg) {
		if (MyApplication.DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (MyApplication.DEBUG)
			Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (MyApplication.DEBUG)
			Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (MyApplication.DEBUG)
			Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (MyApplication.DEBUG)
			Log.w(tag, String.valueOf(msg));
	}
}

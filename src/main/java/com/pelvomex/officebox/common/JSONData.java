/*
 * Static readers that wrap org.json lookups so a missing or mistyped key does not throw: each
 * method logs the JSONException and returns a fallback instead.
 */
package com.pelvomex.officebox.common;

import com.pelvomex.officebox.dec.DLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONData {
	
	/**
	 * Returns an empty string when the lookup fails.
	 */
	public static String getString(JSONObject json, String name) {
		String value = "";
		try {
			value = json.getString(name);
		} catch (JSONException e) {
			DLog.e("JSONException", e.toString());
		}

		return value;
	}

	/**
	 * Falls back to false; the three-argument overload lets the caller choose the fallback.
	 */
	public static boolean getBoolean(JSONObject json, String name) {
		boolean value = false;
		try {
			value = json.getBoolean(name);
		} catch (JSONException e) {
			DLog.e("JSONException", e.toString());
		}
		
		return value;
	}
	
	public static boolean getBoolean(JSONObject json, String name, boolean dValue) {
		boolean value = dValue;
		try {
			value = json.getBoolean(name);
		} catch (JSONException e) {
			DLog.e("JSONException", e.toString());
		}
		
		return value;
	}	
	
	/**
	 * dValue comes back unchanged when the key is absent or cannot be read as an int; for example,
	 * getInt(json, "total", -1) gives -1 for a missing key.
	 */
	public static int getInt(JSONObject json, String name, int dValue) {
		int value = dValue;
		try {
			value = json.getInt(name);
		} catch (JSONException e) {
			DLog.e("JSONException", e.toString());
		}
		
		return value;
	}	
	
	/**
	 * Returns null when the key is absent.
	 */
	public static Object get(JSONObject json, String name) {
		Object obj = null;
		try {
			obj = json.get(name);
		} catch (JSONException e) {
			DLog.e("JSONException", e.toString());
		}

		return obj;
	}

}

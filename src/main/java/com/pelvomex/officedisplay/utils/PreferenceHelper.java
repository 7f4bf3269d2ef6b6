/*
 * Gives static access to one SharedPreferences file, "AppPreferences.xml", opened through the
 * application instance. The public strings are the keys that other classes pass in. Each put
 * method opens an editor, makes one change and commits it synchronously, returning whether the
 * write succeeded. Each get method returns the given default when the key is absent.
 */
package com.pelvomex.officedisplay.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvomex.officedisplay.MyApplication;

public class PreferenceHelper {

    /**
     *
     * ***** APP *****
     *
     */

    public static String PROPERTY_DEVICE_ID = "PROPERTY_DEVICE_ID";

    public static String slide_cnt = "SLIDE_CNT";   // 일정에걸려있는 슬라이드 카운트

    public static String id = "ID";
    public static String password = "PAWD";

    public static String officebox_ip = "OFFICEBOX_IP";
    public static String officebox_id = "OFFICEBOX_ID";
    public static String officebox_password = "OFFICEBOX_PAWD";


    public static String isUseFullPage = "USEFULLPAGE";

    /**
     * The scheduler dialog stores these as "hour:minute" strings with an unpadded minute, such as
     * "18:5", and splits them on ':' when it reads them.
     */
    public static String ontime = "ONTIME";
    public static String offtime = "OFFTIME";

    /**
     * These are boolean flags for whether the screen-on and screen-off alarms are used; the
     * scheduler dialog writes one each time its checkbox changes.
     */
    public static String isUseOnScr = "USEONSCR";
    public static String isUseOffScr = "USEOFFSCR";


    /**
     * @description AppPreferences.xml 의 값을 가져옵니다.
     * @return SharedPreferences
     */
    public static SharedPreferences getDefaultPreferences() {
        // Every helper call fetches the preferences object again by name instead of keeping a
        // reference.
        return MyApplication.getInstance().getSharedPreferences("AppPreferences.xml", Context.MODE_MULTI_PROCESS);
    }

    /**
     * remove a value by PreferenceHelper key
     *
     * @param key
     *            the PreferenceHelper key to remove
     */
    public static boolean remove(String key) {
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences()
                .edit();
        editor.remove(key);
        // commit writes on the calling thread and returns false if the write fails, unlike apply,
        // which returns nothing.
        return editor.commit();
    }

    /**
     * @description Boolean value를 PreferenceHelper에 저장 합니다.
     * @param key
     *            key
     * @param value
     *            bool value
     * @return commit result
     */
    public static boolean putBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences()
                .edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static boolean putString(final String key, final String value) {
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences()
                .edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean putInt(final String key, final int value) {
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences()
                .edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean putLong(final String key, final long value) {
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences()
                .edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static String getString(final String key, final String defaultValue) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return PreferenceHelper.getDefaultPreferences().getString(key, defaultValue);
    }

    public static int getInt(final String key, final int defaultValue) {
        return PreferenceHelper.getDefaultPreferences().getInt(key, defaultValue);
    }

    public static long getLong(final String key, final long defaultValue) {
        return PreferenceHelper.getDefaultPreferences().getLong(key, defaultValue);
    }

    public static boolean getBoolean(final String key, final boolean defaultValue) {
        return PreferenceHelper.getDefaultPreferences().getBoolean(key, defaultValue);
    }

    /**
     * check preferences contain key-value
     *
     * @return boolean contain key
     */
    public static boolean contains(final String key) {
        return PreferenceHelper.getDefaultPreferences().contains(key);
    }

    public static boolean putDefaultBoolean(final String key, boolean value) {
        // The value is written only if the key is absent. A false result can mean either that the
        // key already existed or that the commit failed.
        if (!getDefaultPreferences().contains(key))
            return putBoolean(key, value);
        else
            return false;
    }
}

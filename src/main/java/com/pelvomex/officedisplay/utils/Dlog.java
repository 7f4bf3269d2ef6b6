/*
 * Wraps android.util.Log so that each level method writes only when MyApplication.DEBUG is true.
 * Every entry goes under one fixed tag, with the message prefixed by "[File::method]" of the code
 * that called the level method.
 */
package com.pelvomex.officedisplay.utils;

import android.util.Log;

import com.pelvomex.officedisplay.MyApplication;

/**
 * to uniformly manage debug methods.<br>
 * 소스를 간결하게 하기 위해 디버그 함수를 통합 관리한다.
 *
 */
public class Dlog {
    static final String TAG = "nokim";

    public static void e(String msg) {
        if (MyApplication.DEBUG)
            Log.e(TAG, buildLogMsg(msg));
    }

    public static void w(String msg) {
        if (MyApplication.DEBUG)
            Log.w(TAG, buildLogMsg(msg));
    }

    public static void i(String msg) {
        if (MyApplication.DEBUG)
            Log.i(TAG, buildLogMsg(msg));
    }

    public static void d(String msg) {
        if (MyApplication.DEBUG)
            Log.d(TAG, buildLogMsg(msg));
    }

    public static void v(String msg) {
        if (MyApplication.DEBUG)
            Log.v(TAG, buildLogMsg(msg));
    }

    public static String buildLogMsg(String message) {
        // Frame 4 is taken as the caller of e, w, i, d or v. The frames before it belong to the
        // stack-trace call, buildLogMsg and the level method, so calling buildLogMsg directly
        // names a different frame.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(ste.getFileName().replace(".java", ""));
        sb.append("::");
        sb.append(ste.getMethodName());
        sb.append("]");
        sb.append(message);
        return sb.toString();
    }
}

/*
 * Static logging wrappers. EPBaseInfo.DEBUG is read on every v and d call, while info, warning and
 * error lines are always written.
 */
package com.norbera.common.Utils;

import android.util.Log;

import com.norbera.epbaseinfo.EPBaseInfo;

/**
 * android.util.Log, with the verbose and debug lines only in DEBUG builds.
 */
public class LogUtil {
    private LogUtil() {}

    public static void v(String tag, String msg) { if (EPBaseInfo.DEBUG) Log.v(tag, msg); }
    public static void d(String tag, String msg) { if (EPBaseInfo.DEBUG) Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}

package com.zentero.framework;

import android.util.Log;

/**
 * 日志工具，写入Android日志
 */
public final class LogUtil {

    public static void d(String tag, String msg) {

        Log.d(tag, msg);

    }

    public static void e(String tag, String msg) {

        Log.e(tag, msg);

    }

    public static void e(String tag, String msg, Throwable throwable) {

        Log.e(tag, msg, throwable);

    }

}

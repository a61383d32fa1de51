package jp.co.solnevan.mtl.pocketcalendar.util;

import android.util.Log;

import jp.co.solnevan.mtl.pocketcalendar.BuildConfig;

/**
 * Log output only in debug builds.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }
}

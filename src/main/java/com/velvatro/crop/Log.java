/*
 * Wraps android.util.Log error logging so every message goes out under the fixed android-crop tag.
 */
package com.velvatro.crop;

class Log {

    private static final String TAG = "android-crop";

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }
}

/*
 * Reads and writes boolean flags in one private SharedPreferences file, which each call looks up
 * by name.
 */
package com.velvatro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Boolean flags kept in one SharedPreferences file.
 */
public class SharePreferenceUtil {
    private static final String PREFERENCE_NAME = "RG_PREFERENCES";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getSharePreferenceBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    public static void setPreferenceBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, so later reads see the value at once, but it can
        // be lost if the process dies first.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}

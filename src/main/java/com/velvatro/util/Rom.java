/*
 * Detects a MIUI ROM from either a vendor system property or the build's manufacturer string,
 * reading the property by reflection through the hidden SystemProperties class.
 */
package com.velvatro.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells the vendor ROM from the build and system properties.
 */
public class Rom {
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))
                || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Any reflection failure gives null, which isMiui's isEmpty check treats like a missing
     * property.
     */
    private static String getProp(String name) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}

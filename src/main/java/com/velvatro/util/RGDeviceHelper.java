/*
 * Reads the device's ANDROID_ID setting through the content resolver of BaseActivity.current and
 * logs it.
 */
package com.velvatro.util;

import android.provider.Settings;
import android.util.Log;

import com.velvatro.BaseActivity;

public class RGDeviceHelper {
	
	public static final String TAG = "PlatformHelper";
	
    public static String getAndroidId() {
    	String androidid = "";
    	
    	try {
    		// Any exception leaves the empty string, which is still logged and returned.
    		androidid = Settings.System.getString(
			BaseActivity.current.getContentResolver(),
			Settings.Secure.ANDROID_ID);
    	} catch(Exception ex) {
    	}
    	Log.d( TAG, "GetAndroidId:" + androidid );
    	
    	return androidid;
    }
}

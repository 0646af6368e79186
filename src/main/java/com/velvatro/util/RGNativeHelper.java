/*
 * Exposes the app's native library directory and a native hook that receives an asset manager.
 */
package com.velvatro.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class RGNativeHelper {
	
	public static String getNativeLibPath() {
		String archDirPath = UnityPlayer.currentActivity.getApplicationInfo().nativeLibraryDir;
		Log.d("VelvaTro", archDirPath);
		return archDirPath;
	}
	
	/**
	 * Implemented in native code; calling it before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void SetAssetManager( Context context, AssetManager assetManager );
}

/*
 * Static hooks named after Android activity lifecycle and result callbacks. Most bodies are empty.
 * rg_onCreate only writes a debug log, and rg_onActivityResult passes its request code, result
 * code and intent unchanged to RGCommonUtil.onPhotoActivityResult, which the code's own comment
 * says handles the result of getting an image.
 */
package com.velvatro.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.velvatro.util.RGCommonUtil;

public class RGLifecycleManager
{
    /**
     * The tag is the fully qualified class name, so each log line shows the package as well as the
     * class.
     */
    private static final String TAG = RGLifecycleManager.class.getName();

    public static void rg_onCreate(Bundle savedInstanceState){
        Log.d(TAG, "rg_onCreate call");
    }
    public static void rg_onStart(){}
    public static void rg_onResume(){}
    public static void rg_onPause(){}
    public static void rg_onStop(){}

    public static void rg_onBackPressed(){
    }
    public static void rg_onNewIntent(Intent intent){}

    public static void rg_onConfigurationChanged(Configuration newConfig){}
    public static void rg_onSaveInstanceState(Bundle outState){}
    public static void rg_onRestoreInstanceState(Bundle savedInstanceState){}

    public static void rg_onDestroy(){}
    public static void rg_onRestart(){}

    public static void rg_onReadyToLogin(boolean isFirstLogin){}

    public static void rg_onActivityResult(int requestCode, int resultCode, Intent data) {
        // 图片获取结果处理
        RGCommonUtil.onPhotoActivityResult(requestCode, resultCode, data);
    }

    public static void rg_onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults){}

    public static void rg_onEnterGame(){

    }
}

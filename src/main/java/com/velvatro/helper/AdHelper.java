/*
 * Runs the rewarded video flow and records which ad network showed each video. On a first login it
 * starts the ad SDK through AdMobLovinHelper. A watch request is passed to AdMobLovinHelper, and 3
 * seconds later a delayed check reads the class of the top activity in the foreground task and
 * maps it to a network name in the static ADProcess. AdLovinHelper calls trackNetWork when a video
 * finishes or rewards the user; it logs an AppsFlyer event for that network and clears ADProcess,
 * so each recorded network is logged once.
 */
package com.velvatro.helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.velvatro.BaseActivity;
import com.velvatro.RGInerface.RGCallBackFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告辅助类
 */
public class AdHelper {
    public String getADType() {
        return "applovin";
    }

    public static final String Tag = "AdHelper";

    /**
     * Network name written by the delayed check in doWatchAdMob and cleared by trackNetWork; null
     * means there is nothing to log.
     */
    public static String ADProcess;

    public static String SDK_TYPE = "applovin";

    private static AdHelper _instance;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static AdHelper getInstance() {
        if (_instance == null) {
            _instance = new AdHelper();
        }
        return _instance;
    }

    /**
     * Only the first login starts the ad SDK; an exception is logged and not rethrown, so login
     * goes on without ads.
     */
    public void onReadyToLogin(boolean isFirstLogin) {
        if (isFirstLogin) {
            try {
                getInstance().initAdService(BaseActivity.current);
            } catch (Exception e) {
                Log.e(Tag, "onReadyToLogin  errorMsg: " + e);
            }
        }
    }
    
    public static void rg_onCreateGame(Bundle savedInstanceState) {

    }

    public static void rg_onEnterGame() {
    }

    public static void rg_authPermissions() {

    }
    
    public void initAdService(Context ctx) {
        AdMobLovinHelper.getInstance().adMobSDKInit();
    }

    /**
     * The show request goes out first; the 3000 ms delay gives the ad activity time to reach the
     * front before it is inspected.
     */
    public void doWatchAdMob(RGCallBackFunction vCallbackFunc) {
        AdMobLovinHelper.getInstance().adModDoWatch(vCallbackFunc);

        // 3 秒后记录前台广告 activity 对应的广告网络
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取广告前台activity
                    Context mContext = BaseActivity.current;
                    ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    // Only the top task is requested; if the list is empty, get(0) throws and the
                    // catch below absorbs it.
                    List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
                    ComponentName cn = runningTaskInfo.topActivity;
                    if (cn != null) {
                        String activityName = cn.getClassName();
                        if (activityName != null) {
                            // The result is assigned even when it is null, so a non-ad activity on
                            // top clears any earlier network name.
                            ADProcess = getInstance().getNetWorkByPkgName(activityName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    /**
     * Matches exact activity class names only; any other class, such as the game's own activity,
     * returns null.
     */
    public String getNetWorkByPkgName(String activityClassName) {
        String adNetWork = null;
        Log.d("NetWorkByPkgName", activityClassName);

        if (activityClassName.equals("com.google.android.gms.ads.AdActivity"))
            adNetWork = "AdMob";
        else if (activityClassName.equals("com.facebook.ads.AudienceNetworkActivity"))
            adNetWork = "Facebook";
        else if (activityClassName.equals("com.applovin.adview.AppLovinInterstitialActivity"))
            adNetWork = "AppLovin";

        return adNetWork;
    }

    public void trackNetWork() {
        if (ADProcess != null) {
            // For example, an AppLovin activity gives the event name af_ad_view_AppLovin, sent
            // with an empty value map.
            String eventName = "af_ad_view_" + ADProcess;
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().logEvent(BaseActivity.current, eventName, eventValue);
            ADProcess = null;
        }
    }

    public interface OnWatchVideoCompleteListener {
        void onComplete(String message);
    }
}

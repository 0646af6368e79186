/*
 * Walks a rewarded-ad request through RGAndroidUnityHelper.watchAdVideo before and after the ad is
 * ready. It checks the WatchAdVideoComplete results, the prompt and the AppsFlyer ad-view event
 * that follow. Static singletons and flags are reset through reflection first, so AdLovinHelper
 * starts from nothing. The task list set on the ActivityManager shadow makes the ad's screen
 * appear on top when the app checks.
 */
package com.velvatro.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;
import com.velvatro.util.RGAndroidUnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Rewarded ad. */
@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    /**
     * Writes a private static field through reflection; null clears it.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void watchAdVideoBeforeAndAfterTheAdLoads() throws Exception {
        setStatic(AdLovinHelper.class, "_instance", null);
        setStatic(RGAndroidUnityHelper.class, "isFirstCallReadyLogin", true);
        AdHelper.ADProcess = null;
        AppActivity activity = UnityLog.start();

        // Before ready-to-login there is no ad, so the request fails at once with SeeVdFailed and
        // a PayShowPrompt whose msg is ad_not_fill.
        RGAndroidUnityHelper.watchAdVideo();
        UnityLog.idle();
        assertEquals("{\"result\":\"SeeVdFailed\"}", UnityLog.last("WatchAdVideoComplete"));
        assertEquals("ad_not_fill", new org.json.JSONObject(UnityLog.last("PayShowPrompt")).getString("msg"));

        // After callOnReadyToLogin, the video state sent to Unity becomes "1".
        RGAndroidUnityHelper.callOnReadyToLogin();
        UnityLog.idle();
        assertEquals("{\"state\":\"1\"}", UnityLog.last("UpdateVideoState"));

        // The ad network's screen is on top when the app looks 3 s after the show.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.applovin", "com.applovin.adview.AppLovinInterstitialActivity");
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        RGAndroidUnityHelper.watchAdVideo();
        // Advancing the main looper by 3 seconds runs the delayed check, and with the AppLovin
        // activity on top the result is Complete.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("{\"result\":\"Complete\"}", UnityLog.last("WatchAdVideoComplete"));

        // A third request brings a third result and an AppsFlyer line starting with "logEvent
        // af_ad_view_AppLovin".
        RGAndroidUnityHelper.watchAdVideo();
        UnityLog.idle();
        assertEquals(3, UnityLog.contents("WatchAdVideoComplete").size());
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream()
                .anyMatch(item -> item.msg.startsWith("logEvent af_ad_view_AppLovin")));

        // The network cannot show the ready ad: its show never runs and it reports -23 instead.
        RGAndroidUnityHelper.watchAdVideo();
        // Removing every callback and message from the rewarded ad's main handler drops the
        // pending show. The failure callback is then called directly with a lambda error object,
        // and a fourth result, SeeVdFailed, must follow.
        Object ad = ReflectionHelpers.getField(AdLovinHelper.getInstance(), "rewardedAd");
        ((Handler) ReflectionHelpers.getField(ad, "mainHandler")).removeCallbacksAndMessages(null);
        AdLovinHelper.getInstance().onAdDisplayFailed(null, () -> -23);
        UnityLog.idle();
        assertEquals(4, UnityLog.contents("WatchAdVideoComplete").size());
        assertEquals("{\"result\":\"SeeVdFailed\"}", UnityLog.last("WatchAdVideoComplete"));
    }
}

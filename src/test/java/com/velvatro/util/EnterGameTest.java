/*
 * Tests that callOnEnterGame and callOnReadyToLogin act only on their first call; each is guarded
 * by a static flag that the test resets through reflection. The first enter-game call removes one
 * view from the content view, initializes GarriMexSupport, sends the push token to Unity and
 * creates the default notification channel. The first ready-to-login call sends the video state to
 * Unity.
 */
package com.velvatro.util;

import static com.velvatro.util.RGAndroidUnityHelper.*;
import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvatro.UnityLog;
import com.velvatro.app.main.R;
import com.velvatro.gp.AppActivity;

import net.garrimex.sdk.GarriMexSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EnterGameTest {
    @Test
    public void onlyTheFirstEnterGameHidesSplashAndStartsSupportAndPush() {
        AppActivity activity = UnityLog.start();
        // Resetting the guard makes the call below count as the first; a null appContext leaves
        // GarriMexSupport uninitialized.
        ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "hasCalledEnterGame", false);
        ReflectionHelpers.setStaticField(GarriMexSupport.class, "appContext", null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();

        callOnEnterGame();
        UnityLog.idle();
        // The splash shows as one fewer child, and no ImageView is left in the last position.
        assertEquals(children - 1, content.getChildCount());
        assertFalse(content.getChildAt(children - 2) instanceof ImageView);
        assertTrue(GarriMexSupport.isInitialized());
        String token = getAppPushToken();
        assertNotNull(token);
        assertEquals(Collections.singletonList(token), UnityLog.contents("NotificationInitComplete"));
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));

        // A second call sends no second push token.
        callOnEnterGame();
        UnityLog.idle();
        assertEquals(1, UnityLog.contents("NotificationInitComplete").size());
    }

    @Test
    public void onlyTheFirstReadyToLoginStartsTheAdSdk() {
        UnityLog.start();
        // With isFirstCallReadyLogin true, the next call counts as the first.
        ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "isFirstCallReadyLogin", true);
        callOnReadyToLogin();
        UnityLog.idle();
        assertEquals(Collections.singletonList("{\"state\":\"1\"}"), UnityLog.contents("UpdateVideoState"));
        callOnReadyToLogin();
        UnityLog.idle();
        assertEquals(1, UnityLog.contents("UpdateVideoState").size());
    }
}

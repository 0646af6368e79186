/*
 * Drives MyFirebaseMessagingService with intents carrying the Firebase messaging actions, then
 * checks what reached Unity and PushHelper. deliver runs create, startCommand and destroy for each
 * intent, so every message meets a fresh service. Static state, such as the last push id and
 * PushHelper's token, carries over between deliveries within one test. Expected PostLogWithPara
 * payloads are built by log and compared as exact strings.
 */
package com.velvatro.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velvatro.UnityLog;
import com.velvatro.util.PushHelper;
import com.velvatro.util.RGAndroidUnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static final String MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    /**
     * Extras come as name, value pairs; an odd count makes extras[i + 1] throw.
     */
    private static void deliver(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    /**
     * Builds the exact expected content with both ids as JSON strings, e.g. log("12", "34") gives
     * notice_setting_id "12" and notice_gm_id "34".
     */
    private static String log(String setting, String gm) {
        return "{\"event\":\"notice_receive\",\"notice_setting_id\":\"" + setting + "\",\"notice_gm_id\":\"" + gm + "\"}";
    }

    @Test
    public void messageIsLoggedTrackingPushDroppedAndNewTokenKept() {
        // For push_id "12;a;b;34" the setting id is the first field, 12, and the gm id the fourth,
        // 34.
        deliver(MESSAGE, "gcm.notification.body", "Come back", "push_id", "12;a;b;34");
        assertEquals(1, UnityLog.contents("PostLogWithPara").size());
        assertEquals(log("12", "34"), UnityLog.last("PostLogWithPara"));

        // A message flagged af-uinstall-tracking adds no log entry, so the count stays at 1.
        deliver(MESSAGE, "gcm.notification.body", "", "af-uinstall-tracking", "true", "push_id", "5");
        assertEquals(1, UnityLog.contents("PostLogWithPara").size());

        // The token extra of a NEW_TOKEN message is expected in PushTokenForAF.
        deliver("com.google.firebase.messaging.NEW_TOKEN", "token", "tok-2");
        assertEquals("tok-2", PushHelper.getInstance().PushTokenForAF);
    }

    @Test
    public void pushIdFieldsAndLastPushIdKept() {
        deliver(MESSAGE, "gcm.notification.body", "x", "push_id", "12;a");
        // With only two fields in push_id, the gm id comes out as "0".
        assertEquals(log("12", "0"), UnityLog.last("PostLogWithPara"));
        // A message without push_id logs the last one again; a data-only message logs nothing.
        deliver(MESSAGE, "gcm.notification.body", "x");
        // The count of 2 covers the two messages that carry a notification body; the data-only one
        // adds nothing.
        assertEquals(log("12", "0"), UnityLog.last("PostLogWithPara"));
        deliver(MESSAGE, "push_id", "9;a;b;8");
        assertEquals(2, UnityLog.contents("PostLogWithPara").size());

        // Once pushType is empty, a message without push_id logs "0" for both ids instead of
        // reusing 12.
        RGAndroidUnityHelper.pushType = "";
        deliver(MESSAGE, "gcm.notification.body", "x");
        assertEquals(log("0", "0"), UnityLog.last("PostLogWithPara"));
    }

    @Test
    public void enterGameGivesUnityThePushToken() throws Exception {
        UnityLog.start();
        // The static flag is forced to false first, so the result does not depend on what earlier
        // tests left in it.
        Field entered = RGAndroidUnityHelper.class.getDeclaredField("hasCalledEnterGame");
        entered.setAccessible(true);
        entered.set(null, false);

        RGAndroidUnityHelper.callOnEnterGame();
        UnityLog.idle();

        // getResult is read without waiting, so the token task must already be complete after the
        // idle above; a real token is longer than 20 characters.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(token.length() > 20);
        assertEquals(token, UnityLog.last("NotificationInitComplete"));
        assertEquals(token, RGAndroidUnityHelper.getAppPushToken());
    }
}

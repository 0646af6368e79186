/*
 * Tests the customer-support bridge between RGAndroidUnityHelper and GarriMexSupport. The first
 * test follows the order the code needs. Entering the game initializes the SDK. syncGameData then
 * sets the user and reports the unread count. showElva and showElvaWithAvatar then open
 * ConversationActivity with the user, server, language, tags and avatar as extras. The second test
 * fakes received messages through GarriMexSupport's private static methods and checks that the
 * unread count reaches Unity as JSON with uid and count.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import net.garrimex.sdk.ConversationActivity;
import net.garrimex.sdk.GarriMexSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 22 (customer support) and 23 (game data). */
@RunWith(RobolectricTestRunner.class)
public class GarriMexManagerTest {

    @Test
    public void enterGameAndSyncThenSupportScreenOpensWithTheUser() throws Exception {
        // The static guards are reset before start, so the enter-game call below counts as the
        // first and initializes the SDK anew.
        ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "hasCalledEnterGame", false);
        ReflectionHelpers.setStaticField(GarriMexSupport.class, "appContext", null);
        AppActivity activity = UnityLog.start();

        RGAndroidUnityHelper.callOnEnterGame();
        UnityLog.idle();
        assertTrue(GarriMexSupport.isInitialized());

        RGAndroidUnityHelper.syncGameData("u100", "s7", "en");
        UnityLog.idle();
        // After the sync, the unread count for u100 reaches Unity as JSON; it is zero because no
        // messages arrived.
        JSONObject unread = new JSONObject(UnityLog.last("OnElvaUnreadCount"));
        assertEquals("u100", unread.getString("uid"));
        assertEquals(0, unread.getInt("count"));
        // The sync also marks the activity's user as old and sets the AppsFlyer customer user id.
        assertTrue(activity.IsOldUser());
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(l -> l.msg.equals("setCustomerUserId u100")));

        // The language set here is the one the conversation screen receives ("de"), replacing the
        // "en" passed to the sync.
        RGAndroidUnityHelper.setElvaLanguage("de");
        UnityLog.idle();
        RGAndroidUnityHelper.showElvaWithAvatar("u100", "vip", "1", "http://127.0.0.1/a.png", "", "#fff", "#000");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u100", intent.getStringExtra("net.garrimex.sdk.UserId"));
        assertEquals("s7", intent.getStringExtra("net.garrimex.sdk.ServerId"));
        assertEquals("http://127.0.0.1/a.png", intent.getStringExtra("net.garrimex.sdk.AvatarUrl"));
        assertEquals("de", intent.getStringExtra("net.garrimex.sdk.Language"));
        assertEquals("vip", intent.getStringExtra("net.garrimex.sdk.Tags"));

        // The plain showElva also opens the screen with its own user and tags.
        RGAndroidUnityHelper.showElva("u101", "faq", "1", "", "", "#fff");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("u101", intent.getStringExtra("net.garrimex.sdk.UserId"));
        assertEquals("faq", intent.getStringExtra("net.garrimex.sdk.Tags"));
    }

    @Test
    public void unreadCountOfTheAskedUserReachesUnity() throws Exception {
        UnityLog.start();
        // Marking all read first makes the count start at zero, so the two received messages give
        // exactly 2.
        ReflectionHelpers.callStaticMethod(GarriMexSupport.class, "markAllRead",
                ReflectionHelpers.ClassParameter.from(String.class, "u200"));
        for (int i = 0; i < 2; i++) {
            ReflectionHelpers.callStaticMethod(GarriMexSupport.class, "messageReceived",
                    ReflectionHelpers.ClassParameter.from(String.class, "u200"));
        }

        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("startGetElvaUnreadCnt", "{\"uid\":\"u200\"}"));
        UnityLog.idle();
        JSONObject unread = new JSONObject(UnityLog.last("OnElvaUnreadCount"));
        assertEquals("u200", unread.getString("uid"));
        assertEquals(2, unread.getInt("count"));

        // Without a uid the command still answers "ok" but sends nothing, so the count of messages
        // stays 1.
        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("startGetElvaUnreadCnt", "{}"));
        UnityLog.idle();
        assertEquals(1, UnityLog.contents("OnElvaUnreadCount").size());
    }
}

/*
 * Tests run the login paths of RGAndroidUnityHelper for the "google" and "googleplay" platforms.
 * Unity first configures a platform through getDataFromNative commands, and CanPFLogin then
 * reports whether it can be used. A login started by requestLoginCodeAsync or LoginSNSPF reports
 * back through posted work, so each test drains the looper before it reads the recorded success or
 * failure callbacks, which carry JSON payloads.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CanPFLogin, requestLoginCodeAsync, LoginSNSPF. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginTest {

    @Test
    public void googleSignInReportsTheAccountToUnity() throws Exception {
        AppActivity activity = UnityLog.start();
        // A single account in the shadow AccountManager gives the sign-in something to return; its
        // name becomes the reported id.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("a@b.c", "com.google"));

        // The client id is set before CanPFLogin is asked. The second test shows that an empty id
        // turns the answer to false.
        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("SetGoogleLoginClientId", "{\"clientId\":\"web-1\"}"));
        assertTrue(RGAndroidUnityHelper.CanPFLogin("google"));
        RGAndroidUnityHelper.requestLoginCodeAsync("google");
        // The result arrives through posted work, so the looper is drained before the callback is
        // read.
        UnityLog.idle();

        JSONObject ok = new JSONObject(UnityLog.last("OnLoginGoogleSuccess"));
        assertEquals("a@b.c", ok.getString("id"));
        assertEquals("a", ok.getString("name"));
        // the token is made for the client id Unity set
        String payload = ok.getString("idToken").split("\\.")[1];
        assertTrue(new String(android.util.Base64.decode(payload, android.util.Base64.URL_SAFE)).contains("\"aud\":\"web-1\""));
        // Only one outcome is reported: success, with no failure callback beside it.
        assertTrue(UnityLog.contents("OnLoginGoogleFailed").isEmpty());
    }

    @Test
    public void googleSignInWithoutAccountFailsAndEmptyClientIdCannotLogin() throws Exception {
        UnityLog.start();
        RGAndroidUnityHelper.getDataFromNative("SetGoogleLoginClientId", "{\"clientId\":\"web-2\"}");
        // LoginSNSPF takes the platform inside a JSON object under pf, while requestLoginCodeAsync
        // takes it as a plain string.
        RGAndroidUnityHelper.LoginSNSPF("{\"pf\":\"google\"}");
        UnityLog.idle();

        JSONObject failed = new JSONObject(UnityLog.last("OnLoginGoogleFailed"));
        // With no account, the failure carries err -1 and a non-empty message.
        assertEquals(-1, failed.getInt("err"));
        assertFalse(failed.getString("msg").isEmpty());
        assertTrue(UnityLog.contents("OnLoginGoogleSuccess").isEmpty());

        // An empty client id makes the google platform unusable. A platform that was never
        // configured, such as facebook, is also false.
        RGAndroidUnityHelper.getDataFromNative("SetGoogleLoginClientId", "{\"clientId\":\"\"}");
        assertFalse(RGAndroidUnityHelper.CanPFLogin("google"));
        assertFalse(RGAndroidUnityHelper.CanPFLogin("facebook"));
    }

    @Test
    public void playGamesSignInReachesUnity() throws Exception {
        UnityLog.start();
        RGAndroidUnityHelper.getDataFromNative("InitPGS", "");
        // InitPGS is followed by draining the looper before CanPFLogin is asked.
        UnityLog.idle();
        assertTrue(RGAndroidUnityHelper.CanPFLogin("googleplay"));

        RGAndroidUnityHelper.LoginSNSPF("{\"pf\":\"googleplay\"}");
        UnityLog.idle();

        // A count of exactly one guards against the success being reported twice.
        assertEquals(1, UnityLog.contents("OnLoginPGSSuccess").size());
        JSONObject ok = new JSONObject(UnityLog.last("OnLoginPGSSuccess"));
        // err 0 marks success. The id must start with g and the token must not be empty.
        assertEquals(0, ok.getInt("err"));
        assertTrue(ok.getString("pgsId").startsWith("g"));
        assertFalse(ok.getString("pgsToken").isEmpty());
        assertTrue(UnityLog.contents("OnLoginPGSFailed").isEmpty());
    }
}

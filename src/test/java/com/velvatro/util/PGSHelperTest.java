/*
 * Drives the Play Games commands through getDataFromNative by name, as Unity would. It checks
 * their string answers, the OnSyncPGSInfo message sent back, the scores and unlocked achievements
 * kept in static fields of LocalGames, and the screens started for results. The calls run in one
 * fixed order because each later check relies on the sign-in state left by the earlier ones.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/** Play Games through getDataFromNative. */
@RunWith(RobolectricTestRunner.class)
public class PGSHelperTest {
    /**
     * Returns the command's direct answer only after UnityLog.idle has run, so the checks that
     * follow also see what the command sent to Unity.
     */
    private static String call(String name, String json) {
        String answer = RGAndroidUnityHelper.getDataFromNative(name, json);
        UnityLog.idle();
        return answer;
    }

    @Test
    public void playGamesSignInInfoScoresAndScreens() throws Exception {
        AppActivity activity = UnityLog.start();
        assertEquals("ok", call("SupportPGSInfo", null));
        assertEquals("ok", call("SupportGamesApp", null));
        call("InitPGS", null);
        assertEquals("", call("HasGameCenterAuthed", null));
        assertEquals("", call("GetPgsId", null));

        // With canSignin false no OnSyncPGSInfo message is sent. With true, one arrives with a
        // token, and its pgsId is what GetPgsId answers from then on.
        call("GetPgsInfo", "{\"canSignin\":false}");
        assertTrue(UnityLog.contents("OnSyncPGSInfo").isEmpty());
        call("GetPgsInfo", "{\"canSignin\":true}");
        JSONObject info = new JSONObject(UnityLog.last("OnSyncPGSInfo"));
        assertFalse(info.getString("pgsToken").isEmpty());
        assertEquals(info.getString("pgsId"), call("GetPgsId", null));

        call("StartGameCenterAuth", null);
        assertEquals("ok", call("HasGameCenterAuthed", null));
        // The score 12.9 is stored as 12. Of the two progress values, only 99.5 unlocks its
        // achievement and 99.4 does not, as the checks below show.
        call("ReportLeaderBoardScore", "{\"id\":\"lb\",\"val\":12.9}");
        call("ReportAchievementsProgress", "{\"id\":\"a1\",\"val\":99.5}");
        call("ReportAchievementsProgress", "{\"id\":\"a2\",\"val\":99.4}");
        Class<?> games = Class.forName("com.google.android.gms.games.LocalGames");
        Field scores = games.getDeclaredField("scores");
        Field unlocked = games.getDeclaredField("unlockedAchievements");
        scores.setAccessible(true);
        unlocked.setAccessible(true);
        assertEquals(12L, ((Map<?, ?>) scores.get(null)).get("lb"));
        assertEquals(Set.of("a1"), unlocked.get(null));

        ShadowActivity shadow = shadowOf(activity);
        call("ShowLeaderboard", "{\"id\":\"lb\"}");
        ShadowActivity.IntentForResult board = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", board.intent.getAction());
        // The leaderboard and achievement screens are started for result with their own request
        // codes, 90001 and 90002.
        assertEquals(90001, board.requestCode);
        call("ShowAchievement", null);
        ShadowActivity.IntentForResult achievements = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.intent.getAction());
        assertEquals(90002, achievements.requestCode);
    }
}

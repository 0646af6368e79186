/*
 * Tests check that the OpenKIDWeb and OpenWebPayInGame commands of getDataFromNative open the
 * given URL as an ACTION_VIEW intent once the looper is drained, and open nothing when the URL is
 * empty or missing. They differ in their reply: OpenKIDWeb answers "ok" even for an empty url,
 * while OpenWebPayInGame answers an empty string when link is absent.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** OpenKIDWeb, OpenWebPayInGame. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void kidWebOpensTheUrlAndEmptyUrlNothing() {
        AppActivity activity = UnityLog.start();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("OpenKIDWeb", "{\"url\":\"https://kid.example/a\"}"));
        // The page opens through posted work, so the looper runs before the started activity is
        // read.
        UnityLog.idle();
        Intent tab = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://kid.example/a", tab.getDataString());

        // An empty url still answers "ok" but starts no activity.
        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("OpenKIDWeb", "{\"url\":\"\"}"));
        UnityLog.idle();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void webPayInGameOpensTheLinkAndMissingLinkAnswersEmpty() {
        AppActivity activity = UnityLog.start();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("OpenWebPayInGame", "{\"link\":\"https://pay.example/o?id=7\"}"));
        UnityLog.idle();
        Intent page = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://pay.example/o?id=7", page.getDataString());

        // An object without a link key yields an empty reply and no intent. This command reads
        // link, where OpenKIDWeb reads url.
        assertEquals("", RGAndroidUnityHelper.getDataFromNative("OpenWebPayInGame", "{}"));
        UnityLog.idle();
        assertNull(shadow.getNextStartedActivity());
    }
}

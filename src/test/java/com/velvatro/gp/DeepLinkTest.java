/*
 * Checks that the data URI of a VIEW intent reaches RGAndroidUnityHelper.getDeepLinkData
 * unchanged, both when it launches AppActivity and when it arrives later as a new intent.
 */
package com.velvatro.gp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.velvatro.util.RGAndroidUnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final String LINK = "game://open?promo=spring&ref=ad42";

    @Test
    public void launchLinkReachesUnity() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        Robolectric.buildActivity(AppActivity.class, launch).setup();
        assertEquals(LINK, RGAndroidUnityHelper.getDeepLinkData());
    }

    @Test
    public void linkOfANewIntentReplacesTheOldOne() {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // A launch without data leaves the deep link as the empty string.
        assertEquals("", RGAndroidUnityHelper.getDeepLinkData());
        // The new intent is delivered while the activity is paused, and the link is read after
        // resume, the order Android uses for a running activity.
        app.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).resume();
        assertEquals(LINK, RGAndroidUnityHelper.getDeepLinkData());
    }
}

/*
 * Tests check the share intents that RGAndroidUnityHelper builds from a JSON extra holding link,
 * msg and, optionally, snsType. Whether the intent goes through a system chooser or straight to
 * one package depends on whether that package is installed in the shadow package manager.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OpenSysShareChooser, ShareWithSnsType. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Asserts the started intent is a chooser and returns the send intent it wraps in
     * EXTRA_INTENT. The typed getParcelableExtra needs API 33 or later.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void sysShareChooserSharesMessageThenLink() {
        AppActivity activity = UnityLog.start();

        // The chooser has already been started when the command returns, so no idling is needed
        // before reading it.
        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("OpenSysShareChooser",
                "{\"link\":\"https://boom.example/i\",\"msg\":\"Join me\"}"));

        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me https://boom.example/i", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithSnsTypeGoesToTheInstalledAppElseTheChooser() {
        AppActivity activity = UnityLog.start();
        String extra = "{\"link\":\"https://boom.example/i\",\"snsType\":\"com.whatsapp\",\"msg\":\"Join me\"}";

        // Before the package is installed, the call falls back to the chooser, and the inner
        // intent names no package.
        RGAndroidUnityHelper.getDataFromNative("ShareWithSnsType", extra);
        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertNull(send.getPackage());
        assertEquals("Join me https://boom.example/i", send.getStringExtra(Intent.EXTRA_TEXT));

        PackageInfo app = new PackageInfo();
        app.packageName = "com.whatsapp";
        // Installing a package with the snsType name switches the same call to a direct
        // ACTION_SEND bound to that package, with no chooser around it.
        shadowOf(activity.getPackageManager()).installPackage(app);
        RGAndroidUnityHelper.getDataFromNative("ShareWithSnsType", extra);
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals("Join me https://boom.example/i", direct.getStringExtra(Intent.EXTRA_TEXT));
    }
}

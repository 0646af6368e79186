/*
 * Tests the answers getDataFromNative gives for feature queries and malformed input. Each feature
 * name this build supports answers "ok", the market channel is "googleplay", and an unsupported
 * feature answers "". The second test sends malformed or wrongly shaped JSON and checks the
 * answers, that the client id stays unchanged, and that no activity starts.
 */
package com.velvatro.util;

import static com.velvatro.util.RGAndroidUnityHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureQueryTest {
    @Test
    public void unityLearnsTheFeaturesAndStoreOfThisBuild() {
        UnityLog.start();
        String[] supported = {"SupportCheckNet", "SupportGooglePay", "SupportPayWithWebV2", "SupportKIDWeb",
                "SupportSubscribe", "SupportChangeAppIcon", "SupportRecordAudio", "SupportChatPicNoCrop"};
        for (String name : supported) {
            assertEquals(name, "ok", getDataFromNative(name, null));
        }
        assertEquals("googleplay", getDataFromNative("GetMarketChannel", null));
        assertEquals("", getDataFromNative("SupportTeleport", "{}"));
    }

    @Test
    public void badJsonIsAnsweredWithoutActing() {
        AppActivity activity = UnityLog.start();
        // gpClientId is a static field, set here to a known value and restored in the finally
        // block.
        gpClientId = "client-1";
        try {
            // Malformed JSON still answers "ok" but leaves the client id as it was.
            assertEquals("ok", getDataFromNative("SetGoogleLoginClientId", "{clientId:"));
            assertEquals("client-1", gpClientId);
        } finally {
            gpClientId = "";
        }
        assertEquals("ok", getDataFromNative("OpenSysShareChooser", "{\"link\":\"https://x.test\"}"));
        // A JSON array where an object is expected answers "".
        assertEquals("", getDataFromNative("OpenWebPayInGame", "[\"https://pay.test\"]"));
        assertEquals("", getDataFromNative("GetBestServerHost", "{hostList"));
        UnityLog.idle();
        // Even after pending main-thread work has run, none of these commands has started an
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

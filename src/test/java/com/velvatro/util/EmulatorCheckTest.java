/*
 * Tests EmulatorDetector and the helper's HasIllegalDeviceFeature against a simulated phone.
 * Before each test, phone() sets the Build fields of a retail device, stores an android_id and
 * registers a dialer for a tel: dial intent. It then resets the detector's cached verdict.
 * EmulatorDetector keeps its verdict in the static fields EmuChecked and suspectCount, so
 * forgetVerdict has to run before a changed device is judged again.
 */
package com.velvatro.util;

import static com.velvatro.util.RGAndroidUnityHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulatorCheckTest {
    /**
     * The dial intent the dialer is registered for in phone() and later removed from.
     */
    private static final Intent DIAL = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112113"));
    private AppActivity activity;

    private static void forgetVerdict() {
        // Resets both the flag marking a verdict as reached and the count of suspicious signs.
        ReflectionHelpers.setStaticField(EmulatorDetector.class, "EmuChecked", false);
        ReflectionHelpers.setStaticField(EmulatorDetector.class, "suspectCount", 0);
    }

    /** A phone with a dialer, as sold (Build.SERIAL as before Android 8). */
    @Before
    public void phone() {
        activity = UnityLog.start();
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setProduct("shiba");
        ShadowBuild.setDevice("shiba");
        ShadowBuild.setHardware("zuma");
        ShadowBuild.setFingerprint("google/shiba/shiba:15/AP4A.250105.002/12701944:user/release-keys");
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "35091FDH2000LR");
        // A device answers System reads of android_id from Secure; Robolectric keeps the tables apart.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(DIAL, dialer);
        forgetVerdict();
    }

    @Test
    public void unityHearsOfAnEmulator() throws Exception {
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A.240806.005/12228598:userdebug/dev-keys");
        assertTrue(HasIllegalDeviceFeature());
        // CheckEmulatorState answers "ok" at once and the verdict reaches Unity later, so the loop
        // waits up to 10 seconds for an "OnSyncEmulatorState" message.
        assertEquals("ok", getDataFromNative("CheckEmulatorState", null));
        long end = System.currentTimeMillis() + 10_000;
        while (UnityLog.contents("OnSyncEmulatorState").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("", UnityLog.last("OnSyncEmulatorState"));
    }

    @Test
    public void twoSignsMakeAnEmulatorAndTheVerdictIsKept() {
        assertFalse(EmulatorDetector.isEmulator(activity));
        // An x86_64 ABI next to arm64 is one sign, which alone is not enough.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "x86_64"});
        forgetVerdict();
        assertFalse(EmulatorDetector.isEmulator(activity));
        // A test-keys fingerprint, with x86_64 still listed, adds a second sign, and the device
        // now counts as an emulator.
        ShadowBuild.setFingerprint("google/shiba/shiba:15/AP4A.250105.002/12701944:user/test-keys");
        forgetVerdict();
        assertTrue(EmulatorDetector.isEmulator(activity));
        // Without forgetVerdict, dropping the x86_64 ABI again leaves the cached verdict
        // unchanged.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertTrue(EmulatorDetector.isEmulator(activity));
    }

    @Test
    public void illegalDeviceFeatureRules() {
        assertFalse(HasIllegalDeviceFeature());
        // From Android 8 every device's serial reads "unknown".
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
        // An "unknown" serial alone does not flag the device.
        assertFalse(HasIllegalDeviceFeature());
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperatorName("Android");
        // The network operator name "Android" flags the device.
        assertTrue(HasIllegalDeviceFeature());
        shadowOf(tm).setNetworkOperatorName("Vodafone");
        // With an ordinary operator name back but no dialer answering the dial intent, the device
        // is still flagged.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(DIAL, "com.android.dialer");
        assertTrue(HasIllegalDeviceFeature());
    }
}

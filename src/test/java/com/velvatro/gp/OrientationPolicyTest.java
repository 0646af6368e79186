/*
 * Checks the orientation AppActivity requests on phones, tablets, ChromeOS, emulators and PCs.
 * Each test sets the system's auto-rotate and user-rotation settings and package-manager features,
 * then starts the activity. The policy is applied again either through
 * BaseActivity.syncOrientationPolicy or by letting the main looper run. Orientations the app asks
 * for through setRequestedOrientation are expected to be overridden by the policy.
 */
package com.velvatro.gp;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.Surface;

import com.velvatro.BaseActivity;
import com.velvatro.UnityLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OrientationPolicyTest {
    /**
     * autoRotate goes into ACCELEROMETER_ROTATION (1 on, 0 off) and userRotation into
     * USER_ROTATION, a Surface.ROTATION_* value.
     */
    private static void rotation(int autoRotate, int userRotation) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, autoRotate);
        Settings.System.putInt(resolver, Settings.System.USER_ROTATION, userRotation);
    }

    /**
     * Turns a system feature on or off in Robolectric's package manager, so the policy sees a
     * different kind of device.
     */
    private static void feature(String name, boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, on);
    }

    @Test
    public void phoneStaysPortraitWhateverIsAsked() {
        // Even with auto-rotate on and the user rotation at 90 degrees, a phone-sized screen is
        // held in portrait.
        rotation(1, Surface.ROTATION_90);
        AppActivity activity = UnityLog.start();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Enabling rotation after entering the game and then asking for landscape still leaves a
        // phone in portrait.
        BaseActivity.enableRotationAfterEnterGame();
        activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletFollowsTheSystemRotationSetting() {
        // The sw600dp qualifier gives a tablet-sized smallest width; with auto-rotate on, the
        // tablet gets FULL_SENSOR and ignores a later portrait request.
        rotation(1, Surface.ROTATION_0);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = app.get();
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        // With auto-rotate off, the user rotation picks a fixed orientation: ROTATION_90 gives
        // LANDSCAPE. Idling the looper is enough here, with no explicit sync.
        rotation(0, Surface.ROTATION_90);
        UnityLog.idle();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        rotation(0, Surface.ROTATION_180);
        // syncOrientationPolicy reads the settings again at once, so ROTATION_180 gives
        // REVERSE_PORTRAIT without idling.
        BaseActivity.syncOrientationPolicy();
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        // a change of screen (here to phone size) keeps the same activity and re-applies the policy
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp-port");
        // The configuration change must not recreate the activity (assertSame), and the phone rule
        // then gives PORTRAIT.
        app.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(activity, app.get());
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void chromeOsEmulatorAndPcRotateOnPhoneSizedScreens() {
        // Auto-rotate off with ROTATION_270 gives REVERSE_LANDSCAPE once org.chromium.arc marks
        // the device as ChromeOS.
        rotation(0, Surface.ROTATION_270);
        feature("org.chromium.arc", true);
        AppActivity activity = UnityLog.start();
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        // Without that feature, the phone-sized screen falls back to portrait.
        feature("org.chromium.arc", false);
        BaseActivity.syncOrientationPolicy();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Unity keeps the emulator verdict in its player preferences.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .edit().putInt("IsAndroidEmulator", 1).commit();
        // commit writes synchronously, so IsAndroidEmulator = 1 is in place before this sync and
        // brings back REVERSE_LANDSCAPE.
        BaseActivity.syncOrientationPolicy();
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        // With the emulator flag cleared and HPE_EXPERIENCE on, the result is FULL_SENSOR even
        // though auto-rotate is still off.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .edit().putInt("IsAndroidEmulator", 0).commit();
        feature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        BaseActivity.syncOrientationPolicy();
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    }
}

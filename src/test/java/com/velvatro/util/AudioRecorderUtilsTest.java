/*
 * Tests audio recording as Unity drives it, through getDataFromNative with the "StartRecordAudio"
 * and "StopRecordAudio" commands. A start without RECORD_AUDIO makes the activity ask for that
 * permission. Recording begins only once onRequestPermissionsResult reports a grant for that
 * request. A later stop sends the file path to Unity as "OnRecordAudioComplete". The
 * AudioRecorderUtils singleton is cleared before each test, so no recording state carries over
 * between them.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Voice. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderUtilsTest {
    /**
     * The permission array handed back to onRequestPermissionsResult, matching what the recorder
     * asked for.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    @Before
    public void freshRecorder() {
        // Clears the private static _instance so each test works with a fresh recorder.
        ReflectionHelpers.setStaticField(AudioRecorderUtils.class, "_instance", null);
    }

    @Test
    public void recordingAskedWithoutPermissionStartsAfterGrantAndStopReportsFile() {
        AppActivity activity = UnityLog.start();

        RGAndroidUnityHelper.getDataFromNative("StartRecordAudio", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The grant is made in the shadow application before the result arrives, so any permission
        // check made while handling the grant also sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);

        // The path sent to Unity names a file directly inside the activity's cache directory.
        File file = new File(UnityLog.last("OnRecordAudioComplete"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), file.getParent());
    }

    @Test
    public void stopSendsNothingWithoutARecordingAndOnlyOneRecordingRuns() {
        AppActivity activity = UnityLog.start();

        // A stop with nothing recording sends nothing to Unity.
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);
        RGAndroidUnityHelper.getDataFromNative("StartRecordAudio", null);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Stopping while the permission request is still open, then denying it, must not leave a
        // recording behind.
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);
        activity.onRequestPermissionsResult(code, MIC, new int[]{PackageManager.PERMISSION_DENIED});
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);
        // released before the grant: the grant records nothing
        RGAndroidUnityHelper.getDataFromNative("StartRecordAudio", null);
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(code, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant under a request code other than the one asked with (code + 1) starts nothing
        // either.
        activity.onRequestPermissionsResult(code + 1, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);
        // None of the sequences above produced a recorded file.
        assertEquals(0, UnityLog.contents("OnRecordAudioComplete").size());

        RGAndroidUnityHelper.getDataFromNative("StartRecordAudio", null);
        // A second start while recording does not begin another recording, and the second stop
        // sends nothing more, so exactly one file path reaches Unity.
        RGAndroidUnityHelper.getDataFromNative("StartRecordAudio", null);
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);
        RGAndroidUnityHelper.getDataFromNative("StopRecordAudio", null);
        assertEquals(1, UnityLog.contents("OnRecordAudioComplete").size());
    }
}

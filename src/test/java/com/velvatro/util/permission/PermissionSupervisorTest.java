/*
 * Tests drive PermissionSupervisor, one shared instance bound to the current activity, through the
 * camera request. requestPermission shows an AlertDialog, the positive button asks the system, and
 * the test feeds the answer to onRequestPermissionsResult by hand. The dialogs are told apart by
 * their message strings. The shadow package manager's rationale flag and the ASKED preference
 * decide which dialog comes next. A granted answer leads to an ACTION_IMAGE_CAPTURE activity,
 * which the tests look for among the started intents.
 */
package com.velvatro.util.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;
import com.velvatro.util.SharePreferenceUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The request flow of PermissionSupervisor and its dialogs (PermissionHelper), used by the head icon camera. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSupervisorTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * This preference is set once the system has been asked. Together with the rationale flag, it
     * selects the settings dialog in the second test.
     */
    private static final String ASKED = "PERMISSIONS_LORD_PORTRAIT_REQUESTED";

    private AppActivity activity;
    private PermissionSupervisor supervisor;

    private void start() {
        // FileProvider keeps the folders of an earlier test's app in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = UnityLog.start();
        // getInstance returns a shared object, so each test binds it to its own fresh activity.
        supervisor = PermissionSupervisor.getInstance();
        supervisor.setMainActivity(activity);
    }

    /** The camera's request (its own list is empty in this version), asking for the camera. */
    private PermissionSupervisor.LordPortraitPermission request() {
        // LordPortraitPermission is an inner class, so it is created through the supervisor
        // instance.
        PermissionSupervisor.LordPortraitPermission request = supervisor.new LordPortraitPermission(activity);
        request.permissions = CAMERA;
        return request;
    }

    private static AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog must be showing and carry the expected message; a different
        // message means another branch was taken.
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Each click is followed by draining the looper, so posted work such as the permission
        // request has run.
        UnityLog.idle();
    }

    private void rationale(boolean show) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, show);
    }

    /** Checks the system was asked for the camera and gives its answer; returns the request code. */
    private int askedAndAnswer(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CAMERA, asked.requestedPermissions);
        // The answer is passed on with the request code the system call used, as the activity
        // would do.
        supervisor.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[]{result});
        return asked.requestCode;
    }

    /** The activities started since the last call, by action. */
    private List<String> started() {
        List<String> actions = new ArrayList<>();
        // Drains the started-activity queue, so each call sees only what was started after the
        // previous one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void deniedOnceThenGrantedAfterTheExplanationOpensTheCamera() {
        start();
        // Nothing has been asked yet and there is no rationale, so the first dialog appears, and
        // accepting it sets ASKED.
        rationale(false);
        SharePreferenceUtil.setPreferenceBoolean(activity, ASKED, false);

        supervisor.requestPermission(request(), true);
        press(dialog("2100017"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(SharePreferenceUtil.getSharePreferenceBoolean(activity, ASKED, false));
        // Rationale is turned on before the denial is answered, so handling the denial sees it and
        // shows the second dialog.
        rationale(true);
        askedAndAnswer(PackageManager.PERMISSION_DENIED);
        // A denial must not open the camera.
        assertFalse(started().contains(MediaStore.ACTION_IMAGE_CAPTURE));

        press(dialog("2100018"), AlertDialog.BUTTON_POSITIVE);
        // A grant after the second dialog starts the capture activity.
        askedAndAnswer(PackageManager.PERMISSION_GRANTED);
        assertTrue(started().contains(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void cancelledExplanationEndsTheRequestAndAnsweredRequestsGoToSettings() {
        start();
        rationale(true);
        supervisor.requestPermission(request(), true);
        press(dialog("2100017"), AlertDialog.BUTTON_POSITIVE);
        int code = askedAndAnswer(PackageManager.PERMISSION_DENIED);
        // Cancelling the second dialog ends the request, so a late grant for the same code opens
        // no camera.
        press(dialog("2100018"), AlertDialog.BUTTON_NEGATIVE);
        supervisor.onRequestPermissionsResult(code, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(started().contains(MediaStore.ACTION_IMAGE_CAPTURE));

        // asked before and no rationale any more: only the settings page is left
        rationale(false);
        supervisor.requestPermission(request(), true);
        AlertDialog manual = dialog("2100019");
        // The settings dialog has no cancel option: its negative button is GONE.
        assertEquals(View.GONE, manual.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(manual, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens for this app's package URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // A grant delivered after the user is sent to settings starts nothing further.
        supervisor.onRequestPermissionsResult(code, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(started().isEmpty());
    }
}

/*
 * Tests follow the in-app upgrade. DownloadNewApk shows an RGProgressDialog and fetches the file
 * in an async task, writing it to RGUpgradeHelper.apkFile. It then either asks for the
 * install-unknown-apps permission through a settings activity started for result, or starts the
 * installer. A local HttpServer on the loopback address serves the file with a chosen status, and
 * stopServer shuts it down after each test. Because the download runs off the main thread, tests
 * poll the dialog until it closes. The third test holds the task's runnable instead of running it,
 * to check that cancelling by taps stops the download.
 */
package com.velvatro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.velvatro.DistributionHelper;
import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** DownloadNewApk → progress dialog → download → install permission → install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Created by serve. It stays null in a test that never calls serve, which is why stopServer
     * checks for null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    private AppActivity startApp() {
        AppActivity activity = UnityLog.start();
        // apkFile is fixed when the class loads and FileProvider keeps its roots in a static
        // cache, while each test has its own directories: start both over
        RGUpgradeHelper.apkFile = new File(activity.getExternalCacheDir(), DistributionHelper.APK_NAME);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Deleting any leftover file means a file found later was written by this test.
        RGUpgradeHelper.apkFile.delete();
        return activity;
    }

    private String serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port. The returned URL uses whichever port was bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/new.apk", exchange -> {
            // The body length is sent as the content length even for a 404, so the failure test
            // still receives bytes that must not end up in apkFile.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/new.apk";
    }

    /** Idles the main looper until the download task has handed back (bounded). */
    private static void awaitDialogGone(ProgressDialog dialog) throws InterruptedException {
        // Ten seconds bound the wait, so a hung download fails the test instead of blocking the
        // run.
        long end = System.currentTimeMillis() + 10_000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            // The sleep gives the background thread time to work. Idling then delivers on the main
            // thread whatever it posted.
            Thread.sleep(5);
            UnityLog.idle();
        }
        assertFalse("download did not finish", dialog.isShowing());
    }

    @Test
    public void downloadsFromLoopbackAsksInstallPermissionThenInstalls() throws Exception {
        AppActivity activity = startApp();
        ShadowActivity shadow = shadowOf(activity);
        // Without install permission, the flow must stop at the settings request.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // 20,000 bytes in a varying pattern, each (i * 31) cut to a byte, so a short or reordered
        // copy fails the array comparison.
        byte[] apk = new byte[20_000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }

        assertTrue(RGAndroidUnityHelper.DownloadNewApk(serve(200, apk)));
        // The dialog is shown through posted work, so the looper is drained before the dialog is
        // looked up.
        UnityLog.idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RGProgressDialog);
        awaitDialogGone(dialog);

        assertArrayEquals(apk, Files.readAllBytes(RGUpgradeHelper.apkFile.toPath()));
        // Progress ends at 100 once the whole body is written.
        assertEquals(100, dialog.getProgress());
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), ask.intent.getDataString());
        // The request code is ApkPermCode, which lets the result handler recognise this answer.
        assertEquals(RGUpgradeHelper.ApkPermCode, ask.requestCode);
        // the permission request is the only activity started: no install yet
        assertEquals(ask.intent, shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedActivity());
        // declined: back in the game, the settings page is not opened again
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is granted in the package manager before RESULT_OK is delivered, and this
        // pair leads to the install intent.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);

        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is shared through the app's FileProvider authority, the package name plus
        // .fileprovider, with read permission granted. The URI ends in APK_NAME.
        assertEquals(activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(DistributionHelper.APK_NAME, install.getData().getLastPathSegment());
    }

    @Test
    public void failedDownloadInstallsNothing() throws Exception {
        AppActivity activity = startApp();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // A 404 makes the download fail. No file is left behind, and neither the permission page
        // nor the installer is started.
        RGAndroidUnityHelper.DownloadNewApk(serve(404, new byte[]{1, 2, 3}));
        UnityLog.idle();
        awaitDialogGone((ProgressDialog) ShadowDialog.getLatestDialog());

        assertFalse(RGUpgradeHelper.apkFile.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void threeTapsOnTheDialogCancelTheDownload() {
        AppActivity activity = startApp();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        List<Runnable> held = new ArrayList<>();
        // Every runnable the async task would execute is kept in held instead, so the download
        // stays pending while the dialog is tapped.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        // Nothing listens on this port, but the task never runs while it is held.
        RGAndroidUnityHelper.DownloadNewApk("http://127.0.0.1:9/never");
        UnityLog.idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String more = activity.getString(com.velvatro.app.main.R.string.tap_more);
        String more2 = activity.getString(com.velvatro.app.main.R.string.tap_more2);

        // The first ACTION_DOWN shows a toast saying two more taps are needed.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("Tap 2 more times to cancel the download", ShadowToast.getTextOfLatestToast());
        // The ACTION_UP adds no tap. After the next down, the toast reports one tap left, built
        // from tap_more, 1 and tap_more2.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(more + 1 + more2, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Back does not dismiss the dialog, so only the taps can cancel it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // The third down closes the dialog without another toast, so two toasts are shown in all.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        UnityLog.idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
        // the cancelled task never runs its download
        assertEquals(1, held.size());
        held.get(0).run();
        UnityLog.idle();
        assertFalse(RGUpgradeHelper.apkFile.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

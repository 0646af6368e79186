/*
 * Checks the notification permission calls against Robolectric's NotificationManager shadow. With
 * notifications off, checkNotifyOff reports true and applyNotifyAuth opens the app's own
 * notification settings screen. With them on, neither call starts an activity.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyPermissionTest {
    @Test
    public void offSendsUserToSettingsOnSendsNowhere() {
        AppActivity activity = UnityLog.start();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(nm).setNotificationsEnabled(false);
        assertTrue(RGAndroidUnityHelper.checkNotifyOff());
        // applyNotifyAuth returns false here even though it starts the settings screen, so its
        // result alone does not tell whether the user was sent anywhere.
        assertFalse(RGAndroidUnityHelper.applyNotifyAuth());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(nm).setNotificationsEnabled(true);
        assertFalse(RGAndroidUnityHelper.checkNotifyOff());
        assertFalse(RGAndroidUnityHelper.applyNotifyAuth());
        // Null means no activity was started, so nothing opens when notifications are already on.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Schedules local notifications through RGAndroidUnityHelper and follows each through its whole
 * path. Every pending push is an RTC_WAKEUP alarm plus one entry in the local_notifications
 * preferences. A notification is posted only while the app is in the background. The tap brings
 * its stored intent back to AppActivity and on to Unity. setUp clears PushHelper's static manager
 * and fetches the alarm and notification services of the current application. setForeground sets
 * the process list that the ActivityManager reports.
 */
package com.velvatro.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velvatro.UnityLog;
import com.velvatro.app.main.R;
import com.velvatro.gp.AppActivity;
import com.velvatro.util.PushHelper;
import com.velvatro.util.RGAndroidUnityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * The application of the current test; it is fetched fresh in setUp because each Robolectric
     * test gets its own.
     */
    private Context app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // PushHelper keeps its manager, bound to an earlier test's application, in a static.
        Field manager = PushHelper.class.getDeclaredField("manager");
        // Clearing the field before any push call makes PushHelper build its manager against this
        // test's application.
        manager.setAccessible(true);
        manager.set(null, null);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setForeground(boolean top) throws Exception {
        // Importance is FOREGROUND in both cases; only processState, written through reflection,
        // differs, and that alone decides whether the alarm posts a notification in the tests
        // below.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState").setInt(info, top ? 2 : 10);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void scheduledPushFiresInBackgroundAndTapOpensApp() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        UnityLog.idle();
        // Taken before scheduling, so the measured delay includes the full requested time.
        long before = System.currentTimeMillis();

        // The last argument counts seconds: 3_000_000 puts the alarm 3_000_000_000 ms ahead, and
        // the check below allows a 10-second margin.
        RGAndroidUnityHelper.addTimeTriggerPushWithTitle("t", "Energy is full", "12;a;b;34", 3_000_000);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue("delay " + delay, delay >= 3_000_000_000L && delay < 3_000_010_000L);
        // One pending push means one preferences entry.
        assertEquals(1, app.getSharedPreferences("local_notifications", 0).getAll().size());

        // The app goes to the background; the alarm goes off.
        controller.pause().stop();
        setForeground(false);
        // The alarm is fired by hand and the main looper idled, so whatever it carries runs before
        // the checks.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        // The title is the app name, not the "t" passed when scheduling; the body is the scheduled
        // text.
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy is full", n.extras.getString(Notification.EXTRA_TEXT));
        // A push that has fired removes its own preferences entry.
        assertTrue(app.getSharedPreferences("local_notifications", 0).getAll().isEmpty());

        // The tap: Android delivers the stored intent to the running single-task activity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open).resume();
        UnityLog.idle();

        // Unity gets the raw push id and a notice_reward_click log, with setting id 12 and gm id
        // 34 taken from the first and fourth fields.
        assertEquals("12;a;b;34", UnityLog.last("NotificationSyncPushId"));
        assertEquals("{\"event\":\"notice_reward_click\",\"notice_setting_id\":\"12\",\"notice_gm_id\":\"34\"}",
                UnityLog.last("PostLogWithPara"));
        // The push id stays readable until ResetNotificationPushId, which answers "ok" and leaves
        // "" behind.
        assertEquals("12;a;b;34", RGAndroidUnityHelper.getDataFromNative("GetNotificationPushId", ""));
        assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("ResetNotificationPushId", ""));
        assertEquals("", RGAndroidUnityHelper.getDataFromNative("GetNotificationPushId", ""));
    }

    @Test
    public void alarmInForegroundPostsNothing() throws Exception {
        UnityLog.start();
        // The alarm is fired by hand, so the 60-second delay plays no part.
        RGAndroidUnityHelper.addTimeTriggerPushWithTitle("t", "b", "7", 60);
        // With the process marked as top, the fired alarm posts nothing.
        setForeground(true);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void cancelLeavesNothingScheduled() {
        UnityLog.start();
        RGAndroidUnityHelper.addTimeTriggerPushWithTitle("t", "one", "1", 60);
        RGAndroidUnityHelper.addTimeTriggerPushWithTitle("t", "two", "2;x", 120);
        RGAndroidUnityHelper.addTimeTriggerPushWithTitle("t", "three", "3", 180);
        assertEquals(3, alarms.getScheduledAlarms().size());

        // cancel takes the same push id string; "2;x" loses its alarm and its preferences entry,
        // and the other two remain.
        PushHelper.getInstance().cancel("2;x");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, app.getSharedPreferences("local_notifications", 0).getAll().size());

        // cancelAllLocalPush removes every alarm and empties the preferences.
        RGAndroidUnityHelper.cancelAllLocalPush();
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(app.getSharedPreferences("local_notifications", 0).getAll().isEmpty());
    }
}

package com.velvatro.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.velvatro.app.main.R;

import org.json.JSONException;

/**
 * Schedules local notifications with AlarmManager, keeps the scheduled ones in SharedPreferences
 * (one key per code) and posts them when NotificationReceiver gets the alarm.
 */
public class LocalNotificationManager {

    public static final String TAG = "LocalNotify";
    public static final String EXTRA_NOTIFICATION = "local_notification";
    private static final String PREFS_NAME = "local_notifications";

    private final Context context;

    public LocalNotificationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A numeric code is used as it is for the alarm request code and notification id; any other
     * code uses its hash.
     */
    static int idOf(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return code == null ? 0 : code.hashCode();
        }
    }

    private PendingIntent alarmIntent(String code, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, idOf(code), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent receiverIntent() {
        return new Intent(context, NotificationReceiver.class);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Schedules the broadcast at fireDate. A later notify with the same code replaces it.
     */
    public void notify(LocalNotification n) {
        Intent intent = receiverIntent();
        intent.putExtra(EXTRA_NOTIFICATION, n.toJson().toString());
        PendingIntent pi = alarmIntent(n.code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = n.fireDate != null ? n.fireDate.getTime() : System.currentTimeMillis();
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
        Log.d(TAG, "scheduled " + n.code + " at " + when);
    }

    public void persistNotification(LocalNotification n) {
        prefs().edit().putString(n.code, n.toJson().toString()).apply();
    }

    public void unpersistNotification(String code) {
        prefs().edit().remove(code).apply();
    }

    public void unpersistAllNotifications() {
        prefs().edit().clear().apply();
    }

    /**
     * Cancels the alarm of this code and removes its notification if it is shown.
     */
    public void cancel(String code) {
        PendingIntent pi = alarmIntent(code, receiverIntent(), PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(idOf(code));
    }

    /**
     * Cancels every persisted notification as cancel(code) does. Notifications already fired are
     * no longer persisted and stay shown; clearCurrentNotificationContent removes those.
     */
    public void cancelAll() {
        for (String code : prefs().getAll().keySet()) {
            cancel(code);
        }
    }

    /**
     * Removes every notification of this app that is shown now.
     */
    public void clearCurrentNotificationContent() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Posts the notification carried by the alarm intent on the default channel. Tapping it opens
     * the stored activity with extra push_id = pushType. The notification is then unpersisted.
     */
    public void fireNotificationNew(Context ctx, Intent intent) {
        String text = intent.getStringExtra(EXTRA_NOTIFICATION);
        if (text == null) {
            Log.w(TAG, "no notification in intent");
            return;
        }
        LocalNotification n;
        try {
            n = LocalNotification.fromJson(text);
        } catch (JSONException e) {
            Log.w(TAG, "bad notification: " + text, e);
            return;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = ctx.getString(R.string.default_notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(new NotificationChannel(channelId,
                    ctx.getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = idOf(n.code);

        Intent open = new Intent();
        open.setClassName(ctx, n.activityClassName);
        open.putExtra("push_id", n.pushType);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channelId)
                : new Notification.Builder(ctx);
        builder.setSmallIcon(R.drawable.simple_notification_icon)
                .setContentTitle(n.title)
                .setContentText(n.body)
                .setNumber(n.numberAnnotation)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        if (n.fireDate != null) {
            builder.setWhen(n.fireDate.getTime()).setShowWhen(true);
        }
        nm.notify(id, builder.build());
        Log.d(TAG, "posted " + n.code);
        unpersistNotification(n.code);
    }
}

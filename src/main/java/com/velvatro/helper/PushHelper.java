/*
 * Manages the push token and local notifications. initPushService creates the default notification
 * channel on Android 8 and later, then asks Firebase Messaging for a token; when that succeeds,
 * the token is stored in pushToken and given to the listener, so getPushToken returns null until
 * then. addLocalPush and sendNotify build a LocalNotification that fires after a given number of
 * seconds. It is passed to a shared LocalNotificationManager, which both schedules it and persists
 * it. The cancel methods undo both steps, either for one code or for all notifications.
 */
package com.velvatro.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;
import com.velvatro.push.LocalNotification;
import com.velvatro.push.LocalNotificationManager;

import java.util.Calendar;
import java.util.Date;

public class PushHelper {
    public static final String Tag = "PushHelper";
    private static PushHelper _instance;
    private OnInitCompleteListener _initListener;
    private String pushToken;
    /**
     * Created on first use with the activity current at that time, then reused for every later
     * call.
     */
    private static LocalNotificationManager manager;
    /**
     * Counts sendNotify calls in this process and becomes each notification's numberAnnotation, so
     * the first notification carries 1, the next 2, and so on; being static, it starts again from
     * 0 when the process restarts.
     */
    private static int notifyCount = 0;

    private static LocalNotificationManager getManager() {
        if (manager == null) {
            manager = new LocalNotificationManager(BaseActivity.current);
        }
        return manager;
    }

    public static PushHelper getInstance() {
        if (_instance == null) {
            _instance = new PushHelper();
        }
        return _instance;
    }

    /**
     * The listener is replaced on each call, and only the most recent one receives the token.
     */
    public void initPushService(Context ctx, OnInitCompleteListener initListener) {
        _initListener = initListener;

        // NOTE: createNotificationChannel()
        // need to be called before any local or remote notification 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = ctx.getResources().getString(R.string.default_notification_channel_id);
            String channelName = ctx.getResources().getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                ctx.getSystemService(NotificationManager.class);
            // This call creates the channel with low importance; addLocalPush creates a channel
            // with the same id but default importance.
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the stored token stays unchanged and the listener is never
                        // called.
                        if (!task.isSuccessful()) {
                            Log.w(Tag, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        pushToken = task.getResult();

                        // Log
                        String msg = ctx.getResources().getString(R.string.msg_token_fmt, pushToken);
                        Log.d(Tag, msg);

                        if (_initListener != null) {
                            _initListener.onComplete(pushToken);
                        }
                    }
                });
    }

    public String getPushToken(Context ctx) {
        return pushToken;
    }

    /**
     * Sends a notification with id 0 and message type 0, using notifyType as both its code and its
     * push type, and period as the delay in seconds.
     */
    public void addLocalPush(Context activity, String notifyTitle,
                             String notifyContent, String notifyType, int period) {   // period的單位是秒
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId  = activity.getResources().getString(R.string.default_notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel (channelId, activity.getResources().getString(R.string.default_notification_channel_name),NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        sendNotify(0, notifyTitle, notifyContent, period, notifyType, "", notifyType, 0);
    }


    /**
     * Turns the numeric type into the string code used by cancel; a value of -1 clears every
     * notification.
     */
    public void cancelNotification(int code) //按类型取消推送
    {
        cancel(Integer.toString(code));
    }


    public void cancel(String code) {
        try {
            // "-1" cancels and un-persists every notification; any other code affects only
            // notifications with that code. Exceptions are printed and not rethrown.
            if ("-1".equals(code)) {
                //清除所有
                getManager().cancelAll();
                getManager().unpersistAllNotifications();

            } else {
                //清除一个
                getManager().cancel(code);
                getManager().unpersistNotification(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes further than cancel("-1") by also clearing the current notification content in the
     * manager.
     */
    public void cancelAll() {
        Log.d("LocalNotify", "start cancel all");

        try {
            getManager().cancelAll();
            getManager().unpersistAllNotifications();
            getManager().clearCurrentNotificationContent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("LocalNotify", "end cancel all");
    }

    public void sendNotify(int notifyId, String notifyTitle,
                           String notifyContent, int notifyTime, String notifyType, String data,
                           String pushType, int messageType) {

        notifyCount++;
        Log.d("LocalNotify", "send notify after " + notifyTime + " seconds with body: " + notifyContent + "   messageType:" + messageType);

        // The delay is used exactly as given.
        int realTime = notifyTime;
        Log.d("LocalNotify", "local notification seconds after adjust: " + realTime);

        // The notification stores the class name of the current activity, so BaseActivity.current
        // must be set before this runs.
        String cls = BaseActivity.current.getClass().getName();
        LocalNotification localNotification = new LocalNotification(cls);
        localNotification.code = notifyType;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, realTime);

        localNotification.notifyId = notifyId;

        // The 1000L keeps the multiplication in long arithmetic; for example, 3600 seconds fires
        // at the current time plus 3,600,000 ms.
        Date date = new Date(System.currentTimeMillis() + realTime * 1000L);
        localNotification.fireDate = date;

        localNotification.repeatInterval = 0;
        localNotification.body = notifyContent;
        localNotification.pushType = pushType;
        // The title is always the app name string resource.
        localNotification.title = BaseActivity.current.getString(com.tencent.bugly.R.string.app_name);
        localNotification.numberAnnotation = notifyCount;
        localNotification.iconResourceId = R.drawable.simple_notification_icon;
        localNotification.soundKey = data;
        localNotification.vibrate = true;
        localNotification.messageType = messageType;
        localNotification.actionData = new byte[0];

        // Scheduling and persisting happen together, and cancel reverses both using the same code.
        getManager().notify(localNotification);
        getManager().persistNotification(localNotification);
    }

    public interface OnInitCompleteListener {
        void onComplete(String token);
    }
}

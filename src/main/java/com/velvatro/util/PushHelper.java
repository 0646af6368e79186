/*
 * Handles push notifications for the app. initPushService sets up the notification channel on
 * Android 8 and later, then asks Firebase Messaging for the device token. When that request
 * succeeds, the token is stored and passed to the caller's listener. The local notification
 * methods build a LocalNotification due delaySeconds from now, show it through a shared
 * LocalNotificationManager and persist it. The cancel methods remove both the shown notification
 * and the persisted one. That manager is created from BaseActivity.current on its first use, so an
 * activity must be current by then.
 */
package com.velvatro.util;

import android.app.Activity;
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

import javax.annotation.Nonnull;

public class PushHelper {

    public static final String Tag = "PushHelper";


    //region 私有变量
    private static PushHelper _instance;

    /**
     * Static and created only once, so it stays bound to the activity that was current at its
     * first use.
     */
    private static LocalNotificationManager manager;
    /**
     * Null until a token request succeeds; a failed request leaves it as it was.
     */
    private String pushToken;
    private OnInitCompleteListener _initListener;
    //endregion
    public String PushTokenForAF = "";

    /**
     * Counts every sendNotify call for the life of the process and becomes the notification's
     * number annotation; nothing here resets it.
     */
    private static int notifyCount;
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
     * The context is ignored; the result is null before initPushService has fetched a token.
     */
    public String getPushToken(Context context) {
        return pushToken;
    }

    public void initPushService(Context context, OnInitCompleteListener initListener) {

        // Stored before the asynchronous token request starts, so a later init call replaces the
        // listener that will be told.
        _initListener = initListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id= context.getResources().getString(R.string.default_notification_channel_id);
            String channel_name = context.getResources().getString(R.string.default_notification_channel_name);
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(new NotificationChannel(channel_id,
                    channel_name,
                    //此处注意导入的包 android.app.NotificationManager
                    NotificationManager.IMPORTANCE_LOW));
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@Nonnull Task<String> task) {
                        // On failure the listener is never called, so callers waiting for a token
                        // get no callback.
                        if (!task.isSuccessful()) {
                            Log.w(Tag, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new token
                        pushToken = task.getResult();

                        // Log
                        Log.d(Tag, context.getResources().getString(R.string.msg_token_fmt, pushToken));
                        if (_initListener != null) {
                            _initListener.onComplete(pushToken);
                        }
                    }
                });
    }

    //region 本地推送

    public void addLocalPush(Context context,String title,String body,String code,int delaySeconds){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel_id= context.getResources().getString(R.string.default_notification_channel_id);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(new NotificationChannel
                    (channel_id,
                            context.getResources().getString(R.string.default_notification_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Sends notifyId 0, uses code as both the cancel key and pushType, passes an empty
        // soundKey and uses messageType 0.
        sendNotify(0,title,body,delaySeconds,code,"",code,0);
    }
    public void cancelNotification(int code) {
        // The int code is turned into its decimal string, so it matches notifications added with
        // the same code as a string.
        this.cancel(Integer.toString(code));
    }

    public void cancel(String code) {
        try {
            // "-1" is a special code that cancels and unpersists every notification instead of a
            // single one.
            if ("-1".equals(code)) {
                getManager().cancelAll();
                getManager().unpersistAllNotifications();
            } else {
                getManager().cancel(code);
                getManager().unpersistNotification(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does everything cancel("-1") does and also clears the current notification content; any
     * exception is logged and ignored.
     */
    public void cancelAll()
    {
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
    public void sendNotify(int notifyId, String title, String body, int delaySeconds, String code, String soundKey, String pushType, int messageType) {
        ++notifyCount;
        Log.d("LocalNotify", "send notify after " + delaySeconds + " seconds with body: " + body+"   messageType:"+messageType);
        Log.d("LocalNotify", "local notification seconds after adjust: " + delaySeconds);
        Activity activity =BaseActivity.current;
        // Reads BaseActivity.current directly, so there must be a current activity when this is
        // called.
        LocalNotification notification = new LocalNotification(activity.getClass().getName());
        notification.code = code;
        Calendar cld = Calendar.getInstance();
        cld.setTimeInMillis(System.currentTimeMillis());
        cld.add(Calendar.SECOND, delaySeconds);
        notification.notifyId = notifyId;
        // 1000L keeps delaySeconds * 1000 in long arithmetic, so long delays do not wrap around.
        notification.fireDate = new Date(System.currentTimeMillis() + (delaySeconds * 1000L));
        notification.repeatInterval = 0;
        notification.body = body;
        notification.pushType = pushType;

        // The title shown is always the app_name string resource.
        notification.title = activity.getString(R.string.app_name);
        notification.numberAnnotation = notifyCount;
        notification.iconResourceId = R.drawable.simple_notification_icon;
        notification.soundKey = soundKey;
        notification.vibrate = true;
        notification.messageType = messageType;
        notification.actionData = new byte[0];
        LocalNotificationManager manager = getManager();

        // The notification is handed to the manager and also persisted; cancel's unpersist calls
        // are what remove the persisted copy.
        manager.notify(notification);
        manager.persistNotification(notification);
    }
    //endregion

    //region 接口定义
    public interface OnInitCompleteListener {
        /**
         * Called with the token string after a successful token request.
         */
        void onComplete(String pushToken);
    }

    //endregion

}

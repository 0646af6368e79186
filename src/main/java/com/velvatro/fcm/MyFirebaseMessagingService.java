/*
 * Receives Firebase Cloud Messaging pushes and new registration tokens. Messages whose data
 * carries the af-uinstall-tracking key are dropped before any other handling. For a message with a
 * notification payload, the notification is kept in notificationCache, a non-empty push_id from
 * the data overwrites the shared static RGAndroidUnityHelper.pushType, and a notice_receive event
 * is logged with that type. A refreshed token is stored in the PushTokenForAF field of the
 * PushHelper singleton.
 */
package com.velvatro.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvatro.util.PushHelper;
import com.velvatro.util.RGAndroidUnityHelper;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    private static final String TAG = "MyFirebaseMsgService";

    private int numMessages = 0;
    private String tmpFrom = "";
    RemoteMessage.Notification notificationCache = null;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 手动过滤 Appsflyer 通知
        if (remoteMessage != null) {
            Map<String, String> receivedData = remoteMessage.getData();
            // Returning here means such messages produce neither a log line nor a receive event.
            if (receivedData.containsKey("af-uinstall-tracking")) { return;}
        }

        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getNotification() != null) {

            // Check if message contains a notification payload.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            super.onMessageReceived(remoteMessage);
            notificationCache = remoteMessage.getNotification();
            Map<String, String> data = remoteMessage.getData();
            // When no non-empty push_id is present, pushType keeps whatever value an earlier
            // message or other code left in it, and that older value is what the event below
            // reports.
            if (data != null && data.size() > 0) {
                if (data.containsKey("push_id")) {
                    String pushId = data.get("push_id");
                    if (pushId != null && !pushId.isEmpty()) {
                        RGAndroidUnityHelper.pushType = pushId;
                    }
                }
            }
            RGAndroidUnityHelper.logNoticeEvent("notice_receive", RGAndroidUnityHelper.pushType);
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Keeps the FCM registration token for AppsFlyer.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Only the latest token is kept, because each refresh overwrites the previous one.
        PushHelper.getInstance().PushTokenForAF = token;
    }
}

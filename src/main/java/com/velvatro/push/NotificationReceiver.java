/*
 * Posts a local notification for each received broadcast intent through LocalNotificationManager,
 * but skips it while the app is in the foreground.
 */
package com.velvatro.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvatro.util.RGCommonUtil;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NotificationReceiver", "onReceive Local notification Intent: " + intent.toString());
        if (RGCommonUtil.isAppInForeground(context)) {
            return;
        }
        // Catching Throwable keeps any notification failure, errors included, out of onReceive.
        try {
            new LocalNotificationManager(context).fireNotificationNew(context, intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

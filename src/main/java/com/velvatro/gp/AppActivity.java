/*
 * Launch activity that passes its starting intent, and each newer intent delivered to the running
 * instance, to RGAndroidUnityHelper.handleNotificationClick.
 */
package com.velvatro.gp;

import android.content.Intent;
import android.os.Bundle;

import com.velvatro.BaseActivity;
import com.velvatro.util.RGAndroidUnityHelper;

/**
 * The launcher activity.
 */
public class AppActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RGAndroidUnityHelper.handleNotificationClick(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later calls to getIntent would still return the launch intent instead
        // of this newer one.
        setIntent(intent);
        RGAndroidUnityHelper.handleNotificationClick(intent);
    }
}

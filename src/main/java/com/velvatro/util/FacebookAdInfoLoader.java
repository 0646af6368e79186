/*
 * Reads an install referrer from the first available of three Facebook-family content providers on
 * a background thread, then delivers it on the main thread through a FacebookAdInfoCallback. A
 * lazily created single-thread executor runs requests one at a time, and a lazily created
 * main-looper Handler posts each result. The result is the provider's install_referrer with
 * "&client=1" appended, or null when no provider or row is found. onFailure is called only when an
 * exception occurred.
 */
package com.velvatro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***************************************************************************
 * 功能描述：获取Facebook记录和App的关系数据<p/>
 **************************************************************************/
public class FacebookAdInfoLoader {
    /**
     * Created on the first getInstance call from BaseActivity.current, which must be non-null
     * then.
     */
    private static FacebookAdInfoLoader _instance;
    private final Context context;
    private ExecutorService executor = null;
    private Handler handler = null;

    public FacebookAdInfoLoader(Context context) {
        // Keeps the application context so that the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static FacebookAdInfoLoader getInstance() {
        if (_instance == null) {
            _instance = new FacebookAdInfoLoader(BaseActivity.current);
        }
        return _instance;
    }

    /**
     * Returns at once and the callback runs later on the main thread. A null callback just drops
     * the result.
     */
    public void fetchAdInfo(final FacebookAdInfoCallback callback) {
        if (executor == null) {
            // With one worker, overlapping calls run one after another in submission order.
            executor = Executors.newSingleThreadExecutor(); // 单线程池
        }
        executor.execute(() -> {
            Cursor cursor = null;
            Exception error = null;
            String adInfoString = null;
            try {// 获取 Facebook App ID
                String appId;
                // Becomes the last path segment of whichever provider URI is chosen.
                appId = context.getResources().getString(R.string.facebook_app_id);
                String[] columns = {"install_referrer", "is_ct", "actual_timestamp"};

                // 检查是否安装Facebook主应用
                boolean hasMainApp = context.getPackageManager()
                        .resolveContentProvider("com.facebook.katana.provider.InstallReferrerProvider", 0) != null;
                // Providers are tried in a fixed order: main app, then Instagram, then lite app.
                // The first one that resolves is used even if its query returns no rows.
                Uri referrerUri = hasMainApp ?
                        Uri.parse("content://com.facebook.katana.provider.InstallReferrerProvider/" + appId) :
                        null;

                // 如果主程序不可用，尝试Instagram
                if (referrerUri == null) {
                    boolean hasInstagram = context.getPackageManager()
                            .resolveContentProvider("com.instagram.contentprovider.InstallReferrerProvider", 0) != null;
                    referrerUri = hasInstagram ? Uri.parse("content://com.instagram.contentprovider.InstallReferrerProvider/" + appId) : null;
                }
                // 如果Instagram不可用，尝试Facebook轻量版
                if (referrerUri == null) {
                    boolean hasLiteApp = context.getPackageManager()
                            .resolveContentProvider("com.facebook.lite.provider.InstallReferrerProvider", 0) != null;
                    referrerUri = hasLiteApp ? Uri.parse("content://com.facebook.lite.provider.InstallReferrerProvider/" + appId) : null;
                }
                // 最终检查，确保referrerUri不为空
                if (referrerUri != null) {// 查询ContentProvider（在非UI线程执行）
                    cursor = context.getContentResolver().query(referrerUri, columns, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        @SuppressLint("Range") String referrer = cursor.getString(cursor.getColumnIndex("install_referrer"));
                        if (referrer != null) {
                            // Only the first row is read. Example: "utm_source=a" becomes
                            // "utm_source=a&client=1".
                            adInfoString = referrer + "&client=1";
                        }
                    }
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            } finally {
                // Runs on success and on failure alike, so the cursor is closed before the
                // callback is posted.
                if (cursor != null) cursor.close();
                // Created on the worker thread but bound to the main looper, so callbacks run on
                // the UI thread.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                // 在主线程回调结果
                String finalAdInfoString = adInfoString;
                Exception finalError = error;
                handler.post(() -> {
                    if (callback != null) {
                        if (finalError != null) {
                            callback.onFailure(finalError);
                        } else {
                            callback.onSuccess(finalAdInfoString);
                        }
                    }
                });
            }
        });
    }

    /**
     * The executor is dropped afterwards, so a later fetchAdInfo call creates a new one.
     */
    public void shutdown() {
        // Fetches already queued still run, since ExecutorService.shutdown lets submitted tasks
        // finish.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        executor = null;
    }
}

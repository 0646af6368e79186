/*
 * Downloads an upgrade package and installs it through the system package installer. Every dialog,
 * toast and intent uses the activity held in BaseActivity.current. doUpgrade posts a
 * non-cancelable progress dialog and a DownloadTask to the UI thread. installApk later opens the
 * APK at apkFile, first sending the user to the unknown-sources settings page if the app may not
 * yet request installs. apkFile is built once at class load, so BaseActivity.current must be
 * non-null the first time this class is used.
 */
package com.velvatro.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.velvatro.BaseActivity;
import com.velvatro.DistributionHelper;
import com.velvatro.app.main.R;

import java.io.File;

public class RGUpgradeHelper {

    /**
     * Sits in the external cache directory under DistributionHelper.APK_NAME; getExternalCacheDir
     * is read only once, when the class initializes.
     */
    public static File apkFile = new File(BaseActivity.current.getExternalCacheDir(),DistributionHelper.APK_NAME);
    private static String downUrl;
    private static final String TAG = RGUpgradeHelper.class.getName();
    /**
     * Request code passed to startActivityForResult for the unknown-sources settings screen, so
     * that activity result can be matched to it.
     */
    public static final int ApkPermCode = 44944;//安装APK权限码


    public static boolean doUpgrade(String url){
        Log.d(TAG,"doUpgrade:"+url);
        // Kept in a static field and read inside the runnable when it runs, so that run uses the
        // most recently stored URL.
        downUrl = url;
        // The dialog and the task are created on the UI thread; the method returns true at once,
        // before the download has started.
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog progressDialog = new RGProgressDialog(BaseActivity.current,3);
                progressDialog.setMessage(BaseActivity.current.getResources().getString(R.string.download_start));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                final DownloadTask downloadTask = new DownloadTask(downUrl, progressDialog);
                downloadTask.execute("the url to the file you want to download");
                // Back presses and outside touches are disabled above, so only a programmatic
                // cancel() of the dialog reaches this listener, which stops the task with
                // interruption.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG,"doUpgrade:cancel");
                        downloadTask.cancel(true);
                    }
                });
            }
        });
        Log.d(TAG,"###########doUpgrade:initOk");
        return true;
    }

    private static void notifyTapRightButton(Context context) {
        Toast currToast = Toast.makeText(context.getApplicationContext(),
                BaseActivity.current.getResources().getString(R.string.install_tip),
                Toast.LENGTH_LONG
        );
        // Shown with the application context, anchored bottom centre and raised 250 pixels.
        currToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 250);
        currToast.show();
    }


    /**
     * 安装apk
     */
    public static void installApk(){
        final Context context = BaseActivity.current;

        // A null or missing file ends the call silently, with no dialog or message.
        if (apkFile == null) {
            return;
        }
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        // From Android N, file URIs may not be handed to other apps, so a content URI from the
        // "<package>.fileprovider" authority is used together with a read grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, if the install permission is missing, the settings page is opened
            // and installApk returns without starting the installer.
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent settingsIntent  = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                BaseActivity.current.startActivityForResult(settingsIntent, ApkPermCode);
                return;
            }
        }

        // When Rom.isMiui() is true, the installer starts only after the user confirms the tip
        // dialog, and the same tip is then also shown as toasts.
        if (Rom.isMiui()){
            final AlertDialog dlg=new AlertDialog.Builder(BaseActivity.current).create();
            dlg.setTitle(BaseActivity.current.getResources().getString(R.string.tips));
            dlg.setMessage(BaseActivity.current.getResources().getString(R.string.install_tip));
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "确定",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    notifyTapRightButton(context);
                    notifyTapRightButton(context);
                    notifyTapRightButton(context);
                    BaseActivity.current.startActivity(intent);
                }
            });
            dlg.show();
        }else{
            BaseActivity.current.startActivity(intent);
        }
    }
}

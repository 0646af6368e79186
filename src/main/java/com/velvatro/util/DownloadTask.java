/*
 * Streams the file at url into RGUpgradeHelper.apkFile on a background thread while the
 * ProgressDialog, shown in onPreExecute, follows the percentage. onPostExecute closes the dialog
 * and calls RGUpgradeHelper.installApk only when doInBackground returned null. Any non-null result
 * is an error text (an HTTP code, "cancelled" or the exception's text), and that text is only
 * logged.
 */
package com.velvatro.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK into RGUpgradeHelper.apkFile with its progress on the dialog, then
 * installs it. Cancelling the task stops the download.
 */
class DownloadTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadTask";
    private final String url;
    private final ProgressDialog progressDialog;

    DownloadTask(String url, ProgressDialog progressDialog) {
        this.url = url;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status returns before the output stream is opened, so whatever apkFile
                // held before is left untouched.
                return "HTTP " + connection.getResponseCode();
            }
            // getContentLength gives -1 when the server sends no length, so the total > 0 check
            // below publishes no progress and the dialog stays as the caller set it up.
            int total = connection.getContentLength();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(RGUpgradeHelper.apkFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Cancellation is checked once per read, so it takes effect after the current
                    // block, and the bytes written so far stay in the file.
                    if (isCancelled()) {
                        return "cancelled";
                    }
                    done += count;
                    output.write(buffer, 0, count);
                    if (total > 0) {
                        // done is a long so done * 100 cannot overflow on large files; 4096 of
                        // 8192 bytes gives 50.
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "download failed", e);
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String error) {
        progressDialog.dismiss();
        if (error == null) {
            RGUpgradeHelper.installApk();
        } else {
            Log.e(TAG, "download failed: " + error);
        }
    }
}

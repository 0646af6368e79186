/*
 * Singleton that drives at most one MediaRecorder at a time. startRecording asks for the
 * microphone permission when it is missing and waits until onRequestPermissionsResult reports a
 * grant; otherwise it starts recording AAC audio in an MPEG-4 file. stopRecording ends the
 * recording, frees the recorder and sends the file path to Unity as OnRecordAudioComplete. A
 * non-null recorder field means a recording is running.
 */
package com.velvatro.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.velvatro.BaseActivity;

import java.io.File;

/**
 * Voice recording for Unity: records the microphone to a file in the cache dir and reports the
 * file's path when stopped.
 */
public class AudioRecorderUtils {
    private static final String TAG = "AudioRecorderUtils";
    private static final int REQUEST_RECORD_AUDIO = 7301;
    private static AudioRecorderUtils _instance;

    private MediaRecorder recorder;
    private File outputFile;
    // a start waiting for the microphone grant; a stop meanwhile cancels it
    private boolean startOnGrant;

    /**
     * Created on first use and reused afterward, so the recorder and the pending start flag are
     * shared by all callers.
     */
    public static AudioRecorderUtils getInstance() {
        if (_instance == null) {
            _instance = new AudioRecorderUtils();
        }
        return _instance;
    }

    public void startRecording() {
        // Both the permission check and the request use the activity in BaseActivity.current, so
        // one must be set before the first call.
        if (ActivityCompat.checkSelfPermission(BaseActivity.current, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BaseActivity.current,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            startOnGrant = true;
            return;
        }
        // A start while a recording is already running is ignored, and the current file is kept.
        if (recorder != null) {
            return;
        }
        // The millisecond timestamp gives each recording its own file name in the cache dir.
        outputFile = new File(BaseActivity.current.getCacheDir(), "record_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "startRecording failed", e);
            // On failure the recorder is freed and cleared, so the next start can try again and
            // stop does nothing.
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        startOnGrant = false;
        if (recorder == null) {
            return;
        }
        try {
            // When stop throws, the recorder is still released and the path is still reported.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecording failed", e);
        }
        recorder.release();
        recorder = null;
        UnityMessage.send("OnRecordAudioComplete", outputFile.getAbsolutePath());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Recording restarts only for this request code, only while the pending start has not been
        // cancelled, and only when the first result is a grant.
        if (requestCode == REQUEST_RECORD_AUDIO && startOnGrant && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The flag is cleared first, so a repeated grant callback cannot start a second
            // recording.
            startOnGrant = false;
            startRecording();
        }
    }
}

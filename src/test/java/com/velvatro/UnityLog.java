/*
 * Gives the tests one way to start AppActivity through Robolectric's full lifecycle and read back
 * what the Unity player was sent, which shows up in the log under the "Unity" tag. start and idle
 * drain the main looper, so work posted to it has reached the log before a test reads it. contents
 * parses each prefixed line as JSON and filters on its name field. last returns the newest match.
 */
package com.velvatro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvatro.gp.AppActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support: starts the app as Android does and reads what the stand-in Unity player received.
 */
public final class UnityLog {
    /**
     * Only lines that begin with this text are parsed; any other "Unity" line is skipped.
     */
    private static final String PREFIX = "UIContainer OnNativePluginMessage ";

    private UnityLog() {
    }

    public static AppActivity start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The content of each message of that name, in the order sent.
     */
    public static List<String> contents(String name) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (!item.msg.startsWith(PREFIX)) {
                continue;
            }
            try {
                // The text after the prefix must be a JSON object; a parse failure fails the test
                // instead of skipping the line.
                JSONObject json = new JSONObject(item.msg.substring(PREFIX.length()));
                // optString gives "" for a missing name, so such a message never matches a real
                // name.
                if (name.equals(json.optString("name"))) {
                    result.add(json.optString("content"));
                }
            } catch (Exception e) {
                throw new AssertionError("not JSON: " + item.msg, e);
            }
        }
        return result;
    }

    public static String last(String name) {
        List<String> all = contents(name);
        // Fails with a readable message instead of letting get(-1) throw.
        if (all.isEmpty()) {
            throw new AssertionError("Unity got no " + name);
        }
        return all.get(all.size() - 1);
    }
}

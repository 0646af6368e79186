/*
 * Runs as a Robolectric test. After UnityLog.start brings up the activity, the first field of each
 * script line chooses the action: idle the main looper, deliver an activity result, click a view,
 * or call a static method by reflection. After each line the looper is idled, and report prints
 * only output it has not printed yet. logsSeen and toastsSeen keep that position between report
 * calls.
 */
package com.velvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Does the Unity engine's part: starts the real AppActivity, then runs the calls of the file given
 * by -Dcalls=FILE (one a line, fields split by TAB) and prints each call's return value, every
 * UnitySendMessage, every activity started and every toast, in order. Not part of the test run;
 * README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String HELPER = "com.velvatro.util.RGAndroidUnityHelper";
    /**
     * Number of Unity-tagged log entries already printed; report prints from this index on.
     */
    private int logsSeen;
    /**
     * Toast count at the last report. Only the latest toast's text is printed when the count
     * grows, so two toasts in one step print only once.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        Activity activity = UnityLog.start();
        System.out.println("started " + activity.getClass().getName());
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines and lines starting with # are skipped as comments.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            // All fields after the command form its arguments; for example, "idle\t500" gives args
            // ["500"].
            String[] args = Arrays.copyOfRange(fields, 1, fields.length);
            System.out.println("> " + line.replace('\t', ' '));
            switch (fields[0]) {
                case "idle":
                    ShadowLooper.idleMainLooper(Long.parseLong(args[0]), TimeUnit.MILLISECONDS);
                    break;
                case "result":
                    // result takes requestCode and resultCode, plus an optional data URI as the
                    // third argument.
                    Intent data = args.length > 2 ? new Intent().setData(Uri.parse(args[2])) : null;
                    shadowOf(activity).callOnActivityResult(Integer.parseInt(args[0]), Integer.parseInt(args[1]), data);
                    break;
                case "click":
                    click(activity, args[0]);
                    break;
                default:
                    System.out.println("  = " + call(fields[0], args));
            }
            UnityLog.idle();
            report();
        }
    }

    private static Object call(String target, String[] args) throws Exception {
        // A target written "Cls#method" names its class, and a bare method name goes to
        // RGAndroidUnityHelper. Without #, indexOf gives -1, so substring(0) keeps the whole name.
        String className = target.contains("#") ? target.substring(0, target.indexOf('#')) : HELPER;
        String name = target.substring(target.indexOf('#') + 1);
        for (Method method : Class.forName(className).getMethods()) {
            // The first public method with this name and argument count is used, so overloads with
            // the same count are not told apart, and invoke with a null receiver needs the method
            // to be static.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(types[i], args[i]);
                }
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(className + "." + name + " with " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, String value) {
        // Only these primitive types are parsed; any other parameter type gets the raw string.
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == double.class) return Double.parseDouble(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        return value;
    }

    private static void click(Activity activity, String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks the id up in the app's own package first, then in com.velvatro.app.main when it is
        // not found there.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(idName, "id", "com.velvatro.app.main");
        }
        // A showing dialog is searched before the activity, so a button in an open dialog wins
        // over a view with the same id behind it.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        view.performClick();
    }

    private void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; logsSeen < logs.size(); logsSeen++) {
            System.out.println("  unity: " + logs.get(logsSeen).msg);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // getNextStartedActivity removes each intent as it returns it, so each start prints once.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity: " + started);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        if (toasts.size() > toastsSeen) {
            toastsSeen = toasts.size();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}

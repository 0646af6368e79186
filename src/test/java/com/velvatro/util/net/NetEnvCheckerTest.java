package com.velvatro.util.net;

import static org.junit.Assert.*;

import com.velvatro.UnityLog;
import com.velvatro.app.main.R;
import com.velvatro.gp.AppActivity;
import com.velvatro.util.RGAndroidUnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NetEnvCheckerTest {
    private static final String REPLY = "PING 203.0.113.5 (203.0.113.5) 56(84) bytes of data.\n"
            + "64 bytes from 203.0.113.5: icmp_seq=1 ttl=57 time=11.2 ms\n"
            + "64 bytes from 203.0.113.5: icmp_seq=2 ttl=57 time=10.8 ms\n\n"
            + "--- 203.0.113.5 ping statistics ---\n"
            + "2 packets transmitted, 2 received, 0% packet loss, time 1001ms\n";

    private static String netCheckLog() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            UnityLog.idle();
            for (String content : UnityLog.contents("PostLog")) {
                String event = new JSONObject(content).getString("event");
                if (event.startsWith("{\"DNS\"")) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no net check log");
    }

    /** The check runs the system ping; with or without one installed, only loopback is asked. */
    @Test
    public void netCheckPostsDnsPingAndTracerouteAndShowsATip() throws Exception {
        AppActivity activity = UnityLog.start();
        RGAndroidUnityHelper.startNetCheck("127.0.0.1");
        String log = netCheckLog();
        assertTrue(log, log.startsWith("{\"DNS\":[\""));
        assertTrue(log, log.contains(",\"ping\":["));
        assertTrue(log, log.contains("\"TraceRoute\":[{"));
        assertTrue(log, log.endsWith("]}"));
        assertEquals(activity.getString(R.string.netcheck_tips), ShadowToast.getTextOfLatestToast());
    }

    private static String parse(Object task, String method, String pingOutput) {
        return ReflectionHelpers.callInstanceMethod(task, method, ClassParameter.from(String.class, pingOutput));
    }

    @Test
    public void tracerouteReadsHopAddressTimesAndLossFromPingOutput() throws Exception {
        AppActivity activity = UnityLog.start();
        Object task = ReflectionHelpers.callConstructor(
                Class.forName(NetEnvChecker.class.getName() + "$ExecuteTracerouteAsyncTask"),
                ClassParameter.from(NetEnvChecker.class, new NetEnvChecker(activity)),
                ClassParameter.from(int.class, 30), ClassParameter.from(String.class, "203.0.113.5"));
        assertEquals("203.0.113.5", parse(task, "parseIpToPingFromPing", REPLY));
        assertEquals("203.0.113.5", parse(task, "parseIpFromPing", REPLY));
        assertEquals("\"t1\":11.2,\"t2\":10.8,\"loss\":\"0%\",\"s\":\"ok\"", parse(task, "parseTimeFromPing", REPLY));
        // A router on the way answers, as iputils and as toybox print it.
        String head = "PING 203.0.113.5 (203.0.113.5) 56(84) bytes of data.\n";
        assertEquals("192.0.2.1", parse(task, "parseIpFromPing",
                head + "From 192.0.2.1 (192.0.2.1) icmp_seq=1 Time to live exceeded\n"));
        assertEquals("192.0.2.1", parse(task, "parseIpFromPing",
                head + "From 192.0.2.1: icmp_seq=1 Time to live exceeded\n"));
    }
}

/*
 * Tests cover the network check. startNetCheck runs DNS, ping and traceroute work in the
 * background and posts a JSON report as a PostLog event, while the inner
 * ExecuteTracerouteAsyncTask parses ping output into traceroute hops. Inner classes and private
 * fields are reached by reflection. The static NetTaskCount and NetCheckResult, from which the
 * report is built, are set directly so that the last traceroute step can run on its own. The first
 * test depends on the system ping and real timing, so it polls for the report for up to a minute.
 */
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
    /**
     * Ping output in the iputils layout for an address in a documentation range, with two timed
     * replies and a summary line; the parser tests read from it.
     */
    private static final String REPLY = "PING 203.0.113.5 (203.0.113.5) 56(84) bytes of data.\n"
            + "64 bytes from 203.0.113.5: icmp_seq=1 ttl=57 time=11.2 ms\n"
            + "64 bytes from 203.0.113.5: icmp_seq=2 ttl=57 time=10.8 ms\n\n"
            + "--- 203.0.113.5 ping statistics ---\n"
            + "2 packets transmitted, 2 received, 0% packet loss, time 1001ms\n";

    /**
     * Polls for up to 60 seconds, draining the looper each round, for a PostLog payload whose
     * event string begins with {"DNS". Other PostLog events are skipped.
     */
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
        // Text checks pin DNS as the first key and ]} as the end, which a parsed object would not
        // reveal.
        assertTrue(log, log.startsWith("{\"DNS\":[\""));
        assertTrue(log, log.contains(",\"ping\":["));
        assertTrue(log, log.contains("\"TraceRoute\":[{"));
        assertTrue(log, log.endsWith("]}"));
        // with a system ping, its replies are the entries of the ping array
        JSONObject report = new JSONObject(log);
        // If ping produced no replies, the array is empty and this loop checks nothing.
        for (int i = 0; i < report.getJSONArray("ping").length(); i++) {
            assertEquals("127.0.0.1", report.getJSONArray("ping").getJSONObject(i).getString("ip"));
        }
        // Finishing the check also shows a toast with the netcheck_tips text.
        assertEquals(activity.getString(R.string.netcheck_tips), ShadowToast.getTextOfLatestToast());
    }

    /** The last hop (TTL 30) is not the target: the hops traced so far are reported. */
    @Test
    public void tracerouteEndsAtTheMaximumTtl() throws Exception {
        AppActivity activity = UnityLog.start();
        NetEnvChecker checker = new NetEnvChecker(activity);
        // The constructor takes the outer checker, a TTL and the target address; here the TTL is
        // 30.
        Object task = ReflectionHelpers.callConstructor(
                Class.forName(NetEnvChecker.class.getName() + "$ExecuteTracerouteAsyncTask"),
                ClassParameter.from(NetEnvChecker.class, checker),
                ClassParameter.from(int.class, 30), ClassParameter.from(String.class, "203.0.113.5"));
        Object hop = ReflectionHelpers.callConstructor(
                Class.forName(NetEnvChecker.class.getName() + "$TracerouteContainer"),
                ClassParameter.from(NetEnvChecker.class, checker), ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, "192.0.2.1"), ClassParameter.from(float.class, 1f),
                ClassParameter.from(String.class, "\"t\":0"));
        ReflectionHelpers.<java.util.List<Object>>getField(checker, "traces").add(hop);
        // ttl is set to the same 30 as the task, and the target differs from the hop's address.
        ReflectionHelpers.setField(checker, "ttl", 30);
        ReflectionHelpers.setField(checker, "ipToPing", "203.0.113.5");
        // The shared result already holds the DNS and ping parts and ends in a comma, where the
        // TraceRoute part is appended. The counter is preset for the check's remaining tasks.
        NetEnvChecker.NetTaskCount = 2;
        NetEnvChecker.NetCheckResult = "{\"DNS\":[\"192.0.2.53\"],\"ping\":[],\"ploss\":\"100%\",";
        // No hop address can be read from this output, yet the report must still list the hop
        // already in traces.
        ReflectionHelpers.callInstanceMethod(task, "onPostExecute", ClassParameter.from(String.class, "ping output"));
        JSONObject report = new JSONObject(new JSONObject(UnityLog.last("PostLog")).getString("event"));
        assertEquals("192.0.2.1", report.getJSONArray("TraceRoute").getJSONObject(0).getString("ip"));
    }

    /**
     * Calls the named parser on the task by reflection with one String argument and returns its
     * String result.
     */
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
        // In REPLY, both the header target and the reply source give 203.0.113.5.
        assertEquals("203.0.113.5", parse(task, "parseIpToPingFromPing", REPLY));
        assertEquals("203.0.113.5", parse(task, "parseIpFromPing", REPLY));
        // Times are the time= values in order, 11.2 then 10.8. The loss comes from the summary's
        // 0%, and s is ok. The result is a JSON fragment without braces.
        assertEquals("\"t1\":11.2,\"t2\":10.8,\"loss\":\"0%\",\"s\":\"ok\"", parse(task, "parseTimeFromPing", REPLY));
        // A router on the way answers, as iputils and as toybox print it.
        String head = "PING 203.0.113.5 (203.0.113.5) 56(84) bytes of data.\n";
        assertEquals("192.0.2.1", parse(task, "parseIpFromPing",
                head + "From 192.0.2.1 (192.0.2.1) icmp_seq=1 Time to live exceeded\n"));
        assertEquals("192.0.2.1", parse(task, "parseIpFromPing",
                head + "From 192.0.2.1: icmp_seq=1 Time to live exceeded\n"));
        // a router that does not answer has no address
        assertEquals("", parse(task, "parseIpFromPing", head + "\n--- 203.0.113.5 ping statistics ---\n"
                + "3 packets transmitted, 0 received, 100% packet loss, time 2043ms\n"));
    }
}

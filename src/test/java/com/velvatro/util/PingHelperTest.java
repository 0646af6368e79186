/*
 * Tests the line test and CDN benchmark behind GetBestServerHost and GetBestCDNHost against real
 * loopback servers from the JDK's HttpServer, each answering with a chosen status and body size.
 * The HTTPS servers and the client's default socket factory share one SSLContext, built once per
 * JVM from a keytool-made key. Servers and the default factory are reset after each test. Answers
 * arrive asynchronously, so they are polled from UnityLog within a time limit.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.*;
import com.velvatro.UnityLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

import javax.net.ssl.*;

/** The JDK's TLS, as on the JVM: Robolectric's Conscrypt provider cannot set up its EC groups. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class PingHelperTest {
    /**
     * Static, so the keystore and context are made once and reused by later tests in the same JVM.
     */
    private static SSLContext tls;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    /**
     * The factory in place before the test, put back in stopServers so later tests do not keep
     * trusting the test key.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** The line test speaks HTTPS: a self-signed key for 127.0.0.1 from the JDK's keytool, trusted by the client. */
    @Before
    public void makeTls() throws Exception {
        if (tls != null) {
            return;
        }
        File store = new File(System.getProperty("java.io.tmpdir"), "line-" + System.nanoTime() + ".p12");
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "line", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        // The output is drained before waitFor so keytool cannot block on a full pipe. Exit code 0
        // is required.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore is also the trust store, so the self-signed certificate is trusted by any
        // client that uses this context.
        tmf.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
        // shutdownNow interrupts the handler threads, which ends the slow server's wait and makes
        // it close its exchange.
        handlers.shutdownNow();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /**
     * Binds an ephemeral loopback port and uses the shared handler pool. Returns host:port without
     * a scheme.
     */
    private String serve(boolean https, HttpHandler handler) throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer server = https ? HttpsServer.create(loopback, 0) : HttpServer.create(loopback, 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", handler);
        server.setExecutor(handlers);
        server.start();
        servers.add(server);
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static HttpHandler answer(int code, int bodySize) {
        return exchange -> {
            // A length of -1 tells HttpServer there is no body. Any other size is sent as a
            // fixed-length body of zero bytes.
            exchange.sendResponseHeaders(code, bodySize == 0 ? -1 : bodySize);
            exchange.getResponseBody().write(new byte[bodySize]);
            exchange.close();
        };
    }

    private static String awaitUnity(String name) throws InterruptedException {
        awaitUnity(name, 1);
        return UnityLog.last(name);
    }

    private static List<String> awaitUnity(String name, int count) throws InterruptedException {
        // Polls for up to 20 seconds, calling UnityLog.idle each round. On timeout it returns what
        // has arrived, and the caller's assertion fails.
        long end = System.currentTimeMillis() + 20_000;
        while (UnityLog.contents(name).size() < count && System.currentTimeMillis() < end) {
            UnityLog.idle();
            Thread.sleep(10);
        }
        return UnityLog.contents(name);
    }

    private static void startLineTest(String... hosts) throws Exception {
        // The hosts go to the command as a JSON array string under hostList.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        JSONObject call = new JSONObject().put("hostList", new JSONArray(hosts).toString());
        RGAndroidUnityHelper.getDataFromNative("GetBestServerHost", call.toString());
    }

    /** As Unity does: from its own thread, so the first download is posted to the main thread. */
    private static void fromUnityThread(String name, String extra) throws InterruptedException {
        Thread unity = new Thread(() -> RGAndroidUnityHelper.getDataFromNative(name, extra));
        unity.start();
        unity.join();
    }

    @Test
    public void bestServerIsTheFirstHostToAnswerOk() throws Exception {
        UnityLog.start();
        // Answers only when the test is over (its server is stopped first, so never).
        String slow = serve(true, exchange -> {
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                exchange.close();
            }
        });
        String failing = serve(true, answer(503, 0));
        String fast = serve(true, answer(200, 2));
        startLineTest(slow, failing, "https://" + fast);
        assertEquals(fast, awaitUnity("OnGetBestServerHost"));
        // a second call of the run answers from its own list
        String other = serve(true, answer(200, 2));
        startLineTest(other);
        awaitUnity("OnGetBestServerHost", 2);
        assertEquals(other, UnityLog.last("OnGetBestServerHost"));
    }

    @Test
    public void withNoHostOkTheFirstListedIsUsed() throws Exception {
        UnityLog.start();
        // If no host answers 200, the first listed host is reported, both when hosts reply with
        // errors and when none accepts a connection.
        String first = serve(true, answer(503, 0));
        startLineTest(first, serve(true, answer(404, 0)));
        assertEquals(first, awaitUnity("OnGetBestServerHost"));
        // no host reachable at all
        String closed;
        // Binding and then closing a socket gives a loopback port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = "127.0.0.1:" + socket.getLocalPort();
        }
        startLineTest(closed, closed);
        assertEquals(List.of(first, closed), awaitUnity("OnGetBestServerHost", 2));
    }

    /** A 1-byte body is read in well under 1 ms; it must not outscore the big download. */
    @Test
    public void bestCdnIsTheFastestDownload() throws Exception {
        UnityLog.start();
        // Clears the PingHelper singleton so the CDN benchmark starts fresh in this test.
        ReflectionHelpers.setStaticField(PingHelper.class, "_instance", null);
        String tiny = serve(false, answer(200, 1));
        // 4 << 20 is 4,194,304 bytes, so this download takes measurable time while the 1-byte one
        // does not.
        String big = serve(false, answer(200, 4 << 20));
        String missing = serve(false, answer(404, 0));
        JSONObject call = new JSONObject().put("protocol", "http://").put("suffix", "/res/pack.bin")
                .put("urlList", new JSONArray(new String[] {tiny, big, missing}).toString());
        fromUnityThread("GetBestCDNHost", call.toString());
        assertEquals(big, awaitUnity("OnGetBestCDNHost"));
        // a later benchmark without the earlier winner answers from its own list
        call.put("urlList", new JSONArray(new String[] {missing, tiny}).toString());
        fromUnityThread("GetBestCDNHost", call.toString());
        assertEquals(tiny, awaitUnity("OnGetBestCDNHost", 2).get(1));
    }
}

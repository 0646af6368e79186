/*
 * Picks servers for Unity with two separate probes and reports each result through UnityMessage.
 * startLineTest starts one thread per host from a JSON array, and each thread calls
 * /appServerListServlet. The first host that answers 200 becomes the line host. If every probe
 * fails, the first entry is used instead, and those threads share state under the PingHelper.class
 * lock. cdnDownloadBenchmark downloads one file from each CDN host, one download at a time.
 * enqueueTask starts the first task on the UI thread and queues the others, and each finished
 * download calls runNextTaskIfExists to record the fastest host and start the next task. That
 * chain shares state under the _taskQueue lock.
 */
package com.velvatro.util;

import android.util.Log;

import com.velvatro.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class PingHelper {

    public static final String Tag = "PingHelper";

    //region 私有变量
    private static PingHelper _instance;

    private OkHttpClient _httpClient = null;
    private Queue<Runnable> _taskQueue = new LinkedList<>();
    /**
     * True from the moment a download is handed to the UI thread until its OkHttp callback reports
     * back, and read and written only under the _taskQueue lock.
     */
    private boolean _hasRunningTask = false;
    /**
     * Starts at -1 so that even a failed first download (speed 0) beats it; a benchmark whose
     * hosts all fail still ends with _fastestURL set to the first host that finished.
     */
    private float _maxDownloadSpeed = -1;
    /**
     * Holds the host entry from the list (not the full URL with protocol and suffix), or null
     * until a download has finished in the current benchmark.
     */
    private String _fastestURL = null;
    //endregion

    private static int lineNum;
    private static String backUpLine = "";
    /**
     * An empty string means no host has been chosen yet in the current line test; probe threads
     * compare against it under the PingHelper.class lock.
     */
    private static String serverListHost = "";
    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static PingHelper getInstance() {
        if (_instance == null) {
            _instance = new PingHelper();
        }

        return _instance;
    }

    PingHelper() {

    }

    /**
     * Takes a JSON array of host strings. An empty array starts no probes and sends nothing to
     * Unity.
     */
    public void startLineTest(String lines)
    {
        // Clearing the chosen host lets this run's probes claim it again, because testLine only
        // reports a host while this is empty.
        serverListHost = "";
        JSONArray configList = null;
        try {
            configList = new JSONArray(lines);
            // lineNum counts the probes that have not yet failed or answered with a non-200 status.
            // testLine counts it down.
            lineNum = configList.length();
            if(configList.length()>0)
            {
                backUpLine = configList.get(0).toString();
                for (int i = 0; i < configList.length(); i++) {
                    String lineHost = configList.get(i).toString();
                    lineHost = lineHost.replace("https://","");
                    testLine(lineHost);
                }
            }
        } catch (JSONException e) {
            // On a parse error nothing is probed, and Unity gets backUpLine from the last array
            // that parsed, or an empty string if none ever did.
            Log.e(Tag, e.getLocalizedMessage());
            serverListHost = backUpLine;
            SetFastLineHost(serverListHost);
        }
    }

    /**
     * Sends a GET to /appServerListServlet on the host over HTTPS. An exception counts down lineNum
     * as a non-200 answer does.
     */
    public static void testLine(String ip)
    {
        // Each host gets its own thread, so the probes run at the same time and the fastest 200
        // answer wins, not the first host in the list.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                URL url;
                HttpURLConnection connection = null;
                try {

                    url = new URL("https://"+ip+"/appServerListServlet");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    int responseCode=connection.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        Log.e(Tag, "HttpURLConnection.HTTP_OK!!!"+ip);
                        // The check and the set happen under one lock, so when several hosts
                        // answer 200 together only one is reported.
                        synchronized (PingHelper.class) {
                            if(serverListHost.equals(""))
                            {
                                Log.e(Tag, "SetFastLineHost!!!"+ip);
                                serverListHost = ip;
                                SetFastLineHost(serverListHost);
                            }
                        }
                    } else{
                        Log.e(Tag, "HttpURLConnection.IP:"+ip+" Error="+responseCode);
                        synchronized (PingHelper.class) { lineNum--; }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (PingHelper.class) { lineNum--; }
                }finally{
                    if(connection!=null){
                        try {
                            // These stream calls can throw, and the first IOException ends the
                            // closing attempts silently; disconnect below still runs.
                            if(connection.getInputStream()!=null){
                                connection.getInputStream().close();
                            }
                            if(connection.getOutputStream()!=null){
                                connection.getOutputStream().close();
                            }
                            if(connection.getErrorStream()!=null){
                                connection.getErrorStream().close();
                            }
                        } catch (IOException e) {
                        }
                        connection.disconnect();
                    }
                }
                // This runs after every probe. The fallback is reported only once, when all hosts
                // have failed or answered with a non-200 status.
                synchronized (PingHelper.class) {
                    if(lineNum<=0 && serverListHost.equals("")) {
                        Log.e(Tag, "No Line Useful!!!");
                        serverListHost = backUpLine;
                        SetFastLineHost(serverListHost);
                    }
                }

            }
        });
        t.start();
    }


    /**
     * @return 最快的cdn主机
     */
    public String GetBestCDNHost(){
        // Read without the _taskQueue lock, so it may return the previous benchmark's result, or
        // null while a new benchmark is starting.
        return _fastestURL;
    }

    /**
     * 测试各cdn的下载速度
     * @param protocol 域名前缀,如 http://
     * @param hostList 域名列表
     * @param suffix 域名后缀
     */
    public void cdnDownloadBenchmark(String protocol, String hostList, String suffix) {
        synchronized (_taskQueue) {
            // A call made while a download is in flight is ignored entirely, including its host
            // list.
            if (_hasRunningTask) {
                return;
            }
            _maxDownloadSpeed = -1;
            _fastestURL = null;
        }

        // Built once and reused by every later benchmark; redirects are followed, including those
        // that switch between http and https.
        if (_httpClient == null) {
            _httpClient = new OkHttpClient().newBuilder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .protocols(Collections.unmodifiableList(
                            Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2)))
                    .build();
        }

        String[] urls = null;
        int count = 0;
        JSONArray configList = null;
        try {
            configList = new JSONArray(hostList);
            count = configList.length();
            if(count>0) {
                urls = new String[count];
                for (int i = 0; i < count; i++) {
                    urls[i] = configList.getString(i);
                }
            }
        } catch (JSONException e) {
            Log.e(Tag, e.getLocalizedMessage());
            // A bad list queues nothing, so runNextTaskIfExists never runs and no CDN result
            // reaches Unity.
            count = 0;
        }


        if (count > 0) {
            // All hosts are queued before a finished download can look at the queue.
            synchronized (_taskQueue) {
                for (int i = 0; i < count; i++) {
                    String host = urls[i];
                    enqueueTask(new DownloadRunnable(protocol, host, suffix, _httpClient, this));
                }
            }
        }
    }

    //region 私有方法
    private void enqueueTask(Runnable task) {
        synchronized (_taskQueue) {
            if (!_hasRunningTask) {
                // 执行任务
                if (BaseActivity.current != null) {
                    _hasRunningTask = true;
                    BaseActivity.current.runOnUiThread(task);
                }

            } else {
                // 加入队列
                _taskQueue.add(task);
            }
        }
    }

    /**
     * Called from OkHttp callback threads when a download ends; it clears _hasRunningTask. When
     * the queue is empty, the fastest URL is sent to Unity.
     */
    private void runNextTaskIfExists(float downloadSpeed, String curUrl) {
        // 运行下一个任务
        synchronized (_taskQueue) {
            _hasRunningTask = false;
            // A strict comparison keeps the earlier host on a tie; with speeds 0, 3e6 and 3e6 in
            // that order, the second host is kept.
            if (downloadSpeed > _maxDownloadSpeed) {
                // 记录最快的cdn
                _maxDownloadSpeed = downloadSpeed;
                _fastestURL = curUrl;
            }

            if (!_hasRunningTask) {
                if (_taskQueue.size() > 0) {
                    // 执行下一个任务
                    Runnable task = _taskQueue.poll();
                    // Without a current activity the polled task is dropped, _hasRunningTask stays
                    // false and any tasks still queued stay queued.
                    if (BaseActivity.current != null) {
                        BaseActivity.current.runOnUiThread(task);
                        _hasRunningTask = true;
                    }
                } else {
                    // 完成,返回最快的下载地址到unity层
                    SetFastDownloadURL(_fastestURL);
                }
            }
        }
    }
    //endregion

    //region unity消息
    private static void SetFastLineHost(String host) {
        UnityMessage.send("OnGetBestServerHost", host);
    }
    private static void SetFastDownloadURL(String downloadURL) {
        UnityMessage.send("OnGetBestCDNHost", downloadURL);
    }
    //endregion

    //region runnable 定义
    class DownloadRunnable implements Runnable {

        private String protocol;
        private String url;
        private String suffix;
        private OkHttpClient client;
        private PingHelper helper;

        public DownloadRunnable(String protocol, String url, String suffix, OkHttpClient client, PingHelper helper) {
            this.protocol = protocol;
            this.url = url;
            this.suffix = suffix;
            this.client = client;
            this.helper = helper;
        }

        @Override
        public void run() {

            // Joined by plain concatenation, so protocol and suffix must carry their own
            // separators.
            String completeURL = protocol + url + suffix;
            Request request = new Request.Builder().url(completeURL).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A connection failure counts as speed 0, so a working host always beats it.
                    helper.runNextTaskIfExists(0, url);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    float netSpeed = 0;
                    byte[] byte_cache = new byte[1024 * 4];
                    long fileSize = 0;
                    InputStream inputStream = null;
                    try {
                        // Any status outside 200 to 206 leaves netSpeed at 0 without reading the
                        // body.
                        if (response.code() >= 200 && response.code() <= 206) {
                            // The clock starts after the headers have arrived, so only reading the
                            // body is timed.
                            long startTime = System.nanoTime();
                            inputStream = response.body().byteStream();
                            int len;
                            while ((len = inputStream.read(byte_cache)) != -1) {
                                fileSize += len;
                            }
                            long timeInNs = System.nanoTime() - startTime;
                            // The result is in bytes per second. For example, 2,000,000 bytes in
                            // 500 ms gives 4,000,000 B/s.
                            netSpeed = fileSize / (timeInNs * 1e-9F);

                        }
                    } catch (IOException e) {
                        // An error partway through leaves netSpeed at 0, even if some bytes were
                        // read.
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                Log.e(Tag, e.toString());
                            }
                        }
                        Log.i(Tag, "download complete " + completeURL + " speed " + netSpeed + " B/s");
                        // Closes the body of a non-2xx answer too, so its connection goes back to
                        // the pool.
                        response.close();
                        helper.runNextTaskIfExists(netSpeed, url);
                    }
                }
            });
        }
    }
    //endregion

    public boolean isInChina(){
        // Always reports false.
        return false;
    }
}

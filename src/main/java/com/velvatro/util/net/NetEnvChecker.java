/*
 * Diagnoses the network path to a host and sends the findings as one JSON text through
 * UnityMessage.SendRemoteLog. startCheckNet resets the static NetTaskCount and NetCheckResult,
 * appends the DNS server list, runs ping on the calling thread, then starts a chain of
 * ExecuteTracerouteAsyncTask runs that probe one TTL each. DNS, ping and traceroute each add one
 * to NetTaskCount. Once the count reaches three, checkCanReport closes the object, sends it and
 * resets both statics. The traceroute tasks share this instance's ttl, traces, ipToPing and
 * elapsedTime, each reading what the previous one left.
 */
package com.velvatro.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;
import com.velvatro.util.RGCommonUtil;
import com.velvatro.util.UnityMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetEnvChecker {
    /**
     * Static progress counter and result text shared by every instance; startCheckNet and
     * checkCanReport reset them.
     */
    public static int NetTaskCount = 0;
    public static String NetCheckResult = "";

    /**
     * Markers searched for in ping output: "From" starts router error lines such as TTL exceeded,
     * "from" starts echo replies, and "PING" begins the header whose first parentheses hold the
     * target address.
     */
    private static final String FROM_PING = "From";
    private static final String SMALL_FROM_PING = "from";
    private static final String TIME_PING = "time=";
    private static final String PING = "PING";
    private static final String PARENTHESE_OPEN_PING = "(";
    private static final String PARENTHESE_CLOSE_PING = ")";
    private static final String UNREACHABLE_PING = "100%";
    private static final String EXCEED_PING = "exceed";
    private Context context;
    private final int MAX_TTL = 30;
    /**
     * Hop being probed. It starts at 1 and is changed only by onPostExecute, which advances it or
     * sets it to MAX_TTL; startCheckNet does not reset it.
     */
    private int ttl =1;
    /**
     * Milliseconds until the last "From" or "from" line of the latest probe; written by launchPing
     * and read by doInBackground.
     */
    private float elapsedTime;
    private List<TracerouteContainer> traces = new ArrayList<>();
    /**
     * Target address taken from the first hop's ping header; onPostExecute compares each hop with
     * it to tell when the target is reached.
     */
    private String ipToPing;
    private String pingTimeStr;


    public NetEnvChecker(Context context){
        this.context = context;
    }
    public void startCheckNet(String url){
        NetTaskCount = 0;
        NetCheckResult = "";

        String[] DNSServers = getServers();
        String sDns ="";
        if (DNSServers.length>0){
            sDns += "{\"DNS\":[\""+DNSServers[0]+"\"";
        }else{
            sDns += "{";
        }

        for (int i=1; i<DNSServers.length; i++){
            sDns += ", \""+DNSServers[i]+"\"";
        }
        sDns += "]";
        NetCheckResult = sDns;

        // The DNS list counts as the first of the three parts that checkCanReport waits for.
        NetTaskCount++;//DNS计数
        // pingIp blocks until the ping process ends, so its entries are appended before the
        // traceroute chain starts writing.
        pingIp(url);
        traceRoute(url);
    }

    /**
     * Return DNS servers used by the application (obtained via ConnectionManager,
     * SystemProperties or "getprop" exec)
     *
     * @return list of DNS servers
     */
    public String[] getServers() { String[] servers;
        // Google DNS by default

        if ((servers = getServersMethodSystemProperties()) == null || servers.length == 0)
        {
            // Reached only when the SystemProperties source, which is queried only below Android
            // O, gave nothing. Each source returns null rather than an empty array, so the next
            // one is tried whenever a source finds nothing.
            if ((servers = getServersMethodConnectivityManager()) == null || servers.length == 0)
            {
                if ((servers = getServersMethodExec()) == null || servers.length == 0)
                {
                    // When all three sources fail, the two fixed addresses are returned, so the
                    // result is never empty.
                    servers = FACTORY_DNS_SERVERS;
                }
            }
        }
        return servers;
    }

    private static final String[] FACTORY_DNS_SERVERS = new String[]
            {"8.8.8.8", "8.8.4.4"};

    // Listing DNS servers using the "getprop" exec method
    private String[] getServersMethodExec()
    {
        try
        {
            // getprop prints one property per line in the form "[name]: [value]".
            Process process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            LineNumberReader lnr = new LineNumberReader(
                    new InputStreamReader(inputStream));
            Set<String> servers = methodExecParseProps(lnr);
            lnr.close();
            // Any exception, including one thrown by the parser, makes this source return null.
            process.destroy();
            if (servers != null && servers.size() > 0)
                return servers.toArray(new String[0]);
        } catch (Exception e)
        {
            Log.d(NetEnvChecker.TAG, "Exception in getServersMethodExec", e);
        }
        return null;
    }

    private Set<String> methodExecParseProps(BufferedReader lnr) throws Exception
    {
        String line;
        // Set of Strings
        // We don't want duplicate DNS values
        Set<String> servers = new HashSet<String>(10);
        while ((line = lnr.readLine()) != null)
        {
            int split = line.indexOf(METHOD_EXEC_PROP_DELIM);
            if (split == -1)
                continue;
            String property = line.substring(1, split);

            int valueStart = split + METHOD_EXEC_PROP_DELIM.length();
            int valueEnd = line.length() - 1;
            // A line that ends right after the delimiter, such as "[x]: [", has valueEnd 5, below
            // valueStart 6, and is skipped.
            if ( valueEnd < valueStart )
            {
                Log.d(NetEnvChecker.TAG, "Malformed property detected: \"" + line + '"');
                continue;
            }

            String value = line.substring(valueStart, valueEnd);
            // Only non-empty values of properties ending in .dns or .dns1 to .dns4 are kept.
            // getByName may try to resolve a non-literal value; its UnknownHostException leaves
            // the parser, and getServersMethodExec then returns null for the whole listing.
            if (!value.isEmpty() &&
                    (property.endsWith(".dns") ||
                            property.endsWith(".dns1") ||
                            property.endsWith(".dns2") ||
                            property.endsWith(".dns3") ||
                            property.endsWith(".dns4")))
            {
                // normalize the address
                InetAddress ip = InetAddress.getByName(value);
                if (ip == null)
                    continue;
                // The address's host-address text is stored, so the set removes duplicates in that
                // form.
                value = ip.getHostAddress();
                if (value == null)
                    continue;
                if (value.length() == 0)
                    continue;
                servers.add(value);
            }
        }
        return servers;
    }

    private static final String METHOD_EXEC_PROP_DELIM = "]: [";

    // Listing DNS servers using the android.os.SystemProperties method
    @SuppressWarnings("unchecked")
    private String[] getServersMethodSystemProperties()
    {
        // ArrayList of Strings
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ArrayList servers = new ArrayList();
            try
            {
                // The class is reached through reflection; its static get(String) is invoked with
                // a null receiver.
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method getMethod = clazz.getMethod("get", String.class);
                // properties to query
                String[] properties = new String[] { "net.dns1", "net.dns2",
                        "net.dns3", "net.dns4", };
                for (String propName : properties)
                {
                    String dns = (String) getMethod.invoke(null, propName);
                    if (dns == null)
                        continue;
                    // DNS might be an IPv4 or an IPv6 address
                    if (dns.matches("^\\d+(\\.\\d+){3}$") ||
                            dns.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))
                    {
                        // Only values matching a dotted four-number IPv4 form or a lowercase-hex
                        // IPv6 form with colons are kept, so unset or empty properties are
                        // skipped; contains() drops repeats and keeps query order.
                        if (!servers.contains(dns))
                            servers.add(dns);
                    }
                }
                if (servers.size() > 0)
                    return (String[]) servers.toArray(new String[0]);
            } catch (Exception e)
            {
                Log.d(NetEnvChecker.TAG, "Exception detecting DNS servers using SystemProperties method",
                        e);
            }
        }
        // On Android O and above, nothing is queried and null hands over to the next source.
        return null;
    }

    // Listing DNS servers using the android.os.ConnectivityManager method.
    // Servers of networks with a default route are preferred; the others are only used
    // when none of those are found.
    // If we can't get DNS using this method (no dns are found, or error occured), we return null.
    private String[] getServersMethodConnectivityManager()
    {
        try
        {
            List<String> servers = new ArrayList<>();
            List<String> secondaryServers = new ArrayList<>();

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                Network[] networks = cm.getAllNetworks();
                for (Network n : networks)
                {
                    NetworkInfo networkInfo = cm.getNetworkInfo(n);
                    if (networkInfo.isConnected())
                    {
                        LinkProperties linkProp = cm.getLinkProperties(n);
                        List<InetAddress> dnsServers = linkProp.getDnsServers();
                        if (linkPropertiesHasDefaultRoute(linkProp))
                        {
                            for (InetAddress ina : dnsServers)
                            {
                                servers.add(ina.getHostAddress());
                            }
                        } else
                        {
                            for (InetAddress ina : dnsServers)
                            {
                                secondaryServers.add(ina.getHostAddress());
                            }
                        }
                    }
                }
            }

            if (servers.isEmpty()) {
                servers.addAll(secondaryServers);
            }

            if (servers.size() > 0)
            {
                return servers.toArray(new String[0]);
            }
        } catch (Exception e)
        {
            Log.d(NetEnvChecker.TAG,
                    "Exception detecting DNS servers using ConnectivityManager method", e);
        }
        return null;
    }

    private boolean linkPropertiesHasDefaultRoute(LinkProperties linkProperties)
    {
        for (RouteInfo route : linkProperties.getRoutes())
        {
            if (route.isDefaultRoute())
            {
                return true;
            }
        }
        return false;
    }

    private static final String TAG = "NetEnvChecker";

    public void traceRoute(String url){
        // Starts only the first task at the current ttl; each task schedules the next from
        // onPostExecute, so this call returns immediately.
        new ExecuteTracerouteAsyncTask(MAX_TTL,url).execute();
    }

    public void pingIp(String url){
        // The entries written by pingCmd land between these brackets, for example
        // ,"ping":[{...},{...}],
        NetCheckResult = NetCheckResult + ",\"ping\":[";
        String pingStr =  pingCmd(url,false,5);
        NetCheckResult = NetCheckResult + "],";

        // parseLossFromPing yields the loss text, or "unknown" when there is no summary line, so
        // ploss is added in both cases.
        String pingLoss = parseLossFromPing(pingStr);
        if (!pingLoss.equals("")) {
            NetCheckResult = NetCheckResult + "\"ploss\":\"" + pingLoss + "\",";
        }
        // Counted after pingCmd has run, so the checkCanReport call inside pingCmd sees only the
        // DNS count and does not send.
        NetTaskCount++;//ping计数+1;
    }

    /**
     * 所有检测项(DNS、ping、traceroute)完成后上报检测结果
     */
    public static void checkCanReport(){
        // Final text example: {"DNS":[...],"ping":[...],"ploss":"0%","TraceRoute":[...]}. The
        // closing brace is added here before sending, and both statics are cleared so the next
        // check starts empty.
        if (NetTaskCount>=3){
            NetCheckResult += "}";
            UnityMessage.SendRemoteLog(NetCheckResult);
            NetCheckResult = "";
            NetTaskCount = 0;
            RGCommonUtil.showToast(BaseActivity.current.getResources().getString(R.string.netcheck_tips));
        }
    }

    /**
     * ping检测结果包含的loss丢包率
     */
    private String parseLossFromPing(String text){
        if (text != null && !text.isEmpty() && text.contains("packet loss")){
            // For "5 packets transmitted, 5 received, 0% packet loss, time 4005ms", the loss is
            // the text between "received, " (10 characters skipped) and " packet loss": "0%".
            int start = text.indexOf("received, ") + 10;
            int end = text.indexOf(" packet loss");
            String loss = text.substring(start, end);
            return loss;
        }
        return "unknown";

    }

    public static String pingCmd(String url,boolean isfile,int count){
        String outPut = "";
        try {
            //PING
            String pingCmd = "ping -c "+count+" ";
            long start = System.nanoTime();
            final Process p;
            // Reading continues until ping closes its output, so the call blocks until all count
            // requests have finished.
            p = Runtime.getRuntime().exec(pingCmd + url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";

            while ((line = reader.readLine()) != null) {
                outPut += line + "\n";
            }

            p.destroy();
            // "Ping Failed" contains no "PING", "time=" or "packet loss", so it yields no entries
            // and an unknown loss.
            if (outPut.equals("")) {
                outPut = "Ping Failed";
            }
            String ipToPing = "unknown";
            if (outPut.contains(PING)) {
                int ipStart = outPut.indexOf(PARENTHESE_OPEN_PING) + 1;
                int ipEnd = outPut.indexOf(PARENTHESE_CLOSE_PING);
                ipToPing = outPut.substring(ipStart, ipEnd);

            }
            String pingEntries = "";
            if (outPut.contains(TIME_PING)) {
                int index = 0;
                // indexOf returns -1 once no further "time=" exists; -1 is below index and ends
                // the loop. Each match moves index one past its start.
                while (index < outPut.length()) {
                    int timeStart = outPut.indexOf(TIME_PING, index);
                    if (timeStart < index) {
                        index = outPut.length();
                    } else {
                        index = timeStart + 1;
                        timeStart += 5;
                        String tempStrAfterTIME_PING = outPut.substring(timeStart);
                        int end = tempStrAfterTIME_PING.indexOf(" ");
                        // For "time=12.3 ms" the value is "12.3", written as a bare JSON number;
                        // the summary's "time 4005ms" has no "=" and is not counted.
                        String t = tempStrAfterTIME_PING.substring(0, end);
                        pingEntries += (pingEntries.isEmpty() ? "" : ",") + "{\"host\":\""+url+"\",\"ip\":\""+ipToPing+"\",\"t\":"+t+"}";
                    }
                }
            }
            NetCheckResult += pingEntries;
            checkCanReport();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outPut;
    }

    /**
     * One traceroute hop. timeCosts is already a run of JSON members, such as
     * "t1":1.2,"loss":"0%","s":"ok", and toString wraps it with host and ip.
     */
    private class TracerouteContainer {

        private float elapsedtime;
        private String ip;
        private String hostname;
        private String timeCosts;

        public TracerouteContainer(String hostname, String ip, float elapsedtime, String timeCosts) {
            this.hostname = hostname;
            this.ip = ip;
            this.elapsedtime = elapsedtime;
            this.timeCosts = timeCosts;
        }

        public String getIp() {
            return ip;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        @Override
        public String toString() {
            String ret = "{\"host\":\""+hostname+"\",\"ip\":\""+ip+"\","+timeCosts+"}";
            return ret;
        }
    }

    /**
     * Probes one hop per instance, using the shared ttl; onPostExecute decides whether to start
     * another instance for the next hop or to report.
     */
    private class ExecuteTracerouteAsyncTask extends AsyncTask<Void, Void, String> {

        private int maxTtl;
        private String url;

        public ExecuteTracerouteAsyncTask(int maxTtl,String url) {
            this.maxTtl = maxTtl;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            // Default time member, used for a hop that lost every packet.
            pingTimeStr = "\"t\":0";
            try {
                result = launchPing(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty result adds no hop, and onPostExecute then reports a traceroute error.
            if(!result.equals("")) {
                TracerouteContainer tracerouteContainer;
                // Full loss with no TTL-exceeded text marks a silent hop. It is recorded with
                // "t":0, and with an empty ip when no address was found.
                if (result.contains(UNREACHABLE_PING) && !result.contains(EXCEED_PING)) {
                    tracerouteContainer = new TracerouteContainer("", parseIpFromPing(result), elapsedTime,pingTimeStr);
                } else {
                    String times = parseTimeFromPing(result);
                    tracerouteContainer = new TracerouteContainer("", parseIpFromPing(result),
                            ttl == maxTtl ? 0 : elapsedTime,times);
                }
                try {
                    // getHostName does a reverse lookup on the hop address; on
                    // UnknownHostException, the empty hostname from the constructor stays.
                    tracerouteContainer.setHostname(
                            InetAddress.getByName(tracerouteContainer.getIp()).getHostName());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                traces.add(tracerouteContainer);
            }
            return result;
        }

        private String launchPing(String url) throws IOException{
            // -t sets the IP time-to-live. With ttl 3, the third router answers with a "From
            // <router>" TTL-exceeded line; once ttl is large enough, the target answers with
            // "from" replies.
            String command = String.format("ping -c 3 -t %d ", ttl);
            long startTime = System.nanoTime();
            final Process p = Runtime.getRuntime()
                    .exec(command + url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String output = "";
            String line = "";
            while ((line = reader.readLine()) != null) {
                output += line + "\n";
                if (line.contains(FROM_PING) || line.contains(SMALL_FROM_PING)) {
                    // Example: a reply line read 2,500,000 ns after start gives 2.5 ms.
                    elapsedTime = (System.nanoTime() - startTime) / 1000000f;
                }
            }
            p.destroy();
            if(ttl ==1 && !output.equals("")){
                // Only the first hop's header sets the target address for the whole run.
                ipToPing =parseIpToPingFromPing(output);
            }
            if (output != null && !output.isEmpty()) {
                String ip = parseIpFromPing(output);
                if (!ip.isEmpty()) {
                    startTime = System.nanoTime();
                    // When the probe named a hop, that hop is pinged directly eight times, 0.5 s
                    // apart. That output is returned instead, so the times and loss describe the
                    // hop's own replies.
                    final Process hopProcess = Runtime.getRuntime().exec("ping -c 8 -i 0.5 " + ip);
                    BufferedReader hopReader = new BufferedReader(new InputStreamReader(hopProcess.getInputStream()));
                    String hopLine = "";
                    String hopOutput = "";
                    while ((hopLine = hopReader.readLine()) != null) {
                        hopOutput += hopLine + "\n";
                        if (hopLine.contains(FROM_PING) || hopLine.contains(SMALL_FROM_PING) ) {
                            elapsedTime = (System.nanoTime() - startTime) / 1000000f;
                        }
                    }
                    hopProcess.destroy();
                    return hopOutput;
                }
                // No hop address was found, so the TTL probe output itself is returned.
                return output;
            }

            return "";

        }

        @Override
        protected void onPostExecute(String str) {
            if (!TextUtils.isEmpty(str)) {
                // The last entry always exists here, because doInBackground adds one whenever it
                // returns non-empty text.
                if ((traces.get(traces.size() - 1).getIp().equals(ipToPing) &&
                        !(ttl < maxTtl))) {
                    showResultInLog();
                } else {
                    if(traces.get(traces.size() - 1).getIp().equals(ipToPing) &&
                            ttl < maxTtl){
                        // The target was reached before MAX_TTL: its entry is dropped and the
                        // target is probed once more at MAX_TTL, with elapsed time 0, and the next
                        // onPostExecute reports. Example: reached at hop 7, ttl jumps from 7 to
                        // 30.
                        ttl = maxTtl;
                        traces.remove(traces.size() - 1);
                        new ExecuteTracerouteAsyncTask(maxTtl,url).execute();
                    }else if (ttl < maxTtl) {
                        // Target not yet reached, so the next hop is probed.
                        ttl++;
                        new ExecuteTracerouteAsyncTask(maxTtl,url).execute();
                    }else {
                        // The last hop did not reach the target: what was traced is reported.
                        showResultInLog();
                    }
                }
            } else {
                showErrorLog("TraceRoute Failed");
                return;
            }
            super.onPostExecute(str);
        }

        private void showErrorLog(String msg) {
            // A single error entry stands in for the hop list, and it still counts as the
            // traceroute part.
            String traceRoute = "\"TraceRoute\":[{\"error\":\""+msg+"\"}]";

            NetCheckResult += traceRoute;
            NetTaskCount++;//traceroute计数+1;
            checkCanReport();
        }
        private String parseIpFromPing(String s) {
            String placeHolderIP;
            if (s.contains(FROM_PING)) {
                placeHolderIP = s.substring(s.indexOf(FROM_PING) + 5);
                if(placeHolderIP.contains(PARENTHESE_OPEN_PING)){
                    placeHolderIP = placeHolderIP.substring(placeHolderIP.indexOf(PARENTHESE_OPEN_PING)+1,placeHolderIP.indexOf(PARENTHESE_CLOSE_PING));
                }else {
                    String firstLine = placeHolderIP.substring(0, placeHolderIP.indexOf("\n"));
                    if (firstLine.contains(":")) {
                        placeHolderIP = firstLine.substring(0, firstLine.indexOf(":"));
                    } else {
                        placeHolderIP = firstLine.substring(0, firstLine.indexOf(" "));
                    }
                }
            } else if (s.contains(SMALL_FROM_PING)) {
                // The target itself answered: its address is the one in the PING header.
                int ipStart = s.indexOf(PARENTHESE_OPEN_PING) + 1;
                int ipEnd = s.indexOf(PARENTHESE_CLOSE_PING);
                placeHolderIP = s.substring(ipStart, ipEnd);

            } else {
                // No answer from this hop: it has no address.
                placeHolderIP = "";
            }
            return placeHolderIP;
        }

        private String parseIpToPingFromPing(String s) {
            String placeHolderIP = "";
            if (s.contains(PING)) {
                int ipStart = s.indexOf(PARENTHESE_OPEN_PING) + 1;
                int ipEnd = s.indexOf(PARENTHESE_CLOSE_PING);
                placeHolderIP = s.substring(ipStart, ipEnd);
            }
            // Empty when the output has no "PING" header.
            return placeHolderIP;
        }

        private String parseTimeFromPing(String s){
            String timeCosts = "";
            if (s.contains(TIME_PING)) {
                int index = 0;
                // Numbers the members t1, t2, ... in reply order.
                int count = 1;
                while (index < s.length()) {
                    int timeStart = s.indexOf(TIME_PING, index);
                    Log.d("NetCheck", "ping index = " + timeStart);
                    if (timeStart < index) {
                        index = s.length();
                    } else {
                        index = timeStart + 1;
                        timeStart += 5;
                        String tempStrAfterTIME_PING = s.substring(timeStart);
                        int end = tempStrAfterTIME_PING.indexOf(" ");
                        String time = tempStrAfterTIME_PING.substring(0, end);
                        String node = "t" + count;
                        // Example: replies with time=1.2 and time=3.4 and "0% packet loss" give
                        // "t1":1.2,"t2":3.4,"loss":"0%","s":"ok".
                        timeCosts += "\"" + node + "\":" + time + ",";
                        count++;
                    }
                }
            }

            String pingLoss = parseLossFromPing(s);
            if (!pingLoss.equals("")) {
                timeCosts += "\"loss\":\"" + pingLoss + "\",";
            }
            // A status read from the output text is chosen only when nothing was appended above;
            // otherwise "s":"ok" ends the members.
            if(timeCosts.equals("")){
                if(s.contains(EXCEED_PING)){
                    timeCosts = "\"s\":\"TTL_EXCEED\"";
                }else if(s.contains(UNREACHABLE_PING)){
                    timeCosts = "\"s\":\"UNREACHABLE\"";
                }else {
                    timeCosts = "\"s\":\"FAILED\"";
                }
            }else{
                timeCosts += "\"s\":\"ok\"";
            }
            return timeCosts;
        }
        private void showResultInLog() {
            String traceRoute = "\"TraceRoute\":[";
            for(TracerouteContainer c : traces){
                // A comma goes before every entry except the first, which is detected by the text
                // still being only the opening prefix.
                if(traceRoute.equals("\"TraceRoute\":[")){
                    traceRoute += c.toString();
                }else {
                    traceRoute += ","+c.toString();
                }
            }
            traceRoute += "]";
            NetCheckResult += traceRoute;
            NetTaskCount++;//traceroute计数+1;
            checkCanReport();
        }
        private String parseLossFromPing(String s){
            // Same parsing as the outer parseLossFromPing: the text between "received, " and "
            // packet loss", or "unknown" when there is no summary.
            if (s != null && !s.isEmpty() && s.contains("packet loss")){
                int start = s.indexOf("received, ") + 10;
                int end = s.indexOf(" packet loss");
                String loss = s.substring(start, end);
                return loss;
            }
            return "unknown";

        }
    }

}

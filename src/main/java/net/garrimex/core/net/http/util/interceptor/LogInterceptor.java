/*
 * Logs each HTTP exchange after the call has completed and returns the response it received. The
 * URL is cut down to a short path, and requests whose path is empty or looks like a static asset
 * are not logged. For POST requests with a non-multipart body, the body bytes go through a helper:
 * its output is logged if it parses as a non-empty JSON object or array, otherwise the raw bytes
 * are logged as text. The response body is logged unless it is judged binary, together with a
 * three-symbol status flag, the full URL and the request headers as JSON. Exceptions during
 * logging are printed and do not change the returned response.
 */
package net.garrimex.core.net.http.util.interceptor;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.garrimex.core.net.json.JsonHelper;
import net.garrimex.utils.GarriMexLog;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class LogInterceptor implements Interceptor {

    private String getCompileUrl(HttpUrl originalHttpUrl) {
        String subname = originalHttpUrl.scheme() + "://" + originalHttpUrl.host();
        String url = originalHttpUrl.toString();
        String compileUrl = url.replace(subname, "");
        if (compileUrl.contains("?")) {
            compileUrl = " " + compileUrl.substring(0, compileUrl.indexOf("?"));
        } else if (isStaticResource(compileUrl)) {
            compileUrl = "";
        }
        return compileUrl;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request originalRequest = chain.request();
        // The call proceeds before any logging, and logging failures are caught below.
        Response originalResponse = chain.proceed(originalRequest);

        try {
            String compileUrl = getCompileUrl(originalRequest.url());
            if (TextUtils.isEmpty(compileUrl) || isStaticResource(compileUrl)) {
                return originalResponse;
            }

            String requestBodyInfo = "";
            // The multipart test is a substring check, so it skips any body whose subtype occurs
            // in "multipart/form-data", such as "form-data".
            if ("POST".equals(originalRequest.method()) && originalRequest.body() != null && originalRequest.body().contentType() != null && !"multipart/form-data".contains(originalRequest.body().contentType().subtype())) {
                byte[] requestBody = net.garrimex.core.net.http.util.a_2.a(originalRequest);
                String reverseString = net.garrimex.core.net.http.util.cypher.a_2.b(requestBody);
                boolean isDecrypt = JsonHelper.getJsonObject(reverseString).length() != 0 || JsonHelper.getJsonArray(reverseString).length() != 0;
                if (isDecrypt) {
                    requestBodyInfo = reverseString;
                } else {
                    requestBodyInfo = new String(requestBody);
                }
            }
            String responseBodyInfo = isBinaryBody(originalResponse, compileUrl) ? "<binary body omitted>" : net.garrimex.core.net.http.util.a_2.a(originalResponse);

            String statusFlag = getStatusFlag(originalRequest, originalResponse);
            String line = String.format("%s %s", statusFlag, originalRequest.url());
            JSONObject headerAppendInfo = JsonHelper.getJsonObject();
            for (int i = 0; i < originalRequest.headers().size(); i++) {
                String headUtilKey = originalRequest.headers().name(i);
                JsonHelper.put(headerAppendInfo, headUtilKey, originalRequest.header(headUtilKey));
            }
            GarriMexLog.json(line, requestBodyInfo, headerAppendInfo.toString(), responseBodyInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return originalResponse;
    }

    private boolean isStaticResource(String compileUrl) {
        compileUrl = compileUrl.trim();
        // The name list is empty, so only the pattern decides. The whole trimmed path must end in
        // a listed extension, and case matters: "/cfg/app.json" matches, "/a.PNG" does not.
        List<String> staticResourceNames = Arrays.asList(new String[0]);
        for (String staticResourceName : staticResourceNames) {
            if (staticResourceName.contains(compileUrl)) {
                return true;
            }
        }

        String pattern = ".*\\.(json|aiml|ini|jpg|jpeg|png|mp4|ttf|otf|woff|woff2)$";
        return Pattern.compile(pattern).matcher(compileUrl).matches();
    }

    /**
     * Static-looking paths count as binary, as do font, image and video types and subtypes
     * containing font, ttf, otf or woff; a null response, body or content type gives false.
     */
    private boolean isBinaryBody(Response originalResponse, String compileUrl) {
        if (isStaticResource(compileUrl)) {
            return true;
        }
        if ((originalResponse != null && originalResponse.body() != null && originalResponse.body().contentType() != null)) {
            MediaType mediaType = originalResponse.body().contentType();
            if (mediaType == null) {
                return false;
            }
            String type = mediaType.type();
            String subtype = mediaType.subtype();
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(subtype)) {
                return false;
            }

            String newSubtype = subtype.toLowerCase();
            return ("font".equalsIgnoreCase(type)
                    || "image".equalsIgnoreCase(type)
                    || "video".equalsIgnoreCase(type)
                    || newSubtype.contains("font")
                    || newSubtype.contains("ttf")
                    || newSubtype.contains("otf")
                    || newSubtype.contains("woff"));
        }
        return false;
    }

    /**
     * Combines three helper checks, on the response, the request, and the response again, into one
     * string, each shown as one of two symbols.
     */
    private String getStatusFlag(Request originalRequest, Response originalResponse) {
        String responseEmoji = net.garrimex.core.net.http.util.a_2.c(originalResponse) ? "\uD83D\uDE80" : "❗";
        String requestEmoji = net.garrimex.core.net.http.util.a_2.c(originalRequest) ? "\uD83D\uDE80" : "❗";
        String proceedEmoji = net.garrimex.core.net.http.util.a_2.b(originalResponse) ? "\uD83D\uDE80" : "❗";
        return String.format("%s%s%s", responseEmoji, requestEmoji, proceedEmoji);
    }
}

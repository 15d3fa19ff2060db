/*
 * Runs the SDK's HTTP calls on a pool of daemon worker threads and reports each outcome once
 * through a callback. sendPost and sendGet funnel into request. It first rewrites the URL through
 * resolve, then sends the optional JSON body. A 2xx answer is read as UTF-8 text and handed to
 * onSuccess; any other status or exception goes to onError. The JSON overload of sendPost adds
 * object parsing on top, and createAPIResult and isValidBaseResponse turn the text into the code,
 * msg and data envelope that callers check.
 */
package com.dalnezo.common.utils;

import com.dalnezo.sdk.api.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Plain HTTP for the SDK. Every request runs on a worker thread, and its answer or failure reaches
 * the callback on that thread.
 */
public final class HttpUtils {

    /**
     * When this JVM system property holds a base URL such as http://127.0.0.1:8080, every request
     * goes there instead: the scheme and host of the URL are replaced and the path is kept.
     */
    public static final String BACKEND_PROPERTY = "dalnezo.backend";

    /** Envelope code of a successful answer. */
    public static final int CODE_OK = 0;
    /** Envelope code of an expired token; LoginAuthManager refreshes on it. */
    public static final int CODE_TOKEN_EXPIRED = 10007;

    private static final String TAG = "C7SDK@HttpUtils";
    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so parallel requests
     * do not queue behind each other; daemon threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "sdk-http");
        thread.setDaemon(true);
        return thread;
    });

    private HttpUtils() {
    }

    public interface HttpJsonCallback {

        void onSuccess(JSONObject result);

        void onFail(String error);
    }

    public static void sendPost(String url, JSONObject params, HttpCallback callback) {
        // The body is params.toString(), sent as JSON, with an empty map of extra headers.
        request("POST", url, Collections.<String, String>emptyMap(), params.toString(), callback);
    }

    public static void sendPost(String url, JSONObject params, final HttpJsonCallback callback) {
        sendPost(url, params, new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                callback.onFail(errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                // Parsing is the only step inside the try, and onSuccess is called after it, so an
                // exception thrown by the listener's onSuccess is never reported as onFail.
                JSONObject result;
                try {
                    result = new JSONObject(data);
                } catch (Exception e) {
                    callback.onFail("invalid json: " + e.getMessage());
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    public static void sendGet(String url, Map<String, String> headers, HttpCallback callback) {
        // A null body makes request skip both the output stream and the Content-Type header.
        request("GET", url, headers, null, callback);
    }

    public static void sendGet(String url, HttpCallback callback) {
        sendGet(url, Collections.<String, String>emptyMap(), callback);
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static BaseResponse createAPIResult(String data) {
        try {
            JSONObject json = new JSONObject(data);
            BaseResponse response = new BaseResponse();
            // Missing keys fall back to code -1, msg "" and data "", so an object without a code
            // never passes isValidBaseResponse.
            response.setCode(json.optInt("code", -1));
            response.setMsg(json.optString("msg", ""));
            response.setData(json.optString("data", ""));
            return response;
        } catch (Exception e) {
            LogUtil.e(TAG, "createAPIResult: " + e.getMessage());
            return null;
        }
    }

    /**
     * A success, or an expired token, which the caller handles itself.
     */
    public static boolean isValidBaseResponse(BaseResponse response) {
        // For example, code 0 or 10007 gives true; code -1 or a null response gives false.
        return response != null && (response.getCode() == CODE_OK || response.getCode() == CODE_TOKEN_EXPIRED);
    }

    /**
     * Package-private and read on every request, so setting the property takes effect from the
     * next call. A base ending in one or more slashes loses them. A request path /v1/x with query
     * a=1 is then appended as /v1/x?a=1, and any fragment of the original URL is dropped. A URL
     * that is not a valid URI throws, which request reports through onError.
     */
    static String resolve(String url) throws Exception {
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend == null || backend.isEmpty()) {
            return url;
        }
        URI uri = new URI(url);
        String rest = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        return backend.replaceAll("/+$", "") + rest;
    }

    private static void request(final String method, final String url, final Map<String, String> headers,
                                final String body, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                String error = null;
                try {
                    // resolve runs inside the try, so a failure there also ends in onError.
                    HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
                    connection.setRequestMethod(method);
                    // Both limits are in milliseconds, ten seconds each; a timeout throws and ends
                    // in onError with the exception's message.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    // Integer division groups statuses by hundreds: 200 and 204 give 2 and are
                    // read, while 301 gives 3 and 404 gives 4 and become errors. The body of an
                    // error answer is never read, and the message names the original, unresolved
                    // url.
                    if (status / 100 != 2) {
                        connection.disconnect();
                        error = "HTTP " + status + " " + url;
                    } else {
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int n;
                            // read returns -1 at the end of the stream, which ends the loop. The
                            // text is then decoded as UTF-8 whatever charset the server declares.
                            while ((n = in.read(buffer)) > 0) {
                                bytes.write(buffer, 0, n);
                            }
                            answer = bytes.toString(StandardCharsets.UTF_8.name());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, method + " " + url + " failed: " + e);
                    // String.valueOf keeps error non-null even for an exception without a message.
                    // The failure therefore still takes the onError branch, with the text "null",
                    // instead of reaching onSuccess with a null answer.
                    error = String.valueOf(e.getMessage());
                }
                // Outside the try, so a callback that throws is not answered a second time.
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(answer);
                }
            }
        });
    }
}

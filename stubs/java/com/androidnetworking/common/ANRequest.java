/*
 * Stand-in for Fast Android Networking's ANRequest and its builders: a small working replacement
 * over OkHttp.
 * - Each request runs on a worker thread; every listener call is posted to the main thread.
 * - startDownload() writes the body to dirPath/fileName (creating dirPath), reports progress, then
 *   onDownloadComplete(). An HTTP error status writes nothing; a failure while writing can leave a
 *   partial file. Errors go to onError(ANError).
 * - getAsJSONArray() answers with the body parsed as an org.json.JSONArray.
 * - "{key}" in the URL is replaced by addPathParameter(key, value).
 * - When the system property http.proxyHost is set, every http/https URL is sent instead to
 *   http://<http.proxyHost>:<http.proxyPort>/<host>/<path>?<query> (host without its port),
 *   directly (no further proxy).
 * - A cancelled request (AndroidNetworking.cancel(tag)) ends with onError().
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    // Requests started and not yet answered; read by cancel(tag).
    private static final Set<ANRequest> RUNNING = new HashSet<>();

    private final String method;
    private final String url;
    private final Object tag;
    private final Map<String, String> headers;
    private final JSONObject jsonBody;
    private final OkHttpClient okHttpClient;
    private final String dirPath;
    private final String fileName;
    private DownloadProgressListener downloadProgressListener;
    private volatile boolean cancelled;
    private volatile Call call;

    private ANRequest(String method, String url, Object tag, Map<String, String> headers,
                      JSONObject jsonBody, OkHttpClient okHttpClient, String dirPath, String fileName) {
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.headers = headers;
        this.jsonBody = jsonBody;
        this.okHttpClient = okHttpClient;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.downloadProgressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        start(() -> {
            try (Response response = execute()) {
                if (!response.isSuccessful()) {
                    throw new ANError("HTTP " + response.code() + " for " + url);
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                File dir = new File(dirPath);
                dir.mkdirs();
                long done = 0;
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled) {
                            throw new IOException("Cancelled");
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        if (downloadProgressListener != null) {
                            long bytesDownloaded = done;
                            post(() -> downloadProgressListener.onProgress(bytesDownloaded, total));
                        }
                    }
                }
                deliver(listener::onDownloadComplete, listener::onError);
            } catch (ANError e) {
                deliver(null, listener::onError, e);
            } catch (IOException | RuntimeException e) {
                deliver(null, listener::onError, new ANError(e));
            }
        });
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        start(() -> {
            try (Response response = execute()) {
                if (!response.isSuccessful()) {
                    throw new ANError("HTTP " + response.code() + " for " + url);
                }
                JSONArray result = new JSONArray(response.body().string());
                deliver(() -> listener.onResponse(result), listener::onError);
            } catch (ANError e) {
                deliver(null, listener::onError, e);
            } catch (IOException | JSONException | RuntimeException e) {
                deliver(null, listener::onError, new ANError(e));
            }
        });
    }

    /** Cancels the running requests with this tag (used by AndroidNetworking.cancel). */
    public static void cancelByTag(Object tag) {
        List<ANRequest> matching = new ArrayList<>();
        synchronized (RUNNING) {
            for (ANRequest request : RUNNING) {
                if (tag.equals(request.tag)) {
                    matching.add(request);
                }
            }
        }
        for (ANRequest request : matching) {
            request.cancelled = true;
            Call running = request.call;
            if (running != null) {
                running.cancel();
            }
        }
    }

    private void start(Runnable work) {
        synchronized (RUNNING) {
            RUNNING.add(this);
        }
        EXECUTOR.execute(work);
    }

    private Response execute() throws IOException {
        HttpUrl target = HttpUrl.get(url);
        OkHttpClient client = okHttpClient != null ? okHttpClient : DEFAULT_CLIENT;
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && !proxyHost.isEmpty()) {
            String query = target.encodedQuery();
            target = HttpUrl.get("http://" + proxyHost + ":" + System.getProperty("http.proxyPort", "80")
                    + "/" + target.host() + target.encodedPath() + (query != null ? "?" + query : ""));
            client = client.newBuilder().proxy(Proxy.NO_PROXY).build();
        }
        Request.Builder builder = new Request.Builder().url(target);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        if ("POST".equals(method)) {
            builder.post(RequestBody.create(jsonBody != null ? jsonBody.toString() : "", JSON));
        }
        Call newCall = client.newCall(builder.build());
        call = newCall;
        if (cancelled) {
            newCall.cancel();
        }
        return newCall.execute();
    }

    /** Calls onSuccess on the main thread, or onError if the request was cancelled meanwhile. */
    private void deliver(Runnable onSuccess, ErrorCallback onError) {
        deliver(onSuccess, onError, null);
    }

    private void deliver(Runnable onSuccess, ErrorCallback onError, ANError error) {
        post(() -> {
            synchronized (RUNNING) {
                RUNNING.remove(this);
            }
            if (cancelled) {
                onError.onError(new ANError("requestCancelledError"));
            } else if (error != null) {
                onError.onError(error);
            } else {
                onSuccess.run();
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private interface ErrorCallback {
        void onError(ANError error);
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored here, whereas the real library uses it to order queued requests.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, tag, new LinkedHashMap<>(), null, null, dirPath, fileName);
        }
    }

    public static class GetRequestBuilder {
        private String url;
        private Object tag;
        private OkHttpClient okHttpClient;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addPathParameter(String key, String value) {
            url = url.replace("{" + key + "}", value);
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Ignored, unlike the real library, where priority orders queued requests.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public GetRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, tag, new LinkedHashMap<>(), null, okHttpClient, null, null);
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private JSONObject jsonBody;
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            this.jsonBody = jsonObject;
            return this;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Ignored, unlike the real library, where priority orders queued requests.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest("POST", url, tag, headers, jsonBody, null, null, null);
        }
    }
}

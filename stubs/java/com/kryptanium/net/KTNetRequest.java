// Stand-in for the Kryptanium SDK's HTTP request (outside code that no registry serves): a real
// HTTP call off the main thread, with the parameters as a query (GET) or a form (POST). The reply
// is the server's JSON envelope {"code", "description", "data"}: code 0 is a success, whose data
// fills the success object, or a new instance of the success class, through its parse(JSONObject);
// any other code, or a failed connection (code -1), becomes a KTError. The listener hears on the
// main thread, unless the request was cancelled.
package com.kryptanium.net;

import android.os.Handler;
import android.os.Looper;

import com.elmetia.open.KTError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class KTNetRequest {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final AtomicInteger lastTag = new AtomicInteger();
    private static final Map<Integer, KTNetRequest> running = new HashMap<Integer, KTNetRequest>();

    private final String url;
    private final KTNetRequestListener listener;
    private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
    private final HashMap<String, Object> extras = new HashMap<String, Object>();
    private int httpMethod;
    private Object successObject;
    private Class<?> successClass;
    private volatile boolean cancelled;

    public KTNetRequest(String url, KTNetRequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Adds a parameter; null is left out, bytes are sent as Base64 text.
     */
    public void addParameter(String name, Object value) {
        if (value instanceof byte[]) {
            parameters.put(name, Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value != null) {
            parameters.put(name, String.valueOf(value));
        }
    }

    /**
     * 0 is GET, 1 is POST.
     */
    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setSuccessObject(Object successObject) {
        this.successObject = successObject;
    }

    public void setSuccessClass(Class<?> successClass) {
        this.successClass = successClass;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * Starts the request.
     * @return the tag that cancels it
     */
    public int send() {
        final int tag = lastTag.incrementAndGet();
        synchronized (running) {
            running.put(tag, this);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object[] outcome = perform();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (running) {
                            running.remove(tag);
                        }
                        if (!cancelled && listener != null) {
                            listener.onNetRequestComplete(KTNetRequest.this, outcome[1] == null, outcome[0], outcome[1]);
                        }
                    }
                });
            }
        });
        return tag;
    }

    public static void cancel(int tag) {
        KTNetRequest request;
        synchronized (running) {
            request = running.remove(tag);
        }
        if (request != null) {
            request.cancelled = true;
        }
    }

    /**
     * @return the result and the error, one of them null
     */
    private Object[] perform() {
        JSONObject reply;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> p : parameters.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            boolean post = httpMethod == 1;
            String target = post || query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            reply = new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return new Object[]{null, new KTError(-1, "Network error: " + e.getMessage())};
        }
        int code = reply.optInt("code", -1);
        if (code != 0) {
            return new Object[]{null, new KTError(code, reply.optString("description"))};
        }
        Object data = reply.optJSONObject("data");
        try {
            Object target = successObject != null ? successObject
                    : successClass != null ? successClass.getDeclaredConstructor().newInstance() : null;
            if (target == null) {
                return new Object[]{data, null};
            }
            target.getClass().getMethod("parse", JSONObject.class).invoke(target, data != null ? data : new JSONObject());
            return new Object[]{target, null};
        } catch (Exception e) {
            return new Object[]{null, new KTError(-2, "Bad reply: " + e)};
        }
    }
}

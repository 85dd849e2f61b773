// Stand-in for the community server (a game's server, which is not rebuilt): a small working
// replacement with in-memory data for the endpoints that the client calls. Every reply is one JSON
// envelope {"code": 0 or an error code, "description": text, "data": object or null}. Parameters
// come as a query (GET) or a form (POST). Start it alone with its main method (port as argument,
// 8390 by default); tests start it in-process on a free port.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class CommunityServer {
    /**
     * One endpoint: the data of its reply, or null.
     */
    public interface Endpoint {
        JSONObject handle(Call call) throws Exception;
    }

    /**
     * A refused call, sent as the envelope's code and description.
     */
    public static class Failure extends Exception {
        final int code;

        public Failure(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /**
     * The parameters of a call.
     */
    public static class Call {
        final Map<String, String> params;

        Call(Map<String, String> params) {
            this.params = params;
        }

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int fallback) {
            String value = params.get(name);
            try {
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();

    public CommunityServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange);
            }
        });
        try {
            Games.register(this);
            Accounts.register(this);
            Leaderboards.register(this);
            Images.register(this);
            Chat.register(this);
            Logins.register(this);
            Redeem.register(this);
            Topics.register(this);
            Profiles.register(this);
            Friends.register(this);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /**
     * Serves the paths under the given one outside the JSON envelope (e.g. image bytes).
     */
    public void context(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public CommunityServer start() {
        http.start();
        log("listening on http://localhost:" + getPort() + "/");
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void log(String line) {
        System.out.println("[community server] " + line);
    }

    private void reply(HttpExchange exchange) throws IOException {
        try {
            send(exchange, answer(exchange));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        JSONObject envelope = new JSONObject();
        try {
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                throw new Failure(404, "No such endpoint: " + path);
            }
            JSONObject data;
            synchronized (this) {
                data = endpoint.handle(new Call(params));
            }
            envelope.put("code", 0).put("description", "OK").put("data", data == null ? JSONObject.NULL : data);
        } catch (Failure failure) {
            envelope.put("code", failure.code).put("description", failure.getMessage()).put("data", JSONObject.NULL);
        } catch (Exception e) {
            envelope.put("code", 500).put("description", String.valueOf(e)).put("data", JSONObject.NULL);
        }
        return envelope;
    }

    private void send(HttpExchange exchange, JSONObject envelope) throws IOException {
        byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(name, value);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new CommunityServer(args.length > 0 ? Integer.parseInt(args[0]) : 8390).start();
    }
}

/*
 * Stand-in for the publisher's backend (login server, pay server, config files), which can't be had
 * here: one small HTTP server on loopback, on a port chosen at start. It keeps state from the
 * requests it gets and computes each answer from it. Point the SDK at it with the JVM system
 * property named by HttpUtils.BACKEND_PROPERTY (see README).
 */
package com.dalnezo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BackendServer {

    /** Answers one request with a response body, or null for 404. */
    public interface Route {
        String handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body == null || body.isEmpty() ? "{}" : body);
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private AccountRoutes accounts;

    private BackendServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
    }

    /** Starts a server with every route group on a free loopback port. */
    public static BackendServer start() throws Exception {
        BackendServer backend = new BackendServer();
        backend.accounts = AccountRoutes.register(backend);
        PayRoutes.register(backend);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the player's current access token expired: user info then answers 10007 for it. */
    public void expireToken(String playerId) {
        accounts.expireToken(playerId);
    }

    /** While on, the login server answers every login with a failure. */
    public void refuseLogins(boolean refuse) {
        accounts.refuseLogins = refuse;
    }

    /** Adds or replaces the protocol entry for a cp name in /config/protocol_config.json. */
    public void putProtocol(String key, String url1, String url2, String email) throws Exception {
        accounts.putProtocol(key, url1, url2, email);
    }

    /** Sets one key of the ad switches file (keys as AdManager reads them). */
    public void setAdSwitch(String key, Object value) throws Exception {
        accounts.setAdSwitch(key, value);
    }

    /** Adds an exchange code that works once. */
    public void addGiftCode(String code, String gift) {
        accounts.gifts.put(code, gift);
    }

    /** Serves the exact path. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The envelope LoginAuthManager reads: code, and data as URL-encoded JSON. */
    public static String envelope(int code, JSONObject data) throws Exception {
        return envelope(code, code == 0 ? "success" : "failure", data);
    }

    public static String envelope(int code, String msg, JSONObject data) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data == null ? "" : URLEncoder.encode(data.toString(), "UTF-8"));
        return answer.toString();
    }

    private void serve(HttpExchange exchange) {
        try {
            Map<String, String> headers = new ConcurrentHashMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, body.toString(StandardCharsets.UTF_8));
            Route route = routes.get(request.path);
            String answer = route == null ? null : route.handle(request);
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }
}

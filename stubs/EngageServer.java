/*
 * Stand-in for the Engage server, which can't be had here. It speaks the SDK's protocol (JSON over
 * POST, every body with tid and deviceId) and keeps everything in memory:
 * - /register makes a random 6-digit code and keeps it as the message it sent (GET /outbox?number=N);
 * - /verify accepts that code; /unregister and /change-number work on the numbers registered per device;
 * - /token keeps the last body, /events every body (GET /token, GET /events read them back);
 * - /config answers the config a PUT /config stored for the tid ({} when there is none).
 * Runs alone: java stubs/EngageServer.java PORT; tests and the example start it in-process.
 */
package com.zaltevo.engage.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EngageServer {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> registered = new ConcurrentHashMap<>();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final List<String> events = new ArrayList<>();
    private volatile String lastToken;
    private int port;
    private HttpServer server;

    /** Port 0 takes a free one; a restart keeps the port and what the server holds. */
    public EngageServer(int port) {
        this.port = port;
    }

    public synchronized EngageServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws IOException {
        EngageServer server = new EngageServer(Integer.parseInt(args[0])).start();
        System.out.println("Engage server stand-in on " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String device = field(body, "deviceId");
        String number = field(body, "number");
        Set<String> numbers = registered.computeIfAbsent(String.valueOf(device), key -> ConcurrentHashMap.newKeySet());
        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "POST /register":
                if (number == null || !number.matches("\\+[1-9][0-9]{6,14}")) {
                    reply(exchange, 400, "{\"error\":\"invalid number\"}");
                    return;
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                outbox.put(number, code);
                pendingCodes.put(device + number, code);
                reply(exchange, 200, "{}");
                return;
            case "POST /verify":
                String sent = pendingCodes.get(device + number);
                if (sent == null || !sent.equals(field(body, "code"))) {
                    reply(exchange, 403, "{\"error\":\"wrong code\"}");
                    return;
                }
                pendingCodes.remove(device + number);
                numbers.add(number);
                reply(exchange, 200, "{}");
                return;
            case "POST /unregister":
                reply(exchange, numbers.remove(number) ? 200 : 404, "{}");
                return;
            case "POST /change-number":
                boolean moved = numbers.remove(field(body, "from"));
                if (moved) {
                    numbers.add(field(body, "to"));
                }
                reply(exchange, moved ? 200 : 404, "{}");
                return;
            case "POST /token":
                lastToken = body;
                reply(exchange, 200, "{}");
                return;
            case "GET /token":
                reply(exchange, lastToken == null ? 404 : 200, lastToken == null ? "{}" : lastToken);
                return;
            case "POST /config":
                reply(exchange, 200, configs.getOrDefault(String.valueOf(field(body, "tid")), "{}"));
                return;
            case "PUT /config":
                configs.put(String.valueOf(field(body, "tid")), body);
                reply(exchange, 200, "{}");
                return;
            case "POST /events":
                synchronized (events) {
                    events.add(body);
                }
                reply(exchange, 200, "{}");
                return;
            case "GET /events":
                synchronized (events) {
                    reply(exchange, 200, "[" + String.join(",", events) + "]");
                }
                return;
            case "GET /outbox":
                String query = exchange.getRequestURI().getQuery();
                String message = query == null ? null : outbox.get(query.replaceFirst("^number=", ""));
                reply(exchange, message == null ? 404 : 200, message == null ? "" : message);
                return;
            default:
                reply(exchange, 404, "{}");
        }
    }

    /** The string value of a top-level field of a JSON body, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the taxi service, which can't be had here: a small HTTP server on a loopback port
 * that answers the app's providers with JSON, computed from what they send and kept in memory.
 * Each area of the service is a class that adds its routes in its constructor (ClientArea, PaymentArea,
 * OrderArea, MiscArea, FeedbackArea, GeoArea). Run it alone with {@link #main}.
 */
public class TaxiServer {

    /** The header that carries the client's token. */
    public static final String TOKEN_HEADER = "X-Auth-Token";

    /** One request: its JSON body (empty for GET), query parameters and token (null without one). */
    public static class Request {
        public final JsonObject body;
        public final Map<String, String> query;
        public final String token;

        Request(JsonObject body, Map<String, String> query, String token) {
            this.body = body;
            this.query = query;
            this.token = token;
        }

        public String string(String name) {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
        }
    }

    /** Answers one request with an object that is sent as JSON (a byte[] is sent as a PNG image). */
    public interface Route {
        Object answer(Request request) throws Refusal;
    }

    /** A refused request: its HTTP status and the reason, sent as {"error": reason}. */
    public static class Refusal extends Exception {
        final int status;

        public Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final HttpServer http;
    private final Map<String, Map<String, Route>> routes = new HashMap<>();

    public final ClientArea clients;
    public final PaymentArea payments;
    public final OrderArea orders;
    public final MiscArea misc;
    public final FeedbackArea feedback;
    public final GeoArea geo;

    /** A server on the loopback port (0: a free one); it answers once started. */
    public TaxiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        clients = new ClientArea(this);
        payments = new PaymentArea(this);
        orders = new OrderArea(this);
        misc = new MiscArea(this);
        feedback = new FeedbackArea(this);
        geo = new GeoArea(this);
    }

    /** Adds the route for "METHOD /path". */
    public synchronized void route(String method, String path, Route route) {
        if (!routes.containsKey(path)) {
            routes.put(path, new HashMap<>());
            http.createContext(path, exchange -> handle(exchange, path));
        }
        routes.get(path).put(method, route);
    }

    public void start() {
        http.start();
        log("listening on " + getAddress());
    }

    public void stop() {
        http.stop(0);
    }

    /** The address the app's server_address setting takes, e.g. http://127.0.0.1:8090 */
    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    static void log(String line) {
        System.out.println("[taxi-server] " + line);
    }

    private void handle(HttpExchange exchange, String path) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        Object answer;
        try {
            String method = exchange.getRequestMethod();
            Route route = exchange.getRequestURI().getPath().equals(path) ? routes.get(path).get(method) : null;
            if (route == null) {
                throw new Refusal(HttpURLConnection.HTTP_NOT_FOUND, "No " + method + " " + exchange.getRequestURI().getPath());
            }
            JsonObject body = new JsonObject();
            if (method.equals("POST")) {
                body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            answer = route.answer(new Request(body, query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst(TOKEN_HEADER)));
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = Map.of("error", refusal.getMessage());
        } catch (RuntimeException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = Map.of("error", String.valueOf(e.getMessage()));
        }
        boolean image = answer instanceof byte[];
        byte[] bytes = image ? (byte[]) answer : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** Starts the stand-in on the port given as the first argument (default 8090) until the process ends. */
    public static void main(String[] args) throws IOException {
        new TaxiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
    }
}

// Stand-in web services on 127.0.0.1 for the app's geolocation, what's-my-IP and ping URLs
// (res/values/strings.xml points at them). Each answer is computed from the request:
// - POST /geolocation/v1/geolocate?key=K with {"radioType":..,"cellTowers":[{mobileCountryCode,
//   mobileNetworkCode,locationAreaCode,cellId}]}: the cell's position from stubs/data/cells.csv as
//   {"location":{"lat":..,"lng":..},"accuracy":..}; a cell it does not hold gets 404 and the error
//   JSON with reason notFound; a request without a key gets 400 with reason keyInvalid;
// - GET /ip and /ip2: the caller's address as plain text;
// - HEAD /ping1 and /ping2: 200 with no body.
// Every request is counted by path, so tests can see what the app sent.
package com.gardarel.celltracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServers {
    public static final Map<String, AtomicInteger> REQUESTS = new ConcurrentHashMap<>();
    private static HttpServer geolocation;
    private static HttpServer web;

    private StandInServers() {
    }

    /** Starts both servers once per JVM (ports 18081 and 18082, as in strings.xml). */
    public static synchronized void start() throws IOException {
        if (geolocation != null) return;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            geolocation = HttpServer.create(new InetSocketAddress(loopback, 18081), 0);
        } catch (java.net.BindException e) {
            return; // already serving in this JVM
        }
        geolocation.createContext("/geolocation/v1/geolocate", StandInServers::geolocate);
        geolocation.start();
        web = HttpServer.create(new InetSocketAddress(loopback, 18082), 0);
        web.createContext("/", StandInServers::web);
        web.start();
    }

    public static int count(String path) {
        AtomicInteger n = REQUESTS.get(path);
        return n == null ? 0 : n.get();
    }

    private static void geolocate(HttpExchange exchange) throws IOException {
        REQUESTS.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new AtomicInteger()).incrementAndGet();
        String query = exchange.getRequestURI().getQuery();
        // Any non-empty key is accepted; the real Geolocation API also checks that the key is
        // valid.
        if (query == null || !query.matches("(.*&)?key=[^&]+.*")) {
            answer(exchange, 400, error(400, "keyInvalid", "API key not valid"));
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only the first tower is looked up, while the real service uses every tower sent.
            JSONObject tower = request.getJSONArray("cellTowers").getJSONObject(0);
            String key = String.join(",", request.getString("radioType"),
                    String.valueOf(tower.getLong("mobileCountryCode")), String.valueOf(tower.getLong("mobileNetworkCode")),
                    String.valueOf(tower.getLong("locationAreaCode")), String.valueOf(tower.getLong("cellId")));
            for (String line : table()) {
                String[] f = line.split(",");
                if (f.length == 8 && key.equals(String.join(",", f[0], f[1], f[2], f[3], f[4]))) {
                    JSONObject location = new JSONObject().put("lat", Double.parseDouble(f[5])).put("lng", Double.parseDouble(f[6]));
                    answer(exchange, 200, new JSONObject().put("location", location).put("accuracy", Integer.parseInt(f[7])).toString());
                    return;
                }
            }
            // Unknown cells always get 404 here; by default the real service first falls back to
            // the caller's IP address.
            answer(exchange, 404, error(404, "notFound", "Not Found"));
        } catch (Exception e) {
            answer(exchange, 400, error(400, "parseError", "Parse Error"));
        }
    }

    private static List<String> table() throws IOException {
        return Files.readAllLines(Paths.get("stubs", "data", "cells.csv"));
    }

    private static String error(int code, String reason, String message) {
        try {
            JSONObject detail = new JSONObject().put("domain", "geolocation").put("reason", reason).put("message", message);
            return new JSONObject().put("error", new JSONObject().put("errors", new JSONArray().put(detail))
                    .put("code", code).put("message", message)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void web(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        REQUESTS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        if (path.startsWith("/ip")) {
            answer(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress() + "\n");
        } else if (path.startsWith("/ping") && exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            answer(exchange, 404, "not found\n");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package com.example.smarthomesecurity.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the ESP32 switch's setup server, reached on its AAVAAZ-SETUP- hotspot: /info tells
 * its device id, device token and relay count; /configure takes the home Wi-Fi (ssid, password),
 * refuses an empty ssid and remembers it. Once configured, the device joins the home Wi-Fi and
 * checks in with the family API stand-in. Runs on 127.0.0.1.
 */
public final class SetupServer {

    private static SetupServer running;

    private final HttpServer server;
    private final FamilyApiServer family;
    public String deviceId, deviceToken;
    public int relayCount = 1;
    public String ssid = "", password = "";

    private SetupServer(FamilyApiServer family) throws IOException {
        this.family = family;
        newDevice();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/info", this::info);
        server.createContext("/configure", this::configure);
        server.start();
    }

    /** Starts the stand-in once per JVM and points smarthome.device.url at it. */
    public static synchronized SetupServer start(FamilyApiServer family) throws IOException {
        if (running == null) {
            running = new SetupServer(family);
            System.setProperty("smarthome.device.url", "http://127.0.0.1:" + running.server.getAddress().getPort());
        }
        return running;
    }

    /** A factory-fresh single-relay switch in setup mode, with its own id and token. */
    public synchronized void newDevice() {
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder("AAV-SH-");
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 6; i++) id.append(String.format(Locale.ROOT, "%02X", random.nextInt(256)));
        for (int i = 0; i < 32; i++) token.append(String.format(Locale.ROOT, "%02x", random.nextInt(256)));
        deviceId = id.toString();
        deviceToken = token.toString();
        relayCount = 1;
        ssid = "";
        password = "";
    }

    private void info(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = json("success", true, "device_id", deviceId, "device_token", deviceToken, "relay_count", relayCount);
        }
        HubServer.send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void configure(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String body;
        synchronized (this) {
            if (form.getOrDefault("ssid", "").isEmpty()) {
                body = json("success", false, "message", "ssid is required");
            } else {
                ssid = form.get("ssid");
                password = form.getOrDefault("password", "");
                family.deviceCheckedIn(deviceId, deviceToken);
                body = json("success", true, "message", "Saved. Rebooting to join " + ssid);
            }
        }
        HubServer.send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String json(Object... keyValues) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) out.put((String) keyValues[i], keyValues[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}

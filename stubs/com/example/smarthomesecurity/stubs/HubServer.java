/*
 * Serves three paths on a system-chosen loopback port. webapp_control.php picks the first query
 * key it finds (device, action, log, bypass, names, logs, timer, GSM, Wi-Fi) and applies it to the
 * Hub for the given id, creating that Hub on first use. ota_check.php returns, as hand-built JSON,
 * whatever setLatestVersion last stored. The logo path returns a generated solid-color 150 x 68
 * PNG. Each Hub is locked while a request reads or changes it. A Hub's httpStatus makes its
 * requests fail with that status, or close unanswered when it is 0. send also writes the replies
 * of the JSON servers in this package.
 */
package com.example.smarthomesecurity.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the security hub server (webapp_control.php) with the hubs behind it, and for the
 * vendor site (ota_check.php and the logo). A plain replacement written from what the app sends
 * and parses; it keeps each hub's state in memory. Runs on 127.0.0.1.
 */
public final class HubServer {

    public static final int ZONES = 55;
    public static final int WIRED = 2;

    /** One hub as the server knows it. */
    public static final class Hub {
        public int state;              // 0 disarmed, 1 armed, 2 alarm
        public int sensors = 4;
        public int remotes = 1;
        public String source = "0";    // who or what changed the state last
        public boolean online = true;
        public int gsmLevel = 20;
        public final boolean[] open = new boolean[ZONES + WIRED];
        public final boolean[] bypass = new boolean[ZONES + WIRED];
        public final Map<String, String> names = new LinkedHashMap<>();
        public final List<String> logs = new ArrayList<>();
        public String timer = "22:00,08:00,0";
        public String gsmNumbers = "";
        public String wifiSsid = "", wifiPass = "";
        public int httpStatus = 200;   // any other status refuses every request for this hub; 0 drops the connection unanswered

        /** A sensor (index 0..54) or wired zone (55, 56) opens or closes, as the hub reports it. */
        public synchronized void setZone(int index, boolean isOpen) {
            open[index] = isOpen;
            String zone = index >= ZONES ? "Wired Zone " + (index - ZONES + 1) : "Sensor " + (index + 1);
            if (isOpen && state == 1 && !bypass[index]) {
                state = 2;
                source = zone;
                log("ALARM: " + zone + " breach");
            } else {
                log(zone + (isOpen ? " opened" : " closed"));
            }
        }

        public synchronized void log(String message) {
            logs.add(0, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " - " + message);
        }

        synchronized String read() {
            StringBuilder csv = new StringBuilder();
            csv.append(state).append(",0,").append(sensors).append(',').append(remotes).append(',').append(source);
            for (boolean zone : open) csv.append(',').append(zone ? '1' : '0');
            csv.append(',').append(gsmLevel);
            StringBuilder flags = new StringBuilder();
            for (int i = 0; i < bypass.length; i++) flags.append(i > 0 ? "," : "").append(bypass[i] ? '1' : '0');
            return csv + "|" + (online ? "ONLINE" : "OFFLINE") + "|B:" + flags;
        }

        public synchronized String command(String action, String user) {
            if (!online) return "OFFLINE";
            switch (action) {
                case "on": state = 1; source = user; log("System ARMED by " + user); break;
                case "off": state = 0; source = user; log("System DISARMED by " + user); break;
                case "PANIC": state = 2; source = "Panic"; log("PANIC alarm triggered by " + user); break;
                case "PING": break;
                case "SYNC_GSM": log("GSM numbers synced by " + user); break;
                case "PAIR_SENSOR": sensors = Math.min(ZONES, sensors + 1); log("Sensor " + sensors + " paired by " + user); break;
                case "PAIR_REMOTE": remotes++; log("Remote " + remotes + " paired by " + user); break;
                case "DEL_SENSORS": sensors = 0; log("All sensors removed by " + user); break;
                case "DEL_REMOTES": remotes = 0; log("All remotes removed by " + user); break;
                default: return "UNKNOWN ACTION";
            }
            return "OK";
        }
    }

    private static HubServer running;

    private final HttpServer server;
    private final Map<String, Hub> hubs = new HashMap<>();
    private double latestVersion = 0;
    private String latestUrl = "", releaseNotes = "";

    private HubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webapp_control.php", this::control);
        server.createContext("/ota_check.php", this::ota);
        server.createContext("/wp-content/uploads/logo-150x68.png", this::logo);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stand-in once per JVM and points smarthome.hub.url and smarthome.web.url at it. */
    public static synchronized HubServer start() throws IOException {
        if (running == null) {
            running = new HubServer();
            String base = "http://127.0.0.1:" + running.server.getAddress().getPort();
            System.setProperty("smarthome.hub.url", base);
            System.setProperty("smarthome.web.url", base);
        }
        return running;
    }

    public synchronized Hub hub(String id) {
        return hubs.computeIfAbsent(id, key -> new Hub());
    }

    /** What the vendor site offers as the latest app. */
    public synchronized void setLatestVersion(double version, String url, String notes) {
        latestVersion = version;
        latestUrl = url;
        releaseNotes = notes;
    }

    private void control(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        Hub hub = hub(q.getOrDefault("id", ""));
        String user = q.getOrDefault("user", "App User");
        String answer;
        synchronized (hub) {
            if (hub.httpStatus == 0) { exchange.close(); return; }
            if (hub.httpStatus != 200) { send(exchange, hub.httpStatus, "text/plain", "ERROR".getBytes()); return; }
            if (q.containsKey("device")) answer = hub.read();
            else if (q.containsKey("action")) answer = hub.command(q.get("action"), user);
            else if (q.containsKey("log")) { hub.log(q.get("log")); answer = "OK"; }
            else if (q.containsKey("set_bypass")) {
                String[] flags = q.get("set_bypass").split(",");
                for (int i = 0; i < flags.length && i < hub.bypass.length; i++) hub.bypass[i] = flags[i].trim().equals("1");
                answer = "OK";
            } else if (q.containsKey("get_names")) {
                StringBuilder sb = new StringBuilder();
                hub.names.forEach((k, v) -> sb.append(k).append(':').append(v).append('|'));
                answer = sb.toString();
            } else if (q.containsKey("set_names")) {
                hub.names.clear();
                for (String item : q.get("set_names").split("\\|")) {
                    String[] kv = item.split(":", 2);
                    if (kv.length == 2 && !kv[0].isEmpty()) hub.names.put(kv[0], kv[1]);
                }
                answer = "OK";
            } else if (q.containsKey("get_logs")) answer = String.join("\n", hub.logs);
            else if (q.containsKey("get_timer")) answer = hub.timer;
            else if (q.containsKey("set_timer")) { hub.timer = q.get("set_timer"); hub.log("Auto-timer set to " + hub.timer); answer = "OK"; }
            else if (q.containsKey("set_gsm")) { hub.gsmNumbers = q.get("set_gsm"); answer = "OK"; }
            else if (q.containsKey("set_wifi")) {
                if (q.get("set_wifi").isEmpty()) { send(exchange, 400, "text/plain", "SSID REQUIRED".getBytes()); return; }
                hub.wifiSsid = q.get("set_wifi");
                hub.wifiPass = q.getOrDefault("pass", "");
                hub.log("Wi-Fi set to " + hub.wifiSsid);
                answer = "OK";
            } else answer = "UNKNOWN REQUEST";
        }
        send(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void ota(HttpExchange exchange) throws IOException {
        String json;
        synchronized (this) {
            json = "{\"version\":" + latestVersion + ",\"url\":\"" + latestUrl + "\",\"release_notes\":\"" + releaseNotes + "\"}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain placeholder logo: a solid 150 x 68 image. */
    private void logo(HttpExchange exchange) throws IOException {
        int w = 150, h = 68;
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int at = y * (w * 3 + 1) + 1 + x * 3;
            raw[at] = 0x1E; raw[at + 1] = 0x3A; raw[at + 2] = (byte) 0x8A;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24); out.write(v >>> 16); out.write(v >>> 8); out.write(v);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

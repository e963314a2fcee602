/*
 * Serves one JSON endpoint on a system-chosen loopback port, reading an "action" and a bearer
 * token from each request and answering with "success", or with "success" false, a "message" and
 * an ApiError status (400 for other failures). create_home and claim_invite need no token and
 * return a session carrying a fresh 64-hex-digit member token. Every other action finds the member
 * by token, refuses revoked members, scopes data to that member's home and leaves management
 * actions to owners. act runs under the server's lock against in-memory maps and lists.
 * claim_device succeeds only for an id recorded by deviceCheckedIn with a matching token.
 */
package com.example.smarthomesecurity.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Smart Home family API (smarthome_family_api.php): JSON in, JSON out with
 * "success", errors with "message". A plain replacement written from SmartHomeApiClient and its
 * callers, keeping homes, members, invites, rooms and devices in memory. The room list carries
 * "id" and "name", which both the landing and the rooms screen read. It also stands in for
 * the devices' own check-ins: a device that the setup stand-in configured is known here. Runs on
 * 127.0.0.1.
 */
public final class FamilyApiServer {

    static final class Member {
        String id, homeId, role, token, installId;
        boolean revoked;
    }

    static final class Invite {
        String id, code, homeId;
        boolean claimed;
    }

    /** A switch as the server knows it: its room, name, relay state and whether it is online. */
    public static final class Device {
        public String id, homeId, roomId, name, relayState = "OFF", availability = "online";
    }

    private static FamilyApiServer running;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> homes = new HashMap<>();          // home id -> name
    private final List<Member> members = new ArrayList<>();
    private final List<Invite> invites = new ArrayList<>();
    private final Map<String, String[]> rooms = new LinkedHashMap<>();       // room id -> {home id, name}
    public final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> checkedIn = new HashMap<>();     // device id -> device token
    private int counter = 100;
    /** Device lists for this room are answered a second late, as over a slow network. */
    public volatile String slowRoom = "";

    private FamilyApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/smarthome_family_api.php", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stand-in once per JVM and points smarthome.api.url at it. */
    public static synchronized FamilyApiServer start() throws IOException {
        if (running == null) {
            running = new FamilyApiServer();
            System.setProperty("smarthome.api.url",
                    "http://127.0.0.1:" + running.server.getAddress().getPort() + "/smarthome_family_api.php");
        }
        return running;
    }

    /** A configured device joined the home Wi-Fi and reports to the server with its token. */
    public synchronized void deviceCheckedIn(String deviceId, String deviceToken) {
        checkedIn.put(deviceId.toUpperCase(Locale.ROOT), deviceToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!slowRoom.isEmpty() && slowRoom.equals(in.optString("room_id"))) Thread.sleep(1000);
            synchronized (this) {
                out = act(in.optString("action"), in, auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
            }
            out.put("success", true);
        } catch (ApiError e) {
            code = e.code;
            out = new JSONObject();
            try { out.put("success", false).put("message", e.getMessage()); } catch (Exception ignored) { }
        } catch (Exception e) {
            code = 400;
            out = new JSONObject();
            try { out.put("success", false).put("message", "Bad request: " + e.getMessage()); } catch (Exception ignored) { }
        }
        HubServer.send(exchange, code, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    static final class ApiError extends Exception {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private JSONObject act(String action, JSONObject in, String token) throws Exception {
        switch (action) {
            case "create_home": {
                String homeId = "home_" + (++counter);
                String name = in.optString("home_name", "").trim();
                homes.put(homeId, name.isEmpty() ? "My Home" : name);
                return session(newMember(homeId, "owner", in.optString("install_id")));
            }
            case "claim_invite": {
                String codeIn = in.optString("invite_code", "").trim();
                for (Invite invite : invites) {
                    if (!invite.code.equalsIgnoreCase(codeIn)) continue;
                    if (invite.claimed) throw new ApiError(409, "Invitation already used");
                    invite.claimed = true;
                    return session(newMember(invite.homeId, "member", in.optString("install_id")));
                }
                throw new ApiError(404, "Invalid invitation code");
            }
            default:
                break;
        }
        Member me = null;
        for (Member m : members) if (m.token.equals(token)) me = m;
        if (me == null) throw new ApiError(401, "Invalid or missing member token");
        if (me.revoked) throw new ApiError(403, "Member access revoked");
        boolean owner = "owner".equals(me.role);
        JSONObject out = new JSONObject();
        switch (action) {
            case "home_details":
                return out.put("home_id", me.homeId).put("home_name", homes.get(me.homeId)).put("role", me.role);
            case "family_members": {
                JSONArray list = new JSONArray();
                for (Member m : members) {
                    if (m.homeId.equals(me.homeId)) list.put(new JSONObject().put("member_id", m.id).put("role", m.role).put("revoked", m.revoked));
                }
                return out.put("members", list);
            }
            case "rooms": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String[]> room : rooms.entrySet()) {
                    if (room.getValue()[0].equals(me.homeId)) list.put(new JSONObject().put("id", room.getKey()).put("name", room.getValue()[1]));
                }
                return out.put("rooms", list);
            }
            case "devices": {
                String roomFilter = in.optString("room_id", "");
                JSONArray list = new JSONArray();
                for (Device d : devices.values()) {
                    if (!d.homeId.equals(me.homeId) || (!roomFilter.isEmpty() && !roomFilter.equals(d.roomId))) continue;
                    list.put(new JSONObject().put("device_id", d.id).put("room_id", d.roomId).put("device_name", d.name)
                            .put("relay_state", d.relayState).put("availability", d.availability).put("app_paired", 1));
                }
                return out.put("devices", list);
            }
            case "relay_command": {
                Device d = device(me, in.optString("device_id"));
                if (!"online".equals(d.availability)) throw new ApiError(409, "Device is offline");
                String state = in.optString("state");
                if (!"ON".equals(state) && !"OFF".equals(state)) throw new ApiError(400, "State must be ON or OFF");
                d.relayState = state;
                return out.put("device_id", d.id).put("command_id", "cmd_" + (++counter));
            }
            default:
                break;
        }
        if (!owner) throw new ApiError(403, "Only the Home owner can do this");
        switch (action) {
            case "create_invite": {
                Invite invite = new Invite();
                invite.id = "inv_" + (++counter);
                invite.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                invite.homeId = me.homeId;
                invites.add(invite);
                return out.put("invite_id", invite.id).put("invite_code", invite.code);
            }
            case "invite_status":
                for (Invite invite : invites) {
                    if (invite.id.equals(in.optString("invite_id")) && invite.homeId.equals(me.homeId)) {
                        return out.put("invite_id", invite.id).put("claimed", invite.claimed);
                    }
                }
                throw new ApiError(404, "Invitation not found");
            case "revoke_member":
                for (Member m : members) {
                    if (m.id.equals(in.optString("member_id")) && m.homeId.equals(me.homeId)) {
                        if ("owner".equals(m.role)) throw new ApiError(400, "The owner cannot be revoked");
                        m.revoked = true;
                        return out.put("member_id", m.id);
                    }
                }
                throw new ApiError(404, "Member not found");
            case "create_room": {
                String name = in.optString("room_name", "").trim();
                if (name.isEmpty()) throw new ApiError(400, "Room name is required");
                for (String[] room : rooms.values()) {
                    if (room[0].equals(me.homeId) && room[1].equalsIgnoreCase(name)) throw new ApiError(409, "Room already exists");
                }
                String roomId = "room_" + (++counter);
                rooms.put(roomId, new String[]{me.homeId, name});
                return out.put("room_id", roomId).put("room_name", name);
            }
            case "rename_room": {
                String[] room = room(me, in.optString("room_id"));
                room[1] = in.optString("room_name", room[1]).trim();
                return out.put("room_id", in.optString("room_id")).put("room_name", room[1]);
            }
            case "delete_room": {
                room(me, in.optString("room_id"));
                rooms.remove(in.optString("room_id"));
                devices.values().removeIf(d -> d.roomId.equals(in.optString("room_id")));
                return out;
            }
            case "claim_device": {
                String deviceId = in.optString("device_id").toUpperCase(Locale.ROOT);
                String expected = checkedIn.get(deviceId);
                if (expected == null) throw new ApiError(409, "Device has not checked in recently");
                if (!expected.equalsIgnoreCase(in.optString("device_token"))) throw new ApiError(403, "Invalid device token");
                room(me, in.optString("room_id"));
                Device d = devices.containsKey(deviceId) ? devices.get(deviceId) : new Device();
                d.id = deviceId;
                d.homeId = me.homeId;
                d.roomId = in.optString("room_id");
                d.name = in.optString("device_name", "AAVAAZ Switch");
                devices.put(deviceId, d);
                return out.put("device_id", deviceId);
            }
            case "delete_device":
                devices.remove(device(me, in.optString("device_id")).id);
                return out;
            default:
                throw new ApiError(400, "Unknown action: " + action);
        }
    }

    private Member newMember(String homeId, String role, String installId) throws ApiError {
        if (installId == null || installId.trim().isEmpty()) throw new ApiError(400, "install_id is required");
        Member m = new Member();
        m.id = "mem_" + (++counter);
        m.homeId = homeId;
        m.role = role;
        m.installId = installId;
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        m.token = hex.toString();
        members.add(m);
        return m;
    }

    private JSONObject session(Member m) throws Exception {
        return new JSONObject().put("home_id", m.homeId).put("home_name", homes.get(m.homeId))
                .put("member_id", m.id).put("role", m.role).put("member_token", m.token);
    }

    private String[] room(Member me, String roomId) throws ApiError {
        String[] room = rooms.get(roomId);
        if (room == null || !room[0].equals(me.homeId)) throw new ApiError(404, "Room not found");
        return room;
    }

    private Device device(Member me, String deviceId) throws ApiError {
        Device d = devices.get(deviceId == null ? "" : deviceId.toUpperCase(Locale.ROOT));
        if (d == null || !d.homeId.equals(me.homeId)) throw new ApiError(404, "Device not found");
        return d;
    }
}

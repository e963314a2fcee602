/*
 * Manages one room's smart switches. It keeps a JSON tree of rooms and devices in
 * SharedPreferences under a key scoped to the API client's home id, picks a room from the
 * launching intent, and draws that room's devices as two-column cards. While the screen is
 * resumed, a main-thread Handler polls the backend every 2.5 s and merges the reported relay state
 * and availability into the local tree, saving and redrawing only when something changed. A power
 * tap sends a relay command and marks the device pending until the poller sees the target state or
 * 30 s pass. New devices come back from a provisioning screen and are claimed on the server, with
 * retries, before they are stored locally.
 */
package com.example.smarthomesecurity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.card.MaterialCardView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding all state for the screen. data is the in-memory root that saveData writes back
 * whole, and renderRoom rebuilds every card from it. The device objects captured by card listeners
 * are therefore the same objects that saveData serialises.
 */
public class SmartHomeManageActivity extends AppCompatActivity {

    /**
     * SharedPreferences file shared by the room data, the favorites and the two one-time migration
     * flags.
     */
    private static final String PREFS = "AavaazSmartHomeLocal";
    /**
     * Unscoped key. homeDataKey appends "__" plus the home id, and loadData reads this bare key
     * only once, to migrate older data.
     */
    private static final String DATA_KEY = "room_device_data_v1";
    /**
     * Unscoped favorites key, suffixed per home in the same way by homeFavoritesKey.
     */
    private static final String FAVORITES_KEY = "favorite_switch_ids_v1";

    /**
     * Request code matched in onActivityResult to recognise the provisioning screen's result.
     */
    private static final int REQ_FIND_AAVAAZ_DEVICE = 410;
    /**
     * Delay between relay polls while the screen is resumed.
     */
    private static final long RELAY_SYNC_INTERVAL_MS = 2500L;
    /**
     * After this long a pending relay command is cleared even if the reported state never reached
     * its target, so a card cannot stay locked forever.
     */
    private static final long RELAY_CONFIRM_TIMEOUT_MS = 30000L;

    /**
     * Main-looper handler for every poll post. removeCallbacksAndMessages(null) on it drops all
     * queued polls at once, and scheduling, pausing and toggling rely on that. The claim retries
     * use a separate Handler.
     */
    private final Handler relaySyncHandler = new Handler(Looper.getMainLooper());
    /**
     * True only between onResume and onPause or onDestroy. Every poll path checks it, so a post
     * that slips through stops rescheduling.
     */
    private boolean relaySyncActive;
    /**
     * Set while a devices request is outstanding, so overlapping posts never send a second
     * request. It is cleared on the UI thread in both callbacks.
     */
    private boolean relaySyncInFlight;

    private LinearLayout deviceListContainer;

    private TextView txtSelectedRoomName;
    private TextView txtSelectedRoomSubtitle;
    private TextView txtSmartHomeLocalStatus;
    private TextView txtSmartHomeSwitchesCount;

    /**
     * Root JSON: a "rooms" array whose entries have "id", "name" and a "devices" array. loadData
     * makes sure "rooms" exists.
     */
    private JSONObject data;
    private SmartHomeApiClient api;
    /**
     * Id of the room shown. An empty string means none, and findRoomById treats it as not found.
     */
    private String selectedRoomId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_manage);
        styleSystemBars();
        // The client must exist before loadData, because homeDataKey and the migration check read
        // its home id and session.
        api = new SmartHomeApiClient(this);

        deviceListContainer = findViewById(R.id.deviceListContainer);
        txtSelectedRoomName = findViewById(R.id.txtSelectedRoomName);
        txtSelectedRoomSubtitle = findViewById(R.id.txtSelectedRoomSubtitle);
        txtSmartHomeLocalStatus = findViewById(R.id.txtSmartHomeLocalStatus);
        txtSmartHomeSwitchesCount = findViewById(R.id.txtSmartHomeSwitchesCount);

        findViewById(R.id.btnManageBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnFindAavaazDevice).setOnClickListener(v -> openDeviceFinder());

        // loadData may set selectedRoomId for a freshly created default room, but the intent
        // lookup below overwrites it. The first-room fallback then lands on that same default
        // room.
        loadData();

        // Rooms are resolved in this order: the ROOM_ID extra if it names an existing room, then a
        // case-insensitive match on the trimmed ROOM_NAME extra, then the first room, then empty.
        // For example, an unknown id with the name " living room " selects the room named "Living
        // Room".
        selectedRoomId = getIntent().getStringExtra("ROOM_ID");
        if (selectedRoomId == null || selectedRoomId.trim().isEmpty() || findRoomById(selectedRoomId) == null) {
            String roomName = getIntent().getStringExtra("ROOM_NAME");
            JSONObject roomByName = roomName == null ? null : findRoomByName(roomName.trim());
            selectedRoomId = roomByName == null ? "" : roomByName.optString("id", "");
        }

        if (findRoomById(selectedRoomId) == null) {
            JSONArray rooms = data.optJSONArray("rooms");
            JSONObject firstRoom = rooms != null && rooms.length() > 0 ? rooms.optJSONObject(0) : null;
            selectedRoomId = firstRoom == null ? "" : firstRoom.optString("id", "");
        }

        // If no room was found, renderRoom shows the no-room state, and the poller keeps
        // rescheduling without calling the API.
        renderRoom();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts at once on resume rather than after one interval, so relay states refresh
        // as soon as the screen returns.
        relaySyncActive = true;
        pollRelayStates();
    }

    @Override
    protected void onPause() {
        // Clearing the flag first makes any callback already queued on the UI thread return
        // instead of rescheduling. Removing the callbacks drops the queued poll, including the
        // short delayed polls posted by toggleDevice.
        relaySyncActive = false;
        relaySyncHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Repeats the onPause teardown. Both steps do no harm when run again.
        relaySyncActive = false;
        relaySyncHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Keeps at most one poll queued: earlier posts are removed before the new one is added, so
     * repeated calls from callbacks and guards never stack timers. It does nothing once the screen
     * is inactive, finishing or destroyed, and that is what ends the loop.
     */
    private void scheduleRelayStatePoll() {
        if (!relaySyncActive || isFinishing() || isDestroyed()) return;
        relaySyncHandler.removeCallbacksAndMessages(null);
        relaySyncHandler.postDelayed(this::pollRelayStates, RELAY_SYNC_INTERVAL_MS);
    }

    // Local room JSON madhe backend kadun actual relay state sync hote.
    private void pollRelayStates() {
        // When a precondition such as a session or a selected room is missing, the loop keeps
        // ticking every 2.5 s without sending a request. It starts working as soon as the
        // precondition is met.
        if (!relaySyncActive || isFinishing() || isDestroyed() || api == null || !api.hasSession() || selectedRoomId == null || selectedRoomId.isEmpty()) {
            scheduleRelayStatePoll();
            return;
        }
        // A poll that arrives while a request is outstanding only reschedules itself.
        if (relaySyncInFlight) {
            scheduleRelayStatePoll();
            return;
        }
        relaySyncInFlight = true;
        // Both callbacks move to the UI thread with runOnUiThread, because they touch views, the
        // shared JSON tree and the flags.
        api.devices(selectedRoomId, new SmartHomeApiClient.Result() {
            @Override
            public void success(JSONObject response) {
                runOnUiThread(() -> {
                    // Cleared before the active check, so a response that arrives after onPause
                    // does not leave the flag stuck and block the poll after the next resume.
                    relaySyncInFlight = false;
                    if (!relaySyncActive || isFinishing() || isDestroyed()) return;
                    // The room is looked up again from the current selection, so results for a
                    // room that no longer exists locally are ignored.
                    JSONObject room = findRoomById(selectedRoomId);
                    JSONArray localDevices = room == null ? null : room.optJSONArray("devices");
                    JSONArray serverDevices = response.optJSONArray("devices");
                    boolean changed = false;
                    int onlineCount = 0;
                    if (room != null && serverDevices != null) {
                        // A room without a devices array gets one attached. This counts as a
                        // change, so it is saved.
                        if (localDevices == null) {
                            localDevices = new JSONArray();
                            localPut(room, "devices", localDevices);
                            changed = true;
                        }
                        long now = System.currentTimeMillis();
                        for (int i = 0; i < serverDevices.length(); i++) {
                            JSONObject server = serverDevices.optJSONObject(i);
                            if (server == null) continue;
                            // The server id prefers device_id, then device_code. Entries with no
                            // id, or with a relay_state other than ON or OFF (in any case), are
                            // skipped entirely and are not counted as online.
                            String id = server.optString("device_id", server.optString("device_code", ""));
                            String relayState = server.optString("relay_state", "");
                            if (id.isEmpty() || (!"ON".equalsIgnoreCase(relayState) && !"OFF".equalsIgnoreCase(relayState))) continue;
                            boolean actualRelayOn = "ON".equalsIgnoreCase(relayState);
                            // A missing availability is treated as offline.
                            String availability = server.optString("availability", "offline");
                            if ("online".equalsIgnoreCase(availability)) onlineCount++;
                            JSONObject matched = null;
                            // Local devices are matched by device_code, falling back to id,
                            // compared case-insensitively, so a lower-case server id still matches
                            // an upper-cased local code. The first match wins.
                            for (int j = 0; j < localDevices.length(); j++) {
                                JSONObject local = localDevices.optJSONObject(j);
                                if (local == null) continue;
                                String localId = local.optString("device_code", local.optString("id", ""));
                                if (id.equalsIgnoreCase(localId)) {
                                    matched = local;
                                    break;
                                }
                            }
                            // Devices the server reports but this room lacks are appended with
                            // default fields. paired is true only when app_paired is exactly 1.
                            if (matched == null) {
                                matched = new JSONObject();
                                localPut(matched, "id", id);
                                localPut(matched, "device_code", id);
                                localPut(matched, "name", server.optString("device_name", server.optString("name", "AAVAAZ Switch")));
                                localPut(matched, "category", "Other");
                                localPut(matched, "paired", server.optInt("app_paired", 0) == 1);
                                localPut(matched, "relay_count", 1);
                                localPut(matched, "is_on", actualRelayOn);
                                localPut(matched, "availability", availability);
                                localDevices.put(matched);
                                changed = true;
                            } else {
                                // Only real differences set changed, so a steady state causes no
                                // save or redraw every 2.5 s.
                                if (matched.optBoolean("is_on", false) != actualRelayOn) {
                                    localPut(matched, "is_on", actualRelayOn);
                                    changed = true;
                                }
                                if (!availability.equalsIgnoreCase(matched.optString("availability", ""))) {
                                    localPut(matched, "availability", availability);
                                    changed = true;
                                }
                                // The pending mark clears when the reported state equals the
                                // target or the timeout has passed. Example: a command sent at
                                // 10,000 ms with target ON stays pending at a 25,000 ms poll still
                                // reporting OFF, and clears at a 40,000 ms poll because 30,000 ≥
                                // 30,000. A missing timestamp defaults to now, so such an entry
                                // clears only by a match.
                                if (matched.optBoolean("_relay_pending", false)) {
                                    boolean target = matched.optBoolean("_relay_target", actualRelayOn);
                                    long pendingSince = matched.optLong("_relay_pending_since", now);
                                    if (actualRelayOn == target || now - pendingSince >= RELAY_CONFIRM_TIMEOUT_MS) {
                                        matched.remove("_relay_pending");
                                        matched.remove("_relay_target");
                                        matched.remove("_relay_pending_since");
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    // Saving before rendering keeps the stored copy and the redrawn cards in
                    // agreement. renderRoom also re-enables controls whose pending mark was
                    // removed.
                    if (changed) {
                        saveData();
                        renderRoom();
                    }
                    // Set after renderRoom, because renderRoom overwrites this status line with
                    // the paired count. The sync summary is therefore the text that stays visible.
                    if (txtSmartHomeLocalStatus != null) {
                        txtSmartHomeLocalStatus.setText(onlineCount > 0
                                ? "LIVE DEVICE SYNC · " + onlineCount + " ONLINE"
                                : "DEVICE STATUS · OFFLINE / WAITING FOR HEARTBEAT");
                    }
                    scheduleRelayStatePoll();
                });
            }

            @Override
            public void error(String error) {
                runOnUiThread(() -> {
                    relaySyncInFlight = false;
                    if (!relaySyncActive || isFinishing() || isDestroyed()) return;
                    // Errors only retry on the normal interval. Nothing in the local tree changes.
                    scheduleRelayStatePoll();
                });
            }
        });
    }

    /**
     * Wraps JSONObject.put and drops the checked JSONException it declares (thrown for a null key
     * or a non-finite number), so the merge loop needs no try blocks.
     */
    private void localPut(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    private void openDeviceFinder() {
        // Provisioning needs an existing room, because its id and name travel with the intent.
        JSONObject room = findRoomById(selectedRoomId);
        if (room == null) {
            toast("आधी room निवडा.");
            return;
        }
        Intent intent = new Intent(this, SmartHomeProvisionActivity.class);
        intent.putExtra("ROOM_ID", selectedRoomId);
        intent.putExtra("ROOM_NAME", room.optString("name", "Room"));
        // The result comes back in onActivityResult with request code 410.
        startActivityForResult(intent, REQ_FIND_AAVAAZ_DEVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Ignores other requests, cancellation and a missing result intent.
        if (requestCode != REQ_FIND_AAVAAZ_DEVICE || resultCode != RESULT_OK || result == null) return;

        String deviceId = result.getStringExtra("DEVICE_ID");
        String deviceToken = result.getStringExtra("DEVICE_TOKEN");
        String pairingName = result.getStringExtra("DEVICE_NAME");
        String category = result.getStringExtra("CATEGORY");
        JSONObject room = findRoomById(selectedRoomId);

        // Both the id and the token must be non-blank, and a room must still be selected.
        // Otherwise nothing is claimed.
        if (room == null || deviceId == null || deviceId.trim().isEmpty() || deviceToken == null || deviceToken.trim().isEmpty()) {
            toast("Device pairing details मिळाले नाहीत. कृपया पुन्हा scan करा.");
            return;
        }

        // Example: with no pairing name in a room named "Kitchen", the switch becomes "Kitchen
        // Switch". A given name is trimmed. A null category becomes "Other", but an empty category
        // is kept as it is.
        String name = pairingName == null || pairingName.trim().isEmpty()
                ? room.optString("name", "Room") + " Switch"
                : pairingName.trim();
        String safeCategory = category == null ? "Other" : category;

        txtSmartHomeLocalStatus.setText("WAITING FOR ESP32 HEARTBEAT BEFORE SECURE PAIRING…");
        // Starts the claim at attempt 0. The device is saved locally only after the server accepts
        // it.
        submitDeviceClaim(deviceId, deviceToken, selectedRoomId, room.optString("name", "Room"), name, safeCategory, 0);
        // Removes the token from the result intent once it has been handed to submitDeviceClaim.
        // The retry lambdas keep their own reference to it.
        result.removeExtra("DEVICE_TOKEN");
    }

    // Backend claim check karto tar pending retry; local room madhe only verified device save hote.
    private void submitDeviceClaim(final String deviceId, final String deviceToken,
                                   final String roomId, final String roomName,
                                   final String name, final String category,
                                   final int attempt) {
        // Each attempt sends the same arguments with the device type "relay". A retry re-enters
        // this method with attempt + 1, so the counter travels with the call rather than living in
        // a field.
        api.claimDevice(deviceId, deviceToken, roomId, roomName, name, "relay", new SmartHomeApiClient.Result() {
            @Override
            public void success(JSONObject response) {
                runOnUiThread(() -> {
                    // The room is looked up from the current selection. If it has vanished
                    // locally, the server claim stands but nothing is saved here.
                    JSONObject targetRoom = findRoomById(selectedRoomId);
                    if (targetRoom == null) {
                        txtSmartHomeLocalStatus.setText("PAIRING SUCCEEDED · ROOM NOT FOUND LOCALLY");
                        toast("Server pairing झाले; app मध्ये room पुन्हा उघडा.");
                        return;
                    }

                    JSONArray devices = targetRoom.optJSONArray("devices");
                    if (devices == null) {
                        devices = new JSONArray();
                        try {
                            targetRoom.put("devices", devices);
                        } catch (Exception ignored) {
                        }
                    }

                    // Matches on device_code case-insensitively, so a re-claimed device updates
                    // its existing card instead of adding a duplicate.
                    JSONObject matched = null;
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject d = devices.optJSONObject(i);
                        if (d != null && deviceId.equalsIgnoreCase(d.optString("device_code"))) {
                            matched = d;
                            break;
                        }
                    }

                    try {
                        if (matched == null) {
                            // A new entry uses the id exactly as returned by the provisioning
                            // screen, while device_code below is stored upper-cased. Matching in
                            // the poller and in removal is case-insensitive, so both forms meet.
                            matched = new JSONObject();
                            matched.put("id", deviceId);
                            devices.put(matched);
                        }
                        matched.put("name", name);
                        matched.put("category", category);
                        matched.put("device_code", deviceId.toUpperCase(Locale.ROOT));
                        // A freshly claimed switch starts off and online. The next poll replaces
                        // is_on and availability with the server's report.
                        matched.put("is_on", false);
                        matched.put("paired", true);
                        matched.put("wifi_configured", true);
                        matched.put("relay_count", 1);
                        matched.put("availability", "online");
                        // Saving and redrawing happen only if every put succeeded. A JSONException
                        // skips both and shows a toast.
                        saveData();
                        renderRoom();
                        txtSmartHomeLocalStatus.setText("PAIRING ACCEPTED · " + deviceId);
                        toast("Device Home शी pair झाले. पुढील heartbeat नंतर ESP32 GREEN LED चालू होईल.");
                    } catch (Exception e) {
                        toast("Pairing झाले, पण Room मध्ये device save करता आला नाही.");
                    }
                });
            }

            @Override
            public void error(String error) {
                // Errors are classified by substrings of the lower-cased message. A message saying
                // the device has not checked in, or is offline, means the device is not reporting
                // yet. The network phrases mean the phone could not reach the server. Any other
                // error fails at once.
                String safeError = error == null ? "" : error.toLowerCase(Locale.ROOT);
                boolean waitingForOnline = safeError.contains("not checked in recently");
                boolean offline = safeError.contains("device_offline") || safeError.contains("device is offline");
                boolean hostResolutionFailed = safeError.contains("unable to resolve host")
                        || safeError.contains("unable to host")
                        || safeError.contains("failed to connect")
                        || safeError.contains("network is unreachable")
                        || safeError.contains("no address associated")
                        || safeError.contains("connect timed out")
                        || safeError.contains("timeout");

                // Retries every 3 s while attempt < 30. Attempt 0 is the first call and attempts 1
                // to 30 are retries, so there are at most 31 calls over about 90 s, with the label
                // counting from "1/30" to "30/30".
                if ((waitingForOnline || offline || hostResolutionFailed) && attempt < 30) {
                    int nextAttempt = attempt + 1;
                    String waitText = waitingForOnline || offline
                            ? "WAITING FOR ESP32 HEARTBEAT · " + nextAttempt + "/30"
                            : "WAITING FOR PHONE INTERNET · " + nextAttempt + "/30";
                    // error may arrive off the UI thread, so the label update is posted with
                    // runOnUiThread. The retry uses its own main-looper Handler, so onPause
                    // clearing relaySyncHandler does not cancel it.
                    runOnUiThread(() -> txtSmartHomeLocalStatus.setText(waitText));
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> submitDeviceClaim(deviceId, deviceToken, roomId, roomName, name, category, nextAttempt),
                            3000L
                    );
                    return;
                }

                // After the final failure the raw error message is shown in the toast.
                runOnUiThread(() -> {
                    txtSmartHomeLocalStatus.setText("DEVICE PAIRING FAILED");
                    toast("Device pair झाले नाही: " + error);
                });
            }
        });
    }

    /**
     * Colors the status and navigation bars the same as the light page background and asks for
     * dark icons on both.
     */
    private void styleSystemBars() {
        Window window = getWindow();

        int pageColor = Color.rgb(247, 249, 253);

        window.setStatusBarColor(pageColor);
        window.setNavigationBarColor(pageColor);

        // setNavigationBarContrastEnforced exists from API 29. Turning it off stops the system
        // drawing a scrim behind the navigation bar, so the chosen color shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        WindowCompat
                .getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(true);

        WindowCompat
                .getInsetsController(window, window.getDecorView())
                .setAppearanceLightNavigationBars(true);
    }

    /**
     * Example: home id "h1" gives "room_device_data_v1__h1". With no client or an empty home id,
     * the bare key is used.
     */
    private String homeDataKey() {
        String homeId = api == null ? "" : api.homeId();
        return homeId.isEmpty() ? DATA_KEY : DATA_KEY + "__" + homeId;
    }

    /**
     * Scopes favorites the same way, plus a one-time copy of the unscoped favorite set into the
     * scoped key.
     */
    private String homeFavoritesKey() {
        String homeId = api == null ? "" : api.homeId();
        if (homeId.isEmpty()) return FAVORITES_KEY;
        String key = FAVORITES_KEY + "__" + homeId;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The copy runs only when the scoped set is missing and the global flag is unset. The flag
        // is written even when there is nothing to copy, and because it is not per home, only the
        // first home to reach here receives the old favorites.
        if (prefs.getStringSet(key, null) == null
                && !prefs.getBoolean("legacy_favorites_migrated_to_home_v1", false)) {
            Set<String> legacy = prefs.getStringSet(FAVORITES_KEY, null);
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean("legacy_favorites_migrated_to_home_v1", true);
            // A copy is stored because a set returned by getStringSet must not be modified.
            if (legacy != null) editor.putStringSet(key, new HashSet<>(legacy));
            editor.apply();
        }
        return key;
    }

    /**
     * Loads the tree for the current home and migrates older unscoped data once. It falls back to
     * a new tree with a single "Living Room" when nothing is stored or the stored text does not
     * parse.
     */
    private void loadData() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String scopedKey = homeDataKey();
        String raw = prefs.getString(scopedKey, null);
        // Migration requires a signed-in session, so the one-time flag is not used up while logged
        // out. The flag is set even when there was no old data.
        if (raw == null && api != null && api.hasSession()
                && !prefs.getBoolean("legacy_room_data_migrated_to_home_v1", false)) {
            raw = prefs.getString(DATA_KEY, null);
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean("legacy_room_data_migrated_to_home_v1", true);
            if (raw != null) editor.putString(scopedKey, raw);
            editor.apply();
        }
        if (raw != null) {
            try {
                data = new JSONObject(raw);
                // Guarantees that "rooms" exists, so later code can read it without checks.
                if (data.optJSONArray("rooms") == null) data.put("rooms", new JSONArray());
                return;
            } catch (Exception ignored) {
            }
        }

        // Reached for missing or unparsable data. Saving at once replaces unparsable stored text
        // with this default.
        data = new JSONObject();
        JSONArray rooms = new JSONArray();
        JSONObject living = new JSONObject();
        try {
            living.put("id", newId());
            living.put("name", "Living Room");
            living.put("devices", new JSONArray());
            rooms.put(living);
            data.put("rooms", rooms);
        } catch (Exception ignored) {
        }
        saveData();
        // Selects the new default room. onCreate then re-resolves the selection from the intent.
        selectedRoomId = living.optString("id", "");
    }

    /**
     * Writes the whole tree under the current home's key with apply(), so the write is
     * asynchronous and every change rewrites the full JSON.
     */
    private void saveData() {
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(homeDataKey(), data.toString())
                .apply();
    }

    /**
     * Rebuilds the screen from data on every call. Cards are thrown away and recreated, which is
     * how state changes, favorites and renames become visible.
     */
    private void renderRoom() {
        deviceListContainer.removeAllViews();
        JSONObject room = findRoomById(selectedRoomId);

        // With no room, the header, count and status show the no-room texts and no cards are
        // built.
        if (room == null) {
            txtSelectedRoomName.setText("No room selected");
            txtSelectedRoomSubtitle.setText("Go back to AAVAAZ Smart Living to add or select a room.");
            txtSmartHomeSwitchesCount.setText("0 switches");
            addEmptyState(deviceListContainer, "No room selected. Go back and tap + Add room.");
            txtSmartHomeLocalStatus.setText("NO ROOM SELECTED");
            return;
        }

        String roomName = room.optString("name", "Room");
        JSONArray devices = room.optJSONArray("devices");
        int count = devices == null ? 0 : devices.length();

        txtSelectedRoomName.setText(roomName);
        txtSelectedRoomSubtitle.setText("Single-channel smart switches · live control");
        // Example: 1 gives "1 switch", while 0 and 3 give "0 switches" and "3 switches". The count
        // is the array length, so it includes null entries.
        txtSmartHomeSwitchesCount.setText(count + (count == 1 ? " switch" : " switches"));

        int pairedCount = 0;
        if (devices != null) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d != null && d.optBoolean("paired", false)) pairedCount++;
            }
        }
        // The status counts devices with paired true. The poller may overwrite this line right
        // afterwards.
        txtSmartHomeLocalStatus.setText(pairedCount > 0
                ? "MOBILE PAIRED · " + pairedCount + " DEVICE(S) READY"
                : "NO PAIRED DEVICE · TAP ADD AAVAAZ DEVICE");

        if (count == 0) {
            addEmptyState(deviceListContainer, "या Room मध्ये device नाही. जवळचा AAVAAZ device जोडण्यासाठी वरचे Add nearby AAVAAZ device वापरा.");
            return;
        }

        // Two-column rows of cards; each card keeps its natural height.
        for (int i = 0; i < devices.length(); i += 2) {
            // The loop steps by two. With 5 devices, rows start at 0, 2 and 4, and the last row
            // holds device 4 plus an empty spacer so that card keeps half width. A null entry also
            // becomes a blank View that holds its column.
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // A 7 dp gap between rows, none above the first.
            if (i > 0) rowParams.topMargin = dp(7);
            deviceListContainer.addView(row, rowParams);

            JSONObject first = devices.optJSONObject(i);
            if (first != null) {
                row.addView(createDeviceCard(first), weightedColumnParams(true));
            } else {
                row.addView(new View(this), weightedColumnParams(true));
            }

            JSONObject second = i + 1 < devices.length() ? devices.optJSONObject(i + 1) : null;
            if (second != null) {
                row.addView(createDeviceCard(second), weightedColumnParams(false));
            } else {
                View spacer = new View(this);
                row.addView(spacer, weightedColumnParams(false));
            }
        }
    }

    /**
     * Zero width with weight 1 splits the row evenly between the two columns. The 5 dp inner
     * margins add up to a 10 dp gap between cards.
     */
    private LinearLayout.LayoutParams weightedColumnParams(boolean leftColumn) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        if (leftColumn) params.rightMargin = dp(5);
        else params.leftMargin = dp(5);
        return params;
    }

    /**
     * Builds one card whose colors, label and enabled state follow is_on, _relay_pending and
     * availability. The listeners capture the device object, so edits land directly in data.
     */
    private MaterialCardView createDeviceCard(JSONObject device) {
        String deviceId = device.optString("id", "");
        String name = device.optString("name", "Switch");
        String category = device.optString("category", "Other");
        boolean isOn = device.optBoolean("is_on", false);

        MaterialCardView card = new MaterialCardView(this);
        card.setRadius(dp(18));
        card.setCardElevation(dp(1));
        card.setCardBackgroundColor(Color.WHITE);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(Color.parseColor(isOn ? "#C4EBDD" : "#E3E9F4"));
        card.setMinimumHeight(0);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(9), dp(9), dp(9), dp(9));
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        card.addView(content, contentParams);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView icon = new TextView(this);
        // The glyph comes from iconForCategory. Its text and background colors switch with is_on.
        icon.setText(iconForCategory(category));
        icon.setTextSize(16);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(Color.parseColor(isOn ? "#08785E" : "#5B6FDB"));
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(Color.parseColor(isOn ? "#E1F7EF" : "#EEF2FF"));
        iconBg.setCornerRadius(dp(13));
        icon.setBackground(iconBg);
        top.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));

        View topSpacer = new View(this);
        top.addView(topSpacer, new LinearLayout.LayoutParams(0, 1, 1f));

        // The favorite state is read from preferences for each card, so every render reflects the
        // saved set.
        boolean isFavorite = isFavorite(device);

        Button favoriteButton = plainButton(
                isFavorite ? "★" : "☆",
                Color.parseColor(isFavorite ? "#D49A24" : "#7D899E"),
                Color.parseColor(isFavorite ? "#FFF6E5" : "#F2F5FA")
        );
        favoriteButton.setTextSize(16);
        favoriteButton.setContentDescription(isFavorite
                ? "Remove from favorites"
                : "Add to favorites");
        top.addView(favoriteButton, new LinearLayout.LayoutParams(dp(27), dp(29)));

        favoriteButton.setOnClickListener(v -> toggleFavorite(device));

        Button menuButton = plainButton("⋮", Color.parseColor("#64728A"), Color.parseColor("#F2F5FA"));
        menuButton.setTextSize(18);
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(dp(27), dp(29));
        menuParams.leftMargin = dp(5);
        top.addView(menuButton, menuParams);

        // The menu offers rename and remove for this device object.
        menuButton.setOnClickListener(v -> showSwitchRenameMenu(menuButton, device));

        TextView nameText = new TextView(this);
        nameText.setText(name);
        nameText.setTextSize(12);
        nameText.setMaxLines(2);

        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        nameText.setTextColor(Color.parseColor("#17213A"));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        nameParams.topMargin = dp(6);
        content.addView(nameText, nameParams);

        TextView metaText = new TextView(this);
        // Shows the category upper-cased, followed by a fixed one-channel tag.
        metaText.setText(category.toUpperCase() + "  ·  1 CHANNEL");
        metaText.setTextSize(8);
        metaText.setLetterSpacing(0.04f);
        metaText.setTextColor(Color.parseColor("#8995AA"));
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        metaParams.topMargin = dp(2);
        content.addView(metaText, metaParams);

        int activeSoft = Color.parseColor("#E1F8EF");
        int inactiveSoft = Color.parseColor("#F0F3F8");
        int activeTrack = Color.parseColor("#12A879");
        int inactiveTrack = Color.parseColor("#BEC8D7");
        int activeText = Color.parseColor("#08785E");
        int inactiveText = Color.parseColor("#75829A");

        LinearLayout powerControl = new LinearLayout(this);
        powerControl.setOrientation(LinearLayout.HORIZONTAL);
        powerControl.setGravity(Gravity.CENTER_VERTICAL);
        powerControl.setPadding(dp(10), 0, dp(7), 0);
        // A 999 dp radius makes the background a pill shape regardless of its height.
        GradientDrawable powerBackground = roundedDrawable(isOn ? activeSoft : inactiveSoft, 999);
        powerControl.setBackground(powerBackground);
        powerControl.setClickable(true);
        powerControl.setFocusable(true);
        powerControl.setContentDescription(name + (isOn ? ", switch on" : ", switch off"));
        LinearLayout.LayoutParams powerControlParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(34)
        );
        powerControlParams.topMargin = dp(7);
        content.addView(powerControl, powerControlParams);

        // Label precedence: pending beats offline, which beats the plain on/off text. Offline
        // cards still show the last known state.
        boolean relayPending = device.optBoolean("_relay_pending", false);
        boolean deviceOnline = "online".equalsIgnoreCase(device.optString("availability", "offline"));
        String relayLabelText;
        if (relayPending) {
            relayLabelText = "WAITING FOR ESP32";
        } else if (!deviceOnline) {
            relayLabelText = isOn ? "LAST: ON · OFFLINE" : "LAST: OFF · OFFLINE";
        } else {
            relayLabelText = isOn ? "POWER ON" : "POWER OFF";
        }

        TextView powerLabel = new TextView(this);
        powerLabel.setText(relayLabelText);
        powerLabel.setTextSize(9);
        powerLabel.setLetterSpacing(0.025f);
        powerLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The text color follows the same precedence as the label.
        powerLabel.setTextColor(relayPending ? Color.parseColor("#B7791F") : (!deviceOnline ? Color.parseColor("#B45309") : (isOn ? activeText : inactiveText)));
        powerLabel.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams powerLabelParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
        );
        powerControl.addView(powerLabel, powerLabelParams);

        FrameLayout track = new FrameLayout(this);
        GradientDrawable trackBackground = roundedDrawable(isOn ? activeTrack : inactiveTrack, 999);
        track.setBackground(trackBackground);
        // Clipping to the outline keeps the thumb inside the rounded track.
        track.setClipToOutline(true);
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(dp(47), dp(25));
        powerControl.addView(track, trackParams);

        View thumb = new View(this);
        thumb.setBackground(roundedDrawable(Color.WHITE, 999));
        thumb.setElevation(dp(2));
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(
                dp(19),
                dp(19),
                Gravity.CENTER_VERTICAL | Gravity.START
        );
        thumbParams.leftMargin = dp(3);
        track.addView(thumb, thumbParams);
        // When off, the thumb sits 3 dp from the left. When on, it shifts 22 dp, so the 19 dp
        // thumb ends at 3 + 22 + 19 = 44 dp in a 47 dp track, leaving 3 dp on each side.
        thumb.setTranslationX(isOn ? dp(22) : 0);

        // Relay command pending asel kiva device offline asel tar control disabled rahato.
        powerControl.setEnabled(!relayPending && deviceOnline);
        // A disabled view does not fire its click listener, so a pending or offline switch cannot
        // send another command. The lowered alpha shows that state.
        powerControl.setAlpha((!relayPending && deviceOnline) ? 1f : 0.72f);

        // Every view and color is passed along, but after a successful command renderRoom rebuilds
        // the card anyway.
        powerControl.setOnClickListener(v -> toggleDevice(
                device,
                card,
                icon,
                iconBg,
                powerControl,
                powerBackground,
                track,
                trackBackground,
                thumb,
                powerLabel,
                activeSoft,
                inactiveSoft,
                activeTrack,
                inactiveTrack,
                activeText,
                inactiveText
        ));
        return card;
    }

    // Power toggle: server la relay command pathavto; poller actual relay state match karepryant switch pending rahato.
    private void toggleDevice(JSONObject device,
                              MaterialCardView card,
                              TextView icon,
                              GradientDrawable iconBg,
                              LinearLayout powerControl,
                              GradientDrawable powerBackground,
                              FrameLayout track,
                              GradientDrawable trackBackground,
                              View thumb,
                              TextView powerLabel,
                              int activeSoft,
                              int inactiveSoft,
                              int activeTrack,
                              int inactiveTrack,
                              int activeText,
                              int inactiveText) {

        // The target is the inverse of the stored state. is_on itself is not changed here; only
        // the poller updates it.
        boolean oldIsOn = device.optBoolean("is_on", false);
        boolean isOn = !oldIsOn;

        String deviceId = device.optString("device_code", "").trim();
        boolean paired = device.optBoolean("paired", false);

        // Unpaired devices are refused before any request is sent.
        if (!paired) {
            toast("हा device या Mobile शी pair केलेला नाही. Add AAVAAZ device वापरा.");
            return;
        }

        // The code must be the fixed prefix followed by exactly 12 hex digits, matched against the
        // whole string. Anything else is refused, including an empty code or a prefix in another
        // case.
        if (deviceId.isEmpty() || !deviceId.matches("AAV-SH-[A-Fa-f0-9]{12}")) {
            toast("हा switch pair नाही. Add nearby AAVAAZ device वापरा.");
            return;
        }

        // Disabled at once, so a second tap cannot send another command while this one is
        // outstanding.
        powerControl.setEnabled(false);
        powerLabel.setText("WAITING…");
        powerLabel.setAlpha(0.70f);

        // Channel 1 is the only channel these single-relay cards use.
        api.relay(deviceId, 1, isOn, new SmartHomeApiClient.Result() {
            @Override
            public void success(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        // Actual relay state ESP32 confirm karel tar poller match karun pending clear karto.
                        device.put("_relay_pending", true);
                        // The timestamp is what the 30 s timeout in pollRelayStates measures from.
                        device.put("_relay_target", isOn);
                        device.put("_relay_pending_since", System.currentTimeMillis());
                        saveData();
                    } catch (Exception ignored) {
                        toast("Command पाठवली; confirmation pending आहे.");
                    }

                    // renderRoom runs even if marking failed. With the saved flags, it rebuilds
                    // this card as pending, with the waiting label and a disabled control.
                    renderRoom();
                    txtSmartHomeLocalStatus.setText("COMMAND SENT · WAITING FOR ESP32 CONFIRMATION");
                    toast(isOn
                            ? "ON command sent. Waiting for actual relay state…"
                            : "OFF command sent. Waiting for actual relay state…");

                    // Replaces the regular 2.5 s poll with one in 350 ms, so confirmation is
                    // checked quickly. After that poll the normal interval resumes.
                    relaySyncHandler.removeCallbacksAndMessages(null);
                    relaySyncHandler.postDelayed(SmartHomeManageActivity.this::pollRelayStates, 350);
                });
            }

            @Override
            public void error(String error) {
                runOnUiThread(() -> {
                    // On failure the control and label go back to the old state, since nothing was
                    // marked pending.
                    powerControl.setEnabled(true);
                    powerLabel.setAlpha(1f);
                    powerLabel.setText(oldIsOn ? "POWER ON" : "POWER OFF");
                    toast("Relay command failed: " + error);
                    // This post does not clear queued polls, so a second poll may be waiting. The
                    // in-flight flag and the removal in scheduleRelayStatePoll still keep it to
                    // one request at a time.
                    relaySyncHandler.postDelayed(SmartHomeManageActivity.this::pollRelayStates, 300);
                });
            }
        });
    }

    /**
     * Animates a card from one state to the other in place. Colors fade over 220 ms, the thumb
     * slides with a slight overshoot, the label fades out, swaps its text and fades back, and the
     * control and card scale up from slightly smaller.
     */
    private void animateSuccessfulToggle(JSONObject device,
                                         MaterialCardView card,
                                         TextView icon,
                                         GradientDrawable iconBg,
                                         LinearLayout powerControl,
                                         GradientDrawable powerBackground,
                                         FrameLayout track,
                                         GradientDrawable trackBackground,
                                         View thumb,
                                         TextView powerLabel,
                                         boolean wasOn,
                                         boolean isOn,
                                         int activeSoft,
                                         int inactiveSoft,
                                         int activeTrack,
                                         int inactiveTrack,
                                         int activeText,
                                         int inactiveText) {
        int fromSoft = wasOn ? activeSoft : inactiveSoft;
        int toSoft = isOn ? activeSoft : inactiveSoft;
        animateDrawableColor(powerBackground, fromSoft, toSoft, 220);
        animateDrawableColor(trackBackground, wasOn ? activeTrack : inactiveTrack, isOn ? activeTrack : inactiveTrack, 220);
        animateDrawableColor(iconBg, wasOn ? Color.parseColor("#E1F7EF") : Color.parseColor("#EEF2FF"), isOn ? Color.parseColor("#E1F7EF") : Color.parseColor("#EEF2FF"), 220);
        animateCardStroke(card, wasOn ? Color.parseColor("#C4EBDD") : Color.parseColor("#E3E9F4"), isOn ? Color.parseColor("#C4EBDD") : Color.parseColor("#E3E9F4"), 220);
        animateTextColor(icon, wasOn ? Color.parseColor("#08785E") : Color.parseColor("#5B6FDB"), isOn ? Color.parseColor("#08785E") : Color.parseColor("#5B6FDB"), 220);

        thumb.animate()
                .translationX(isOn ? dp(22) : 0)
                .setDuration(260)
                .setInterpolator(new OvershootInterpolator(0.65f))
                .start();

        // The label text and the content description change only at the end of the 75 ms fade-out,
        // so the swap is never visible at full opacity.
        powerLabel.animate()
                .alpha(0f)
                .setDuration(75)
                .withEndAction(() -> {
                    powerLabel.setText(isOn ? "POWER ON" : "POWER OFF");
                    powerLabel.setTextColor(isOn ? activeText : inactiveText);
                    powerControl.setContentDescription(device.optString("name", "Switch") + (isOn ? ", switch on" : ", switch off"));
                    powerLabel.animate()
                            .alpha(1f)
                            .setDuration(145)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator())
                            .start();
                })
                .start();

        // Cancelling first stops a running scale animation from fighting the start scale set here.
        powerControl.animate().cancel();
        powerControl.setScaleX(0.97f);
        powerControl.setScaleY(0.97f);
        powerControl.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(190)
                .setInterpolator(new OvershootInterpolator(0.70f))
                .start();

        // The card gets the same cancel-then-reset treatment, with a smaller dip.
        card.animate().cancel();
        card.setScaleX(0.985f);
        card.setScaleY(0.985f);
        card.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(190)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .start();
    }

    /**
     * The radius is given in dp and converted to pixels here.
     */
    private GradientDrawable roundedDrawable(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * ArgbEvaluator interpolates each color channel separately, and the update listener writes
     * each step into the drawable.
     */
    private void animateDrawableColor(GradientDrawable drawable, int from, int to, long duration) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        animator.addUpdateListener(animation -> drawable.setColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * The same color fade, applied to a TextView's text.
     */
    private void animateTextColor(TextView view, int from, int to, long duration) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        animator.addUpdateListener(animation -> view.setTextColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * The same color fade, applied to the card's stroke.
     */
    private void animateCardStroke(MaterialCardView card, int from, int to, long duration) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        animator.addUpdateListener(animation -> card.setStrokeColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Favorites use the id, falling back to device_code. A null device, or one with neither field,
     * gives an empty string, which callers treat as not favoritable.
     */
    private String favoriteId(JSONObject device) {
        if (device == null) return "";
        String id = device.optString("id", "").trim();
        if (id.isEmpty()) id = device.optString("device_code", "").trim();
        return id;
    }

    /**
     * Returns a modifiable copy rather than the set SharedPreferences owns, so callers can add or
     * remove freely.
     */
    private Set<String> getFavoriteIds() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        Set<String> saved = prefs.getStringSet(homeFavoritesKey(), null);
        return saved == null ? new HashSet<>() : new HashSet<>(saved);
    }

    /**
     * Reads preferences on every call.
     */
    private boolean isFavorite(JSONObject device) {
        String id = favoriteId(device);
        return !id.isEmpty() && getFavoriteIds().contains(id);
    }

    /**
     * Flips membership, stores a fresh copy, then redraws so the star updates.
     */
    private void toggleFavorite(JSONObject device) {
        String id = favoriteId(device);
        if (id.isEmpty()) {
            toast("या switch ला unique ID नाही; favorite करता आले नाही.");
            return;
        }

        Set<String> favorites = getFavoriteIds();
        boolean nowFavorite;
        if (favorites.contains(id)) {
            favorites.remove(id);
            nowFavorite = false;
        } else {
            favorites.add(id);
            nowFavorite = true;
        }

        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putStringSet(homeFavoritesKey(), new HashSet<>(favorites))
                .apply();

        renderRoom();
        toast(nowFavorite ? "Added to Favorite switches." : "Removed from Favorite switches.");
    }

    /**
     * Menu actions are matched by title text, so the titles added here and the ones compared below
     * must stay identical.
     */
    private void showSwitchRenameMenu(View anchor, JSONObject device) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("Rename switch");
        menu.getMenu().add("Remove switch from Home");
        menu.setOnMenuItemClickListener(item -> {
            String selected = item.getTitle().toString();
            if ("Rename switch".equals(selected)) {
                showRenameSwitchDialog(device);
            } else if ("Remove switch from Home".equals(selected)) {
                confirmRemoveSwitch(device);
            }
            return true;
        });
        menu.show();
    }

    private void confirmRemoveSwitch(JSONObject device) {
        // The removal key prefers device_code over id, the reverse of favoriteId.
        final String deviceId = device.optString("device_code", device.optString("id", "")).trim();
        final String deviceName = device.optString("name", "Switch");
        boolean pairedOnMobile = device.optBoolean("paired", false);

        // Stale local demo/manual card: server pairing ascha nasel tar fakta screen var remove kara.
        if (!pairedOnMobile) {
            // Devices never paired on this phone are removed locally with no server call, even
            // without an id, because removal then matches the exact object.
            removeSwitchFromLocalRoom(deviceId, device);
            return;
        }

        // A paired device with no id cannot be deleted on the server, so nothing is removed.
        if (deviceId.isEmpty()) {
            toast("या switch चा Device ID मिळाला नाही.");
            return;
        }

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Remove " + deviceName + "?")
                .setMessage("हा switch या Home मधून unpair होईल. ESP32 device ची नोंद server वर सुरक्षित राहील आणि नंतर पुन्हा add करता येईल. Physical relay ची सध्याची state बदलणार नाही.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, which) -> {
                    txtSmartHomeLocalStatus.setText("REMOVING SWITCH…");
                    // Local removal waits for server success. On failure the card stays.
                    api.deleteDevice(deviceId, new SmartHomeApiClient.Result() {
                        @Override
                        public void success(JSONObject response) {
                            runOnUiThread(() -> {
                                removeSwitchFromLocalRoom(deviceId, device);
                                toast("Switch Home मधून remove झाला.");
                            });
                        }

                        @Override
                        public void error(String error) {
                            runOnUiThread(() -> {
                                txtSmartHomeLocalStatus.setText("REMOVE FAILED");
                                toast("Switch remove झाला नाही: " + error);
                            });
                        }
                    });
                })
                .show();
    }

    /**
     * Rebuilds the devices array without the removed entries, rather than deleting in place.
     */
    private void removeSwitchFromLocalRoom(String deviceId, JSONObject deviceToSkip) {
        JSONObject room = findRoomById(selectedRoomId);
        if (room == null) return;

        JSONArray current = room.optJSONArray("devices");
        if (current == null) return;

        JSONArray updated = new JSONArray();
        String normalizedId = deviceId == null ? "" : deviceId.trim();

        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null) continue;

            // With an id, every entry whose device_code, or else id, matches case-insensitively is
            // dropped, including duplicates. With an empty id, only the identical object passed in
            // is dropped. Null entries are discarded as well.
            String itemId = item.optString("device_code", item.optString("id", "")).trim();
            boolean sameById = !normalizedId.isEmpty() && normalizedId.equalsIgnoreCase(itemId);
            boolean sameManualCard = normalizedId.isEmpty() && item == deviceToSkip;

            if (!sameById && !sameManualCard) {
                updated.put(item);
            }
        }

        try {
            room.put("devices", updated);

            // Removes the favorite under both the removal id and the object's own id, because
            // favoriteId prefers id while removal prefers device_code. deviceToSkip must not be
            // null here.
            Set<String> favorites = getFavoriteIds();
            if (!normalizedId.isEmpty()) favorites.remove(normalizedId);
            favorites.remove(deviceToSkip.optString("id", ""));
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putStringSet(homeFavoritesKey(), new HashSet<>(favorites))
                    .apply();

            // The favorites write and the data save are separate apply calls.
            saveData();
            renderRoom();
            txtSmartHomeLocalStatus.setText("SWITCH REMOVED FROM HOME");
        } catch (Exception e) {
            toast("Switch local list मधून remove करता आला नाही.");
        }
    }

    /**
     * Renames locally only; the name is stored trimmed and no server call is made.
     */
    private void showRenameSwitchDialog(JSONObject device) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("e.g. Bedroom Fan");
        input.setText(device.optString("name", ""));
        input.setSelectAllOnFocus(true);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Rename switch")
                .setMessage("Choose a name for this switch.")
                .setView(input)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();

        // The Save listener is replaced after showing, because the default positive-button
        // handling always dismisses. This way an empty name keeps the dialog open and shows an
        // error.
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String newName = input.getText().toString().trim();
                if (newName.isEmpty()) {
                    input.setError("Switch name is required");
                    return;
                }
                try {
                    device.put("name", newName);
                    saveData();
                    dialog.dismiss();
                    renderRoom();
                    toast("Switch renamed.");
                } catch (Exception e) {
                    toast("Rename failed.");
                }
            });
        });
        dialog.show();
    }

    /**
     * A card-like message shown when there is no room or no device.
     */
    private void addEmptyState(LinearLayout parent, String message) {
        TextView empty = new TextView(this);
        empty.setText(message);
        empty.setTextSize(13);
        empty.setLineSpacing(dp(3), 1f);
        empty.setTextColor(Color.parseColor("#7A879D"));
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(18), dp(24), dp(18), dp(24));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(17));
        bg.setStroke(dp(1), Color.parseColor("#E3E9F4"));
        empty.setBackground(bg);

        parent.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Compact button with zeroed minimum heights, so the 29 dp heights in createDeviceCard take
     * effect. Text containing "DEMO" gets size 10 and other text 17, and callers may set the size
     * again afterwards.
     */
    private Button plainButton(String text, int textColor, int bgColor) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(text.contains("DEMO") ? 10 : 17);
        button.setAllCaps(false);
        button.setPadding(dp(3), 0, dp(3), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(bgColor));
        return button;
    }

    /**
     * Exact, case-sensitive id match. A null or empty id returns null without scanning.
     */
    private JSONObject findRoomById(String roomId) {
        JSONArray rooms = data == null ? null : data.optJSONArray("rooms");
        if (rooms == null || roomId == null || roomId.isEmpty()) return null;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && roomId.equals(room.optString("id"))) return room;
        }
        return null;
    }

    /**
     * Case-insensitive name match. The first room with that name wins.
     */
    private JSONObject findRoomByName(String roomName) {
        JSONArray rooms = data == null ? null : data.optJSONArray("rooms");
        if (rooms == null || roomName == null) return null;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && roomName.equalsIgnoreCase(room.optString("name", ""))) return room;
        }
        return null;
    }

    /**
     * Converts dp to pixels, rounding to the nearest: at density 2.75, 7 dp is 19.25, which
     * becomes 19 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A random UUID string, used as the id of the default room.
     */
    private String newId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The first six hex characters of a random UUID, upper-cased.
     */
    private String shortId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
    }

    /**
     * Exact category names match case-insensitively. Any category whose lower-cased form contains
     * "plug" gets its own glyph. Everything else, including null, gets the default.
     */
    private String iconForCategory(String category) {
        if ("Light".equalsIgnoreCase(category)) return "☼";
        if ("Fan".equalsIgnoreCase(category)) return "✣";
        if ("TV".equalsIgnoreCase(category)) return "▣";
        if (category != null && category.toLowerCase().contains("plug")) return "⌁";
        return "◈";
    }

    /**
     * Shows a short toast on this activity.
     */
    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

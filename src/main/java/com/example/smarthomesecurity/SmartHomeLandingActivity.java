/*
 * Shows the smart home landing screen: a grid of room cards, a grid of favourite switches with
 * live relay toggles, and dialogs to add, rename and delete rooms. Room and device data live in
 * one JSON object stored in SharedPreferences under a key scoped to the active home. loadData
 * reads that object, saveData writes it back, and renderSmartRooms and renderFavorites rebuild the
 * views from it. On each resume the screen reloads from storage and rebuilds the object from the
 * cloud's rooms and devices. It also starts a repeating main-thread poll that copies reported
 * relay state and availability into the local devices. The cloudRefreshInProgress and
 * relayStateSyncInFlight flags keep the poll and the refresh from overlapping, and pausing or
 * destroying the activity stops the poll.
 */
package com.example.smarthomesecurity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Smart Home landing page with room cards and favourite switches. */
public class SmartHomeLandingActivity extends AppCompatActivity {

    /**
     * Name of the SharedPreferences file that holds room data, favourite sets and the migration
     * flags for every home.
     */
    private static final String PREFS = "AavaazSmartHomeLocal";
    /**
     * Base key for the stored room JSON; homeDataKey appends the active home id when there is one.
     */
    private static final String DATA_KEY = "room_device_data_v1";
    /**
     * Base key for the saved favourite id set; homeFavoritesKey scopes it to the active home.
     */
    private static final String FAVORITES_KEY = "favorite_switch_ids_v1";
    /**
     * Icon choices for the add-room dialog, laid out five per row; the first entry is the
     * preselected default.
     */
    private static final String[] ROOM_ICONS = {
            "🛋️", "🛏️", "🍳", "🚿", "🌿", "💼", "🎮", "🧸", "📦", "✨"
    };
    /**
     * Accessibility labels for ROOM_ICONS, matched by index, so both arrays must keep the same
     * length and order or the dialog loop reads past the end.
     */
    private static final String[] ROOM_ICON_LABELS = {
            "Living room", "Bedroom", "Kitchen", "Bathroom", "Outdoor",
            "Office", "Entertainment", "Kids room", "Storage", "Other"
    };

    /**
     * Cloud client; besides the room, device and relay calls it supplies the home id and session
     * state that decide which storage keys are used.
     */
    private SmartHomeApiClient api;
    /**
     * Root of the local model: an object whose rooms array holds room objects, each with id, name,
     * icon and a devices array. Every render and save reads this field, and refreshCloudData
     * replaces it with a new object.
     */
    private JSONObject data;
    private LinearLayout smartLivingRoomList;
    private TextView txtRoomCount;
    private TextView txtFavoriteCount;
    private LinearLayout favoriteSwitchList;
    /**
     * Set for the whole cloud refresh, including any migration room creation, and cleared when its
     * device fetch ends or the rooms call fails; polls defer while it is set.
     */
    private boolean cloudRefreshInProgress = false;
    /**
     * Limits the push of local-only rooms to the cloud to one attempt per activity instance, even
     * when the per-home flag was not stored.
     */
    private boolean localRoomMigrationAttempted = false;
    /**
     * True only between onResume and onPause or onDestroy; every queued poll checks it before
     * doing any work.
     */
    private boolean relayStateSyncActive = false;
    /**
     * Stops a second devices request from starting while an earlier poll is still waiting for its
     * answer.
     */
    private boolean relayStateSyncInFlight = false;
    /**
     * Delay between the answer to one poll and the start of the next, so polls never overlap and
     * the real period is this plus the request time.
     */
    private static final long RELAY_STATE_SYNC_INTERVAL_MS = 2_500L;
    /**
     * How long a sent relay command may stay pending without a matching reported state before its
     * pending marker is dropped anyway.
     */
    private static final long RELAY_CONFIRM_TIMEOUT_MS = 30_000L;
    /**
     * Bound to the main looper so polls run on the UI thread and can touch views and data
     * directly. Every removeCallbacksAndMessages(null) on it clears all queued polls at once.
     */
    private final Handler relayStateHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the api before loadData because the storage keys depend on its home id, then wires
     * the header buttons and scene tiles and draws rooms and favourites from stored data before
     * any cloud call.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_landing);
        styleSystemBars();
        api = new SmartHomeApiClient(this);

        smartLivingRoomList = findViewById(R.id.smartLivingRoomList);
        txtRoomCount = findViewById(R.id.txtRoomCount);
        txtFavoriteCount = findViewById(R.id.txtFavoriteCount);
        favoriteSwitchList = findViewById(R.id.favoriteSwitchList);

        // CLEAR_TOP together with finish drops this screen from the back stack when returning to
        // the module chooser.
        findViewById(R.id.btnSwitchModule).setOnClickListener(v -> {
            Intent intent = new Intent(this, ModuleSelectionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        findViewById(R.id.btnSmartNotifications).setOnClickListener(v ->
                Toast.makeText(this, "Smart Home notifications will appear here after cloud integration.",
                        Toast.LENGTH_LONG).show());
        findViewById(R.id.btnSmartHomeFamily).setOnClickListener(v -> startActivity(new Intent(this, SmartHomeFamilyActivity.class)));
        // Passing null opens the room manager without a specific room; openRoomManager sends users
        // without a session to the family screen instead.
        findViewById(R.id.btnExploreRooms).setOnClickListener(v -> openRoomManager(null));
        findViewById(R.id.btnLandingAddRoom).setOnClickListener(v -> showAddRoomDialog());

        bindPreviewAction(R.id.sceneGoodMorning, "Good Morning scene");
        bindPreviewAction(R.id.sceneMovie, "Movie Night scene");
        bindPreviewAction(R.id.sceneAway, "Away scene");
        bindPreviewAction(R.id.sceneGoodNight, "Good Night scene");

        // Both renders read data, so loading must come first.
        loadData();
        renderSmartRooms();
        renderFavorites();
    }

    /**
     * The null check skips all work if onCreate did not bind the room list. Reloading storage
     * picks up changes made on other screens before drawing, then the cloud refresh starts. The
     * first poll waits 900 ms; if the refresh is still running then, that poll only reschedules
     * itself.
     */
    @Override protected void onResume() {
        super.onResume();
        if (smartLivingRoomList != null) {
            loadData();
            renderSmartRooms();
            renderFavorites();
            refreshCloudData();
            relayStateSyncActive = true;
            relayStateHandler.postDelayed(this::refreshRelayStates, 900L);
        }
    }

    /**
     * The active flag is cleared before callbacks are removed, so a devices answer that arrives
     * after pausing neither redraws nor queues another poll.
     */
    @Override protected void onPause() {
        relayStateSyncActive = false;
        relayStateHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Same shutdown as onPause, so a poll response landing during teardown stops the loop.
     */
    @Override protected void onDestroy() {
        relayStateSyncActive = false;
        relayStateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Clears every queued callback first so at most one poll is ever waiting, however many paths
     * ask for a reschedule. Returns without queuing once the screen is paused, finishing or
     * destroyed, which is how the poll loop ends.
     */
    private void scheduleRelayStateSync() {
        if (!relayStateSyncActive || isFinishing() || isDestroyed()) return;
        relayStateHandler.removeCallbacksAndMessages(null);
        relayStateHandler.postDelayed(this::refreshRelayStates, RELAY_STATE_SYNC_INTERVAL_MS);
    }

    /**
     * One poll: fetches all devices for the home, copies relay state and availability onto
     * matching local devices, and adds devices a local room lacks. Without a session, or while a
     * poll or cloud refresh is running, it only reschedules. The next poll is queued from the
     * response callbacks, so the loop keeps going only while answers keep coming back.
     */
    private void refreshRelayStates() {
        if (!relayStateSyncActive || isFinishing() || isDestroyed()) return;
        if (api == null || !api.hasSession()) { scheduleRelayStateSync(); return; }
        if (relayStateSyncInFlight || cloudRefreshInProgress) { scheduleRelayStateSync(); return; }
        // Set before the request and cleared first in both callbacks, so a failed request never
        // blocks later polls.
        relayStateSyncInFlight = true;
        api.devices(null, new SmartHomeApiClient.Result() {
            @Override public void success(JSONObject json) {
                runOnUiThread(() -> {
                    relayStateSyncInFlight = false;
                    // The in-flight flag is cleared before this check, so a response arriving
                    // after pause still leaves the next resume free to poll.
                    if (!relayStateSyncActive || isFinishing() || isDestroyed()) return;
                    // A poll sent before a resume can land while the cloud refresh rebuilds rooms.
                    if (cloudRefreshInProgress) { scheduleRelayStateSync(); return; }
                    // A merge needs both a devices array and a local rooms array; without either,
                    // nothing changes and the loop only reschedules.
                    JSONArray devices = json.optJSONArray("devices");
                    JSONArray rooms = data == null ? null : data.optJSONArray("rooms");
                    boolean localChanged = false;
                    long now = System.currentTimeMillis();
                    if (devices != null && rooms != null) {
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject remote = devices.optJSONObject(i);
                            if (remote == null) continue;
                            // The remote id falls back from device_id to device_code. Entries with
                            // no id, no room id, or a relay_state other than ON or OFF in any case
                            // are skipped, so an unknown state never flips a switch.
                            String deviceId = remote.optString("device_id", remote.optString("device_code", ""));
                            String roomId = remote.optString("room_id", "");
                            String relayState = remote.optString("relay_state", "");
                            if (deviceId.isEmpty() || roomId.isEmpty()
                                    || !("ON".equalsIgnoreCase(relayState) || "OFF".equalsIgnoreCase(relayState))) continue;
                            boolean actualRelayOn = "ON".equalsIgnoreCase(relayState);
                            // A missing availability value counts as offline.
                            String availability = remote.optString("availability", "offline");
                            // Match by room id first, then by device id.
                            JSONObject localRoom = null;
                            for (int r = 0; r < rooms.length(); r++) {
                                JSONObject candidate = rooms.optJSONObject(r);
                                if (candidate != null && roomId.equals(candidate.optString("id", ""))) {
                                    localRoom = candidate; break;
                                }
                            }
                            // A device whose room is not in local data is skipped; polls never
                            // create rooms.
                            if (localRoom == null) continue;
                            JSONArray localDevices = localRoom.optJSONArray("devices");
                            // A room without a devices array gets an empty one attached so a new
                            // device can be added to it.
                            if (localDevices == null) {
                                localDevices = new JSONArray();
                                try { localRoom.put("devices", localDevices); } catch (Exception ignored) { }
                            }
                            JSONObject localDevice = null;
                            for (int k = 0; k < localDevices.length(); k++) {
                                JSONObject d = localDevices.optJSONObject(k);
                                // Local devices match case-insensitively on device_code, falling
                                // back to their id when no device_code is stored. For example, a
                                // remote id abc-1 matches a local device_code ABC-1.
                                if (d != null && deviceId.equalsIgnoreCase(
                                        d.optString("device_code", d.optString("id", "")))) {
                                    localDevice = d; break;
                                }
                            }
                            // A device the cloud places in this room but that is missing locally
                            // is built with the same defaults refreshCloudData uses: category
                            // Other, one relay, and paired when app_paired is 1.
                            if (localDevice == null) {
                                localDevice = new JSONObject();
                                putQuietly(localDevice, "id", deviceId);
                                putQuietly(localDevice, "device_code", deviceId);
                                putQuietly(localDevice, "name", remote.optString("device_name", remote.optString("name", "AAVAAZ Switch")));
                                putQuietly(localDevice, "category", "Other");
                                putQuietly(localDevice, "paired", remote.optInt("app_paired", 0) == 1);
                                putQuietly(localDevice, "relay_count", 1);
                                localDevices.put(localDevice);
                                localChanged = true;
                            }
                            // Each field is written only when it differs, so localChanged stays
                            // false when nothing moved and the views are not rebuilt on every
                            // poll.
                            boolean currentUiOn = localDevice.optBoolean("is_on", false);
                            if (currentUiOn != actualRelayOn) {
                                putQuietly(localDevice, "is_on", actualRelayOn);
                                localChanged = true;
                            }
                            String currentAvailability = localDevice.optString("availability", "");
                            if (!availability.equalsIgnoreCase(currentAvailability)) {
                                putQuietly(localDevice, "availability", availability);
                                localChanged = true;
                            }
                            // A pending command is cleared once the reported relay state matches
                            // its target, or after the confirmation timeout.
                            if (localDevice.optBoolean("_relay_pending", false)) {
                                // The defaults make a marker without a target count as confirmed,
                                // and one without a timestamp never time out on this pass. For
                                // example, with target ON sent at time t, a report of OFF at
                                // t+10000 keeps the marker, while a report of OFF at t+30000
                                // reaches the 30000 ms limit and clears it, leaving the switch at
                                // OFF.
                                boolean target = localDevice.optBoolean("_relay_target", actualRelayOn);
                                long pendingSince = localDevice.optLong("_relay_pending_since", now);
                                boolean confirmed = actualRelayOn == target;
                                boolean timedOut = now - pendingSince >= RELAY_CONFIRM_TIMEOUT_MS;
                                if (confirmed || timedOut) {
                                    localDevice.remove("_relay_pending");
                                    localDevice.remove("_relay_target");
                                    localDevice.remove("_relay_pending_since");
                                    localChanged = true;
                                }
                            }
                        }
                    }
                    // Saving and redrawing happen once per poll after all devices are merged. The
                    // redraw also rebinds the favourite switches, which re-enables a switch whose
                    // pending marker was just cleared.
                    if (localChanged) {
                        saveData();
                        renderSmartRooms();
                        renderFavorites();
                    }
                    // Queued even when nothing changed; this call is what keeps the poll loop
                    // running.
                    scheduleRelayStateSync();
                });
            }
            // Poll errors are not shown to the user; they only keep the loop going at the normal
            // delay.
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    relayStateSyncInFlight = false;
                    if (relayStateSyncActive && !isFinishing() && !isDestroyed()) scheduleRelayStateSync();
                });
            }
        });
    }

    /**
     * Wraps JSONObject.put, which declares JSONException, so the merge code can set fields inline;
     * a failed put leaves the field as it was.
     */
    private void putQuietly(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception ignored) { }
    }

    /**
     * Paints both system bars in the screen's background colour and asks for dark bar icons so
     * they stay readable. Navigation bar contrast enforcement exists only from Android Q, which is
     * why that call is version-checked.
     */
    private void styleSystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(Color.rgb(247, 249, 253));
        window.setNavigationBarColor(Color.rgb(247, 249, 253));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
    }

    /**
     * For example, home id h1 gives room_device_data_v1__h1, while no api or an empty home id uses
     * the unscoped base key.
     */
    private String homeDataKey() {
        String scope = api == null ? "" : api.homeId();
        return scope.isEmpty() ? DATA_KEY : DATA_KEY + "__" + scope;
    }

    /**
     * Uses the same scoping as homeDataKey. On the first lookup of a scoped key that has no set
     * yet, the unscoped favourites are copied into it. The global migrated flag is stored even
     * when no unscoped set existed, so only the first home looked up this way inherits those
     * favourites.
     */
    private String homeFavoritesKey() {
        String scope = api == null ? "" : api.homeId();
        if (scope.isEmpty()) return FAVORITES_KEY;
        String key = FAVORITES_KEY + "__" + scope;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getStringSet(key, null) == null && !prefs.getBoolean("legacy_favorites_migrated_to_home_v1", false)) {
            Set<String> legacy = prefs.getStringSet(FAVORITES_KEY, null);
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean("legacy_favorites_migrated_to_home_v1", true);
            if (legacy != null) editor.putStringSet(key, new HashSet<>(legacy));
            editor.apply();
        }
        return key;
    }

    /**
     * Per-home flag recording that local-only rooms were pushed to the cloud, so that push runs at
     * most once per home.
     */
    private String homeCloudMigrationKey() {
        String scope = api == null ? "" : api.homeId();
        return scope.isEmpty() ? "cloud_rooms_migrated_v1" : "cloud_rooms_migrated_v1__" + scope;
    }

    /**
     * Reads the scoped room JSON into data. When the scoped key is empty and a session exists, the
     * unscoped data is copied across once, guarded by a global flag like the favourites copy.
     * Missing or unparseable data falls through to a fresh model holding one Living Room, which is
     * saved at once so the next load finds it.
     */
    private void loadData() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String key = homeDataKey();
        String raw = prefs.getString(key, null);
        if (raw == null && api != null && api.hasSession() && !prefs.getBoolean("legacy_room_data_migrated_to_home_v1", false)) {
            raw = prefs.getString(DATA_KEY, null);
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean("legacy_room_data_migrated_to_home_v1", true);
            if (raw != null) editor.putString(key, raw);
            editor.apply();
        }
        if (raw != null) {
            try {
                data = new JSONObject(raw);
                // Guarantees later code a rooms array even when the stored JSON has none.
                if (data.optJSONArray("rooms") == null) data.put("rooms", new JSONArray());
                return;
            } catch (Exception ignored) { }
        }
        // Reached both when nothing is stored and when parsing failed; in the second case the
        // unreadable stored value is overwritten by the default room.
        data = new JSONObject();
        JSONArray rooms = new JSONArray();
        try {
            JSONObject room = new JSONObject();
            room.put("id", newId()); room.put("name", "Living Room");
            room.put("icon", "🛋️"); room.put("devices", new JSONArray());
            rooms.put(room); data.put("rooms", rooms); saveData();
        } catch (Exception ignored) { }
    }

    /**
     * Serialises the whole model on each call. apply updates the in-memory preferences at once and
     * writes to disk in the background, so a later read in this process sees the new value.
     */
    private void saveData() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(homeDataKey(), data.toString()).apply();
    }

    /**
     * Rebuilds the room grid from scratch, two equally weighted cards per horizontal row. A rooms
     * entry that is not an object, and the missing right half of an odd count, get an empty View
     * so the other card keeps half width. For example, 3 rooms make two rows, the second holding
     * room 3 and a blank.
     */
    private void renderSmartRooms() {
        smartLivingRoomList.removeAllViews();
        JSONArray rooms = data == null ? null : data.optJSONArray("rooms");
        int count = rooms == null ? 0 : rooms.length();
        // The count is zero-padded to two digits, so 3 rooms show as 03 ROOMS.
        txtRoomCount.setText(String.format(Locale.getDefault(), "%02d ROOMS", count));

        // An empty rooms array, or no array at all, shows a framed hint instead of the grid.
        if (count == 0) {
            TextView empty = new TextView(this);
            empty.setText("No rooms yet. Tap + Add Room to create your first space.");
            empty.setTextColor(Color.parseColor("#7D899F"));
            empty.setTextSize(13);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(18), dp(26), dp(18), dp(26));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE); bg.setCornerRadius(dp(18));
            bg.setStroke(dp(1), Color.parseColor("#E3E9F4")); empty.setBackground(bg);
            smartLivingRoomList.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }

        for (int i = 0; i < rooms.length(); i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // Only rows after the first get a top gap.
            if (i > 0) rowParams.topMargin = dp(9);
            smartLivingRoomList.addView(row, rowParams);

            JSONObject left = rooms.optJSONObject(i);
            if (left != null) row.addView(createRoomCard(left), roomColumnParams(true));
            else row.addView(new View(this), roomColumnParams(true));

            JSONObject right = i + 1 < rooms.length() ? rooms.optJSONObject(i + 1) : null;
            if (right != null) row.addView(createRoomCard(right), roomColumnParams(false));
            else row.addView(new View(this), roomColumnParams(false));
        }
    }

    /**
     * Returns a new mutable copy because the set returned by SharedPreferences must not be
     * modified in place.
     */
    private Set<String> getFavoriteIds() {
        Set<String> saved = getSharedPreferences(PREFS, MODE_PRIVATE).getStringSet(homeFavoritesKey(), null);
        return saved == null ? new HashSet<>() : new HashSet<>(saved);
    }

    /**
     * A device's favourite key is its trimmed id, falling back to its trimmed device_code; an
     * empty result means the device cannot be a favourite. Devices built from cloud data carry
     * their device code as id, so that code is their key.
     */
    private String favoriteId(JSONObject device) {
        if (device == null) return "";
        String local = device.optString("id", "").trim();
        if (!local.isEmpty()) return local;
        return device.optString("device_code", "").trim();
    }

    /**
     * Stores a copy so later edits to the caller's set do not touch the saved one.
     */
    private void saveFavoriteIds(Set<String> favoriteIds) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putStringSet(homeFavoritesKey(), new HashSet<>(favoriteIds))
                .apply();
    }

    /**
     * Pairs a favourite device with the name of the room it was found in, for the card's subtitle
     * line.
     */
    private static class FavoriteEntry {
        final JSONObject device;
        final String roomName;
        FavoriteEntry(JSONObject device, String roomName) {
            this.device = device;
            this.roomName = roomName;
        }
    }

    /**
     * Walks every room's devices in stored order and keeps those whose favourite key is in the
     * saved set, then lays them out two per row like the room grid. Saved ids with no matching
     * device are simply not drawn and stay in the set.
     */
    private void renderFavorites() {
        if (favoriteSwitchList == null) return;
        favoriteSwitchList.removeAllViews();
        Set<String> favoriteIds = getFavoriteIds();
        List<FavoriteEntry> favorites = new ArrayList<>();
        JSONArray rooms = data == null ? null : data.optJSONArray("rooms");
        if (rooms != null) {
            for (int r = 0; r < rooms.length(); r++) {
                JSONObject room = rooms.optJSONObject(r);
                if (room == null) continue;
                JSONArray devices = room.optJSONArray("devices");
                if (devices == null) continue;
                for (int d = 0; d < devices.length(); d++) {
                    JSONObject device = devices.optJSONObject(d);
                    String id = favoriteId(device);
                    if (device != null && !id.isEmpty() && favoriteIds.contains(id)) {
                        favorites.add(new FavoriteEntry(device, room.optString("name", "Room")));
                    }
                }
            }
        }

        // Zero-padded like the room count, so 2 favourites show as 02 SAVED.
        if (txtFavoriteCount != null) {
            txtFavoriteCount.setText(String.format(Locale.getDefault(), "%02d SAVED", favorites.size()));
        }
        if (favorites.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No favourite switches yet. Open a room and tap ☆ beside any switch to add it here.");
            empty.setTextColor(Color.parseColor("#7D899F"));
            empty.setTextSize(12);
            empty.setLineSpacing(dp(3), 1f);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(18), dp(20), dp(18), dp(20));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(dp(18));
            bg.setStroke(dp(1), Color.parseColor("#E3E9F4"));
            empty.setBackground(bg);
            favoriteSwitchList.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }

        // Every entry here is non-null, so only the right slot of an odd final row needs a blank
        // View.
        for (int i = 0; i < favorites.size(); i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            if (i > 0) rowParams.topMargin = dp(9);
            favoriteSwitchList.addView(row, rowParams);
            row.addView(createFavoriteCard(favorites.get(i)), roomColumnParams(true));
            if (i + 1 < favorites.size()) row.addView(createFavoriteCard(favorites.get(i + 1)), roomColumnParams(false));
            else row.addView(new View(this), roomColumnParams(false));
        }
    }

    /**
     * Builds one favourite card with a category icon, an unpin star, the name, a room and category
     * line, and a state label beside a switch. Card colours follow the stored is_on, and
     * bindFavoriteRelayControl then sets the label and the switch behaviour from paired, pending
     * and availability.
     */
    private MaterialCardView createFavoriteCard(FavoriteEntry entry) {
        JSONObject device = entry.device;
        String name = device.optString("name", "Switch");
        String category = device.optString("category", "Other");
        boolean isOn = device.optBoolean("is_on", false);
        MaterialCardView card = new MaterialCardView(this);
        card.setRadius(dp(19)); card.setCardElevation(dp(1));
        card.setCardBackgroundColor(Color.WHITE);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(Color.parseColor(isOn ? "#C4EBDD" : "#E5EAF3"));
        card.setMinimumHeight(dp(138));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(11));
        card.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView icon = new TextView(this);
        icon.setText(iconForCategory(category));
        icon.setTextSize(20);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(Color.parseColor(isOn ? "#08785E" : "#536BD0"));
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(Color.parseColor(isOn ? "#E1F7EF" : "#EEF2FF"));
        iconBg.setCornerRadius(dp(13));
        icon.setBackground(iconBg);
        top.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
        View spacer = new View(this);
        top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        Button unpin = new Button(this);
        unpin.setText("★");
        unpin.setTextSize(16);
        unpin.setAllCaps(false);
        unpin.setMinWidth(0);
        unpin.setMinimumWidth(0);
        unpin.setMinHeight(0);
        unpin.setMinimumHeight(0);
        unpin.setPadding(0, 0, 0, 0);
        unpin.setTextColor(Color.parseColor("#D49A24"));
        unpin.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFF6E5")));
        unpin.setContentDescription("Remove " + name + " from favorites");
        top.addView(unpin, new LinearLayout.LayoutParams(dp(34), dp(34)));
        // Unpinning edits only the saved id set and redraws the favourites grid; the device and
        // its room are untouched.
        unpin.setOnClickListener(v -> {
            Set<String> favorites = getFavoriteIds();
            favorites.remove(favoriteId(device));
            saveFavoriteIds(favorites);
            renderFavorites();
            Toast.makeText(this, name + " removed from favorites.", Toast.LENGTH_SHORT).show();
        });

        TextView title = new TextView(this);
        title.setText(name); title.setTextSize(13);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#17213D"));
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = dp(9); body.addView(title, titleParams);

        TextView room = new TextView(this);
        room.setText(entry.roomName + " · " + category);
        room.setTextSize(10); room.setTextColor(Color.parseColor("#8995AA"));
        LinearLayout.LayoutParams roomParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        roomParams.topMargin = dp(2); body.addView(room, roomParams);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bottomParams.topMargin = dp(7); body.addView(bottom, bottomParams);
        TextView state = new TextView(this);
        // Placeholder text; bindFavoriteRelayControl overwrites it before the card is shown.
        state.setText(isOn ? "ON" : "OFF");
        state.setTextSize(10); state.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        state.setTextColor(Color.parseColor(isOn ? "#16866A" : "#7A8499"));
        bottom.addView(state, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        MaterialSwitch control = new MaterialSwitch(this);
        control.setShowText(false);
        control.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        control.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#BFC9D9")));
        bottom.addView(control, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bindFavoriteRelayControl(device, control, state, card, icon, iconBg);
        return card;
    }

    /**
     * Shows the stored is_on and enables the switch only for a paired, online device with no
     * pending command. The label shows one state, in order of precedence: not paired, waiting for
     * the device, last state while offline, then live ON or OFF. Also called again after a failed
     * command to restore the card.
     */
    private void bindFavoriteRelayControl(JSONObject device, MaterialSwitch control, TextView state,
                                          MaterialCardView card, TextView icon, GradientDrawable iconBg) {
        // The listener is cleared before setChecked so restoring the stored state here cannot send
        // a relay command.
        control.setOnCheckedChangeListener(null);
        boolean isOn = device.optBoolean("is_on", false);
        control.setChecked(isOn);
        // Trimmed and upper-cased before the pattern check below, and the same value is sent as
        // the relay target.
        String deviceCode = device.optString("device_code", "").trim().toUpperCase(Locale.ROOT);
        // Paired needs the stored flag, a device code matching the pattern, and an api; a code of
        // the wrong shape keeps the switch disabled as NOT PAIRED.
        boolean paired = device.optBoolean("paired", false)
                && deviceCode.matches("AAV-SH-[A-F0-9]{12}")
                && api != null;
        boolean pending = device.optBoolean("_relay_pending", false);
        // Only the word online, in any case, enables the switch; a missing value counts as
        // offline.
        boolean online = "online".equalsIgnoreCase(device.optString("availability", "offline"));
        control.setEnabled(paired && online && !pending);

        if (!paired) {
            state.setText("NOT PAIRED");
            state.setTextColor(Color.parseColor("#9AA4B7"));
        } else if (pending) {
            state.setText("WAITING FOR DEVICE");
            state.setTextColor(Color.parseColor("#B7791F"));
        } else if (!online) {
            // Preserve the last known relay state while clearly showing that live status is offline.
            state.setText(isOn ? "LAST ON · OFFLINE" : "LAST OFF · OFFLINE");
            state.setTextColor(Color.parseColor("#B45309"));
        } else {
            state.setText(isOn ? "ON" : "OFF");
            state.setTextColor(Color.parseColor(isOn ? "#16866A" : "#7A8499"));
        }
        // No listener is attached in any disabled state, so a rebind cannot leave a live listener
        // on an ineligible switch.
        if (!paired || !online || pending) return;

        // A toggle does not change the switch: it snaps back to the stored state and locks, and
        // only a polled report moves it. For example, turning an OFF switch on leaves it showing
        // OFF and waiting until a poll reports ON.
        control.setOnCheckedChangeListener((buttonView, checked) -> {
            // Read at click time, so this is the last stored state rather than the value when the
            // card was built.
            boolean previous = device.optBoolean("is_on", false);
            control.setEnabled(false);
            control.setOnCheckedChangeListener(null);
            control.setChecked(previous);
            state.setText("WAITING FOR DEVICE");
            state.setTextColor(Color.parseColor("#B7791F"));

            // Sends the new state for relay 1 of this device.
            api.relay(deviceCode, 1, checked, new SmartHomeApiClient.Result() {
                @Override public void success(JSONObject response) {
                    // Success only means the command was accepted. The device gets a pending
                    // marker with its target and send time, which keeps the switch disabled until
                    // a poll confirms the target or 30 s pass.
                    runOnUiThread(() -> {
                        try {
                            device.put("_relay_pending", true);
                            device.put("_relay_target", checked);
                            device.put("_relay_pending_since", System.currentTimeMillis());
                            saveData();
                        } catch (Exception ignored) { }
                        renderFavorites();
                        // Drops the queued poll and polls again in 300 ms so confirmation arrives
                        // sooner; the regular interval resumes from that poll's answer.
                        relayStateHandler.removeCallbacksAndMessages(null);
                        relayStateHandler.postDelayed(SmartHomeLandingActivity.this::refreshRelayStates, 300L);
                        Toast.makeText(SmartHomeLandingActivity.this,
                                checked ? "ON command sent. Waiting for actual relay state…"
                                        : "OFF command sent. Waiting for actual relay state…",
                                Toast.LENGTH_SHORT).show();
                    });
                }
                // On failure nothing was stored, so rebinding from the device restores the switch
                // and its listener, and the label is then forced to the previous ON or OFF.
                @Override public void error(String message) {
                    runOnUiThread(() -> {
                        control.setEnabled(true);
                        bindFavoriteRelayControl(device, control, state, card, icon, iconBg);
                        state.setText(previous ? "ON" : "OFF");
                        state.setTextColor(Color.parseColor(previous ? "#16866A" : "#7A8499"));
                        Toast.makeText(SmartHomeLandingActivity.this,
                                "Relay command failed: " + message, Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
    }

    /**
     * Exact category names match case-insensitively; any category containing plug gets the plug
     * glyph, and anything else, including null, the default.
     */
    private String iconForCategory(String category) {
        if ("Light".equalsIgnoreCase(category)) return "☼";
        if ("Fan".equalsIgnoreCase(category)) return "✣";
        if ("TV".equalsIgnoreCase(category)) return "▣";
        if (category != null && category.toLowerCase(Locale.ROOT).contains("plug")) return "⌁";
        return "◈";
    }

    /**
     * Equal weights split a row in half, and the 5 dp margins on the inner sides form a 10 dp
     * gutter between the two columns.
     */
    private LinearLayout.LayoutParams roomColumnParams(boolean first) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        if (first) params.rightMargin = dp(5);
        else params.leftMargin = dp(5);
        return params;
    }

    /**
     * Builds one room card; the switch count comes from the local devices array, so it reflects
     * the last sync. A blank stored icon falls back to iconForRoom. Clicks on the body and its
     * texts open the room manager, while the menu button opens rename and delete.
     */
    private MaterialCardView createRoomCard(JSONObject room) {
        String roomId = room.optString("id", "");
        String roomName = room.optString("name", "Room");
        JSONArray devices = room.optJSONArray("devices");
        int count = devices == null ? 0 : devices.length();

        MaterialCardView card = new MaterialCardView(this);
        card.setRadius(dp(21)); card.setCardElevation(dp(1));
        card.setCardBackgroundColor(Color.WHITE); card.setStrokeWidth(dp(1));
        card.setStrokeColor(Color.parseColor("#E4EAF5"));
        card.setMinimumHeight(dp(160));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView icon = new TextView(this);
        String storedIcon = room.optString("icon", "").trim();
        icon.setText(storedIcon.isEmpty() ? iconForRoom(roomName) : storedIcon);
        icon.setTextSize(21); icon.setGravity(Gravity.CENTER);
        icon.setTextColor(Color.parseColor("#5069D2"));
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(Color.parseColor("#EEF2FF")); iconBg.setCornerRadius(dp(14));
        icon.setBackground(iconBg);
        top.addView(icon, new LinearLayout.LayoutParams(dp(43), dp(43)));
        View spacer = new View(this);
        top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        Button menu = new Button(this);
        menu.setText("⋮");
        menu.setTextSize(17);
        menu.setAllCaps(false);
        menu.setPadding(0, 0, 0, 0);
        menu.setMinWidth(0);
        menu.setMinimumWidth(0);
        menu.setMinHeight(0);
        menu.setMinimumHeight(0);
        menu.setTextColor(Color.parseColor("#61708A"));
        menu.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F2F5FA")));
        top.addView(menu, new LinearLayout.LayoutParams(dp(29), dp(34)));
        menu.setOnClickListener(v -> showRoomMenu(menu, room));

        TextView title = new TextView(this);
        title.setText(roomName); title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#17213D"));
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = dp(11); body.addView(title, titleParams);
        TextView subtitle = new TextView(this);
        // A count of 1 uses the singular; 0 and anything above 1 use the plural.
        subtitle.setText(count + (count == 1 ? " switch" : " switches"));
        subtitle.setTextSize(11); subtitle.setTextColor(Color.parseColor("#828FA5"));
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subParams.topMargin = dp(3); body.addView(subtitle, subParams);
        TextView open = new TextView(this);
        open.setText("OPEN ROOM  ↗");
        open.setTextSize(9); open.setLetterSpacing(0.07f);
        open.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        open.setTextColor(Color.parseColor("#536BD0"));
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        openParams.topMargin = dp(12); body.addView(open, openParams);

        // One listener is shared by the body and each child view, so a tap anywhere on those opens
        // the room.
        View.OnClickListener openRoom = v -> openRoomManager(room);
        body.setOnClickListener(openRoom); icon.setOnClickListener(openRoom);
        title.setOnClickListener(openRoom); subtitle.setOnClickListener(openRoom);
        open.setOnClickListener(openRoom);
        return card;
    }

    /**
     * Builds the add-room dialog with a name field and a grid of icon tiles. The chosen icon is
     * held in a one-element array because the click lambdas can only capture effectively final
     * variables.
     */
    private void showAddRoomDialog() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(4), dp(3), dp(4), dp(2));

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("e.g. Living Room, Bedroom, Balcony");
        input.setTextSize(15);
        content.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView iconLabel = new TextView(this);
        iconLabel.setText("Choose a room icon");
        iconLabel.setTextColor(Color.parseColor("#263653"));
        iconLabel.setTextSize(13);
        iconLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams iconLabelParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        iconLabelParams.topMargin = dp(13);
        iconLabelParams.bottomMargin = dp(7);
        content.addView(iconLabel, iconLabelParams);

        final String[] selectedIcon = {ROOM_ICONS[0]};
        final List<TextView> iconViews = new ArrayList<>();
        LinearLayout row = null;
        for (int i = 0; i < ROOM_ICONS.length; i++) {
            // A new row starts at every fifth icon, so ten icons make two rows of five.
            if (i % 5 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                if (i > 0) rowParams.topMargin = dp(5);
                content.addView(row, rowParams);
            }
            final String icon = ROOM_ICONS[i];
            TextView option = new TextView(this);
            option.setText(icon);
            option.setTextSize(23);
            option.setGravity(Gravity.CENTER);
            option.setContentDescription(ROOM_ICON_LABELS[i]);
            option.setFocusable(true);
            option.setClickable(true);
            styleRoomIconTile(option, icon.equals(selectedIcon[0]));
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(0, dp(48), 1f);
            optionParams.leftMargin = dp(3);
            optionParams.rightMargin = dp(3);
            row.addView(option, optionParams);
            iconViews.add(option);
            // Restyles every tile by comparing its text with the chosen icon, so exactly one tile
            // appears selected.
            option.setOnClickListener(v -> {
                selectedIcon[0] = icon;
                for (TextView candidate : iconViews) {
                    String candidateIcon = candidate.getText().toString();
                    styleRoomIconTile(candidate, icon.equals(candidateIcon));
                }
            });
        }

        // The positive button gets a null listener here and its real one in the show listener, so
        // a failed check leaves the dialog open instead of closing it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Add room")
                .setMessage("Name the room and choose its card icon.")
                .setView(content)
                .setPositiveButton("Create room", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Checks in order: a non-empty name, no local room with the same name ignoring case, an
        // active session, then owner rights. Without a session the dialog closes and the family
        // screen opens; a non-owner gets a toast and the dialog stays open. The room is added
        // locally only after the server confirms it.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            if (name.isEmpty()) { input.setError("Room name is required"); return; }
            if (findRoomByName(name) != null) { input.setError("A room with this name already exists"); return; }
            if (!api.hasSession()) {
                dialog.dismiss();
                startActivity(new Intent(this, SmartHomeFamilyActivity.class));
                Toast.makeText(this, "आधी Create Home किंवा Join Home करा.", Toast.LENGTH_LONG).show();
                return;
            }
            if (!api.isOwner()) {
                Toast.makeText(this, "नवीन Room तयार करण्यासाठी Home Owner ची परवानगी आवश्यक आहे.", Toast.LENGTH_LONG).show();
                return;
            }
            api.createRoom(name, new SmartHomeApiClient.Result() {
                @Override public void success(JSONObject json) {
                    runOnUiThread(() -> {
                        try {
                            JSONObject room = new JSONObject();
                            // The local room takes the server's room_id and room_name, falling
                            // back to the typed name, plus the icon chosen here, which is kept
                            // only on this phone.
                            room.put("id", json.optString("room_id")); room.put("name", json.optString("room_name", name));
                            room.put("icon", selectedIcon[0]); room.put("devices", new JSONArray());
                            JSONArray rooms = data.optJSONArray("rooms");
                            if (rooms == null) { rooms = new JSONArray(); data.put("rooms", rooms); }
                            // The dialog closes only after success; after a server error it stays
                            // open for another try.
                            rooms.put(room); saveData(); dialog.dismiss(); renderSmartRooms();
                            Toast.makeText(SmartHomeLandingActivity.this, "Room server वर तयार झाली.", Toast.LENGTH_SHORT).show();
                        } catch (Exception exception) {
                            Toast.makeText(SmartHomeLandingActivity.this, "Room तयार झाली; पण screen update करता आली नाही.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                @Override public void error(String message) {
                    runOnUiThread(() -> Toast.makeText(SmartHomeLandingActivity.this, "Room तयार झाली नाही: " + message, Toast.LENGTH_LONG).show());
                }
            });
        }));
        dialog.show();
    }

    /**
     * Selected tiles get a tinted fill, a 2 dp accent border and darker text; the others get a
     * white fill and a 1 dp grey border.
     */
    private void styleRoomIconTile(TextView option, boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(selected ? "#E9EEFF" : "#FFFFFF"));
        background.setCornerRadius(dp(13));
        background.setStroke(dp(selected ? 2 : 1), Color.parseColor(selected ? "#536BD0" : "#E2E8F2"));
        option.setBackground(background);
        option.setTextColor(Color.parseColor(selected ? "#344FB8" : "#5D6A85"));
    }

    /**
     * Dispatches on the item title, so the strings added and compared here must stay identical.
     */
    private void showRoomMenu(View anchor, JSONObject room) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add("Rename room");
        popup.getMenu().add("Delete room");
        popup.setOnMenuItemClickListener(item -> {
            String action = item.getTitle().toString();
            if ("Rename room".equals(action)) {
                showRenameRoomDialog(room);
            } else if ("Delete room".equals(action)) {
                showDeleteRoomDialog(room);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Duplicate names are checked ignoring case, but a match with the same id is allowed, so a
     * case-only rename of the same room passes. The local name changes only after the server
     * accepts the rename.
     */
    private void showRenameRoomDialog(JSONObject room) {
        EditText input = new EditText(this); input.setSingleLine(true);
        input.setText(room.optString("name", "")); input.setSelectAllOnFocus(true);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Rename room").setView(input)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String newName = input.getText().toString().trim();
            if (newName.isEmpty()) { input.setError("Room name is required"); return; }
            JSONObject duplicate = findRoomByName(newName);
            if (duplicate != null && !duplicate.optString("id").equals(room.optString("id"))) {
                input.setError("Another room already has this name"); return;
            }
            api.renameRoom(room.optString("id", ""), newName, new SmartHomeApiClient.Result() {
                @Override public void success(JSONObject json) {
                    runOnUiThread(() -> { try { room.put("name", newName); saveData(); dialog.dismiss(); renderSmartRooms();
                                Toast.makeText(SmartHomeLandingActivity.this, "Room server वर rename झाली.", Toast.LENGTH_SHORT).show(); }
                            catch (Exception exception) { Toast.makeText(SmartHomeLandingActivity.this, "Room update झाली; screen refresh करा.", Toast.LENGTH_LONG).show(); } });
                }
                @Override public void error(String message) {
                    runOnUiThread(() -> Toast.makeText(SmartHomeLandingActivity.this, "Room rename झाली नाही: " + message, Toast.LENGTH_LONG).show());
                }
            });
        }));
        dialog.show();
    }

    /**
     * Asks for confirmation, then deletes on the server. On success the rooms array is rebuilt
     * without every entry sharing this id, and favourites are redrawn because the room's devices
     * go with it, though their ids stay in the saved set.
     */
    private void showDeleteRoomDialog(JSONObject room) {
        new AlertDialog.Builder(this)
                .setTitle("Delete room?")
                .setMessage("Delete “" + room.optString("name", "Room") + "” and its locally saved switches from this phone?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> api.deleteRoom(room.optString("id", ""), new SmartHomeApiClient.Result() {
                    @Override public void success(JSONObject json) {
                        runOnUiThread(() -> { JSONArray rooms = data.optJSONArray("rooms"); JSONArray kept = new JSONArray();
                            if (rooms != null) for (int i = 0; i < rooms.length(); i++) { JSONObject candidate = rooms.optJSONObject(i); if (candidate != null && !candidate.optString("id").equals(room.optString("id"))) kept.put(candidate); }
                            try { data.put("rooms", kept); saveData(); renderSmartRooms(); renderFavorites();
                                Toast.makeText(SmartHomeLandingActivity.this, "Room server वरून delete झाली.", Toast.LENGTH_SHORT).show(); }
                            catch (Exception exception) { Toast.makeText(SmartHomeLandingActivity.this, "Room delete झाली; screen refresh करा.", Toast.LENGTH_LONG).show(); } });
                    }
                    @Override public void error(String message) {
                        runOnUiThread(() -> Toast.makeText(SmartHomeLandingActivity.this, "Room delete झाली नाही: " + message, Toast.LENGTH_LONG).show());
                    }
                }))
                .show();
    }

    /**
     * Case-insensitive; returns the first match in stored order, or null when data, rooms or the
     * name is missing.
     */
    private JSONObject findRoomByName(String name) {
        JSONArray rooms = data == null ? null : data.optJSONArray("rooms");
        if (rooms == null || name == null) return null;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && name.equalsIgnoreCase(room.optString("name", ""))) return room;
        }
        return null;
    }

    /**
     * Room extras are added only for a specific room; a null room opens the manager without them.
     */
    private void openRoomManager(JSONObject room) {
        if (!api.hasSession()) {
            startActivity(new Intent(this, SmartHomeFamilyActivity.class));
            Toast.makeText(this, "Device वापरण्यापूर्वी Home pair करा.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SmartHomeManageActivity.class);
        if (room != null) {
            intent.putExtra("ROOM_ID", room.optString("id", "")); intent.putExtra("ROOM_NAME", room.optString("name", "Room"));
        }
        startActivity(intent);
    }

    /**
     * Refreshes in stages: fetch rooms, push local-only rooms once per home, rebuild data from the
     * server rooms, then fetch devices and place each in its room. cloudRefreshInProgress stays
     * set across all stages until the device fetch returns or the rooms call fails.
     */
    private void refreshCloudData() {
        if (api == null || !api.hasSession() || cloudRefreshInProgress) return;
        cloudRefreshInProgress = true;
        api.rooms(new SmartHomeApiClient.Result() {
            @Override public void success(JSONObject roomsJson) {
                runOnUiThread(() -> {
                    JSONArray serverRooms = roomsJson.optJSONArray("rooms");
                    JSONArray localRooms = data == null ? null : data.optJSONArray("rooms");
                    boolean alreadyMigrated = getSharedPreferences(PREFS, MODE_PRIVATE)
                            .getBoolean(homeCloudMigrationKey(), false);
                    // Collects local rooms whose trimmed name matches no server room_name, or
                    // name, ignoring case. If any exist, they are created and this pass stops;
                    // createMissingCloudRooms starts a new refresh when done. Otherwise the
                    // per-home flag is stored at once.
                    if (!localRoomMigrationAttempted && !alreadyMigrated) {
                        localRoomMigrationAttempted = true;
                        ArrayList<String> localOnlyRooms = new ArrayList<>();
                        if (localRooms != null) {
                            for (int i = 0; i < localRooms.length(); i++) {
                                JSONObject localRoom = localRooms.optJSONObject(i);
                                if (localRoom == null) continue;
                                String localName = localRoom.optString("name", "").trim();
                                boolean existsOnServer = false;
                                if (serverRooms != null) {
                                    for (int j = 0; j < serverRooms.length(); j++) {
                                        JSONObject serverRoom = serverRooms.optJSONObject(j);
                                        if (serverRoom != null && localName.equalsIgnoreCase(
                                                serverRoom.optString("room_name", serverRoom.optString("name", "")))) {
                                            existsOnServer = true; break;
                                        }
                                    }
                                }
                                if (!existsOnServer && !localName.isEmpty()) localOnlyRooms.add(localName);
                            }
                        }
                        if (!localOnlyRooms.isEmpty()) {
                            createMissingCloudRooms(localOnlyRooms, 0);
                            return;
                        }
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putBoolean(homeCloudMigrationKey(), true).apply();
                    }
                    // Rebuilt from server rooms only: local rooms the server lacks are dropped,
                    // and each device list starts empty. Icons come from the local room of the
                    // same name, since server rooms carry none.
                    JSONArray mergedRooms = new JSONArray();
                    if (serverRooms != null) {
                        for (int i = 0; i < serverRooms.length(); i++) {
                            JSONObject serverRoom = serverRooms.optJSONObject(i);
                            if (serverRoom == null) continue;
                            String id = serverRoom.optString("room_id", serverRoom.optString("id", ""));
                            String name = serverRoom.optString("room_name", serverRoom.optString("name", "Room"));
                            // findRoomByName still reads the old data here, because data is
                            // replaced only after this loop.
                            JSONObject localMatch = findRoomByName(name);
                            JSONObject room = new JSONObject();
                            try {
                                room.put("id", id);
                                room.put("name", name);
                                room.put("icon", localMatch == null ? iconForRoom(name)
                                        : localMatch.optString("icon", iconForRoom(name)));
                                room.put("devices", new JSONArray());
                            } catch (Exception ignored) { }
                            mergedRooms.put(room);
                        }
                    }
                    JSONObject mergedData = new JSONObject();
                    try { mergedData.put("rooms", mergedRooms); } catch (Exception ignored) { }
                    // Data is swapped before the device fetch, so until it returns the rooms hold
                    // no devices.
                    data = mergedData;
                    api.devices(null, new SmartHomeApiClient.Result() {
                        @Override public void success(JSONObject devicesJson) {
                            runOnUiThread(() -> {
                                JSONArray devices = devicesJson.optJSONArray("devices");
                                if (devices != null) {
                                    for (int i = 0; i < devices.length(); i++) {
                                        JSONObject serverDevice = devices.optJSONObject(i);
                                        if (serverDevice == null) continue;
                                        // Each device goes into the first merged room whose id
                                        // equals its room_id; a device with an unknown room is
                                        // dropped. Earlier pending markers and categories are not
                                        // carried over, since the old device objects are
                                        // discarded.
                                        String roomId = serverDevice.optString("room_id", "");
                                        String deviceCode = serverDevice.optString("device_id", "");
                                        for (int r = 0; r < mergedRooms.length(); r++) {
                                            JSONObject room = mergedRooms.optJSONObject(r);
                                            if (room == null || !roomId.equals(room.optString("id"))) continue;
                                            JSONArray roomDevices = room.optJSONArray("devices");
                                            if (roomDevices == null) { roomDevices = new JSONArray(); try { room.put("devices", roomDevices); } catch (Exception ignored) { } }
                                            JSONObject local = new JSONObject();
                                            try {
                                                // A missing relay_state counts as OFF and a missing
                                                // availability as offline.
                                                String relayState = serverDevice.optString("relay_state", "OFF");
                                                local.put("id", deviceCode);
                                                local.put("device_code", deviceCode);
                                                local.put("name", serverDevice.optString("device_name", serverDevice.optString("name", "AAVAAZ Switch")));
                                                local.put("category", "Other");
                                                local.put("paired", serverDevice.optInt("app_paired", 0) == 1);
                                                local.put("is_on", "ON".equalsIgnoreCase(relayState));
                                                local.put("relay_count", 1);
                                                local.put("availability", serverDevice.optString("availability", "offline"));
                                                roomDevices.put(local);
                                            } catch (Exception ignored) { }
                                            break;
                                        }
                                    }
                                }
                                // The model is saved and drawn only after devices are placed, and
                                // clearing the flag lets polls resume.
                                saveData(); renderSmartRooms(); renderFavorites();
                                cloudRefreshInProgress = false;
                            });
                        }
                        // If the device fetch fails, the rooms-only model is still saved and
                        // drawn, so the screen shows rooms with no switches.
                        @Override public void error(String message) {
                            runOnUiThread(() -> {
                                saveData(); renderSmartRooms(); renderFavorites(); cloudRefreshInProgress = false;
                                Toast.makeText(SmartHomeLandingActivity.this, "Devices sync झाले नाहीत: " + message, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                });
            }
            // A failure leaves data unchanged. Only a message containing revoked, in any case,
            // clears the session and reloads the data of whichever home is then active.
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    cloudRefreshInProgress = false;
                    if (message != null && message.toLowerCase(Locale.ROOT).contains("revoked")) {
                        api.clearSession();
                        loadData();
                        renderSmartRooms();
                        renderFavorites();
                        Toast.makeText(SmartHomeLandingActivity.this,
                                "या Home चा access revoke झाला आहे. उपलब्ध दुसरा Home active केला आहे.",
                                Toast.LENGTH_LONG).show();
                        // Refreshes again only when a session remains after clearSession.
                        if (api.hasSession()) refreshCloudData();
                    }
                });
            }
        });
    }

    /**
     * Creates the named rooms on the server one after another, each callback starting the next,
     * and treats a failure like a success. Past the last name it stores the per-home migration
     * flag, clears cloudRefreshInProgress and starts a new refresh, which then skips migration.
     * For example, names A and B create A, then B, then refresh.
     */
    private void createMissingCloudRooms(List<String> names, int index) {
        if (index >= names.size()) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(homeCloudMigrationKey(), true).apply();
            cloudRefreshInProgress = false;
            refreshCloudData();
            return;
        }
        api.createRoom(names.get(index), new SmartHomeApiClient.Result() {
            @Override public void success(JSONObject response) {
                createMissingCloudRooms(names, index + 1);
            }
            @Override public void error(String message) {
                createMissingCloudRooms(names, index + 1);
            }
        });
    }

    /**
     * Scene tiles only show a preview toast, and a tile missing from the layout is skipped.
     */
    private void bindPreviewAction(int viewId, String name) {
        View card = findViewById(viewId);
        if (card != null) card.setOnClickListener(v -> Toast.makeText(this, name + " · hardware connection coming in the next phase", Toast.LENGTH_SHORT).show());
    }

    /**
     * Keywords are checked in a fixed order and the first match wins, so Master Bed Bath gets the
     * bed glyph. Null or unmatched names get the default glyph.
     */
    private String iconForRoom(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.contains("bed")) return "▣"; if (lower.contains("kitchen")) return "⌁";
        if (lower.contains("bath")) return "≈"; if (lower.contains("balcony") || lower.contains("garden")) return "♧";
        if (lower.contains("living")) return "⌂"; return "◈";
    }


    /**
     * Converts dp to pixels with the screen density and rounds, so 12 dp at density 2.75 gives 33
     * px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Random UUID, used as the id of the default room created when nothing is stored.
     */
    private String newId() { return UUID.randomUUID().toString(); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}

/*
 * Shows the paired home's rooms as selectable cards and lists the devices of the selected room,
 * with ON/OFF buttons for each relay; every server call goes through SmartHomeApiClient callbacks.
 * onCreate sends the user to SmartHomeFamilyActivity when there is no session; otherwise it wires
 * the buttons and calls loadRooms. loadRooms replaces the rooms array, draws it and picks a room
 * through chooseInitialRoom. That pick goes through selectRoom, which stores roomId and roomName,
 * redraws the cards to move the highlight and calls loadDevices. Each callback switches to the UI
 * thread before it touches views or the shared selection fields.
 */
package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartHomeRoomsActivity extends AppCompatActivity {

    /**
     * Created before the session check, so it is already set even when onCreate redirects and
     * finishes; firstLoad then stays true, so onResume starts no load.
     */
    private SmartHomeApiClient api;

    private LinearLayout roomsBox;
    private LinearLayout devicesBox;
    private TextView apiStatus;
    private TextView selectedRoomLabel;
    private Button registerButton;

    /**
     * The last room list from the server; each successful load replaces it rather than merging
     * into it, and it becomes an empty array when the response has no "rooms" array.
     */
    private JSONArray rooms = new JSONArray();
    /**
     * Id of the selected room; an empty string means no room is selected, which keeps the register
     * button disabled and makes loadDevices return without a request.
     */
    private String roomId = "";
    /**
     * Name of the selected room, shown in the label and passed to the manage screen; while roomId
     * is empty it also serves as the name that chooseInitialRoom searches for.
     */
    private String roomName = "";
    /**
     * Stays true until the first rooms answer or error arrives, so the onResume that directly
     * follows onCreate does not start a second load next to the one onCreate already started.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_rooms);
        styleBars();

        api = new SmartHomeApiClient(this);

        // Without a paired session no request can succeed, so the family screen is opened and this
        // activity closes; the return skips the view lookups and the first load.
        if (!api.hasSession()) {
            startActivity(new Intent(
                    this,
                    SmartHomeFamilyActivity.class
            ));
            finish();
            return;
        }

        roomsBox = findViewById(R.id.smartHomeRoomList);
        devicesBox = findViewById(R.id.smartHomeDeviceList);
        apiStatus = findViewById(R.id.txtSmartHomeApiStatus);
        selectedRoomLabel = findViewById(R.id.txtSelectedRoom);
        registerButton = findViewById(R.id.btnRegisterSmartDevice);

        findViewById(R.id.btnRoomsBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSmartHomeApiSettings)
                .setOnClickListener(v -> showSettingsDialog());
        findViewById(R.id.btnAddSmartRoom)
                .setOnClickListener(v -> showAddRoomDialog());
        findViewById(R.id.btnRefreshSmartHome)
                .setOnClickListener(v -> loadRooms());

        // Stays disabled until selectRoom picks a room whose id is not empty, and it is disabled
        // again when a load errors or returns no rooms.
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(v -> {
            // A second guard for the same rule the disabled state enforces: the manage screen must
            // always receive a room id.
            if (roomId.isEmpty()) {
                showToast("आधी room निवडा.");
            } else {
                Intent intent = new Intent(
                        SmartHomeRoomsActivity.this,
                        SmartHomeManageActivity.class
                );
                // The manage screen gets the current selection only through these two extras.
                intent.putExtra("ROOM_ID", roomId);
                intent.putExtra("ROOM_NAME", roomName);
                startActivity(intent);
            }
        });

        // An optional ROOM_NAME extra seeds roomName while roomId is still empty, so after the
        // first load chooseInitialRoom selects the room whose name matches it, ignoring case.
        String requestedRoom =
                getIntent().getStringExtra("ROOM_NAME");
        if (requestedRoom != null) {
            roomName = requestedRoom.trim();
        }

        loadRooms();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the resume that follows onCreate, because that load is already running. Any later
        // resume, such as coming back from the manage or family screen, reloads the rooms and,
        // through the selection, the devices.
        if (!firstLoad && api != null) {
            loadRooms();
        }
    }

    private void loadRooms() {
        // The status text changes again only when the rooms callback arrives; while the request
        // runs, the old cards and devices stay on screen.
        apiStatus.setText("Smart Home server शी connect होत आहे…");

        api.rooms(new SmartHomeApiClient.Result() {
            @Override
            public void success(JSONObject response) {
                runOnUiThread(() -> {
                    // Set on either outcome, so that from now on every resume triggers a refresh.
                    firstLoad = false;
                    JSONArray resultRooms =
                            response.optJSONArray("rooms");

                    rooms =
                            resultRooms == null ? new JSONArray() : resultRooms;

                    apiStatus.setText(
                            "Server connected · " +
                                    rooms.length() +
                                    " rooms"
                    );

                    renderRooms();

                    // With no rooms the selection is cleared, the device list shows a hint to add
                    // a room, and registration is disabled, because no room id exists to send.
                    if (rooms.length() == 0) {
                        roomId = "";
                        roomName = "";
                        selectedRoomLabel.setText("Room निवडा");
                        devicesBox.removeAllViews();
                        addEmptyState(
                                devicesBox,
                                "अजून rooms नाहीत. + Add वापरून पहिली room तयार करा."
                        );
                        registerButton.setEnabled(false);
                    } else {
                        // Because roomId survives refreshes, a room that is still in the new list
                        // stays selected, and its devices are loaded again.
                        chooseInitialRoom();
                    }
                });
            }

            @Override
            public void error(String message) {
                runOnUiThread(() -> {
                    firstLoad = false;
                    apiStatus.setText("Server connect झाला नाही");
                    // Both lists are cleared but roomId and roomName are kept, so the next
                    // successful refresh can restore the same room.
                    roomsBox.removeAllViews();
                    devicesBox.removeAllViews();
                    addEmptyState(
                            roomsBox,
                            "Rooms load होत नाहीत."
                    );
                    addEmptyState(
                            devicesBox,
                            message +
                                    "\nFamily API session तपासा आणि " +
                                    "Home & Family मधून पुन्हा pair करा."
                    );
                    registerButton.setEnabled(false);
                });
            }
        });
    }

    // Prefers the remembered room, by id or else by name, then the first room.
    private void chooseInitialRoom() {
        JSONObject selected = null;

        // The name is used only while no id is remembered: on the first load, and after a room is
        // created, which clears roomId so that the new room gets selected. A remembered id keeps
        // its own room even when another room shares its name.
        if (!roomName.isEmpty() && roomId.isEmpty()) {
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.optJSONObject(i);
                if (room != null && roomName.equalsIgnoreCase(
                        room.optString("name")
                )) {
                    selected = room;
                    break;
                }
            }
        }

        // For example, if roomId is "r2" and the new list still has a room with id "r2", that room
        // stays selected; if it is gone, the fallback below picks the first room.
        if (selected == null && !roomId.isEmpty()) {
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.optJSONObject(i);
                if (room != null && roomId.equals(
                        room.optString("id")
                )) {
                    selected = room;
                    break;
                }
            }
        }

        // optJSONObject returns null when the first entry is not a JSON object, in which case
        // nothing is selected and the previous selection fields are left as they were.
        if (selected == null) {
            selected = rooms.optJSONObject(0);
        }

        if (selected != null) {
            selectRoom(selected);
        }
    }

    private void renderRooms() {
        // Every call rebuilds all cards from scratch; selectRoom calls it again only to move the
        // highlight to the newly chosen room.
        roomsBox.removeAllViews();

        if (rooms.length() == 0) {
            addEmptyState(roomsBox, "No rooms yet");
            return;
        }

        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room == null) {
                continue;
            }

            String id = room.optString("id");
            String name = room.optString("name", "Room");
            // A room with no "id" gets an empty string and would only count as selected while
            // nothing is selected.
            boolean selected = id.equals(roomId);

            MaterialCardView card = new MaterialCardView(this);
            LinearLayout.LayoutParams cardParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            cardParams.bottomMargin = dp(8);
            card.setLayoutParams(cardParams);
            card.setRadius(dp(15));
            card.setCardElevation(dp(1));
            // The selected card is drawn with a 2dp blue stroke and a pale blue fill; the others
            // get a 1dp grey stroke on white.
            card.setStrokeWidth(dp(selected ? 2 : 1));
            card.setStrokeColor(Color.parseColor(
                    selected ? "#5269C8" : "#E3E8F2"
            ));
            card.setCardBackgroundColor(Color.parseColor(
                    selected ? "#F0F4FF" : "#FFFFFF"
            ));
            card.setClickable(true);
            card.setFocusable(true);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(15), dp(12), dp(15), dp(12));

            TextView icon = new TextView(this);
            icon.setText("⌂");
            icon.setTextSize(23);
            icon.setTextColor(Color.parseColor("#5269C8"));
            icon.setGravity(Gravity.CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(
                    dp(36),
                    dp(36)
            ));

            TextView title = new TextView(this);
            title.setText(name);
            title.setTextSize(15);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setTextColor(Color.parseColor("#17223D"));
            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1
                    );
            titleParams.leftMargin = dp(8);
            row.addView(title, titleParams);

            TextView arrow = new TextView(this);
            arrow.setText("›");
            arrow.setTextSize(25);
            arrow.setTextColor(Color.parseColor("#7886A3"));
            row.addView(arrow);

            card.addView(row);
            // The listener captures this room's JSON object, so a tap reads the id and name from
            // the object itself rather than from a position in the array.
            card.setOnClickListener(v -> selectRoom(room));
            roomsBox.addView(card);
        }
    }

    private void selectRoom(JSONObject room) {
        // optString gives "" for a missing id; such a room still gets its name shown, but the
        // register button stays disabled and loadDevices returns before clearing or loading
        // anything.
        roomId = room.optString("id");
        roomName = room.optString("name", "Room");
        selectedRoomLabel.setText(roomName);
        registerButton.setEnabled(!roomId.isEmpty());
        // Redrawn before the devices request so the highlight moves right away, even though the
        // device list updates only later.
        renderRooms();
        loadDevices();
    }

    private void loadDevices() {
        if (roomId.isEmpty()) {
            return;
        }

        // The placeholder stays until the callback for this same room clears it.
        devicesBox.removeAllViews();
        addEmptyState(devicesBox, "Devices load होत आहेत…");

        // An answer that arrives after another room was selected is dropped.
        String requestedRoomId = roomId;
        api.devices(roomId, new SmartHomeApiClient.Result() {
            @Override
            public void success(JSONObject response) {
                runOnUiThread(() -> {
                    if (!requestedRoomId.equals(roomId)) return;
                    devicesBox.removeAllViews();
                    JSONArray devices =
                            response.optJSONArray("devices");

                    // A missing "devices" key and an empty array both show the same hint.
                    if (devices == null || devices.length() == 0) {
                        addEmptyState(
                                devicesBox,
                                "या room मध्ये devices नाहीत. " +
                                        "Register Device वापरा."
                        );
                        return;
                    }

                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device =
                                devices.optJSONObject(i);
                        if (device != null) {
                            addDeviceCard(device);
                        }
                    }
                });
            }

            @Override
            public void error(String message) {
                runOnUiThread(() -> {
                    if (!requestedRoomId.equals(roomId)) return;
                    devicesBox.removeAllViews();
                    addEmptyState(
                            devicesBox,
                            "Devices load झाले नाहीत: " + message
                    );
                });
            }
        });
    }

    private void addDeviceCard(JSONObject device) {
        // The title falls back from "device_name" to "name" and then to the device id; when all
        // three are missing, the card has an empty title.
        String deviceId = device.optString("device_id");
        String name = device.optString(
                "device_name",
                device.optString("name", deviceId)
        );
        String type = device.optString("device_type", "relay");
        // Keeps the number of relay rows between 1 and 16: a count of 0 or a negative value gives
        // 1, 20 gives 16, and a missing or non-numeric value falls back to 1.
        int relays =
                Math.max(1, Math.min(16, device.optInt("relay_count", 1)));

        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        cardParams.bottomMargin = dp(10);
        card.setLayoutParams(cardParams);
        card.setRadius(dp(17));
        card.setCardElevation(dp(1));
        card.setCardBackgroundColor(Color.WHITE);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(Color.parseColor("#E5EAF3"));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(15), dp(14), dp(15), dp(14));

        TextView title = new TextView(this);
        title.setText(name);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#17223D"));
        content.addView(title);

        TextView meta = new TextView(this);
        meta.setText(
                deviceId + " · " +
                        type + " · " +
                        relays + " relay(s)"
        );
        meta.setTextSize(12);
        meta.setTextColor(Color.parseColor("#71809B"));
        LinearLayout.LayoutParams metaParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        metaParams.topMargin = dp(4);
        content.addView(meta, metaParams);

        // Relays are numbered from 1, and that number is what sendRelayCommand passes to the
        // server.
        for (int relay = 1; relay <= relays; relay++) {
            // Copied because the click lambdas need an effectively final value, and the loop
            // variable changes.
            int currentRelay = relay;

            LinearLayout relayRow = new LinearLayout(this);
            relayRow.setOrientation(LinearLayout.HORIZONTAL);
            relayRow.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams relayParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            relayParams.topMargin = dp(8);
            content.addView(relayRow, relayParams);

            TextView label = new TextView(this);
            label.setText("Relay " + relay);
            label.setTextSize(13);
            label.setTextColor(Color.parseColor("#3E4B65"));
            relayRow.addView(label, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
            ));

            // Each relay gets its own pair of buttons, so a pending command locks only that
            // relay's row.
            Button on = makeButton("ON", "#16866A");
            Button off = makeButton("OFF", "#64748B");

            LinearLayout.LayoutParams onParams =
                    new LinearLayout.LayoutParams(
                            dp(68),
                            dp(40)
                    );
            onParams.leftMargin = dp(5);
            relayRow.addView(on, onParams);

            LinearLayout.LayoutParams offParams =
                    new LinearLayout.LayoutParams(
                            dp(68),
                            dp(40)
                    );
            offParams.leftMargin = dp(5);
            relayRow.addView(off, offParams);

            // Both buttons are passed along so that sendRelayCommand can disable the pair while
            // the command is pending and enable it again afterwards.
            on.setOnClickListener(v ->
                    sendRelayCommand(
                            deviceId,
                            currentRelay,
                            true,
                            on,
                            off
                    )
            );

            off.setOnClickListener(v ->
                    sendRelayCommand(
                            deviceId,
                            currentRelay,
                            false,
                            on,
                            off
                    )
            );
        }

        card.addView(content);
        devicesBox.addView(card);
    }

    /**
     * The background tint keeps the platform button shape and applies the given colour; the colour
     * string must be a format Color.parseColor accepts.
     */
    private Button makeButton(String text, String color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(11);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(true);
        button.setBackgroundTintList(
                ColorStateList.valueOf(Color.parseColor(color))
        );
        return button;
    }

    private void sendRelayCommand(
            String deviceId,
            int relay,
            boolean on,
            Button onButton,
            Button offButton
    ) {
        // Disabling both buttons blocks repeated taps on this relay until an answer arrives; both
        // the success path and the error path enable them again.
        onButton.setEnabled(false);
        offButton.setEnabled(false);

        api.relay(deviceId, relay, on, new SmartHomeApiClient.Result() {
            @Override
            public void success(JSONObject response) {
                runOnUiThread(() -> {
                    onButton.setEnabled(true);
                    offButton.setEnabled(true);
                    // The toast confirms only that the server accepted the command; no relay state
                    // is read back or shown on the card.
                    showToast(
                            "MQTT broker ने command स्वीकारली: " +
                                    (on ? "ON" : "OFF")
                    );
                });
            }

            @Override
            public void error(String message) {
                runOnUiThread(() -> {
                    onButton.setEnabled(true);
                    offButton.setEnabled(true);
                    showToast("Command failed: " + message);
                });
            }
        });
    }

    /**
     * The dialog closes as soon as Create is tapped, so a blank name or a failed request means the
     * user has to open it again.
     */
    private void showAddRoomDialog() {
        EditText nameInput = makeInput("Room name (उदा. Living Room)");

        new AlertDialog.Builder(this)
                .setTitle("Add Room")
                .setMessage("तुमच्या घरातील room चे नाव द्या.")
                .setView(nameInput)
                .setPositiveButton("Create", (dialog, which) -> {
                    // Trimmed before the check, so a name made only of spaces counts as empty and
                    // is rejected without any request.
                    String typedName =
                            nameInput.getText().toString().trim();

                    if (typedName.isEmpty()) {
                        showToast("Room चे नाव आवश्यक आहे.");
                        return;
                    }

                    api.createRoom(typedName, new SmartHomeApiClient.Result() {
                        @Override
                        public void success(JSONObject response) {
                            runOnUiThread(() -> {
                                // Clearing roomId while setting roomName makes chooseInitialRoom
                                // pick the new room by name after the reload; if several rooms
                                // share that name, ignoring case, the first one in server order
                                // wins.
                                roomId = "";
                                roomName = typedName;
                                showToast("Room तयार झाली.");
                                loadRooms();
                            });
                        }

                        @Override
                        public void error(String message) {
                            runOnUiThread(() -> showToast(
                                    "Room तयार झाली नाही: " + message
                            ));
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Collects a name, device id, type and relay count for the selected room, checks them on the
     * client, then sends registerDevice with the current roomId and reloads that room's devices on
     * success.
     */
    private void showRegisterDeviceDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(5), dp(5), dp(5), dp(5));

        EditText nameInput =
                makeInput("Device name (उदा. Living Room Light)");
        EditText deviceInput =
                makeInput("Unique ESP32 device ID");
        EditText typeInput =
                makeInput("Device type");
        typeInput.setText("relay");
        EditText relayInput =
                makeInput("Relay count (1–16)");
        // The numeric keyboard still allows an empty field, which the parse below turns into 0.
        relayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        relayInput.setText("1");

        form.addView(nameInput);
        form.addView(deviceInput);
        form.addView(typeInput);
        form.addView(relayInput);

        new AlertDialog.Builder(this)
                .setTitle("Register Smart Device")
                .setMessage("Room: " + roomName)
                .setView(form)
                .setPositiveButton("Register", (dialog, which) -> {
                    String name =
                            nameInput.getText().toString().trim();
                    String deviceId =
                            deviceInput.getText().toString().trim();
                    String type =
                            typeInput.getText().toString().trim();
                    int relayCount;

                    // Empty or non-numeric text becomes 0, which the check below rejects; for
                    // example "abc" and "" are rejected, "16" is accepted and "17" is rejected.
                    try {
                        relayCount = Integer.parseInt(
                                relayInput.getText().toString().trim()
                        );
                    } catch (NumberFormatException error) {
                        relayCount = 0;
                    }

                    // All text fields must be non-blank and the count must be from 1 to 16, the
                    // same range addDeviceCard clamps to when it draws relay rows.
                    if (name.isEmpty() ||
                            deviceId.isEmpty() ||
                            type.isEmpty() ||
                            relayCount < 1 ||
                            relayCount > 16) {
                        showToast("नाव, Device ID, type आणि 1–16 relay count तपासा.");
                        return;
                    }

                    api.registerDevice(
                            roomId,
                            deviceId,
                            name,
                            type,
                            relayCount,
                            new SmartHomeApiClient.Result() {
                                @Override
                                public void success(JSONObject response) {
                                    runOnUiThread(() -> {
                                        showToast("Device register झाला.");
                                        // Only the device list is reloaded; the rooms and the
                                        // selection are left unchanged.
                                        loadDevices();
                                    });
                                }

                                @Override
                                public void error(String message) {
                                    runOnUiThread(() -> showToast(
                                            "Registration failed: " +
                                                    message
                                    ));
                                }
                            }
                    );
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows the endpoint and whether this phone is paired; the positive button opens the family
     * screen without finishing this one, so the return triggers a reload in onResume.
     */
    private void showSettingsDialog() {
        String info;

        if (api.hasSession()) {
            info = "Home session paired · " + api.role();
        } else {
            info = "This phone is not paired with a Home";
        }

        new AlertDialog.Builder(this)
                .setTitle("AAVAAZ Family API")
                .setMessage(
                        "Endpoint:\n" +
                                api.baseUrl() +
                                "\n\n" +
                                info +
                                "\n\nMQTT credentials and API secrets are kept " +
                                "on the server. Use Home & Family to create " +
                                "or join a Home."
                )
                .setPositiveButton("Home & Family", (dialog, which) ->
                        startActivity(new Intent(
                                this,
                                SmartHomeFamilyActivity.class
                        ))
                )
                .setNegativeButton("Close", null)
                .show();
    }

    private EditText makeInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        // Single-line inputs keep each dialog field on one row.
        input.setSingleLine(true);
        input.setTextSize(14);
        return input;
    }

    /**
     * Appends a centred grey message below whatever the parent already holds; callers that want it
     * to be the only content clear the parent first.
     */
    private void addEmptyState(LinearLayout parent, String text) {
        TextView empty = new TextView(this);
        empty.setText(text);
        empty.setTextColor(Color.parseColor("#75829A"));
        empty.setTextSize(13);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(
                dp(16),
                dp(20),
                dp(16),
                dp(20)
        );
        parent.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts density-independent pixels to physical pixels and rounds to the nearest whole
     * pixel; for example, at a density of 2.75, dp(15) gives 41.25 and returns 41.
     */
    private int dp(float value) {
        return Math.round(
                value *
                        getResources().getDisplayMetrics().density
        );
    }

    /**
     * Paints the status and navigation bars in the screen's light background colour and switches
     * their icons to dark so they stay readable on it.
     */
    private void styleBars() {
        Window window = getWindow();
        window.setStatusBarColor(Color.rgb(247, 249, 253));
        window.setNavigationBarColor(Color.rgb(247, 249, 253));

        // setNavigationBarContrastEnforced exists only from API 29; turning it off stops the
        // system from drawing its own contrast scrim over the navigation bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        WindowCompat.getInsetsController(
                        window,
                        window.getDecorView()
                )
                .setAppearanceLightStatusBars(true);

        WindowCompat.getInsetsController(
                        window,
                        window.getDecorView()
                )
                .setAppearanceLightNavigationBars(true);
    }
}

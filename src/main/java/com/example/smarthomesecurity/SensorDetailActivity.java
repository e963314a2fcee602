/*
 * Shows one sensor of a hub: its name and icon from per-hub preferences, its open or closed state
 * and bypass switch from the hub's read endpoint, and the hub's log lines that mention it.
 * onCreate resolves the hub ID and sensor index first, because every preference key and request
 * URL is built from them. All network calls run on OkHttp's background threads and post their UI
 * changes through the main-thread handler. The bypass array holds the whole hub's flags:
 * fetchSensorStatus fills it and toggleBypass sends it back whole. isInitialLoad keeps switch
 * changes made by code from sending requests.
 */
package com.example.smarthomesecurity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SensorDetailActivity extends AppCompatActivity {

    private TextView txtSensorName, txtCurrentState, txtLogs, txtSensorEmoji;
    private Switch switchBypass;
    private ImageView imgSensorIcon, btnEditIcon;
    private String deviceId;
    /**
     * One-based sensor number from the INDEX extra; its bypass flag is read at sensorIndex - 1 and
     * its state value at sensorIndex + 4.
     */
    private int sensorIndex = 1;

    private OkHttpClient client = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences namePrefs, iconPrefs;

    /**
     * Bypass flags for all 55 slots of the hub, with index 0 for sensor 1; all false until a
     * status response fills them, and every toggle sends all 55 values.
     */
    private boolean[] currentBypassState = new boolean[55];
    /**
     * Starts true so the switch listener ignores changes until the first status sync clears it; it
     * is also set around every setChecked that code makes.
     */
    private boolean isInitialLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_detail);

        // An absent or empty ID extra falls back to the ID stored in SmartHomePrefs, and then to
        // UNKNOWN.
        deviceId = getIntent().getStringExtra("ID");
        if (deviceId == null || deviceId.isEmpty()) {
            SharedPreferences mainPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
            deviceId = mainPrefs.getString("ID", "UNKNOWN");
        }

        sensorIndex = getIntent().getIntExtra("INDEX", 1);
        // Names and icons are stored in one preferences file per hub, keyed Z1, Z2 and so on
        // inside each file.
        namePrefs = getSharedPreferences("SmartHomeNames_" + deviceId, MODE_PRIVATE);
        iconPrefs = getSharedPreferences("SmartHomeIcons_" + deviceId, MODE_PRIVATE);

        txtSensorName = findViewById(R.id.txtSensorName);
        txtCurrentState = findViewById(R.id.txtCurrentState);
        txtLogs = findViewById(R.id.txtLogs);
        imgSensorIcon = findViewById(R.id.imgSensorIcon);
        txtSensorEmoji = findViewById(R.id.txtSensorEmoji);
        btnEditIcon = findViewById(R.id.btnEditIcon);
        switchBypass = findViewById(R.id.switchBypass);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Without a saved name, sensor 3 shows as Sensor 3.
        String name = namePrefs.getString("Z" + sensorIndex, "Sensor " + sensorIndex);
        txtSensorName.setText(name);

        loadIcon();

        btnEditIcon.setOnClickListener(v -> showIconPicker());

        // Ignore programmatic changes made while syncing with the server state
        switchBypass.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isInitialLoad) {
                toggleBypass(isChecked);
            }
        });

        fetchSensorStatus();
        fetchLogs();
    }

    private void loadIcon() {
        // An icon code is either a drawable code such as ic_door or emoji: followed by the text to
        // show; substring(6) drops that six-character prefix, so emoji:🚨 shows 🚨.
        String iconCode = iconPrefs.getString("Z" + sensorIndex, "ic_default");
        if (iconCode.startsWith("emoji:")) {
            imgSensorIcon.setVisibility(View.GONE);
            txtSensorEmoji.setVisibility(View.VISIBLE);
            txtSensorEmoji.setText(iconCode.substring(6));
        } else {
            imgSensorIcon.setVisibility(View.VISIBLE);
            txtSensorEmoji.setVisibility(View.GONE);
            imgSensorIcon.setImageResource(getIconResource(iconCode));
        }
    }

    private void showIconPicker() {
        String[] options = {"Generic Sensor", "Motion Sensor", "Wireless Sensor", "Door Sensor", "Window Sensor", "Safe Sensor", "Drawer Sensor", "Custom Emoji 😃"};
        // codes runs parallel to options: the dialog's which index picks the code at the same
        // position, so both arrays must stay in the same order.
        String[] codes = {"ic_default", "ic_motion", "ic_wireless", "ic_door", "ic_window", "ic_safe", "ic_drawer", "emoji"};

        new AlertDialog.Builder(this).setTitle("Select Sensor Icon")
                .setItems(options, (dialog, which) -> {
                    if (codes[which].equals("emoji")) {
                        showEmojiInputDialog();
                    } else {
                        saveIconCode(codes[which]);
                    }
                }).show();
    }

    private void showEmojiInputDialog() {
        EditText input = new EditText(this);
        input.setHint("Type or paste an Emoji (e.g. 🚨)");
        new AlertDialog.Builder(this).setTitle("Set Custom Emoji").setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    String emoji = input.getText().toString().trim();
                    // A blank or whitespace-only entry saves nothing and keeps the current icon.
                    if (!emoji.isEmpty()) saveIconCode("emoji:" + emoji);
                }).setNegativeButton("Cancel", null).show();
    }

    private void saveIconCode(String code) {
        // apply writes to disk in the background, but loadIcon reads the in-memory value, so the
        // new icon shows at once.
        iconPrefs.edit().putString("Z" + sensorIndex, code).apply();
        loadIcon();
    }

    // Maps a stored icon code to a drawable, falling back to a generic icon
    public static int getIconResource(String code) {
        switch (code) {
            case "ic_motion": return R.drawable.ic_motion;
            case "ic_wireless": return R.drawable.ic_wireless;
            case "ic_door": return R.drawable.ic_door;
            case "ic_window": return R.drawable.ic_window;
            case "ic_safe": return R.drawable.ic_safe;
            case "ic_drawer": return R.drawable.ic_drawer;
            // Any unknown code, including ic_default, ends up here.
            default: return android.R.drawable.ic_menu_crop;
        }
    }

    private void fetchSensorStatus() {
        String url = MainActivity.BASE_URL + "?device=read&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Without the hub's bypass flags a toggle would clear every other sensor's bypass
                handler.post(() -> {
                    txtCurrentState.setText("Status: Network Error");
                    switchBypass.setEnabled(false);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    // The body splits on | into chunks: chunks[0] holds comma-separated state
                    // values, and chunks[2], when present, is B: followed by comma-separated
                    // bypass flags.
                    String[] chunks = response.body().string().trim().split("\\|");
                    if (chunks.length > 2 && chunks[2].startsWith("B:")) {
                        String[] bypassFlags = chunks[2].substring(2).split(",");
                        // Only the literal 1 counts as bypassed; flags past the 55th are ignored,
                        // and slots the hub omits keep their previous values.
                        for (int i = 0; i < bypassFlags.length && i < 55; i++) {
                            currentBypassState[i] = bypassFlags[i].equals("1");
                        }
                    }

                    String[] parts = chunks[0].split(",");
                    // With fewer than nine state values the screen stays unchanged.
                    if (parts.length >= 9) {
                        // Sensor states start at index 5: sensor 1 reads parts[5], sensor 4 reads
                        // parts[8].
                        int dataIdx = sensorIndex + 4;
                        if (dataIdx < parts.length) {
                            boolean isOpen = parts[dataIdx].equals("1");
                            handler.post(() -> {
                                updateStatusUi(isOpen);
                                // The flag is set around setChecked so the listener does not treat
                                // the synced value as a user toggle and send it back.
                                isInitialLoad = true;
                                switchBypass.setChecked(currentBypassState[sensorIndex - 1]);
                                isInitialLoad = false;
                            });
                        }
                    }
                }
            }
        });
    }

    private void sendLogToServer(String msg) {
        if (deviceId.isEmpty()) return;
        // Uri.encode escapes the spaces and reserved characters in the message so it fits in the
        // query string.
        String url = MainActivity.BASE_URL + "?log=" + Uri.encode(msg) + "&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        // The log request is fire-and-forget: failures are dropped and the response is only
        // closed.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { }
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }

    private void toggleBypass(boolean isBypassed) {
        // The local flag changes before the list is built, so the list that is sent holds the new
        // value.
        currentBypassState[sensorIndex - 1] = isBypassed;
        StringBuilder sb = new StringBuilder();
        // All 55 flags are joined as 1 or 0 with commas; with only sensor 2 bypassed this gives
        // 0,1,0,0,... and the hub gets the whole list, not only this sensor.
        for (int i = 0; i < 55; i++) {
            if (i > 0) sb.append(",");
            sb.append(currentBypassState[i] ? "1" : "0");
        }
        String url = MainActivity.BASE_URL + "?set_bypass=" + sb.toString() + "&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only shows a toast; the switch and the local flag keep the new
                // value.
                handler.post(() -> Toast.makeText(SensorDetailActivity.this, "Network Error", Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onResponse(Call call, Response response) {
                boolean ok = response.isSuccessful();
                response.close();
                handler.post(() -> {
                    // A non-success status rolls back both the local flag and the switch, with
                    // isInitialLoad set so the rollback does not send another request.
                    if (!ok) {
                        currentBypassState[sensorIndex - 1] = !isBypassed;
                        isInitialLoad = true;
                        switchBypass.setChecked(!isBypassed);
                        isInitialLoad = false;
                    }
                    Toast.makeText(SensorDetailActivity.this, !ok ? "Bypass Failed" : isBypassed ? "Sensor Bypassed" : "Sensor Active", Toast.LENGTH_SHORT).show();
                });
            }
        });

        // The log entry is queued right after the bypass request, without waiting for its result;
        // a missing or empty profile name becomes App User.
        String userName = getSharedPreferences("UserProfile", MODE_PRIVATE).getString("NAME", "App User");
        if (userName.isEmpty()) userName = "App User";
        String logMsg = "Sensor " + sensorIndex + (isBypassed ? " BYPASSED" : " ACTIVATED") + " by " + userName;
        sendLogToServer(logMsg);
    }

    private void updateStatusUi(boolean isOpen) {
        if (isOpen) {
            txtCurrentState.setText("Status: OPEN / ALERT");
            txtCurrentState.setTextColor(Color.parseColor("#DC2626"));
            imgSensorIcon.setColorFilter(Color.parseColor("#DC2626"));
        } else {
            txtCurrentState.setText("Status: CLOSED / SAFE");
            txtCurrentState.setTextColor(Color.parseColor("#059669"));
            imgSensorIcon.setColorFilter(Color.parseColor("#059669"));
        }
    }

    private void fetchLogs() {
        txtLogs.setText("Loading history...");
        String url = MainActivity.BASE_URL + "?get_logs=true&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> txtLogs.setText("Network Error."));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String rawData = response.body().string();
                    handler.post(() -> processLogs(rawData));
                }
            }
        });
    }

    private void processLogs(String rawData) {
        // A null, empty or whitespace-only body is reported as no logs for this hub.
        if (rawData == null || rawData.trim().isEmpty()) {
            txtLogs.setText("No logs found on server for Hub ID: " + deviceId);
            return;
        }
        // Log entries may be separated by <br> tags or by newlines.
        String[] lines = rawData.split("(<br>|\\n)");
        StringBuilder filteredLog = new StringBuilder();
        boolean found = false;

        String defName = "Sensor " + sensorIndex;
        String customName = namePrefs.getString("Z" + sensorIndex, defName);

        // A line is kept if it names this sensor in any of these forms; for sensor 3 that is
        // Sensor 3, Sensor3, Zone 3, Z3 or the custom name.
        String[] terms = { defName, "Sensor" + sensorIndex, "Zone " + sensorIndex, "Z" + sensorIndex, customName };

        for (String line : lines) {
            String clean = line.trim();
            if (clean.isEmpty()) continue;

            for (String term : terms) {
                // A term followed by a digit names another sensor ("Sensor 1" in "Sensor 12")
                if (Pattern.compile(Pattern.quote(term.toLowerCase(Locale.ROOT)) + "(?![0-9])").matcher(clean.toLowerCase(Locale.ROOT)).find()) {
                    filteredLog.append("• ").append(clean).append("\n\n");
                    found = true;
                    // Stopping at the first matching term adds each line once, even when several
                    // terms match it.
                    break;
                }
            }
        }

        if (found) {
            txtLogs.setText(filteredLog.toString());
        } else {
            txtLogs.setText("No recent activity found for \"" + customName + "\".\n(Connected to Hub: " + deviceId + ")");
        }
    }
}

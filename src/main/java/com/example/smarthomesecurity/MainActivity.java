/*
 * Runs the main screen for one alarm hub. It takes a hub ID, starts MonitorService, polls the
 * hub's control script every 3 seconds and draws the reply as a status header, a grid of wireless
 * sensor cards and two wired-zone cards. Commands such as arm, disarm, panic, bypass, schedule,
 * GSM numbers and names go out as GET queries on the same script through one OkHttpClient. Network
 * callbacks post back through `handler` before touching views. attemptLogin must run first,
 * because it sets currentId and namePrefs for every later call, and onResume/onPause start and
 * stop polling and the overlay receiver.
 */
package com.example.smarthomesecurity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds per-hub session state in fields shared by the poll loop, the card renderer and the command
 * senders, so all view and map updates run on the main thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Every hub request appends a query string to this script path, and the system property
     * overrides the host part. It has package visibility, so other classes in the package can
     * reach the same endpoint.
     */
    static final String BASE_URL = System.getProperty("smarthome.hub.url", "http://203.0.113.10") + "/webapp_control.php";
    private static final String WEB_URL = System.getProperty("smarthome.web.url", "https://alarmhub.example");
    /**
     * A latched zone flashes only during this window after its breach time. For example, a zone
     * that latched 10 s ago flashes, while one that latched 20 s ago gets a steady translucent
     * red.
     */
    private static final long FLASH_DURATION_MS = 15000;
    private static final String LOGO_URL = WEB_URL + "/wp-content/uploads/logo-150x68.png";
    /**
     * Set true in onResume and false in onPause. It is public and static, so code outside this
     * instance can read it.
     */
    public static boolean isAppInForeground = false;

    private OkHttpClient client;

    // --- UI VARIABLES ---
    private LinearLayout layoutLogin;
    private View layoutDashboard;
    private FrameLayout layoutAlarmOverlay;

    // Grids
    private GridLayout gridDashboardSensors;
    private FrameLayout containerWired1;
    private FrameLayout containerWired2;

    private EditText inpDeviceId;
    private TextView txtStatus, txtCurrentId, txtOnlineStatus, txtGsmSignal, txtAlarmMsg;
    private Button btnConnect, btnPanic, btnStopAlarmOverlay, btnViewSensorsKeepSiren;
    private ImageView btnSettings, imgShield, imgPulse, imgLoginLogo, btnManualRefresh;
    private ImageView ivAlarmPulse;
    private SwipeRefreshLayout swipeRefreshDashboard;

    // --- STATE LOGIC ---
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * An empty string means no hub is selected, and most network methods return early on it.
     */
    private String currentId = "";
    /**
     * Taken from the second response chunk on each poll. It starts false, so arm and disarm are
     * refused until the first poll reports ONLINE.
     */
    private boolean isHubOnline = false;
    /**
     * Set when either notification dialog is shown, so it appears at most once for each activity
     * instance.
     */
    private boolean notificationAccessDialogShown = false;
    /**
     * Keeps the previous hardware status so the Timeout toast fires only on the change into
     * Timeout, not on every poll.
     */
    private String lastHardwareStatus = "";
    /**
     * Created once and then only recoloured. Null means no pulse is running.
     */
    private ObjectAnimator pulseAnim;

    /**
     * Maps are keyed by logical zone index: 0–54 are wireless sensors and 55–56 are the two wired
     * zones. A zone stays latched once it opens while the system is not disarmed, and its timer is
     * the time it first latched. Both are cleared only when the hub reports state 0.
     */
    private Map<Integer, ObjectAnimator> sensorAnims = new HashMap<>();
    private Map<Integer, Long> breachTimers = new HashMap<>();
    private Map<Integer, Boolean> zoneLatched = new HashMap<>();
    private Map<Integer, Boolean> sensorBypassMap = new HashMap<>();

    /**
     * namePrefs is opened per hub in attemptLogin and stays null until then.
     */
    private SharedPreferences namePrefs, userPrefs, mainPrefs;

    // Colors
    private final int COLOR_CYAN = Color.parseColor("#5C6BC0");
    private final int COLOR_GREEN = Color.parseColor("#66BB6A");
    private final int COLOR_AMBER = Color.parseColor("#FFA726");
    private final int COLOR_RED = Color.parseColor("#EF5350");

    /**
     * Compared against the numeric version in the update-check JSON. A server value above 2.4
     * opens the update dialog.
     */
    private final double CURRENT_APP_VERSION = 2.4;

    // Alarm overlay receiver
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The show action respects the per-hub dismissed flag. The hide action clears that
            // flag first, so the next alarm shows the overlay again.
            if ("SHOW_ALARM_OVERLAY".equals(intent.getAction())) {
                if (!isAlarmOverlayDismissed()) {
                    showAlarmOverlay(intent.getStringExtra("MSG"));
                }
            } else if ("HIDE_ALARM_OVERLAY".equals(intent.getAction())) {
                clearAlarmOverlayDismissed();
                hideAlarmOverlay();
            }
        }
    };

    /**
     * Reposts itself every 3000 ms even when it skips the fetch, so the chain runs until
     * removeCallbacks is called in onPause, logout or onDestroy.
     */
    private Runnable uiPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!currentId.isEmpty() && layoutDashboard.getVisibility() == View.VISIBLE) {
                fetchDataForRefresh();
            }
            handler.postDelayed(this, 3000);
        }
    };

    private void startUiPolling() {
        // Removing before posting keeps a single chain alive. Without it, each onResume or login
        // would add another loop and multiply the poll rate.
        handler.removeCallbacks(uiPollRunnable);
        handler.post(uiPollRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any setup exception becomes a toast instead of a crash. Views after the failing step
        // stay unbound.
        try {
            setContentView(R.layout.activity_main);

            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            }

            client = new OkHttpClient();

            mainPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
            userPrefs = getSharedPreferences("UserProfile", MODE_PRIVATE);

            layoutLogin = findViewById(R.id.layoutLogin);
            layoutDashboard = findViewById(R.id.layoutDashboard);
            layoutAlarmOverlay = findViewById(R.id.layoutAlarmOverlay);
            gridDashboardSensors = findViewById(R.id.gridDashboardSensors);
            containerWired1 = findViewById(R.id.containerWired1);
            containerWired2 = findViewById(R.id.containerWired2);

            inpDeviceId = findViewById(R.id.inpDeviceId);
            txtStatus = findViewById(R.id.txtStatus);
            txtCurrentId = findViewById(R.id.txtCurrentId);
            txtOnlineStatus = findViewById(R.id.txtOnlineStatus);
            txtGsmSignal = findViewById(R.id.txtGsmSignal);
            imgShield = findViewById(R.id.imgShield);
            imgPulse = findViewById(R.id.imgPulse);

            imgLoginLogo = findViewById(R.id.imgLoginLogo);
            txtAlarmMsg = findViewById(R.id.txtAlarmMsg);
            ivAlarmPulse = findViewById(R.id.ivAlarmPulse);

            btnConnect = findViewById(R.id.btnConnect);
            btnStopAlarmOverlay = findViewById(R.id.btnStopAlarmOverlay);
            btnViewSensorsKeepSiren = findViewById(R.id.btnViewSensorsKeepSiren);
            btnSettings = findViewById(R.id.btnSettings);
            btnManualRefresh = findViewById(R.id.btnManualRefresh);
            btnPanic = findViewById(R.id.btnPanic);

            swipeRefreshDashboard = findViewById(R.id.swipeRefreshDashboard);
            if (swipeRefreshDashboard != null) {
                swipeRefreshDashboard.setColorSchemeColors(Color.parseColor("#3B82F6"), Color.parseColor("#059669"));
                // Pull-to-refresh wakes the hub, reloads names and reads state. The spinner is
                // turned off by fetchDataForRefresh's callbacks.
                swipeRefreshDashboard.setOnRefreshListener(() -> {
                    sendPingHandshake();
                    syncNamesFromServer();
                    fetchDataForRefresh();
                });
            }

            if (btnConnect != null) {
                btnConnect.setOnClickListener(v -> {
                    // Input is trimmed, and blank input is ignored instead of starting an empty
                    // session.
                    String val = inpDeviceId.getText().toString().trim();
                    if (!val.isEmpty()) attemptLogin(val);
                });
            }

            findViewById(R.id.btnArm).setOnClickListener(v -> sendCommand("on"));
            findViewById(R.id.btnDisarm).setOnClickListener(v -> sendCommand("off"));

            if (btnPanic != null) btnPanic.setOnClickListener(v -> showPanicConfirmation());

            if (btnStopAlarmOverlay != null) {
                // Disarm is sent at 0, 800 and 1600 ms. Each send goes through sendCommand, so
                // each one is refused while the hub is marked offline. MonitorService then
                // receives the STOP_SOUND action.
                btnStopAlarmOverlay.setOnClickListener(v -> {
                    sendCommand("off");
                    handler.postDelayed(() -> sendCommand("off"), 800);
                    handler.postDelayed(() -> sendCommand("off"), 1600);
                    hideAlarmOverlay();
                    Intent stopSound = new Intent(MainActivity.this, MonitorService.class);
                    stopSound.setAction("STOP_SOUND");
                    startService(stopSound);
                    Toast.makeText(MainActivity.this, "Disarming Hub... Please wait", Toast.LENGTH_LONG).show();
                });
            }

            if (btnViewSensorsKeepSiren != null) {
                btnViewSensorsKeepSiren.setOnClickListener(v -> {
                    // Stores the per-hub dismissed flag, so later breach polls and SHOW broadcasts
                    // keep the overlay hidden while the hub is still in state 2.
                    markAlarmOverlayDismissed();
                    hideAlarmOverlay();
                    Toast.makeText(MainActivity.this, "Alert screen closed. Siren is STILL ACTIVE.", Toast.LENGTH_LONG).show();
                    fetchDataForRefresh();
                });
            }

            if (btnSettings != null) btnSettings.setOnClickListener(this::showSettingsMenu);

            if (btnManualRefresh != null) {
                btnManualRefresh.setOnClickListener(v -> {
                    Toast.makeText(MainActivity.this, "Pinging Hub...", Toast.LENGTH_SHORT).show();
                    // Shows the spinner by hand, because a button press does not trigger
                    // SwipeRefreshLayout itself.
                    if (swipeRefreshDashboard != null) swipeRefreshDashboard.setRefreshing(true);
                    sendPingHandshake();
                    syncNamesFromServer();
                    fetchDataForRefresh();
                });
            }

            View btnHistory = findViewById(R.id.btnHistory);
            if (btnHistory != null) btnHistory.setOnClickListener(v -> openActivity(HistoryActivity.class));

            View btnDevices = findViewById(R.id.btnDevices);
            if (btnDevices != null) btnDevices.setOnClickListener(v -> openActivity(DevicesActivity.class));

            String intentId = getIntent().getStringExtra("ID");
            String savedId = mainPrefs.getString("ID", null);

            // An ID passed in the launch intent wins over the one saved by a previous login.
            if (intentId != null && !intentId.isEmpty()) {
                attemptLogin(intentId);
            } else if (savedId != null) {
                attemptLogin(savedId);
            }

            // The logo load and update check run whether or not a hub is logged in.
            loadLogos();
            checkForAppUpdate();
        } catch (Exception e) {
            Toast.makeText(this, "Startup Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * The order matters: currentId and namePrefs must be set before polling, name sync and ping,
     * because all of them read these fields. The ID is saved so the next launch logs in
     * automatically.
     */
    private void attemptLogin(String id) {
        if (!id.isEmpty()) {
            currentId = id;
            mainPrefs.edit().putString("ID", id).apply();
            namePrefs = getSharedPreferences("SmartHomeNames_" + currentId, MODE_PRIVATE);
            layoutLogin.setVisibility(View.GONE);
            layoutDashboard.setVisibility(View.VISIBLE);
            txtCurrentId.setText("HUB: " + id);

            Intent serviceIntent = new Intent(this, MonitorService.class);
            serviceIntent.putExtra("ID", id);
            // From API 26 a background-started service must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent);
            else startService(serviceIntent);
            startUiPolling();

            syncNamesFromServer();
            sendPingHandshake();
        }
    }

    /**
     * Fire-and-forget PING. The body is closed unread to release the connection, and failures are
     * ignored.
     */
    private void sendPingHandshake() {
        if (currentId.isEmpty()) return;
        String url = BASE_URL + "?action=PING&id=" + currentId;
        Request r = new Request.Builder().url(url).build();
        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }

    private void showPanicConfirmation() {
        new AlertDialog.Builder(this).setTitle("⚠️ EMERGENCY SOS").setMessage("Are you sure you want to trigger the panic alarm?").setPositiveButton("YES, TRIGGER", (d, w) -> { sendCommand("PANIC"); Toast.makeText(this, "Panic Signal Sent!", Toast.LENGTH_LONG).show(); }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Only "on" and "off" are blocked when offline, so PANIC and SYNC_GSM still go out. The user
     * name is URL-encoded and falls back to "App User" when unset or empty.
     */
    private void sendCommand(String action) {
        if (currentId.isEmpty()) { Toast.makeText(this, "Wait, connecting...", Toast.LENGTH_SHORT).show(); return; }
        if (!isHubOnline && (action.equals("on") || action.equals("off"))) { Toast.makeText(this, "Hub is OFFLINE. Cannot send command.", Toast.LENGTH_LONG).show(); return; }
        String userName = userPrefs.getString("NAME", "App User"); if (userName.isEmpty()) userName = "App User"; String safeName = Uri.encode(userName);
        String url = BASE_URL + "?action=" + action + "&id=" + currentId + "&user=" + safeName;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                handler.post(() -> Toast.makeText(MainActivity.this, "Network Error: Cmd Failed", Toast.LENGTH_SHORT).show());
            }
            @Override public void onResponse(Call call, Response r) { r.close(); }
        });
    }

    /**
     * Sends a text log entry to the hub. The message is URL-encoded, and failures are ignored.
     */
    private void sendLogToServer(String msg) {
        if (currentId.isEmpty()) return;
        String url = BASE_URL + "?log=" + Uri.encode(msg) + "&id=" + currentId;
        Request r = new Request.Builder().url(url).build();
        client.newCall(r).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e){} @Override public void onResponse(Call c, Response r){ r.close(); } });
    }

    /**
     * Records the change locally first, so the outgoing list already includes it. The full list of
     * 57 flags is sent each time, not only the changed zone.
     */
    public void toggleBypass(int sensorIndex, boolean bypassState) {
        sensorBypassMap.put(sensorIndex, bypassState);
        StringBuilder sb = new StringBuilder();
        // Index i becomes position i, with missing entries sent as 0. For example, bypassing index
        // 55 alone gives fifty-five "0"s followed by "1,0".
        for (int i = 0; i < 57; i++) { if (i > 0) sb.append(","); sb.append(Boolean.TRUE.equals(sensorBypassMap.get(i)) ? "1" : "0"); }
        String url = BASE_URL + "?set_bypass=" + sb.toString() + "&id=" + currentId;
        Request r = new Request.Builder().url(url).build();
        // On a reply, shows a toast based on the HTTP success and the new state, then re-polls so
        // the cards show the hub's flags.
        client.newCall(r).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e){ handler.post(()->Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_SHORT).show()); } @Override public void onResponse(Call c, Response r){ boolean ok = r.isSuccessful(); r.close(); handler.post(()->{ Toast.makeText(MainActivity.this, !ok ? "Bypass Failed" : bypassState ? "Bypassed" : "Active", Toast.LENGTH_SHORT).show(); fetchDataForRefresh(); }); }});
        
        String userName = userPrefs.getString("NAME", "App User"); if (userName.isEmpty()) userName = "App User";
        // For example, index 56 gives "Wired Zone 2" and index 3 gives "Sensor 4".
        String displayZone = (sensorIndex >= 55) ? ("Wired Zone " + (sensorIndex - 54)) : ("Sensor " + (sensorIndex + 1));
        sendLogToServer(displayZone + (bypassState ? " BYPASSED by " : " ACTIVATED by ") + userName);
    }

    // Response layout: CSV state | online status | B:bypass flags
    private void updateUi(String rawResponse) {
        // Every exception is swallowed, so a malformed reply can leave the screen partly updated.
        try {
            String[] chunks = rawResponse.split("\\|");
            String csv = chunks[0];
            String onlineStatus = chunks.length > 1 ? chunks[1] : "UNKNOWN";
            isHubOnline = "ONLINE".equals(onlineStatus);
            // Flags map to indices by position, and indices beyond the list keep their earlier
            // values.
            if (chunks.length > 2 && chunks[2].startsWith("B:")) {
                String[] bypassFlags = chunks[2].substring(2).split(",");
                for(int i=0; i<bypassFlags.length; i++) sensorBypassMap.put(i, bypassFlags[i].equals("1"));
            }

            if (txtOnlineStatus != null) {
                txtOnlineStatus.setText(onlineStatus);
                if(isHubOnline) txtOnlineStatus.setTextColor(COLOR_GREEN);
                else txtOnlineStatus.setTextColor(COLOR_RED);
            }

            String[] parts = csv.split(",");
            // Below five fields only the online label has been updated, and cards and status keep
            // their last values.
            if (parts.length < 5) return;

            String state = parts[0];
            String hardwareStatus = parts[4];
            int hubSensorCount = 0;
            int gsmSig = 0; 
            // A missing or unparsable field gives 0, which shows "No Signal" unless the hub is
            // OFFLINE.
            if(parts.length > 62) { try { gsmSig = Integer.parseInt(parts[62]); } catch (Exception e) {} }
            updateGsmSignalUi(gsmSig, onlineStatus);

            try { hubSensorCount = Integer.parseInt(parts[2]); } catch (Exception e) {}

            if (hardwareStatus.equals("Timeout") && !lastHardwareStatus.equals("Timeout")) Toast.makeText(this, "Hub offline or unresponsive.", Toast.LENGTH_LONG).show();
            lastHardwareStatus = hardwareStatus;

            // Pending hardware states are checked before the state field, so they override the
            // armed, disarmed or breach display.
            if (hardwareStatus.startsWith("Pending_Arm")) {
                txtStatus.setText("⏳ ARMING (Waiting for Hub)"); txtStatus.setTextColor(Color.parseColor("#3B82F6"));
                if(imgShield != null) imgShield.clearColorFilter(); startPulse(Color.parseColor("#3B82F6"));
            } 
            else if (hardwareStatus.startsWith("Pending_Disarm")) {
                txtStatus.setText("⏳ DISARMING (Waiting for Hub)"); txtStatus.setTextColor(Color.parseColor("#3B82F6"));
                if(imgShield != null) imgShield.clearColorFilter(); startPulse(Color.parseColor("#3B82F6"));
            } 
            else if (hardwareStatus.startsWith("Pending_Ping")) {
                txtStatus.setText("⏳ SYNCING (Waking up Hub...)"); txtStatus.setTextColor(Color.parseColor("#3B82F6"));
                if(imgShield != null) imgShield.clearColorFilter(); startPulse(Color.parseColor("#3B82F6"));
            }
            else if (state.equals("0")) {
                txtStatus.setText("SYSTEM DISARMED"); txtStatus.setTextColor(COLOR_GREEN); 
                if(imgShield != null) imgShield.clearColorFilter(); stopPulse();
                // System disarmed: clear the manual hide flag.
                clearAlarmOverlayDismissed();
                hideAlarmOverlay();
                zoneLatched.clear(); breachTimers.clear();
            } 
            else if (state.equals("1")) {
                txtStatus.setText("SYSTEM ARMED"); txtStatus.setTextColor(COLOR_AMBER); 
                if(imgShield != null) imgShield.clearColorFilter(); startPulse(COLOR_AMBER);
            } 
            else if (state.equals("2")) {
                txtStatus.setText("⚠️ BREACH DETECTED"); txtStatus.setTextColor(COLOR_RED); 
                if(imgShield != null) imgShield.clearColorFilter(); startPulse(COLOR_RED);
                // Respect a manual dismissal of the overlay while the alarm runs.
                if (!isAlarmOverlayDismissed()) showAlarmOverlay("INTRUDER ALERT!");
                else hideAlarmOverlay();
            }

            List<SensorItem> sensorList = new ArrayList<>();
            // Counts above the CSV length read as closed. A zone latches only on its first open
            // while not disarmed, so its timer marks the first trip. For example, a zone that
            // opened at t=1000 and again at t=5000 keeps 1000.
            for (int i = 0; i < hubSensorCount; i++) {
                boolean isOpen = (i + 5 < parts.length) ? parts[i + 5].equals("1") : false;
                if (!state.equals("0") && isOpen && !Boolean.TRUE.equals(zoneLatched.get(i))) { zoneLatched.put(i, true); breachTimers.put(i, System.currentTimeMillis()); }
                sensorList.add(new SensorItem(i, isOpen, Boolean.TRUE.equals(zoneLatched.get(i)), breachTimers.getOrDefault(i, 0L)));
            }
            // Tripped zones come first, newest breach first, then the rest in index order.
            Collections.sort(sensorList);
            // The grid is rebuilt with new views every poll. startCardFlash therefore sees a new
            // target each time and restarts the animator.
            gridDashboardSensors.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            SharedPreferences iconPrefs = getSharedPreferences("SmartHomeIcons_" + currentId, MODE_PRIVATE);

            for (SensorItem item : sensorList) {
                int i = item.index;
                View card = inflater.inflate(R.layout.item_dashboard_sensor, gridDashboardSensors, false);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Width 0 with weight 1 shares each row evenly between columns. A layout failure
                // stops the rest of the update.
                try { params.width = 0; params.height = GridLayout.LayoutParams.WRAP_CONTENT; params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); params.setMargins(8, 8, 8, 8); card.setLayoutParams(params); } catch (Exception e) { return; }
                String name = namePrefs.getString("Z" + (i + 1), "Sensor " + (i + 1));
                // A zone named "[Empty Slot]" gets no card, but its latch state is still tracked
                // above.
                if ("[Empty Slot]".equals(name)) continue;
                
                setupCardUI(card, i, name, item.isOpen, item.isLatched, item.lastActive, "Z" + (i + 1), iconPrefs);
                // Detail screens and rename use 1-based numbers, one more than the logical index.
                card.setOnClickListener(v -> openSensorDetail(i + 1));
                View edit = card.findViewById(R.id.iconEdit);
                if (edit != null) edit.setOnClickListener(v -> showRenameDialog(i + 1, false));
                gridDashboardSensors.addView(card);
            }

            for (int w = 0; w < 2; w++) {
                // Logical indices 55 and 56 map to CSV fields 60 and 61, and to the name keys WZ1
                // and WZ2.
                int logicalIndex = 55 + w; boolean isOpen = (logicalIndex + 5 < parts.length) ? parts[logicalIndex + 5].equals("1") : false;
                if (!state.equals("0") && isOpen && !Boolean.TRUE.equals(zoneLatched.get(logicalIndex))) { zoneLatched.put(logicalIndex, true); breachTimers.put(logicalIndex, System.currentTimeMillis()); }
                String wName = namePrefs.getString("WZ" + (w + 1), "Wired Zone " + (w + 1));
                boolean isLatchedWired = Boolean.TRUE.equals(zoneLatched.get(logicalIndex));
                long lastActiveWired = breachTimers.getOrDefault(logicalIndex, 0L);
                
                View card = inflater.inflate(R.layout.item_dashboard_sensor, null, false);
                setupCardUI(card, logicalIndex, wName, isOpen, isLatchedWired, lastActiveWired, "WZ" + (w + 1), iconPrefs);

                final int safeW = w;
                card.setOnClickListener(v -> {
                    // Reads the bypass state at click time, so the menu offers the opposite
                    // action.
                    boolean isBypassed = Boolean.TRUE.equals(sensorBypassMap.get(logicalIndex));
                    String btnText = isBypassed ? "🟢 Activate Zone" : "🔴 Bypass Zone";
                    String[] options = { "✏️ Rename Zone", btnText, "❌ Cancel" };
                    new AlertDialog.Builder(this).setTitle(wName + " Settings").setItems(options, (dialog, which) -> { if (which == 0) showRenameDialog(safeW + 1, true); else if (which == 1) toggleBypass(logicalIndex, !isBypassed); }).show();
                });
                View edit = card.findViewById(R.id.iconEdit); if (edit != null) edit.setOnClickListener(v -> showRenameDialog(safeW + 1, true));
                
                // The container is cleared before adding, so each poll leaves exactly one card per
                // wired zone.
                if(w == 0) { if(containerWired1 != null) { containerWired1.removeAllViews(); containerWired1.addView(card); } }
                else { if(containerWired2 != null) { containerWired2.removeAllViews(); containerWired2.addView(card); } }
            }
        } catch (Exception e) { }
    }

    /**
     * Only the exact text "OFFLINE" shows dashes. Otherwise 0 or 99 shows no signal, 1–9 weak,
     * 10–14 fair, 15–19 good and 20–31 excellent. Any other value leaves the previous text.
     */
    private void updateGsmSignalUi(int csqVal, String onlineStatus) {
        if (txtGsmSignal == null) return;

        if ("OFFLINE".equals(onlineStatus)) {
            txtGsmSignal.setText("GSM: --");
            txtGsmSignal.setTextColor(Color.parseColor("#94A3B8"));
            return;
        }

        if (csqVal == 0 || csqVal == 99) {
            txtGsmSignal.setText("GSM: \u274c No Signal");
            txtGsmSignal.setTextColor(Color.parseColor("#EF4444"));
        } else if (csqVal > 0 && csqVal < 10) {
            txtGsmSignal.setText("GSM: \u2582 Weak");
            txtGsmSignal.setTextColor(Color.parseColor("#F59E0B"));
        } else if (csqVal >= 10 && csqVal < 15) {
            txtGsmSignal.setText("GSM: \u2583 Fair");
            txtGsmSignal.setTextColor(Color.parseColor("#F59E0B"));
        } else if (csqVal >= 15 && csqVal < 20) {
            txtGsmSignal.setText("GSM: \u2585 Good");
            txtGsmSignal.setTextColor(Color.parseColor("#10B981"));
        } else if (csqVal >= 20 && csqVal <= 31) {
            txtGsmSignal.setText("GSM: \u2587 Excellent");
            txtGsmSignal.setTextColor(Color.parseColor("#10B981"));
        }
    }

    /**
     * Assumes the inflated root is a CardView. The icon comes from per-hub icon prefs: an "emoji:"
     * prefix shows the text after those six characters, and any other code is resolved by
     * SensorDetailActivity.getIconResource. A wired zone left at "ic_default" gets a system list
     * icon.
     */
    private void setupCardUI(View card, int logicalIndex, String name, boolean isOpen, boolean isLatched, long lastActive, String prefKey, SharedPreferences iconPrefs) {
        CardView cvBorderWrapper = (CardView) card;
        TextView txtName = card.findViewById(R.id.txtSensorName);
        ImageView icon = card.findViewById(R.id.imgSensorIcon); TextView txtSensorEmoji = card.findViewById(R.id.txtSensorEmoji); View container = card.findViewById(R.id.layoutSensorCard); TextView txtBypassedTag = card.findViewById(R.id.txtBypassedTag);
        txtName.setText(name); String iconCode = iconPrefs.getString(prefKey, "ic_default"); boolean isEmojiIcon = iconCode.startsWith("emoji:");
        if (isEmojiIcon) { icon.setVisibility(View.GONE); txtSensorEmoji.setVisibility(View.VISIBLE); txtSensorEmoji.setText(iconCode.substring(6)); } else { icon.setVisibility(View.VISIBLE); txtSensorEmoji.setVisibility(View.GONE); if (logicalIndex >= 55 && iconCode.equals("ic_default")) icon.setImageResource(android.R.drawable.ic_menu_sort_by_size); else icon.setImageResource(SensorDetailActivity.getIconResource(iconCode)); }
        boolean isBypassed = Boolean.TRUE.equals(sensorBypassMap.get(logicalIndex));
        // The card background shows bypass status: dark red when bypassed and green otherwise.
        if (txtBypassedTag != null) { if (isBypassed) { txtBypassedTag.setVisibility(View.VISIBLE); txtBypassedTag.setTextColor(Color.WHITE); txtBypassedTag.setBackgroundColor(Color.parseColor("#DC2626")); cvBorderWrapper.setCardBackgroundColor(Color.parseColor("#7F1D1D")); } else { txtBypassedTag.setVisibility(View.GONE); cvBorderWrapper.setCardBackgroundColor(Color.parseColor("#059669")); } }
        // A bypassed zone is always dimmed and never flashes, even when open. A tripped, active
        // zone turns red and flashes only within FLASH_DURATION_MS of its breach time.
        if (isOpen || isLatched) {
            if (isBypassed) { if (!isEmojiIcon) { icon.setColorFilter(COLOR_CYAN); icon.setImageAlpha(100); } else txtSensorEmoji.setAlpha(0.4f); txtName.setTextColor(Color.parseColor("#94A3B8")); stopSensorFlash(logicalIndex); container.setBackgroundResource(R.drawable.panel_cyber); }
            else { if (!isEmojiIcon) { icon.setColorFilter(COLOR_RED); icon.setImageAlpha(255); } else txtSensorEmoji.setAlpha(1.0f); txtName.setTextColor(COLOR_RED); if ((System.currentTimeMillis() - lastActive) < FLASH_DURATION_MS) startCardFlash(container, logicalIndex); else { stopSensorFlash(logicalIndex); container.setBackgroundColor(Color.parseColor("#44FF0000")); } }
        } else {
            if (isBypassed) { if (!isEmojiIcon) { icon.setColorFilter(COLOR_CYAN); icon.setImageAlpha(100); } else txtSensorEmoji.setAlpha(0.4f); txtName.setTextColor(Color.parseColor("#94A3B8")); stopSensorFlash(logicalIndex); container.setBackgroundResource(R.drawable.panel_cyber); }
            else { if (!isEmojiIcon) { icon.setColorFilter(COLOR_CYAN); icon.setImageAlpha(255); } else txtSensorEmoji.setAlpha(1.0f); txtName.setTextColor(Color.parseColor("#1E293B")); stopSensorFlash(logicalIndex); container.setBackgroundResource(R.drawable.panel_cyber); }
        }
    }

    /**
     * Keeps the running animator when it already targets this view, so the flash is not restarted.
     * Otherwise it cancels the old one and starts a 500 ms background fade between transparent and
     * translucent red that reverses endlessly.
     */
    private void startCardFlash(View v, int i) { ObjectAnimator old = sensorAnims.get(i); if (old == null || old.getTarget() != v) { if (old != null) old.cancel(); ObjectAnimator a = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), Color.parseColor("#00000000"), Color.parseColor("#66FF0000")); a.setDuration(500); a.setRepeatCount(ObjectAnimator.INFINITE); a.setRepeatMode(ObjectAnimator.REVERSE); a.start(); sensorAnims.put(i, a); } }
    /**
     * Cancels and removes the zone's animator. It does nothing when the zone has none.
     */
    private void stopSensorFlash(int i) { if (sensorAnims.containsKey(i)) { ObjectAnimator a = sensorAnims.get(i); if (a != null) a.cancel(); sensorAnims.remove(i); } }
    /**
     * The animator is built once, and later calls only change the tint. Repeated arm and breach
     * polls therefore keep one smooth pulse.
     */
    private void startPulse(int color) { if(imgPulse == null) return; imgPulse.setColorFilter(color); if(pulseAnim == null) { pulseAnim = ObjectAnimator.ofPropertyValuesHolder(imgPulse, PropertyValuesHolder.ofFloat("scaleX", 1f, 1.4f), PropertyValuesHolder.ofFloat("scaleY", 1f, 1.4f), PropertyValuesHolder.ofFloat("alpha", 0.5f, 0f)); pulseAnim.setDuration(1500); pulseAnim.setRepeatCount(ObjectAnimator.INFINITE); pulseAnim.start(); } }
    /**
     * Resets the scale so the next pulse starts from normal size.
     */
    private void stopPulse() { if (pulseAnim != null) { pulseAnim.cancel(); pulseAnim = null; imgPulse.setScaleX(1f); imgPulse.setScaleY(1f); } }

    /**
     * The timestamp parameter makes every poll URL unique, which defeats response caching. The
     * body is read on OkHttp's thread and the UI update runs on the main thread. The spinner is
     * stopped on both success and failure.
     */
    private void fetchDataForRefresh() { if (currentId.isEmpty()) return; Request r = new Request.Builder().url(BASE_URL + "?device=read&id=" + currentId + "&t=" + System.currentTimeMillis()).build(); client.newCall(r).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e) { handler.post(() -> { if (swipeRefreshDashboard != null) swipeRefreshDashboard.setRefreshing(false); }); } @Override public void onResponse(Call c, Response r) throws IOException { if(r.body()!=null) { String raw = r.body().string().trim(); handler.post(() -> { updateUi(raw); if (swipeRefreshDashboard != null) swipeRefreshDashboard.setRefreshing(false); }); } } }); }
    /**
     * Holds dialog edits between pickTime and Save, because the dialog is built once and the
     * buttons only change these fields.
     */
    private String tempArmTime = "", tempDisarmTime = "";

    /**
     * Loads the schedule, then builds the dialog on the main thread from the reply body.
     */
    private void fetchAndShowTimerDialog() {
        Toast.makeText(this, "Loading Settings...", Toast.LENGTH_SHORT).show();
        Request r = new Request.Builder().url(BASE_URL + "?get_timer=true&id=" + currentId).build();
        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) { handler.post(()->Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_SHORT).show()); }
            @Override public void onResponse(Call c, Response r) throws IOException {
                if (r.body() != null) { String data = r.body().string().trim(); handler.post(() -> buildTimerUI(data)); }
            }
        });
    }

    /**
     * Expects "arm,disarm,flag". Empty fields fall back to 22:00 and 08:00. For example,
     * "21:30,,1" gives arm 21:30, disarm 08:00 and the switch on.
     */
    private void buildTimerUI(String data) {
        String[] p = data.split(",");
        tempArmTime = (p.length > 0 && !p[0].isEmpty()) ? p[0] : "22:00";
        tempDisarmTime = (p.length > 1 && !p[1].isEmpty()) ? p[1] : "08:00";
        boolean isActive = p.length > 2 && p[2].equals("1");

        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(50, 40, 50, 20);
        Switch swActive = new Switch(this); swActive.setText("Enable Automated Schedule"); swActive.setChecked(isActive); swActive.setTextSize(16); swActive.setPadding(0, 0, 0, 40);
        layout.addView(swActive);

        Button btnArm = new Button(this); btnArm.setText("Auto-Arm Time: " + tempArmTime); btnArm.setOnClickListener(v -> pickTime(true, btnArm));
        layout.addView(btnArm);

        Button btnDisarm = new Button(this); btnDisarm.setText("Auto-Disarm Time: " + tempDisarmTime); btnDisarm.setOnClickListener(v -> pickTime(false, btnDisarm));
        layout.addView(btnDisarm);

        new AlertDialog.Builder(this).setTitle("Schedule Settings").setView(layout).setPositiveButton("Save Config", (d, w) -> saveTimerSettings(tempArmTime, tempDisarmTime, swActive.isChecked() ? 1 : 0)).setNegativeButton("Cancel", null).show();
    }

    /**
     * Parses "H:MM" from the current value to seed a 24-hour picker. The chosen time is
     * zero-padded, so 7:05 is stored as "07:05".
     */
    private void pickTime(boolean isArm, Button btn) {
        String currentVal = isArm ? tempArmTime : tempDisarmTime;
        int h = Integer.parseInt(currentVal.split(":")[0]);
        int m = Integer.parseInt(currentVal.split(":")[1]);

        new TimePickerDialog(this, (view, hourOfDay, minute) -> {
            String formattedTime = String.format("%02d:%02d", hourOfDay, minute);
            if (isArm) tempArmTime = formattedTime; else tempDisarmTime = formattedTime;
            btn.setText((isArm ? "Auto-Arm Time: " : "Auto-Disarm Time: ") + formattedTime);
        }, h, m, true).show();
    }

    /**
     * Sends the schedule as "arm,disarm,active" in one parameter, with active as 1 or 0.
     */
    private void saveTimerSettings(String arm, String disarm, int active) {
        String url = BASE_URL + "?set_timer=" + arm + "," + disarm + "," + active + "&id=" + currentId;
        Request r = new Request.Builder().url(url).build();
        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) { handler.post(()->Toast.makeText(MainActivity.this, "Save Failed", Toast.LENGTH_SHORT).show()); }
            @Override public void onResponse(Call c, Response r) { boolean ok = r.isSuccessful(); r.close(); handler.post(()->Toast.makeText(MainActivity.this, ok ? "Schedule Updated Successfully" : "Save Failed", Toast.LENGTH_SHORT).show()); }
        });
    }

    /**
     * Actions are chosen by comparing item titles, so any title change must be made both where it
     * is added and in the listener.
     */
    private void showSettingsMenu(View v) {
        PopupMenu p = new PopupMenu(this, v); p.getMenu().add("Wi-Fi Configuration"); p.getMenu().add("Activity Log"); p.getMenu().add("Device Manager"); p.getMenu().add("GSM Configuration"); p.getMenu().add("Auto-Timer Settings"); p.getMenu().add("App Info"); p.getMenu().add("Logout");
        p.setOnMenuItemClickListener(item -> { String t = item.getTitle().toString(); if (t.equals("Wi-Fi Configuration")) openActivity(WifiConfigActivity.class); else if (t.equals("Activity Log")) openActivity(HistoryActivity.class); else if (t.equals("Device Manager")) openActivity(DevicesActivity.class); else if (t.equals("GSM Configuration")) { showGsmDialog(); } else if (t.equals("Auto-Timer Settings")) { fetchAndShowTimerDialog(); } else if (t.equals("App Info")) { new AlertDialog.Builder(this).setTitle("App Information").setMessage("HomeWatch Smart Home Security\nVersion: 2.4\n\nConnected to: " + currentId).setPositiveButton("Close", null).show(); } else if (t.equals("Logout")) logout(); return true; });
        p.show();
    }

    /**
     * Whatever is typed is sent as-is, with no format check.
     */
    private void showGsmDialog() { AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("GSM Alert Numbers"); final EditText input = new EditText(this); input.setHint("e.g. 9876543210"); builder.setView(input); builder.setPositiveButton("Save", (dialog, which) -> uploadGsmConfig(input.getText().toString())); builder.show(); }
    /**
     * Only spaces and plus signs are percent-encoded. After any reply, SYNC_GSM is sent through
     * sendCommand, which does not block it when the hub is offline.
     */
    private void uploadGsmConfig(String csvNumbers) { String safeCsv = csvNumbers.replace(" ", "%20").replace("+", "%2B"); String url = BASE_URL + "?set_gsm=" + safeCsv + "&id=" + currentId; client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e) {} @Override public void onResponse(Call c, Response r) { boolean ok = r.isSuccessful(); r.close(); handler.post(() -> Toast.makeText(MainActivity.this, ok ? "Numbers Saved" : "Save Failed", Toast.LENGTH_SHORT).show()); sendCommand("SYNC_GSM"); } }); }
    /**
     * Uses a blocking call on its own thread. The reply is "key:value" pairs split on "|". A pair
     * with other than exactly one colon is skipped, which is why rename strips ":" and "|". Keys
     * are trimmed, values are not.
     */
    private void syncNamesFromServer() { new Thread(() -> { try (Response r = client.newCall(new Request.Builder().url(BASE_URL + "?get_names=true&id=" + currentId).build()).execute()) { if (r.body() != null) { String[] items = r.body().string().split("\\|"); SharedPreferences.Editor e = namePrefs.edit(); for (String item : items) { String[] kv = item.split(":"); if (kv.length == 2) e.putString(kv[0].trim(), kv[1]); } e.apply(); } } catch (Exception e) {} }).start(); }
    /**
     * Stops polling, forgets the saved ID and stops the service, so the next launch shows login
     * again.
     */
    private void logout() { 
        handler.removeCallbacks(uiPollRunnable); 
        mainPrefs.edit().remove("ID").apply(); 
        Intent serviceIntent = new Intent(MainActivity.this, MonitorService.class); 
        stopService(serviceIntent); 
        finish();
    }
    /**
     * Glide loads the logo into the login image, and load errors are ignored.
     */
    private void loadLogos() { try { if (imgLoginLogo != null) Glide.with(this).load(LOGO_URL).into(imgLoginLogo); } catch (Exception e) {} }

    /**
     * Uses the key "Z<n>" or "WZ<n>" with a 1-based number. "[Empty Slot]" shows as an empty field
     * so the user can type a real name.
     */
    private void showRenameDialog(int displayId, boolean isWired) {
        EditText inp = new EditText(this); String prefKey = (isWired ? "WZ" : "Z") + displayId; String current = namePrefs.getString(prefKey, isWired ? "Wired Zone " + displayId : "Sensor " + displayId);
        if (current.equals("[Empty Slot]")) current = ""; inp.setText(current); inp.setSelection(current.length()); inp.setHint("Enter Name");
        String titlePrefix = isWired ? "Rename Wired Zone " : "Rename Sensor ";
        final String finalName = current;
        new AlertDialog.Builder(this).setTitle(titlePrefix + displayId).setView(inp).setPositiveButton("Save", (d, w) -> {
            // Strips ":" and "|" because they are the separators of the name exchange format.
            // Empty or unchanged input saves nothing and sends nothing.
            String val = inp.getText().toString().trim().replace(":", "").replace("|", "");
            if (!val.isEmpty() && !val.equals(finalName)) {
                namePrefs.edit().putString(prefKey, val).apply();
                uploadNamesToServer();
                fetchDataForRefresh();
            }
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Uploads only custom names. Names that are empty, start with "Sensor " or "Wired Zone ", or
     * equal "[Empty Slot]" are left out. For example, Z3="Kitchen" and WZ1="Garage" give
     * "Z3:Kitchen|WZ1:Garage|", which is then URL-encoded.
     */
    private void uploadNamesToServer() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 55; i++) {
            String name = namePrefs.getString("Z" + i, "");
            if (!name.isEmpty() && !name.startsWith("Sensor ") && !name.equals("[Empty Slot]")) {
                sb.append("Z").append(i).append(":").append(name).append("|");
            }
        }
        for (int i = 1; i <= 2; i++) {
            String wz = namePrefs.getString("WZ" + i, "");
            if (!wz.isEmpty() && !wz.startsWith("Wired Zone ")) {
                sb.append("WZ").append(i).append(":").append(wz).append("|");
            }
        }
        String safePayload = Uri.encode(sb.toString());
        Request req = new Request.Builder().url(BASE_URL + "?set_names=" + safePayload + "&id=" + currentId).build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) { handler.post(() -> Toast.makeText(MainActivity.this, "Name Sync Failed", Toast.LENGTH_SHORT).show()); }
            @Override public void onResponse(Call c, Response r) { r.close(); }
        });
    }

    /**
     * Every child screen gets the hub ID, and the sensor detail screen also gets the 1-based zone
     * number.
     */
    private void openActivity(Class<?> cls) { startActivity(new Intent(this, cls).putExtra("ID", currentId)); }
    private void openSensorDetail(int displayId) { startActivity(new Intent(this, SensorDetailActivity.class).putExtra("INDEX", displayId).putExtra("ID", currentId)); }

    /**
     * The key is per hub, so dismissing the overlay for one hub does not hide alarms from another.
     */
    private String alarmOverlayDismissKey() {
        return "ALARM_OVERLAY_DISMISSED_" + currentId;
    }

    /**
     * Always false before login, since currentId is empty then.
     */
    private boolean isAlarmOverlayDismissed() {
        return mainPrefs != null && !currentId.isEmpty() && mainPrefs.getBoolean(alarmOverlayDismissKey(), false);
    }

    private void markAlarmOverlayDismissed() {
        if (mainPrefs != null && !currentId.isEmpty()) mainPrefs.edit().putBoolean(alarmOverlayDismissKey(), true).apply();
    }

    private void clearAlarmOverlayDismissed() {
        if (mainPrefs != null && !currentId.isEmpty()) mainPrefs.edit().remove(alarmOverlayDismissKey()).apply();
    }

    /**
     * Rechecks the dismissed flag for callers other than the receiver. A null or blank message
     * keeps the previous text.
     */
    private void showAlarmOverlay(String msg) { 
        if (isAlarmOverlayDismissed()) return;
        if(layoutAlarmOverlay != null) {
            layoutAlarmOverlay.setVisibility(View.VISIBLE); 
            if (txtAlarmMsg != null && msg != null && !msg.trim().isEmpty()) txtAlarmMsg.setText(msg);
        }
    }

    private void hideAlarmOverlay() { 
        if(layoutAlarmOverlay != null) {
            layoutAlarmOverlay.setVisibility(View.GONE); 
        }
    }

    /**
     * Checks in order and stops at the first problem: first whether notifications are enabled at
     * all, then on API 34+ whether full-screen intents are allowed.
     */
    private void checkEmergencyNotificationAccess() {
        if (notificationAccessDialogShown || isFinishing()) return;

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            notificationAccessDialogShown = true;
            new AlertDialog.Builder(this)
                    .setTitle("Enable Security Notifications")
                    .setMessage("HOMEWATCH cannot show emergency notifications because notifications are disabled for this app. Enable notifications to receive alarm alerts.")
                    .setPositiveButton("OPEN SETTINGS", (dialog, which) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            startActivity(fallback);
                        }
                    })
                    .setNegativeButton("LATER", null)
                    .show();
            return;
        }

        // canUseFullScreenIntent exists only from API 34, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null && !notificationManager.canUseFullScreenIntent()) {
                notificationAccessDialogShown = true;
                new AlertDialog.Builder(this)
                        .setTitle("Allow Full-Screen Emergency Alerts")
                        .setMessage("Android is currently limiting full-screen alarm alerts. Standard notifications can still appear, but enabling this access lets HOMEWATCH show the emergency screen while the phone is locked.")
                        .setPositiveButton("OPEN SETTINGS", (dialog, which) -> {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception ignored) {}
                        })
                        .setNegativeButton("LATER", null)
                        .show();
            }
        }
    }

    /**
     * Stops the poll chain and cancels every animator, so nothing keeps running against destroyed
     * views.
     */
    @Override protected void onDestroy() { super.onDestroy(); handler.removeCallbacks(uiPollRunnable); stopPulse(); for (ObjectAnimator a : sensorAnims.values()) a.cancel(); sensorAnims.clear(); }

    @Override
    protected void onNewIntent(Intent intent) { 
        // setIntent makes later getIntent calls return this intent. The app logs in again only
        // when the ID is non-blank and differs from the current one.
        super.onNewIntent(intent); setIntent(intent); 
        String newId = (intent != null) ? intent.getStringExtra("ID") : null; 
        if (newId != null && !newId.trim().isEmpty() && !newId.equals(currentId)) { attemptLogin(newId.trim()); }
    }
    
    @Override protected void onResume() { 
        super.onResume(); 
        MainActivity.isAppInForeground = true;
        // The not-exported flag on API 33+ keeps other apps from delivering these actions to the
        // receiver.
        IntentFilter alarmFilter = new IntentFilter("SHOW_ALARM_OVERLAY"); alarmFilter.addAction("HIDE_ALARM_OVERLAY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { registerReceiver(alarmReceiver, alarmFilter, Context.RECEIVER_NOT_EXPORTED); } else { registerReceiver(alarmReceiver, alarmFilter); }
        sendPingHandshake();

        // Check notification access shortly after the screen is ready.
        handler.postDelayed(this::checkEmergencyNotificationAccess, 900);

        // Polling restarts only when a hub is selected and the dashboard is showing.
        if (!currentId.isEmpty() && layoutDashboard.getVisibility() == View.VISIBLE) { startUiPolling(); }
    }
    
    @Override protected void onPause() { 
        super.onPause(); 
        MainActivity.isAppInForeground = false;
        // unregisterReceiver throws when the receiver is not registered, for example after a
        // failed onResume, so the exception is ignored.
        try { unregisterReceiver(alarmReceiver); } catch(Exception e) {} 
        handler.removeCallbacks(uiPollRunnable); 
    }

    /**
     * Orders tripped zones (open or latched) before idle ones, then by later breach time first,
     * then by index. For example, a zone latched at 2000 sorts before one latched at 1000, and
     * idle zones with time 0 keep index order.
     */
    private static class SensorItem implements Comparable<SensorItem> { int index; boolean isOpen; boolean isLatched; long lastActive; public SensorItem(int index, boolean isOpen, boolean isLatched, long lastActive) { this.index = index; this.isOpen = isOpen; this.isLatched = isLatched; this.lastActive = lastActive; } @Override public int compareTo(SensorItem o) { boolean thisRed = isOpen || isLatched; boolean otherRed = o.isOpen || o.isLatched; if (thisRed && !otherRed) return -1; if (!thisRed && otherRed) return 1; if (this.lastActive != o.lastActive) return Long.compare(o.lastActive, this.lastActive); return Integer.compare(this.index, o.index); } }
    /**
     * Expects JSON with version, url and release_notes. Only a version greater than
     * CURRENT_APP_VERSION shows the dialog, and network and parse errors are ignored.
     */
    private void checkForAppUpdate() { Request r = new Request.Builder().url(WEB_URL + "/ota_check.php?target=android").build(); client.newCall(r).enqueue(new Callback() { @Override public void onFailure(Call call, IOException e) {} @Override public void onResponse(Call call, Response response) throws IOException { if (response.isSuccessful() && response.body() != null) { String jsonBody = response.body().string(); try { org.json.JSONObject json = new org.json.JSONObject(jsonBody); double newVersion = json.getDouble("version"); String downloadUrl = json.getString("url"); String releaseNotes = json.getString("release_notes"); if (newVersion > CURRENT_APP_VERSION) { handler.post(() -> showUpdateDialog(newVersion, releaseNotes, downloadUrl)); } } catch (Exception e) {} } } }); }
    /**
     * The dialog cannot be dismissed by tapping outside it. "Update Now" opens the URL from the
     * JSON through ACTION_VIEW.
     */
    private void showUpdateDialog(double newVer, String notes, String url) { new AlertDialog.Builder(this).setTitle("Update Available (v" + newVer + ")").setMessage(notes + "\n\nWould you like to download and install the update now?").setCancelable(false).setPositiveButton("Update Now", (d, w) -> { Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(intent); }).setNegativeButton("Later", null).show(); }

}

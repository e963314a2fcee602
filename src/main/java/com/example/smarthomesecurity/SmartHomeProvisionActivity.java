/*
 * Walks the user through adding a setup-mode relay device to a room: it scans for nearby Wi-Fi
 * hotspots whose SSID carries a fixed prefix, connects the phone to the chosen one, reads the
 * device's identity over HTTP, sends it the saved home Wi-Fi credentials, and returns the device
 * details to the caller. Control moves from the Find button through permission and location
 * checks, then to repeated scans that are driven by a broadcast receiver and a timeout. A hotspot
 * connection follows, through a system prompt on Android 10 and later or through Wi-Fi Settings on
 * older versions. Finally a background HTTP exchange runs on a single-thread executor. The flags
 * scanInProgress and scanReceiverRegistered, plus the network callback, are shared state that
 * every exit path must reset.
 */
package com.example.smarthomesecurity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SmartHomeProvisionActivity extends AppCompatActivity {
    /**
     * Only scan results whose SSID starts with this prefix are listed as devices; the full SSID is
     * then used for the connection request.
     */
    private static final String AP_PREFIX = "AAVAAZ-SETUP-";
    /**
     * The same passphrase is used to join the hotspot on both paths: the WifiNetworkSpecifier and
     * the toast shown before opening Wi-Fi Settings.
     */
    private static final String AP_PASSWORD = "88888888";
    /**
     * saveHomeNetwork writes to this preferences file, and fetchAndConfigureDevice reads it back,
     * so the device always receives the last saved values rather than whatever is currently typed.
     */
    private static final String PREFS = "AavaazDeviceProvisioning";
    private static final String KEY_HOME_SSID = "home_wifi_ssid";
    private static final String KEY_HOME_PASSWORD = "home_wifi_password";
    /**
     * The two request codes let onRequestPermissionsResult and onActivityResult tell their own
     * callbacks apart.
     */
    private static final int REQ_PERMISSIONS = 801;
    private static final int REQ_LEGACY_WIFI_SETTINGS = 802;
    /**
     * A JVM system property can override the address; otherwise requests to /info and /configure
     * go to this fixed address on the hotspot network.
     */
    private static final String DEVICE_BASE_URL = System.getProperty("smarthome.device.url", "http://192.168.4.1");
    // Android may reject startScan(); cached results are then read after the timeout.
    private static final int MAX_SCAN_ATTEMPTS = 4;
    /**
     * Each scan attempt posts scanResultTimeout with this delay, so results are read even when no
     * SCAN_RESULTS_AVAILABLE broadcast ever arrives.
     */
    private static final long SCAN_RESULT_TIMEOUT_MS = 6500L;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Runs scan timeouts, the delayed retry between attempts and the delayed auto-connect on the
     * main thread; onDestroy clears everything posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so device HTTP exchanges never overlap and never block the UI; it is shut
     * down in onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the callback from the current requestNetwork call; it is non-null only while a hotspot
     * request is outstanding, and releaseProvisionNetwork clears it.
     */
    private ConnectivityManager.NetworkCallback activeNetworkCallback;
    /**
     * Set in onAvailable and compared in onLost, so a loss is reported only for the network this
     * screen requested.
     */
    private Network activeProvisionNetwork;
    /**
     * Keeps registration and unregistration paired, so unregisterReceiver is never called twice
     * and the receiver is never registered twice across repeated Find presses.
     */
    private boolean scanReceiverRegistered = false;
    /**
     * True from beginDiscovery until finishScanUi; the receiver, the timeout and the retry all
     * check it, so late broadcasts after a scan session ends do nothing.
     */
    private boolean scanInProgress = false;
    /**
     * One-based count of startScan attempts in the current session; beginDiscovery resets it and
     * readAndRenderScanResults compares it with MAX_SCAN_ATTEMPTS.
     */
    private int scanAttempt = 0;
    private String pendingDeviceSsid = "";
    /**
     * Captured when a connection starts and read later on the worker thread as the DEVICE_NAME
     * result extra.
     */
    private String pendingDeviceName = "";
    private String roomId = "";
    private String roomName = "";

    private EditText homeSsidInput;
    private EditText homePasswordInput;
    private EditText deviceNameInput;
    private TextView statusText;
    private TextView savedNetworkText;
    private LinearLayout devicesContainer;
    private Button findButton;
    private Button saveNetworkButton;

    /**
     * Runs on the main thread and competes with scanResultTimeout; whichever fires first reads the
     * results, and readAndRenderScanResults cancels the pending timeout.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                readAndRenderScanResults();
            }
        }
    };

    /**
     * Fallback path when a scan was refused or its broadcast never arrived; it reads whatever
     * cached results the system holds.
     */
    private final Runnable scanResultTimeout = () -> {
        if (scanInProgress) readAndRenderScanResults();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_provision);
        styleSystemBars();

        // The WifiManager comes from the application context rather than the activity context.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        homeSsidInput = findViewById(R.id.inputHomeWifiSsid);
        homePasswordInput = findViewById(R.id.inputHomeWifiPassword);
        deviceNameInput = findViewById(R.id.inputProvisionedDeviceName);
        statusText = findViewById(R.id.txtProvisionStatus);
        savedNetworkText = findViewById(R.id.txtSavedHomeNetwork);
        devicesContainer = findViewById(R.id.nearbyAavaazDeviceList);
        findButton = findViewById(R.id.btnFindAavaazDevices);
        saveNetworkButton = findViewById(R.id.btnSaveHomeWifi);

        Intent intent = getIntent();
        // Missing extras fall back to defaults: roomId to empty, and a null or blank room name to
        // "Room", so the default device name becomes "Room Switch".
        roomId = intent.getStringExtra("ROOM_ID");
        roomName = intent.getStringExtra("ROOM_NAME");
        if (roomId == null) roomId = "";
        if (roomName == null || roomName.trim().isEmpty()) roomName = "Room";
        deviceNameInput.setText(roomName + " Switch");

        // Prefills both fields and the label from the last saved values, so a returning user only
        // has to press Find.
        String savedSsid = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_HOME_SSID, "");
        String savedPassword = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_HOME_PASSWORD, "");
        homeSsidInput.setText(savedSsid);
        homePasswordInput.setText(savedPassword);
        updateSavedNetworkLabel(savedSsid);

        findViewById(R.id.btnProvisionBack).setOnClickListener(view -> finish());
        saveNetworkButton.setOnClickListener(view -> saveHomeNetwork(false));
        // Discovery starts only when the home network passes validation and has been saved;
        // otherwise the field errors stay visible and nothing is scanned.
        findButton.setOnClickListener(view -> {
            if (saveHomeNetwork(true)) beginDiscovery();
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            statusText.setText("या Android version वर automatic Wi-Fi connection उपलब्ध नाही. App तुम्हाला Wi-Fi Settings उघडून device hotspot निवडायला सांगेल.");
        }
    }

    /**
     * Validates the inputs and persists them, returning whether they were saved. The SSID is
     * trimmed and must not be empty. The password is not trimmed and must be either empty (an open
     * network) or 8 to 63 characters long, so "abc1234" (7 characters) is rejected and "" is
     * accepted. apply() writes asynchronously, but the in-memory preferences update at once, so
     * the later getString calls see the new values. showMessage only controls the toast; the label
     * is always refreshed.
     */
    private boolean saveHomeNetwork(boolean showMessage) {
        String ssid = homeSsidInput.getText().toString().trim();
        String password = homePasswordInput.getText().toString();
        if (ssid.isEmpty()) {
            homeSsidInput.setError("घरच्या Wi-Fi चे नाव आवश्यक आहे");
            return false;
        }
        if (password.length() > 63 || (!password.isEmpty() && password.length() < 8)) {
            homePasswordInput.setError("Wi-Fi password 8 ते 63 characters असावा");
            return false;
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_HOME_SSID, ssid)
                .putString(KEY_HOME_PASSWORD, password)
                .apply();
        updateSavedNetworkLabel(ssid);
        if (showMessage) Toast.makeText(this, "Home Wi-Fi details या फोनमध्ये save झाले.", Toast.LENGTH_SHORT).show();
        return true;
    }

    private void updateSavedNetworkLabel(String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            savedNetworkText.setText("Home Wi-Fi अजून save केलेले नाही");
        } else {
            savedNetworkText.setText("Saved home network: " + ssid);
        }
    }

    /**
     * Checks the preconditions in order: Wi-Fi on, scan permissions, location service on. Each
     * failure opens the relevant screen or request and returns without scanning. After the Wi-Fi
     * or location screens the user must press Find again; after a permission grant,
     * onRequestPermissionsResult re-enters this method.
     */
    private void beginDiscovery() {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            statusText.setText("फोनचे Wi-Fi बंद आहे. Wi-Fi सुरू करून पुन्हा Find Devices दाबा.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The Settings panel is tried first; if launching it throws, the full Wi-Fi
                // settings screen is opened instead.
                try {
                    startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                } catch (Exception error) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            } else {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
            return;
        }

        if (!hasScanPermissions()) {
            requestScanPermissions();
            return;
        }

        if (!isLocationEnabled()) {
            statusText.setText("Wi-Fi scan साठी Location service सुरू करा.");
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }

        // Both buttons stay disabled for the whole scan session; only finishScanUi turns them back
        // on.
        devicesContainer.removeAllViews();
        statusText.setText("Nearby AAVAAZ devices शोधत आहोत… ESP32 वर Wi-Fi Reset button 3 seconds दाबून सोडा.");
        findButton.setEnabled(false);
        saveNetworkButton.setEnabled(false);
        scanInProgress = true;

        if (!scanReceiverRegistered) {
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // From API 33 the receiver is registered with the not-exported flag; older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(scanReceiver, filter);
            }
            scanReceiverRegistered = true;
        }

        scanAttempt = 0;
        requestNextScanAttempt();
    }

    /**
     * Starts one scan attempt. startScan can return false because of throttling, or throw
     * SecurityException; both are treated as "not accepted" and only change the status text. In
     * every case the timeout is armed, so cached results are still read. Removing it before
     * posting keeps at most one pending timeout.
     */
    private void requestNextScanAttempt() {
        if (!scanInProgress) return;
        scanAttempt++;
        statusText.setText("Live AAVAAZ hotspot scan " + scanAttempt + "/" + MAX_SCAN_ATTEMPTS + "…");
        boolean accepted = false;
        try {
            accepted = wifiManager.startScan();
        } catch (SecurityException ignored) {
            accepted = false;
        }
        if (!accepted) {
            statusText.setText("Android ने नवीन scan मर्यादित केला आहे. ताजे Wi-Fi results तपासत आहोत… (" + scanAttempt + "/" + MAX_SCAN_ATTEMPTS + ")");
        }
        mainHandler.removeCallbacks(scanResultTimeout);
        mainHandler.postDelayed(scanResultTimeout, SCAN_RESULT_TIMEOUT_MS);
    }

    /**
     * API 33 and later need both fine location and nearby Wi-Fi devices; older versions need fine
     * location only.
     */
    private boolean hasScanPermissions() {
        boolean location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean nearby = ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
            return location && nearby;
        }
        return location;
    }

    private void requestScanPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES}, REQ_PERMISSIONS);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSIONS);
        }
    }

    /**
     * API 28 and later ask LocationManager directly; older versions count location as on when
     * either the GPS or the network provider is enabled. Any exception is reported as off, which
     * keeps discovery from starting.
     */
    private boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return lm != null && lm.isLocationEnabled();
            }
            return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSIONS) {
            // Every requested permission must be granted; an empty result array, as from a
            // cancelled request, counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted) beginDiscovery();
            else statusText.setText("Nearby Wi-Fi scan साठी आवश्यक permission द्यावी लागेल.");
        }
    }

    /**
     * Filters, sorts and shows the scan results, or schedules another attempt.
     * ScanResult.timestamp is in microseconds since boot, so it is compared against
     * elapsedRealtimeNanos divided by 1000. Example: with now at 100,000,000 µs, a result stamped
     * 85,000,000 is 15 s old and kept; one stamped 70,000,000 is 30 s old and dropped.
     */
    private void readAndRenderScanResults() {
        if (!scanInProgress) return;
        mainHandler.removeCallbacks(scanResultTimeout);
        List<ScanResult> results = new ArrayList<>();
        try {
            long nowMicros = SystemClock.elapsedRealtimeNanos() / 1000L;
            for (ScanResult result : wifiManager.getScanResults()) {
                if (result == null || result.SSID == null) continue;
                if (!result.SSID.startsWith(AP_PREFIX)) continue;
                // Reject stale cached results so only live hotspots are shown.
                if (result.timestamp <= 0) continue;
                long ageMicros = nowMicros - result.timestamp;
                // A negative age means the timestamp lies ahead of the clock and is dropped as
                // well; the window is 0 to 20 seconds.
                if (ageMicros < 0 || ageMicros > 20_000_000L) continue;
                results.add(result);
            }
        } catch (SecurityException error) {
            // Ends the session before showing the message, so the receiver and timeout are
            // released and the buttons come back.
            finishScanUi();
            statusText.setText("Wi-Fi scan permission मिळाली नाही. Permission पुन्हा तपासा." );
            return;
        }
        // Strongest signal first: a -45 dBm hotspot is listed above a -70 dBm one.
        Collections.sort(results, (a, b) -> Integer.compare(b.level, a.level));

        devicesContainer.removeAllViews();
        // Only an empty result triggers a retry, and only before the fourth attempt. The session
        // stays active and the receiver stays registered through the 1.4 s gap. Attempts 1 to 3
        // retry; an empty fourth attempt falls through and gives up.
        if (results.isEmpty() && scanAttempt < MAX_SCAN_ATTEMPTS) {
            statusText.setText("Live AAVAAZ hotspot अजून दिसलेला नाही. पुन्हा scan करत आहोत… (" + scanAttempt + "/" + MAX_SCAN_ATTEMPTS + ")");
            mainHandler.postDelayed(this::requestNextScanAttempt, 1400L);
            return;
        }

        finishScanUi();
        if (results.isEmpty()) {
            statusText.setText("Live AAVAAZ setup hotspot सापडला नाही. ESP32 GPIO3 reset button 3 seconds दाबून सोडा. Serial Monitor मध्ये [AP] SSID broadcasting दिसल्यावर पुन्हा Scan करा." );
            return;
        }

        statusText.setText(results.size() == 1
                ? "1 live AAVAAZ device सापडला. Connecting…"
                : results.size() + " live AAVAAZ devices सापडले. योग्य device निवडा.");

        for (ScanResult result : results) addFoundDeviceCard(result);
        // With exactly one device found, the connection starts on its own after 350 ms; with
        // several, the user picks one through the card buttons.
        if (results.size() == 1) {
            String onlySsid = results.get(0).SSID;
            mainHandler.postDelayed(() -> connectToDevice(onlySsid), 350L);
        }
    }

    /**
     * Clearing the flag first makes any timeout or broadcast already queued return early.
     */
    private void finishScanUi() {
        scanInProgress = false;
        mainHandler.removeCallbacks(scanResultTimeout);
        unregisterScanReceiver();
        findButton.setEnabled(true);
        saveNetworkButton.setEnabled(true);
    }

    /**
     * Builds one result row in code: icon, title, SSID with signal level, and a Connect button
     * bound to that row's SSID. Sizes pass through dp so they scale with screen density.
     */
    private void addFoundDeviceCard(ScanResult result) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(14), dp(12), dp(12), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(16));
        background.setStroke(dp(1), 0xFFE1E7F0);
        item.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(9);
        devicesContainer.addView(item, params);

        TextView icon = new TextView(this);
        icon.setText("⌂");
        icon.setTextSize(25);
        icon.setTextColor(0xFF536BD0);
        icon.setGravity(Gravity.CENTER);
        item.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(9);
        item.addView(text, textParams);

        TextView title = new TextView(this);
        title.setText("AAVAAZ Single Relay");
        title.setTextSize(14);
        title.setTextColor(0xFF17223D);
        title.setTypeface(null, Typeface.BOLD);
        text.addView(title);

        TextView detail = new TextView(this);
        detail.setText(result.SSID + " · " + result.level + " dBm");
        detail.setTextSize(11);
        detail.setTextColor(0xFF78849A);
        text.addView(detail);

        Button connect = new Button(this);
        connect.setText("Connect");
        connect.setAllCaps(false);
        connect.setTextSize(11);
        connect.setTextColor(Color.WHITE);
        connect.setBackgroundTintList(ColorStateList.valueOf(0xFF536BD0));
        item.addView(connect, new LinearLayout.LayoutParams(dp(92), dp(40)));
        connect.setOnClickListener(view -> connectToDevice(result.SSID));
    }

    /**
     * Both the home SSID and the device name are required. The name is captured here for the
     * result Intent. Only the Find button is disabled while the connection is pending; success
     * finishes the activity, and the failure paths turn it back on.
     */
    private void connectToDevice(String ssid) {
        String homeSsid = homeSsidInput.getText().toString().trim();
        String name = deviceNameInput.getText().toString().trim();
        if (homeSsid.isEmpty() || name.isEmpty()) {
            statusText.setText("Home Wi-Fi name आणि switch चे नाव भरा.");
            return;
        }
        // The device is configured from the saved details, so what is typed now is saved first.
        if (!saveHomeNetwork(false)) return;

        pendingDeviceSsid = ssid;
        pendingDeviceName = name;
        statusText.setText("Android च्या system prompt मध्ये Connect मंजूर करा. त्यानंतर credentials आपोआप पाठवू.");
        findButton.setEnabled(false);

        // Android 10 and later can request a specific network from the app; older versions need
        // the user to join the hotspot in Settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestAndroidWifiConnection(ssid);
        } else {
            connectUsingLegacyWifiSettings(ssid);
        }
    }

    /**
     * Any earlier request is released first, so only one callback is ever registered. The request
     * asks for Wi-Fi without the internet capability, so a hotspot with no internet access can
     * satisfy it; the system shows its own approval prompt for the named SSID and passphrase.
     */
    private void requestAndroidWifiConnection(String ssid) {
        releaseProvisionNetwork();
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(AP_PASSWORD)
                .build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        activeNetworkCallback = new ConnectivityManager.NetworkCallback() {
            // Network callbacks are not delivered on the main thread, hence runOnUiThread for UI
            // work; the HTTP exchange goes to ioExecutor bound to this network.
            @Override public void onAvailable(@NonNull Network network) {
                activeProvisionNetwork = network;
                runOnUiThread(() -> statusText.setText("AAVAAZ device शी connect झाले. Device तपासत आहोत…"));
                ioExecutor.execute(() -> fetchAndConfigureDevice(network));
            }

            // The system could not provide the hotspot, for example because the prompt was
            // declined or the SSID was not found. The callback is released so a later attempt
            // starts fresh.
            @Override public void onUnavailable() {
                runOnUiThread(() -> {
                    statusText.setText("ESP32 setup hotspot शी Android connect होऊ शकले नाही. Serial Monitor मध्ये [AP] SSID broadcasting दिसत आहे याची खात्री करा; मग पुन्हा Scan करा.");
                    findButton.setEnabled(true);
                });
                releaseProvisionNetwork();
            }

            @Override public void onLost(@NonNull Network network) {
                if (network.equals(activeProvisionNetwork)) {
                    runOnUiThread(() -> statusText.setText("Device connection तुटले. Device जवळ ठेवा आणि पुन्हा प्रयत्न करा."));
                }
            }
        };
        // A failure to file the request is handled like onUnavailable: a message, the Find button
        // re-enabled, and the callback released.
        try {
            connectivityManager.requestNetwork(request, activeNetworkCallback);
        } catch (SecurityException error) {
            statusText.setText("Nearby Wi-Fi permission नाही. Permission enable करून पुन्हा प्रयत्न करा.");
            findButton.setEnabled(true);
            releaseProvisionNetwork();
        } catch (Exception error) {
            statusText.setText("Android Wi-Fi connection सुरू करता आले नाही: " + safeMessage(error));
            findButton.setEnabled(true);
            releaseProvisionNetwork();
        }
    }

    /**
     * On older versions the app cannot join the hotspot itself. It shows the passphrase and opens
     * Wi-Fi Settings for a result, so onActivityResult runs when the user comes back.
     */
    private void connectUsingLegacyWifiSettings(String ssid) {
        statusText.setText("Wi-Fi Settings मध्ये " + ssid + " निवडा. Connect झाल्यावर app मध्ये परत या.");
        Toast.makeText(this, "Setup Wi-Fi password: " + AP_PASSWORD, Toast.LENGTH_LONG).show();
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQ_LEGACY_WIFI_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored. Whatever Wi-Fi network is active when the user returns is
        // used, and fetchAndConfigureDevice's /info checks then decide whether it is really a
        // compatible device.
        if (requestCode == REQ_LEGACY_WIFI_SETTINGS) {
            Network network = findActiveWifiNetwork();
            if (network == null) {
                statusText.setText("AAVAAZ Setup Wi-Fi ला connect करा आणि पुन्हा परत या.");
                findButton.setEnabled(true);
            } else ioExecutor.execute(() -> fetchAndConfigureDevice(network));
        }
    }

    /**
     * Returns the first network whose capabilities include Wi-Fi transport. It returns null when
     * there is none, when the manager is missing, or when the lookup throws.
     */
    private Network findActiveWifiNetwork() {
        if (connectivityManager == null) return null;
        try {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return network;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Runs on ioExecutor. Both requests go through Network.openConnection, so they travel over the
     * hotspot even when the system's default network is mobile data. The sequence is a GET to
     * /info and identity checks, then a POST of the saved home credentials to /configure, and on
     * success the result Intent is returned on the UI thread. Any exception, including JSON parse
     * errors and timeouts, lands in the catch block.
     */
    private void fetchAndConfigureDevice(Network network) {
        HttpURLConnection infoConnection = null;
        HttpURLConnection configureConnection = null;
        try {
            infoConnection = (HttpURLConnection) network.openConnection(new URL(DEVICE_BASE_URL + "/info"));
            infoConnection.setRequestMethod("GET");
            // 7 s to connect and 7 s to read, for each of the two requests.
            infoConnection.setConnectTimeout(7000);
            infoConnection.setReadTimeout(7000);
            String infoBody = readResponse(infoConnection);
            JSONObject info = new JSONObject(infoBody);
            if (!info.optBoolean("success", false)) throw new Exception("ESP32 /info success=false response returned.");
            // Both values are uppercased before matching, so lowercase hex from the device is
            // accepted: "aav-sh-a1b2c3d4e5f6" becomes "AAV-SH-A1B2C3D4E5F6" and passes. A missing
            // field becomes "" and fails the pattern.
            String deviceId = info.optString("device_id", "").trim().toUpperCase();
            String deviceToken = info.optString("device_token", "").trim().toUpperCase();
            int relayCount = info.optInt("relay_count", 0);
            // Only devices reporting exactly one relay are accepted, which matches the RELAY_COUNT
            // of 1 placed in the result.
            if (!deviceId.matches("AAV-SH-[A-F0-9]{12}") || relayCount != 1) {
                throw new Exception("हा compatible AAVAAZ single-relay device नाही.");
            }
            if (!deviceToken.matches("[A-F0-9]{64}")) {
                throw new Exception("Device secure pairing proof missing आहे. Firmware update करा.");
            }

            // The values come from preferences, not the text fields; connectToDevice saved them
            // just before, so they match what was on screen then.
            String ssid = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_HOME_SSID, "");
            String password = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_HOME_PASSWORD, "");
            if (ssid.isEmpty()) throw new Exception("Home Wi-Fi details save केलेले नाहीत.");

            // Form encoding turns spaces into '+', so the SSID "My Home" is sent as
            // "ssid=My+Home"; the password is sent even when empty.
            String payload = "ssid=" + URLEncoder.encode(ssid, "UTF-8") +
                    "&password=" + URLEncoder.encode(password, "UTF-8");
            configureConnection = (HttpURLConnection) network.openConnection(new URL(DEVICE_BASE_URL + "/configure"));
            configureConnection.setRequestMethod("POST");
            configureConnection.setDoOutput(true);
            configureConnection.setConnectTimeout(7000);
            configureConnection.setReadTimeout(7000);
            configureConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            // A fixed length sends the body with a Content-Length header instead of chunking it.
            configureConnection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = configureConnection.getOutputStream()) {
                output.write(bytes);
            }
            String responseBody = readResponse(configureConnection);
            JSONObject response = new JSONObject(responseBody);
            // The device's own message becomes the error text when it supplies one.
            if (!response.optBoolean("success", false)) {
                throw new Exception(response.optString("message", "ESP32 ने Wi-Fi details स्वीकारले नाहीत."));
            }

            Intent result = new Intent();
            result.putExtra("DEVICE_ID", deviceId);
            result.putExtra("DEVICE_TOKEN", deviceToken);
            result.putExtra("DEVICE_NAME", pendingDeviceName);
            result.putExtra("CATEGORY", "Other");
            result.putExtra("RELAY_COUNT", 1);
            // Releasing the hotspot request before finishing lets the phone return to its normal
            // network; the caller receives the extras through RESULT_OK.
            runOnUiThread(() -> {
                releaseProvisionNetwork();
                statusText.setText("Device setup पूर्ण झाले. फोनचे Internet परत येताच secure pairing आपोआप retry होईल…");
                Toast.makeText(this, "Device configured. Secure pairing सुरू होत आहे…", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK, result);
                finish();
            });
        } catch (Exception error) {
            // The device stays in hotspot mode after a failure, so both buttons are re-enabled for
            // a new scan.
            runOnUiThread(() -> {
                releaseProvisionNetwork();
                statusText.setText("Setup पूर्ण झाले नाही: " + safeMessage(error) + "\nDevice अजून hotspot mode मध्ये असेल. पुन्हा Scan करा.");
                findButton.setEnabled(true);
                saveNetworkButton.setEnabled(true);
            });
        } finally {
            // Runs on success and failure alike; a connection is null only when an exception came
            // before it was opened.
            if (infoConnection != null) infoConnection.disconnect();
            if (configureConnection != null) configureConnection.disconnect();
        }
    }

    /**
     * Returns the body of a 2xx response. For 2xx and 3xx codes the normal stream is read;
     * otherwise the error stream is read, and a null stream throws with the code. Lines are joined
     * without separators, which is harmless for JSON. Any non-2xx code still throws with the body
     * attached, so a 404 with body "not found" gives "ESP32 HTTP 404: not found".
     */
    private String readResponse(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) throw new Exception("ESP32 कडून HTTP response मिळाला नाही (" + code + ").");
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        if (code < 200 || code >= 300) throw new Exception("ESP32 HTTP " + code + ": " + builder);
        return builder.toString();
    }

    /**
     * Unregistering a callback that was filed with requestNetwork also withdraws the request, so
     * the system can drop the hotspot. The null check makes repeat calls harmless; it is called
     * from the callback thread as well as the main thread.
     */
    private void releaseProvisionNetwork() {
        if (activeNetworkCallback != null && connectivityManager != null) {
            try { connectivityManager.unregisterNetworkCallback(activeNetworkCallback); } catch (Exception ignored) {}
            activeNetworkCallback = null;
        }
        activeProvisionNetwork = null;
    }

    private void unregisterScanReceiver() {
        if (scanReceiverRegistered) {
            try { unregisterReceiver(scanReceiver); } catch (Exception ignored) {}
            scanReceiverRegistered = false;
        }
    }

    /**
     * Blank or null messages fall back to the exception's simple class name, so the status line
     * always shows some cause.
     */
    private String safeMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Converts dp to pixels, rounding half up; at density 2.75, dp(14) is round(38.5) = 39 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void styleSystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(0xFFF7F9FD);
        window.setNavigationBarColor(0xFFF7F9FD);
        // Light appearance means dark status and navigation icons, so they stay readable on the
        // light bar color set above.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
    }

    @Override
    protected void onDestroy() {
        // Stops the scan session first, then releases the receiver and the hotspot request.
        // shutdownNow interrupts a running device exchange, and clearing the handler drops pending
        // retries and the auto-connect.
        scanInProgress = false;
        mainHandler.removeCallbacks(scanResultTimeout);
        unregisterScanReceiver();
        releaseProvisionNetwork();
        ioExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

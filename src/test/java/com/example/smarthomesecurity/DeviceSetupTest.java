/*
 * Tests the switch setup flow under Robolectric. A Home and a room are created through
 * SmartHomeApiClient, the room screen is opened from the landing screen, and its find-device
 * button starts the setup activity for a result. The test plays the OS side: it grants
 * permissions, enables Wi-Fi and location, puts a matching hotspot in the scan results and hands
 * the setup screen a network through its registered ConnectivityManager callback. StandIns.device
 * records the Wi-Fi credentials the app sent and StandIns.family the paired devices, so the
 * assertions read those directly.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.example.smarthomesecurity.stubs.StandIns;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The static block runs StandIns.start when the class loads, before any test builds an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    static { StandIns.start(); }

    /** A paired Home with one room, opened from the landing; returns the room screen. */
    private static Activity room(String roomName) throws Exception {
        SmartHomeApiClient api = new SmartHomeApiClient(AppRun.context());
        // The createHome response goes to saveSession before createRoom runs, so the room is
        // created after the session is saved.
        api.saveSession(AppRun.call(r -> api.createHome("install-setup", "Setup Home", null, r)));
        AppRun.call(r -> api.createRoom(roomName, r));
        Activity landing = Robolectric.buildActivity(SmartHomeLandingActivity.class).setup().get();
        // The room name directly followed by "0 switches" on the next line shows that the landing
        // screen has loaded the new room and that it has no devices yet.
        AppRun.waitFor("room card", () -> AppRun.screenText(landing).contains(roomName + "\n0 switches"));
        AppRun.click(landing, roomName);
        return AppRun.follow(landing);
    }

    /** The OS's part: Wi-Fi on, location on, permissions granted and the hotspot in the scan. */
    private static void phoneSeesHotspot() {
        Context app = AppRun.context();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ScanResult hotspot = new ScanResult();
        // The SSID is the fixed setup prefix plus StandIns.device.deviceId from character 13 on,
        // which ties the scan result to the device currently configured.
        hotspot.SSID = "AAVAAZ-SETUP-" + StandIns.device.deviceId.substring(13);
        hotspot.level = -42;
        // ScanResult.timestamp is in microseconds since boot, so nanoseconds are divided by 1000
        // to make the result look current.
        hotspot.timestamp = SystemClock.elapsedRealtimeNanos() / 1000L;
        shadowOf(wifi).setScanResults(Collections.singletonList(hotspot));
    }

    /** Finds the hotspot, and joins it when Android offers the network. */
    private static void findAndJoin(Activity setup) {
        setup.findViewById(R.id.btnFindAavaazDevices).performClick();
        // Advances the looper 6600 ms and then another 400 ms, running the work the click posted
        // in two passes before the network callback is read.
        AppRun.idle(6600);
        AppRun.idle(400);
        ConnectivityManager cm = (ConnectivityManager) AppRun.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first registered network callback; onAvailable with a new shadow Network acts
        // as Android joining the hotspot.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(7));
    }

    @Test
    public void findDeviceConfiguresAndPairsTheSwitch() throws Exception {
        // Resets the device's recorded state so each test starts from an unconfigured device.
        StandIns.device.newDevice();
        Activity room = room("Hall");
        room.findViewById(R.id.btnFindAavaazDevice).performClick();
        // The intent sent with startActivityForResult is kept so the result can later be returned
        // to the room screen with it.
        Intent request = shadowOf(room).getNextStartedActivityForResult().intent;
        Activity setup = AppRun.start(request);

        EditText ssid = setup.findViewById(R.id.inputHomeWifiSsid);
        EditText password = setup.findViewById(R.id.inputHomeWifiPassword);
        // With an empty SSID the click sets an error on the SSID field; with "short" (5
        // characters) the password field gets the 8-to-63 length error.
        setup.findViewById(R.id.btnFindAavaazDevices).performClick();
        assertEquals("घरच्या Wi-Fi चे नाव आवश्यक आहे", ssid.getError().toString());
        ssid.setText("HomeNet");
        password.setText("short");
        setup.findViewById(R.id.btnFindAavaazDevices).performClick();
        assertEquals("Wi-Fi password 8 ते 63 characters असावा", password.getError().toString());
        password.setText("homenet-pass");

        phoneSeesHotspot();
        findAndJoin(setup);
        // The setup screen finishes after configuring the device, so its end is the point to read
        // the credentials the device received.
        AppRun.waitFor("setup result", setup::isFinishing);
        assertEquals("HomeNet", StandIns.device.ssid);
        assertEquals("homenet-pass", StandIns.device.password);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

        // Robolectric does not deliver activity results itself; receiveResult gives the room
        // screen the setup's result intent as Android would.
        shadowOf(room).receiveResult(request, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        AppRun.waitFor("paired switch", () -> AppRun.screenText(room).contains("Hall Switch")
                && AppRun.screenText(room).contains("POWER OFF")
                && StandIns.family.devices.containsKey(StandIns.device.deviceId));
        // Each poll idles 2500 ms of looper time so the room screen's repeating refresh runs until
        // it counts one device online.
        AppRun.waitFor("online", () -> { AppRun.idle(2500); return AppRun.screenText(room).contains("LIVE DEVICE SYNC · 1 ONLINE"); });
    }

    @Test
    public void setupRefusesADeviceThatIsNotASingleRelay() throws Exception {
        StandIns.device.newDevice();
        // A device reporting two relays must be refused by setup.
        StandIns.device.relayCount = 2;
        try {
            Activity room = room("Office");
            room.findViewById(R.id.btnFindAavaazDevice).performClick();
            Activity setup = AppRun.start(shadowOf(room).getNextStartedActivityForResult().intent);
            ((EditText) setup.findViewById(R.id.inputHomeWifiSsid)).setText("HomeNet");
            phoneSeesHotspot();
            findAndJoin(setup);
            TextView status = setup.findViewById(R.id.txtProvisionStatus);
            // Waits for the refusal message at the start of the status text.
            AppRun.waitFor("refusal", () -> status.getText().toString().startsWith("Setup पूर्ण झाले नाही: हा compatible AAVAAZ single-relay device नाही."));
            // An empty recorded SSID shows that no Wi-Fi credentials reached the device, and the
            // setup screen stays open.
            assertEquals("", StandIns.device.ssid);
            assertFalse(setup.isFinishing());
        } finally {
            // Resets the device even on failure so relayCount 2 does not carry into other tests.
            StandIns.device.newDevice();
        }
    }
}

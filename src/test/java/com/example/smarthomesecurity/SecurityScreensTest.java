/*
 * Robolectric tests for the security screens. Each test drives real activities by clicking views
 * and menu entries. It then checks the result in three places: the screen text, the toasts, and
 * the SharedPreferences files "SmartHomePrefs", "UserProfile" and "AppLockPrefs". It also checks
 * the hub objects that StandIns.hub hands out. The private helpers open the module list or one
 * dashboard menu screen, and fill the fields of the dialog that is showing.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.smarthomesecurity.stubs.HubServer;
import com.example.smarthomesecurity.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityScreensTest {

    static { StandIns.start(); }

    private static Activity modules() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked as soon as it is returned.
        return Robolectric.buildActivity(ModuleSelectionActivity.class).setup().get();
    }

    /** Opens the dashboard for the hub and picks an entry of its settings menu. */
    private static Activity fromDashboardMenu(String hubId, String entry) {
        // The dashboard learns which hub it shows only from the "ID" extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppRun.context(), MainActivity.class).putExtra("ID", hubId)).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        AppRun.menu(entry);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Intents that start MainActivity again are skipped, so the first other intent is the
        // screen the menu entry opened.
        while (next != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        // The chosen screen must receive the same hub ID that the dashboard was given.
        assertEquals(hubId, next.getStringExtra("ID"));
        return AppRun.start(next);
    }

    private static void fillDialog(String... values) {
        AlertDialog dialog = AppRun.dialog();
        // The parent of the dialog's first EditText is taken as the container of all its fields,
        // so values fill its children in order, and each child is expected to be an EditText.
        LinearLayout fields = (LinearLayout) AppRun.first(dialog.getWindow().getDecorView(), EditText.class).getParent();
        // Passing fewer values than there are fields leaves the remaining fields as they were.
        for (int i = 0; i < values.length; i++) ((EditText) fields.getChildAt(i)).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addOpenAndRemoveAHub() {
        Activity modules = modules();
        assertTrue(AppRun.screenText(modules).contains("No Security Hub added yet"));
        modules.findViewById(R.id.cardSecurityModule).performClick();
        Activity hubs = AppRun.follow(modules);
        assertTrue(hubs instanceof HubSelectionActivity);

        hubs.findViewById(R.id.btnAddHub).performClick();
        // An empty ID is refused with a toast, so the second fillDialog call fills the same dialog
        // again.
        fillDialog("Villa", "");
        assertEquals("Please enter both Hub Name and Hub ID", ShadowToast.getTextOfLatestToast());
        fillDialog("Villa", "HUB-ADD1");
        assertTrue(AppRun.screenText(hubs).contains("Villa\nID: HUB-ADD1"));
        // One hub is saved in HUBS as "name:id", for example "Villa:HUB-ADD1".
        assertEquals("Villa:HUB-ADD1", AppRun.context().getSharedPreferences("SmartHomePrefs", 0).getString("HUBS", ""));

        Activity modulesAgain = modules();
        // The module list shows the card as "ID · HUB-ADD1", while the hub list uses "ID:
        // HUB-ADD1".
        AppRun.waitFor("hub card", () -> AppRun.screenText(modulesAgain).contains("Villa\nID · HUB-ADD1"));

        ((LinearLayout) hubs.findViewById(R.id.listHubs)).getChildAt(0).performClick();
        Intent open = shadowOf(hubs).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = (MainActivity) AppRun.start(open);
        assertEquals("HUB: HUB-ADD1", ((TextView) main.findViewById(R.id.txtCurrentId)).getText().toString());

        hubs.findViewById(R.id.btnDelete).performClick();
        AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
        // The default "x" proves that HUBS is kept as an empty string after the last hub is
        // deleted, rather than being removed.
        assertEquals("", AppRun.context().getSharedPreferences("SmartHomePrefs", 0).getString("HUBS", "x"));
        assertTrue(AppRun.screenText(hubs).contains("No hubs added yet"));
    }

    @Test
    public void activityLogListsTheHubsLines() {
        HubServer.Hub hub = StandIns.hub.hub("LOG1");
        hub.log("System ARMED by Ravi");
        hub.log("Sensor 3 opened");
        Activity history = fromDashboardMenu("LOG1", "Activity Log");
        LinearLayout logs = history.findViewById(R.id.recyclerLogs);
        // The log screen lists lines newest first, so the line added second is child 0.
        AppRun.waitFor("log lines", () -> logs.getChildCount() == 2);
        assertTrue(((TextView) logs.getChildAt(0)).getText().toString().endsWith("Sensor 3 opened"));
        assertTrue(((TextView) logs.getChildAt(1)).getText().toString().endsWith("System ARMED by Ravi"));

        // A hub ID with no log lines shows a message naming that ID instead of an empty list.
        Activity empty = fromDashboardMenu("LOG-EMPTY", "Activity Log");
        AppRun.waitFor("empty text", () -> AppRun.screenText(empty).contains("No activity recorded for Hub ID: LOG-EMPTY"));
    }

    @Test
    public void pairAndRemoveSensorsAndRemotes() {
        HubServer.Hub hub = StandIns.hub.hub("DEV1");
        Activity devices = fromDashboardMenu("DEV1", "Device Manager");
        // A hub that was just created reports 4 sensors and 1 remote.
        AppRun.waitFor("counts", () -> AppRun.screenText(devices).contains("4 Sensors · 1 Remotes"));

        devices.findViewById(R.id.btnAddSensor).performClick();
        devices.findViewById(R.id.btnAddRemote).performClick();
        // Each Add button pairs exactly one more device: sensors go from 4 to 5 and remotes from 1
        // to 2.
        AppRun.waitFor("paired", () -> AppRun.screenText(devices).contains("5 Sensors · 2 Remotes"));
        assertTrue(AppRun.screenText(devices).contains("Sensor 5\n") && AppRun.screenText(devices).contains("Remote 2\n"));

        devices.findViewById(R.id.btnDelRemotes).performClick();
        // The hub still has 2 remotes here, which shows that nothing is removed until the confirm
        // dialog is accepted.
        assertEquals(2, hub.remotes);
        AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        devices.findViewById(R.id.btnDelSensors).performClick();
        AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each delete button clears all devices of its kind, not just one.
        AppRun.waitFor("removed", () -> AppRun.screenText(devices).contains("0 Sensors · 0 Remotes"));
    }

    @Test
    public void wifiSettingsAreSentAndAnEmptyNameRefused() {
        HubServer.Hub hub = StandIns.hub.hub("WIFI1");
        Activity wifi = fromDashboardMenu("WIFI1", "Wi-Fi Configuration");
        ((EditText) wifi.findViewById(R.id.inpPass)).setText("secret123");
        wifi.findViewById(R.id.btnSaveWifi).performClick();
        // A password without a network name is refused before anything is sent.
        assertEquals("Wi-Fi name is required", ShadowToast.getTextOfLatestToast());

        ((EditText) wifi.findViewById(R.id.inpSsid)).setText("Home Net");
        wifi.findViewById(R.id.btnSaveWifi).performClick();
        // This polls because the hub's fields change only after the send has gone through.
        AppRun.waitFor("wifi at the hub", () -> hub.wifiSsid.equals("Home Net"));
        assertEquals("secret123", hub.wifiPass);
        AppRun.waitFor("sent toast", () -> "Wi-Fi settings sent to Hub".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accountNameTravelsWithCommandsAndPasscodeChanges() {
        Activity modules = modules();
        modules.findViewById(R.id.btnModuleAccount).performClick();
        Activity account = AppRun.follow(modules);
        ((EditText) account.findViewById(R.id.inpName)).setText("Meera");
        account.findViewById(R.id.btnSaveProfile).performClick();
        assertEquals("Meera", AppRun.context().getSharedPreferences("UserProfile", 0).getString("NAME", ""));

        HubServer.Hub hub = StandIns.hub.hub("ACC1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppRun.context(), MainActivity.class).putExtra("ID", "ACC1")).setup().get();
        main.findViewById(R.id.btnManualRefresh).performClick();
        // The hub must show ONLINE after the refresh before arming is attempted.
        AppRun.waitFor("online", () -> "ONLINE".contentEquals(((TextView) main.findViewById(R.id.txtOnlineStatus)).getText()));
        main.findViewById(R.id.btnArm).performClick();
        // The arm command carries the profile name saved under "NAME" in UserProfile, and it shows
        // up in the hub's log line.
        AppRun.waitFor("named log line", () -> !hub.logs.isEmpty() && hub.logs.get(0).endsWith("System ARMED by Meera"));

        AppRun.context().getSharedPreferences("AppLockPrefs", 0).edit().putString("PASSCODE", "1111").commit();
        account.findViewById(R.id.btnAccountSettings).performClick();
        Activity lock = AppRun.follow(account);
        // This drains every intent the lock screen started while it was being created, so the
        // check further down sees only what entering the PIN starts.
        while (shadowOf(lock).getNextStartedActivity() != null) { }
        assertEquals("Create Passcode", ((TextView) lock.findViewById(R.id.tvTitle)).getText().toString());
        // The same PIN is entered twice, first to choose it and then to confirm it.
        for (String pin : new String[]{"2468", "2468"}) {
            for (char digit : pin.toCharArray()) AppRun.click(lock, String.valueOf(digit));
            AppRun.idle(250);
        }
        assertEquals("2468", AppRun.context().getSharedPreferences("AppLockPrefs", 0).getString("PASSCODE", ""));
        // After the confirmed PIN is saved, the lock screen finishes without opening another
        // screen.
        assertTrue(lock.isFinishing());
        assertTrue(shadowOf(lock).getNextStartedActivity() == null);
    }

    @Test
    public void receiverRestartsTheMonitorService() {
        AppRun.context().getSharedPreferences("SmartHomePrefs", 0).edit().putString("ID", "RESTART1").commit();
        // Destroying the service is expected to lead to a restart intent that carries the "ID"
        // saved in SmartHomePrefs.
        Robolectric.buildService(MonitorService.class).create().destroy();
        AppRun.idle(0);
        Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
        assertEquals("RESTART1", service.getStringExtra("ID"));
    }
}

/*
 * Tests the hub dashboard, sensor detail, module selection, monitor service and alarm screen
 * against StandIns.hub, which keeps a HubServer.Hub record per hub ID with its state, online flag,
 * open and bypass flags, log, names, GSM numbers and timer. Most tests seed a hub, log in through
 * MainActivity's login fields with dashboard(), act through clicks, dialogs and menus, and then
 * poll with AppRun until the Hub record or the screen shows the result. Each test uses its own hub
 * ID so the records share no state. Dashboards built here are collected in a static list and taken
 * down after every test so their repeating work stops.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.smarthomesecurity.stubs.HubServer;
import com.example.smarthomesecurity.stubs.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The static block starts StandIns once when the class loads, before any activity is built.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityHubTest {

    static { StandIns.start(); }

    /**
     * Reads the text of the view with this ID; the cast fails if the view is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Filled by dashboard() and emptied by closeDashboards after each test.
     */
    private static final List<ActivityController<MainActivity>> dashboards = new ArrayList<>();

    /** Leaves each dashboard, as a user does, so its pulse and flashes stop before the next test. */
    @After
    public void closeDashboards() {
        // Pause, stop and destroy run in lifecycle order, as when a user leaves the screen.
        for (ActivityController<MainActivity> dashboard : dashboards) dashboard.pause().stop().destroy();
        dashboards.clear();
    }

    /** Logs in by hub ID on the dashboard's login screen and waits for the live status. */
    private static MainActivity dashboard(String hubId) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        dashboards.add(controller);
        MainActivity main = controller.get();
        ((EditText) main.findViewById(R.id.inpDeviceId)).setText(hubId);
        main.findViewById(R.id.btnConnect).performClick();
        // Login counts as done only when the online label reads ONLINE, which needs the hub's
        // answer.
        AppRun.waitFor("hub status", () -> text(main, R.id.txtOnlineStatus).equals("ONLINE"));
        return main;
    }

    /** Refreshes the dashboard, as a user pulls again, until it shows the status. */
    private static void refreshUntil(MainActivity main, String status) {
        // Each attempt clicks refresh and then polls up to 500 ms, so twenty attempts give about
        // ten seconds before the test fails.
        for (int attempt = 0; attempt < 20; attempt++) {
            main.findViewById(R.id.btnManualRefresh).performClick();
            if (AppRun.await(() -> text(main, R.id.txtStatus).equals(status), 500)) return;
        }
        throw new AssertionError("Dashboard never showed " + status);
    }

    @Test
    public void loginShowsLiveStatusWithOpenSensorsFirst() {
        HubServer.Hub hub = StandIns.hub.hub("LIVE1");
        // A GSM level of 17 is expected to show as "Good".
        hub.gsmLevel = 17;
        // Index 2 is Sensor 3; index 56 is a wired zone, which the dashboard shows in
        // containerWired2 instead of the sensor grid.
        hub.open[2] = true;
        hub.open[56] = true;
        MainActivity main = dashboard("LIVE1");

        assertEquals("HUB: LIVE1", text(main, R.id.txtCurrentId));
        assertEquals("SYSTEM DISARMED", text(main, R.id.txtStatus));
        assertEquals("GSM: \u2585 Good", text(main, R.id.txtGsmSignal));
        GridLayout grid = main.findViewById(R.id.gridDashboardSensors);
        // The open Sensor 3 comes before Sensor 1, so open sensors are sorted to the front of the
        // grid.
        assertEquals(4, grid.getChildCount());
        assertEquals("Sensor 3", ((TextView) grid.getChildAt(0).findViewById(R.id.txtSensorName)).getText().toString());
        assertEquals("Sensor 1", ((TextView) grid.getChildAt(1).findViewById(R.id.txtSensorName)).getText().toString());
        FrameLayout wired2 = main.findViewById(R.id.containerWired2);
        assertEquals("Wired Zone 2", ((TextView) wired2.getChildAt(0).findViewById(R.id.txtSensorName)).getText().toString());
        // A successful login stores the hub ID under "ID" in SmartHomePrefs.
        assertEquals("LIVE1", AppRun.context().getSharedPreferences("SmartHomePrefs", 0).getString("ID", ""));
    }

    @Test
    public void armDisarmRefusedOfflineAndPanicAfterConfirmation() {
        HubServer.Hub hub = StandIns.hub.hub("ARM1");
        MainActivity main = dashboard("ARM1");

        main.findViewById(R.id.btnArm).performClick();
        refreshUntil(main, "SYSTEM ARMED");
        // Index 0 of the hub log holds the newest entry, as the other tests also read it.
        assertTrue(hub.logs.get(0).endsWith("System ARMED by App User"));
        main.findViewById(R.id.btnDisarm).performClick();
        refreshUntil(main, "SYSTEM DISARMED");

        // Once the dashboard shows OFFLINE, arming is refused on the phone with a toast, and the
        // hub's state stays 0.
        hub.online = false;
        main.findViewById(R.id.btnManualRefresh).performClick();
        AppRun.waitFor("offline", () -> text(main, R.id.txtOnlineStatus).equals("OFFLINE"));
        main.findViewById(R.id.btnArm).performClick();
        assertEquals("Hub is OFFLINE. Cannot send command.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, hub.state);

        hub.online = true;
        // Panic needs confirmation: the state is still 0 until the dialog's positive button is
        // pressed, after which the hub reaches state 2.
        main.findViewById(R.id.btnPanic).performClick();
        assertEquals(0, hub.state);
        AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("panic at the hub", () -> hub.state == 2);
        assertEquals("Panic Signal Sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void breachOverlayStopDisarmsAndKeepSirenHidesItForTheHub() {
        HubServer.Hub hub = StandIns.hub.hub("BREACH1");
        MainActivity main = dashboard("BREACH1");
        View overlay = main.findViewById(R.id.layoutAlarmOverlay);

        main.findViewById(R.id.btnArm).performClick();
        refreshUntil(main, "SYSTEM ARMED");
        // Opening zone 1 while armed makes the dashboard report a breach and show the alarm
        // overlay.
        hub.setZone(1, true);
        refreshUntil(main, "⚠️ BREACH DETECTED");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        AppRun.await(() -> false, 600); // an earlier, slower refresh would show the overlay again
        // The overlay also answers the HIDE_ and SHOW_ALARM_OVERLAY broadcasts; idle(0) delivers
        // them on the main looper before the check.
        main.sendBroadcast(new Intent("HIDE_ALARM_OVERLAY"));
        AppRun.idle(0);
        assertEquals(View.GONE, overlay.getVisibility());
        main.sendBroadcast(new Intent("SHOW_ALARM_OVERLAY").putExtra("MSG", "Sensor 2 BREACH!"));
        AppRun.idle(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Sensor 2 BREACH!", ((TextView) main.findViewById(R.id.txtAlarmMsg)).getText().toString());

        main.findViewById(R.id.btnStopAlarmOverlay).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Each getNextStartedService call takes one started service intent, so the loop skips
        // others until it reaches the STOP_SOUND one.
        Intent started = shadowOf(main).getNextStartedService();
        while (started != null && !"STOP_SOUND".equals(started.getAction())) started = shadowOf(main).getNextStartedService();
        assertTrue(started != null);
        // 1700 ms of looper time lets the delayed retries run; the hub must then log three
        // DISARMED entries, the disarm plus two retries.
        AppRun.idle(1700);
        AppRun.waitFor("disarm and its two retries at the hub", () -> hub.logs.stream().filter(l -> l.contains("DISARMED")).count() == 3);

        // Zone 1 is closed and the system re-armed so a second breach can test the keep-siren
        // button.
        hub.setZone(1, false);
        refreshUntil(main, "SYSTEM DISARMED");
        main.findViewById(R.id.btnArm).performClick();
        refreshUntil(main, "SYSTEM ARMED");
        hub.setZone(1, true);
        refreshUntil(main, "⚠️ BREACH DETECTED");
        main.findViewById(R.id.btnViewSensorsKeepSiren).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Keep siren stores a dismissal flag under a key that ends with the hub ID, so a later
        // breach refresh leaves the overlay hidden while the hub stays in state 2.
        assertTrue(AppRun.context().getSharedPreferences("SmartHomePrefs", 0).getBoolean("ALARM_OVERLAY_DISMISSED_BREACH1", false));
        refreshUntil(main, "⚠️ BREACH DETECTED");
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(2, hub.state);
    }

    @Test
    public void renamingASensorUploadsTheNames() {
        HubServer.Hub hub = StandIns.hub.hub("NAMES1");
        MainActivity main = dashboard("NAMES1");
        GridLayout grid = main.findViewById(R.id.gridDashboardSensors);
        // The edit icon on the first card opens a rename dialog whose first EditText takes the new
        // name.
        grid.getChildAt(0).findViewById(R.id.iconEdit).performClick();
        AlertDialog dialog = AppRun.dialog();
        AppRun.first(dialog.getWindow().getDecorView(), EditText.class).setText("Front Door");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The hub stores sensor names keyed by zone, Z1 for the first sensor.
        AppRun.waitFor("names at the hub", () -> "Front Door".equals(hub.names.get("Z1")));
        refreshUntil(main, "SYSTEM DISARMED");
        AppRun.waitFor("renamed card", () -> AppRun.find(grid, "Front Door") != null);
    }

    @Test
    public void wiredZoneBypassReachesTheHub() {
        HubServer.Hub hub = StandIns.hub.hub("WIRED1");
        MainActivity main = dashboard("WIRED1");
        FrameLayout wired1 = main.findViewById(R.id.containerWired1);
        // Tapping the first wired zone opens a list dialog; item 1 bypasses it, which reaches the
        // hub as bypass[55].
        wired1.getChildAt(0).performClick();
        AlertDialog dialog = AppRun.dialog();
        shadowOf(dialog.getListView()).performItemClick(1);

        AppRun.waitFor("bypass at the hub", () -> hub.bypass[55]);
        AppRun.waitFor("bypass logged", () -> hub.logs.stream().anyMatch(l -> l.endsWith("Wired Zone 1 BYPASSED by App User")));
        // Only the chosen zone is bypassed; the second wired zone at index 56 is untouched.
        assertFalse(hub.bypass[56]);
    }

    @Test
    public void gsmNumbersAreSavedAndSynced() {
        HubServer.Hub hub = StandIns.hub.hub("GSM1");
        MainActivity main = dashboard("GSM1");
        main.findViewById(R.id.btnSettings).performClick();
        // The settings button opens a popup menu, and AppRun.menu picks its entry by title.
        AppRun.menu("GSM Configuration");
        AlertDialog dialog = AppRun.dialog();
        AppRun.first(dialog.getWindow().getDecorView(), EditText.class).setText("+919876543210,9822012345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The comma-separated numbers reach the hub exactly as typed.
        AppRun.waitFor("numbers at the hub", () -> hub.gsmNumbers.equals("+919876543210,9822012345"));
        AppRun.waitFor("sync logged", () -> !hub.logs.isEmpty() && hub.logs.get(0).endsWith("GSM numbers synced by App User"));
    }

    @Test
    public void autoTimerDialogSavesTheSchedule() {
        HubServer.Hub hub = StandIns.hub.hub("TIMER1");
        // The timer string holds the auto-arm time first and an enabled flag last; here the
        // schedule starts disabled.
        hub.timer = "21:30,07:15,0";
        MainActivity main = dashboard("TIMER1");
        main.findViewById(R.id.btnSettings).performClick();
        AppRun.menu("Auto-Timer Settings");
        // The dialog is filled from the hub's timer, so the test waits until it shows the auto-arm
        // time read from there.
        AppRun.waitFor("schedule dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Auto-Arm Time: 21:30") != null);
        AlertDialog dialog = AppRun.dialog();
        ((Switch) AppRun.find(dialog.getWindow().getDecorView(), "Enable Automated Schedule")).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppRun.waitFor("schedule at the hub", () -> hub.timer.equals("21:30,07:15,1"));
        AppRun.waitFor("saved toast", () -> "Schedule Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerVersionOnVendorSiteShowsUpdateDialog() {
        // A newer version on the vendor site makes the dashboard offer an update; the finally
        // block sets it back to 0 so other tests' dashboards show no update dialog.
        StandIns.hub.setLatestVersion(2.5, "https://example.invalid/app.apk", "Faster alarms");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The dashboard's notification-access check may open its own dialog on top
            AppRun.waitFor("update dialog", () -> ShadowDialog.getShownDialogs().stream()
                    .anyMatch(d -> AppRun.find(d.getWindow().getDecorView(), "Update Available (v2.5)") != null));
        } finally {
            StandIns.hub.setLatestVersion(0, "", "");
        }
    }

    @Test
    public void sensorDetailSharesNameAndIconAndFiltersLog() {
        HubServer.Hub hub = StandIns.hub.hub("DETAIL1");
        // Only Sensor 1 is open; log lines for Sensor 2 and Sensor 12 check that the detail log is
        // filtered to this sensor and not matched by prefix, since "Sensor 12" starts with "Sensor
        // 1".
        hub.open[0] = true;
        hub.log("Sensor 2 opened");
        hub.log("Sensor 1 opened");
        hub.log("Sensor 12 opened");
        MainActivity main = dashboard("DETAIL1");
        // commit writes the name synchronously into the per-hub names preferences, and the refresh
        // makes the dashboard show it.
        main.getSharedPreferences("SmartHomeNames_DETAIL1", 0).edit().putString("Z1", "Back Door").commit();
        refreshUntil(main, "SYSTEM DISARMED");
        AppRun.waitFor("renamed card", () -> AppRun.find(main.findViewById(R.id.gridDashboardSensors), "Back Door") != null);
        ((GridLayout) main.findViewById(R.id.gridDashboardSensors)).getChildAt(0).performClick();

        // Tapping the first card started the sensor detail screen, which follow opens.
        Activity detail = AppRun.follow(main);
        assertEquals("Back Door", text(detail, R.id.txtSensorName));
        AppRun.waitFor("open state", () -> text(detail, R.id.txtCurrentState).equals("Status: OPEN / ALERT"));
        AppRun.waitFor("log", () -> text(detail, R.id.txtLogs).contains("Sensor 1 opened"));
        assertFalse(text(detail, R.id.txtLogs).contains("Sensor 2"));
        assertFalse(text(detail, R.id.txtLogs).contains("Sensor 12"));

        detail.findViewById(R.id.btnEditIcon).performClick();
        // Item 3 of the icon list is saved as ic_door under Z1 in the per-hub icon preferences.
        shadowOf(AppRun.dialog().getListView()).performItemClick(3);
        assertEquals("ic_door", main.getSharedPreferences("SmartHomeIcons_DETAIL1", 0).getString("Z1", ""));

        ((Switch) detail.findViewById(R.id.switchBypass)).setChecked(true);
        AppRun.waitFor("bypass at the hub", () -> hub.bypass[0]);
        AppRun.waitFor("bypass logged", () -> hub.logs.get(0).endsWith("Sensor 1 BYPASSED by App User"));

        // With the hub answering HTTP 500 the un-bypass fails: a toast appears, the switch goes
        // back to checked and the hub still has zone 0 bypassed.
        hub.httpStatus = 500;
        ((Switch) detail.findViewById(R.id.switchBypass)).setChecked(false);
        AppRun.waitFor("refusal", () -> "Bypass Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((Switch) detail.findViewById(R.id.switchBypass)).isChecked());
        assertTrue(hub.bypass[0]);

        hub.httpStatus = 0;
        // After httpStatus is set to 0, a detail screen for index 1 shows a network error and
        // disables its bypass switch.
        Activity unreachable = AppRun.start(new Intent(main, SensorDetailActivity.class).putExtra("INDEX", 1).putExtra("ID", "DETAIL1"));
        AppRun.waitFor("status failure", () -> text(unreachable, R.id.txtCurrentState).equals("Status: Network Error"));
        assertFalse(unreachable.findViewById(R.id.switchBypass).isEnabled());
    }

    @Test
    public void moduleSelectionShowsEachHubsStatus() {
        // Four hubs cover armed, disarmed, alarm and offline; the HUBS preference lists them as
        // name:ID pairs separated by "|", one card each.
        StandIns.hub.hub("MS-ARMED").state = 1;
        StandIns.hub.hub("MS-OFF").state = 0;
        StandIns.hub.hub("MS-ALARM").state = 2;
        StandIns.hub.hub("MS-GONE").online = false;
        AppRun.context().getSharedPreferences("SmartHomePrefs", 0).edit()
                .putString("HUBS", "Villa:MS-ARMED|Flat:MS-OFF|Shop:MS-ALARM|Farm:MS-GONE").commit();
        Activity modules = Robolectric.buildActivity(ModuleSelectionActivity.class).setup().get();
        LinearLayout cards = modules.findViewById(R.id.hubQuickViewContainer);
        AppRun.waitFor("statuses", () -> {
            String all = AppRun.screenText(modules);
            return all.contains("ARMED\n") && all.contains("ONLINE · DISARMED") && all.contains("ALARM ACTIVE") && all.contains("OFFLINE");
        });
        assertEquals(4, cards.getChildCount());
        assertEquals("4 HUBS", text(modules, R.id.txtHubQuickViewCount));
    }

    @Test
    public void monitorServiceNotifiesAndRaisesTheAlarm() {
        Context app = AppRun.context();
        // Notification permission is granted so the service can post; the HUBS entry supplies the
        // name Home used in the alarm text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.getSharedPreferences("SmartHomePrefs", 0).edit().putString("HUBS", "Home:MON1").commit();
        HubServer.Hub hub = StandIns.hub.hub("MON1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class,
                new Intent(app, MonitorService.class).putExtra("ID", "MON1")).create().startCommand(0, 1);
        try {
            AppRun.waitFor("status notification", () -> hasNotification(nm, "🟢 ONLINE | System is DISARMED 🔓"));
            // A command from a named user produces a notification that names that user.
            hub.command("on", "Asha");
            AppRun.waitFor("armed notification", () -> hasNotification(nm, "ARMED by Asha 🛡️"));
            hub.setZone(0, true);
            // Opening zone 0 while armed makes the service post its alarm notification under ID
            // 9999.
            AppRun.waitFor("alarm notification", () -> shadowOf(nm).getNotification(9999) != null);

            Notification alarm = shadowOf(nm).getNotification(9999);
            Intent opens = shadowOf(alarm.contentIntent).getSavedIntent();
            assertEquals(AppLockActivity.class.getName(), opens.getComponent().getClassName());
            // The message joins the hub name from HUBS with the sensor number: zone 0 is shown as
            // Sensor 1.
            assertEquals("Home: Sensor 1 BREACH!", opens.getStringExtra("ALARM_MSG"));
            AppRun.waitFor("overlay broadcast", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                    .stream().anyMatch(i -> "SHOW_ALARM_OVERLAY".equals(i.getAction())));

            // A STOP_SOUND intent as start ID 2 must remove the alarm notification and clear
            // IS_ALARMING; the default of true makes the assertion fail if the key is missing.
            service.withIntent(new Intent(app, MonitorService.class).setAction("STOP_SOUND")).startCommand(0, 2);
            assertTrue(shadowOf(nm).getNotification(9999) == null);
            assertFalse(app.getSharedPreferences("SmartHomeAlarm", 0).getBoolean("IS_ALARMING", true));
        } finally {
            // Destroying the service in finally stops its work even when an assertion fails.
            service.destroy();
        }
    }

    /**
     * Compares the EXTRA_TEXT of every posted notification exactly with the given text.
     */
    private static boolean hasNotification(NotificationManager nm, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence content = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (content != null && content.toString().equals(text)) return true;
        }
        return false;
    }

    @Test
    public void alarmScreenKeepsSirenAndRecordsDismissal() {
        Intent alarm = new Intent(AppRun.context(), AppLockActivity.class)
                .putExtra("TARGET_ID", "SIREN1").putExtra("ALARM_MSG", "Home: Sensor 2 BREACH!");
        Activity lock = AppRun.start(alarm);
        assertEquals("⚠️ ALARM TRIGGERED ⚠️", text(lock, R.id.tvTitle));
        // The alarm message is shown in upper case under the title.
        assertEquals("HOME: SENSOR 2 BREACH!", text(lock, R.id.tvSubTitle));
        Button keep = lock.findViewById(R.id.btnViewDashboardKeepSiren);
        assertEquals(View.VISIBLE, keep.getVisibility());

        // Keep siren records the dismissal for SIREN1, opens the next screen with that TARGET_ID,
        // starts no service, so no STOP_SOUND, and finishes the alarm screen.
        keep.performClick();
        assertTrue(AppRun.context().getSharedPreferences("SmartHomePrefs", 0).getBoolean("ALARM_OVERLAY_DISMISSED_SIREN1", false));
        assertEquals("Alert screen closed. Siren is STILL ACTIVE.", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals("SIREN1", next.getStringExtra("TARGET_ID"));
        assertTrue(shadowOf(lock).getNextStartedService() == null);
        assertTrue(lock.isFinishing());
    }
}

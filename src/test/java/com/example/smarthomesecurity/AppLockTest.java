package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.example.smarthomesecurity.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    static { StandIns.start(); }

    private static void enter(Activity lock, String pin) {
        for (char digit : pin.toCharArray()) AppRun.click(lock, String.valueOf(digit));
        AppRun.idle(250);
    }

    private static String title(Activity lock) {
        return ((TextView) lock.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void firstStartCreatesPasscodeAndOpensModules() {
        Activity lock = AppRun.launch();
        assertTrue(lock instanceof AppLockActivity);
        assertEquals("Create Passcode", title(lock));

        enter(lock, "1234");
        assertEquals("Confirm Passcode", title(lock));
        enter(lock, "9999");
        assertEquals("Mismatch! Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Create Passcode", title(lock));

        enter(lock, "2580");
        enter(lock, "2580");
        assertEquals("Passcode Set!", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.follow(lock) instanceof ModuleSelectionActivity);
    }

    @Test
    public void savedPasscodeRefusesWrongAndUnlocksTarget() {
        AppRun.context().getSharedPreferences("AppLockPrefs", 0).edit().putString("PASSCODE", "4321").commit();
        Intent intent = new Intent(AppRun.context(), AppLockActivity.class).putExtra("TARGET_ID", "HUB7");
        Activity lock = AppRun.start(intent);
        assertEquals("Welcome Back", title(lock));

        enter(lock, "1111");
        assertEquals("Incorrect Passcode", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lock).getNextStartedActivity() == null);
        for (int i = 0; i < 4; i++) enter(lock, "1111");
        enter(lock, "4321");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many attempts."));
        assertTrue(shadowOf(lock).getNextStartedActivity() == null);
        AppRun.idle(30_000);

        enter(lock, "4321");
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HUB7", next.getStringExtra("ID"));
    }

    @Test
    public void stoppedAlarmClosesOnlyTheAlarmScreen() {
        AppRun.context().getSharedPreferences("AppLockPrefs", 0).edit().putString("PASSCODE", "4321").commit();
        Intent alarmIntent = new Intent(AppRun.context(), AppLockActivity.class)
                .putExtra("ALARM_MSG", "Home: Sensor 2 BREACH!").putExtra("TARGET_ID", "HUB7");
        Activity alarm = AppRun.start(alarmIntent);
        Activity plain = AppRun.start(new Intent(AppRun.context(), AppLockActivity.class));
        assertEquals("⚠️ ALARM TRIGGERED ⚠️", title(alarm));

        Robolectric.buildService(MonitorService.class,
                new Intent(AppRun.context(), MonitorService.class).setAction("STOP_SOUND")).create().startCommand(0, 1);
        AppRun.idle(0);
        assertTrue(alarm.isFinishing());
        assertFalse(plain.isFinishing());
    }
}

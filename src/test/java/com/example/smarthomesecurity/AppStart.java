/*
 * Prints the app's starting screen. The static block starts StandIns before any test runs, the
 * test prints the three URL system properties, and then AppRun.launch opens the launcher activity
 * and the screen it starts. AppRun.screenText then prints that screen's visible texts, one per
 * line.
 */
package com.example.smarthomesecurity;

import android.app.Activity;

import com.example.smarthomesecurity.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the stand-ins (stubs/), points the app's URL settings at them, opens the launcher the way
 * Android does and prints the screen that comes up with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static { StandIns.start(); }

    @Test
    public void start() {
        System.out.println("== Hub server and vendor site stand-in: " + System.getProperty("smarthome.hub.url"));
        System.out.println("== Family API stand-in: " + System.getProperty("smarthome.api.url"));
        System.out.println("== Switch setup stand-in: " + System.getProperty("smarthome.device.url"));
        Activity screen = AppRun.launch();
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        System.out.print(AppRun.screenText(screen));
    }
}

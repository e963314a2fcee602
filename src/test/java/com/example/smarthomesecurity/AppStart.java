package com.example.smarthomesecurity;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Opens the launcher the way Android does and prints the screen that comes up with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity screen = AppRun.launch();
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        System.out.print(AppRun.screenText(screen));
    }
}

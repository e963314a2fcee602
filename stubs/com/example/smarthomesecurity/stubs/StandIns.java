package com.example.smarthomesecurity.stubs;

import java.io.IOException;

/** Starts every stand-in once per JVM and points the app's URL settings at them. */
public final class StandIns {
    private StandIns() {}

    public static HubServer hub;

    public static synchronized void start() {
        try {
            hub = HubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException("Stand-ins did not start", e);
        }
    }
}

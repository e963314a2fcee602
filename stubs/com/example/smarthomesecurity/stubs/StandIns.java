package com.example.smarthomesecurity.stubs;

import java.io.IOException;

/** Starts every stand-in once per JVM, points the app's URL settings at them and registers the keystore. */
public final class StandIns {
    private StandIns() {}

    public static HubServer hub;
    public static FamilyApiServer family;
    public static SetupServer device;

    public static synchronized void start() {
        try {
            hub = HubServer.start();
            family = FamilyApiServer.start();
            device = SetupServer.start(family);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-ins did not start", e);
        }
        AndroidKeyStoreProvider.register();
    }
}

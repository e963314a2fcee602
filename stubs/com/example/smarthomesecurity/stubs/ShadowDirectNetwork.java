package com.example.smarthomesecurity.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for the phone's network: Network.openConnection fails under Robolectric
 * (InetAddress.getAllByNameOnNet is missing), so it opens the URL directly. Registered in
 * robolectric.properties.
 */
@Implements(Network.class)
public class ShadowDirectNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // Uses the default route and ignores this network, unlike Android, which binds the
        // connection to it.
        return url.openConnection();
    }
}

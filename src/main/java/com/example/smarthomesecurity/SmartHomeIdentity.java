/*
 * Gives the app a lasting per-install identity: a random UUID kept in private preferences, and a
 * secp256r1 EC key pair kept in the Android Keystore under a fixed alias. installId and keyPair
 * create their value on first use and return the stored one on later calls, and both are
 * synchronized so that concurrent first calls do not create two. publicKeyBase64 and sign both go
 * through keyPair, so the public key handed out matches the key that signs.
 */
package com.example.smarthomesecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/** Per-install identity with an Android Keystore EC key for signing messages. */
public final class SmartHomeIdentity {
    private static final String PREFS = "AavaazSmartHomeIdentityV1";
    private static final String INSTALL_ID_KEY = "install_id";
    private static final String KEY_ALIAS = "aavaaz_smarthome_install_ec_v1";

    private SmartHomeIdentity() {}

    public static synchronized String installId(Context context) throws Exception {
        // The application context is used, so the same preferences file is read whatever context
        // the caller passes.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(INSTALL_ID_KEY, "");
        // A blank stored value is treated as missing and replaced with a new random UUID.
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALL_ID_KEY, id).apply();
        }
        return id;
    }

    private static synchronized KeyPair keyPair() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded with null before its aliases can be looked up.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            Certificate cert = ks.getCertificate(KEY_ALIAS);
            Key key = ks.getKey(KEY_ALIAS, null);
            if (cert != null && key instanceof PrivateKey) {
                return new KeyPair(cert.getPublicKey(), (PrivateKey) key);
            }
            // Unusable entry: drop it and generate a fresh key pair
            ks.deleteEntry(KEY_ALIAS);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build();
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    public static String publicKeyBase64() throws Exception {
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(keyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public static String sign(String canonicalMessage) throws Exception {
        // Signs the UTF-8 bytes of the message with SHA-256 and ECDSA and returns the signature as
        // single-line Base64; a verifier must rebuild exactly the same message string.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair().getPrivate());
        signature.update(canonicalMessage.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}

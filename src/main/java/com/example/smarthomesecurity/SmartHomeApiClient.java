/*
 * Keeps a smart-home member session on the device and sends JSON commands for it to one HTTP
 * endpoint. The active session lives under fixed keys in a private SharedPreferences file, and the
 * 64-hex member token is stored only as AES-GCM ciphertext made with an Android keystore key. A
 * JSON array in the same file keeps one entry per home, so the user can switch between homes and
 * fall back to another home when a session is cleared. Every API call builds a JSON body with an
 * "action" field, passes through postAction and post, and reports back through the Result
 * callback. Methods that change the session are synchronized on the client instance, so edits to
 * the list and to the active keys don't interleave.
 */
package com.example.smarthomesecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SmartHomeApiClient {
  /**
   * Receives the outcome of a request. success gets the parsed body when the HTTP status is 2xx
   * and its "success" field is true; error gets a message otherwise. Errors from input checks
   * arrive on the calling thread before any network work, while network results arrive on an
   * OkHttp background thread.
   */
  public interface Result {
    void success(JSONObject response);

    void error(String message);
  }

  /**
   * Private preferences file that holds both the active session keys and the saved-homes list.
   */
  private static final String PREFS = "AavaazFamilySessionV1";
  /**
   * Holds the Base64 IV-plus-ciphertext of the active member token, never the plain token.
   */
  private static final String TOKEN_KEY = "member_token_enc";
  private static final String HOME_ID_KEY = "home_id";
  private static final String MEMBER_ID_KEY = "member_id";
  private static final String ROLE_KEY = "role";
  private static final String HOME_NAME_KEY = "home_name";
  /**
   * JSON array of saved homes with one object per home id, most recently stored first; each object
   * carries its own encrypted token under "token_enc".
   */
  private static final String SAVED_HOMES_KEY = "saved_homes_v1";
  /**
   * Android keystore alias of the AES key that encrypts every stored token, whether active or
   * saved.
   */
  private static final String KEY_ALIAS = "aavaaz_family_token_aes_v1";
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * Read once when the class loads, so a system property set later has no effect; the default
   * applies when the property is absent.
   */
  private static final String API_URL = System.getProperty("smarthome.api.url", "https://api.home-vendor.example/smarthome_family_api.php");

  private final Context context;
  /**
   * One client per instance, reused for every call. callTimeout caps the whole call at 20 seconds,
   * even when connect, write and read each stay within their own limits.
   */
  private final OkHttpClient http = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .writeTimeout(15, TimeUnit.SECONDS)
      .callTimeout(20, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build();

  public SmartHomeApiClient(Context context) {
    if (context == null) throw new IllegalArgumentException("Context cannot be null");
    // Keeps the application context so the client can outlive the activity or service that created
    // it.
    this.context = context.getApplicationContext();
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public String baseUrl() {
    return API_URL;
  }

  /**
   * Decrypts on each call. Returns an empty string when no token is stored, when decryption fails,
   * or when the result is not 64 hex characters.
   */
  public String token() {
    return readMemberToken();
  }

  public String homeId() {
    return prefs().getString(HOME_ID_KEY, "");
  }

  public String memberId() {
    return prefs().getString(MEMBER_ID_KEY, "");
  }

  public String role() {
    return prefs().getString(ROLE_KEY, "");
  }

  public String homeName() {
    return prefs().getString(HOME_NAME_KEY, "My Home");
  }

  /**
   * A blank value, null or "Shared Home" in any case becomes "My Home". For example, " shared HOME
   * " trims to "shared HOME", matches when case is ignored, and returns "My Home".
   */
  private static String cleanHomeName(String value) {
    String name = value == null ? "" : value.trim();
    if (name.isEmpty() || "Shared Home".equalsIgnoreCase(name)) return "My Home";
    return name;
  }

  /**
   * Overwrites the active name and then refreshes the active home's saved-list entry, so switching
   * away and back keeps the new name. Does nothing when there is no valid session.
   */
  public synchronized void updateActiveHomeName(String actualName) {
    String clean = cleanHomeName(actualName);
    if (!hasSession() || clean.isEmpty()) return;
    prefs().edit().putString(HOME_NAME_KEY, clean).apply();
    rememberActiveHome();
  }

  /**
   * Both parts must hold: a stored home id and a token that still decrypts to 64 hex characters. A
   * lost keystore key therefore ends the session.
   */
  public boolean hasSession() {
    return !homeId().isEmpty() && !readMemberToken().isEmpty();
  }

  public boolean isOwner() {
    return "owner".equalsIgnoreCase(role());
  }

  public synchronized void saveSession(JSONObject response) throws Exception {
    // Validates before writing: the token must be exactly 64 hex characters and the home id
    // non-blank, otherwise IllegalArgumentException is thrown and nothing is stored.
    if (response == null) throw new IllegalArgumentException("Home response रिकामा आहे.");
    String token = response.optString("member_token", "").trim();
    String home = response.optString("home_id", "").trim();
    if (!token.matches("[A-Fa-f0-9]{64}") || home.isEmpty()) {
      throw new IllegalArgumentException("Server ने valid Home session परत दिले नाही.");
    }
    // Copies the current session into the saved list before its keys are overwritten below, so the
    // previous home stays available to switchHome.
    rememberActiveHome();
    // Encryption errors propagate from here. At that point the only change made is the refresh of
    // the previous home's list entry.
    String encryptedToken = encryptToken(token);
    JSONObject saved = new JSONObject();
    saved.put(HOME_ID_KEY, home);
    saved.put(HOME_NAME_KEY, cleanHomeName(response.optString(HOME_NAME_KEY, "")));
    saved.put(MEMBER_ID_KEY, response.optString(MEMBER_ID_KEY, ""));
    saved.put(ROLE_KEY, response.optString(ROLE_KEY, "member"));
    saved.put("token_enc", encryptedToken);
    saved.put("last_used", System.currentTimeMillis());
    // The list entry and the active key get the same ciphertext, so either copy decrypts to this
    // token.
    upsertSavedHome(saved);
    prefs().edit()
        .putString(TOKEN_KEY, encryptedToken)
        .putString(HOME_ID_KEY, home)
        .putString(MEMBER_ID_KEY, response.optString(MEMBER_ID_KEY, ""))
        .putString(ROLE_KEY, response.optString(ROLE_KEY, "member"))
        .putString(HOME_NAME_KEY, cleanHomeName(response.optString(HOME_NAME_KEY, "")))
        .apply();
  }

  /**
   * Returns a copy of each saved entry with its id, name, member id, role and an "active" flag,
   * and leaves out token_enc. Entries without a home id are skipped.
   */
  public synchronized JSONArray savedHomes() {
    // Makes sure the current session appears in the list even if it was never upserted.
    rememberActiveHome();
    JSONArray stored = readSavedHomes();
    JSONArray out = new JSONArray();
    String active = homeId();
    for (int i = 0; i < stored.length(); i++) {
      JSONObject item = stored.optJSONObject(i);
      if (item == null || item.optString(HOME_ID_KEY, "").isEmpty()) continue;
      try {
        JSONObject view = new JSONObject();
        view.put(HOME_ID_KEY, item.optString(HOME_ID_KEY, ""));
        view.put(HOME_NAME_KEY, item.optString(HOME_NAME_KEY, "My Home"));
        view.put(MEMBER_ID_KEY, item.optString(MEMBER_ID_KEY, ""));
        view.put(ROLE_KEY, item.optString(ROLE_KEY, "member"));
        view.put("active", item.optString(HOME_ID_KEY, "").equals(active));
        out.put(view);
      } catch (Exception ignored) {}
    }
    return out;
  }

  /**
   * Returns true when the target becomes or already is the active home with a valid session.
   * Returns false for a blank id, an unknown id, or a stored token that fails to decrypt or is not
   * 64 hex characters.
   */
  public synchronized boolean switchHome(String targetHomeId) {
    if (targetHomeId == null || targetHomeId.trim().isEmpty()) return false;
    String target = targetHomeId.trim();
    // Switching to the current home changes nothing; it only reports whether that home's session
    // is valid.
    if (target.equals(homeId())) return hasSession();
    // Saves the outgoing home's current name, role and token first so it can be switched back to.
    rememberActiveHome();
    JSONArray homes = readSavedHomes();
    for (int i = 0; i < homes.length(); i++) {
      JSONObject item = homes.optJSONObject(i);
      if (item == null || !target.equals(item.optString(HOME_ID_KEY, ""))) continue;
      String encryptedToken = item.optString("token_enc", "");
      try {
        // Decrypting here only validates the entry; the active key keeps the ciphertext, not the
        // plain token.
        String plainToken = decryptToken(encryptedToken);
        if (!plainToken.matches("[A-Fa-f0-9]{64}")) return false;
        prefs().edit()
            .putString(TOKEN_KEY, encryptedToken)
            .putString(HOME_ID_KEY, target)
            .putString(MEMBER_ID_KEY, item.optString(MEMBER_ID_KEY, ""))
            .putString(ROLE_KEY, item.optString(ROLE_KEY, "member"))
            .putString(HOME_NAME_KEY, item.optString(HOME_NAME_KEY, "My Home"))
            .apply();
        item.put("last_used", System.currentTimeMillis());
        // Refreshes last_used and moves this entry to the front of the list.
        upsertSavedHome(item);
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }
    return false;
  }

  /**
   * Drops the active home from the saved list and makes the first remaining entry active if its
   * token decrypts to 64 hex characters. Otherwise all active keys are removed and the remaining
   * list is kept.
   */
  public synchronized void clearSession() {
    String active = homeId();
    JSONArray stored = readSavedHomes();
    JSONArray remaining = new JSONArray();
    for (int i = 0; i < stored.length(); i++) {
      JSONObject item = stored.optJSONObject(i);
      if (item == null || active.equals(item.optString(HOME_ID_KEY, ""))) continue;
      remaining.put(item);
    }
    SharedPreferences.Editor editor = prefs().edit();
    // This write to the saved list is committed on both paths below, by either apply.
    editor.putString(SAVED_HOMES_KEY, remaining.toString());
    if (remaining.length() > 0) {
      // Only the first remaining entry is tried. Because the list is ordered by upsert, that is
      // the most recently stored other home.
      JSONObject next = remaining.optJSONObject(0);
      if (next != null) {
        String encryptedToken = next.optString("token_enc", "");
        try {
          String nextToken = decryptToken(encryptedToken);
          if (nextToken.matches("[A-Fa-f0-9]{64}")) {
            editor.putString(TOKEN_KEY, encryptedToken)
                .putString(HOME_ID_KEY, next.optString(HOME_ID_KEY, ""))
                .putString(MEMBER_ID_KEY, next.optString(MEMBER_ID_KEY, ""))
                .putString(ROLE_KEY, next.optString(ROLE_KEY, "member"))
                .putString(HOME_NAME_KEY, next.optString(HOME_NAME_KEY, "My Home"));
            editor.apply();
            return;
          }
        } catch (Exception ignored) {}
      }
    }
    editor.remove(TOKEN_KEY)
        .remove(HOME_ID_KEY)
        .remove(MEMBER_ID_KEY)
        .remove(ROLE_KEY)
        .remove(HOME_NAME_KEY)
        .apply();
  }

  /**
   * Missing or unparseable data yields an empty array instead of an exception, so callers treat
   * corruption as having no saved homes.
   */
  private JSONArray readSavedHomes() {
    try {
      return new JSONArray(prefs().getString(SAVED_HOMES_KEY, "[]"));
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  /**
   * Rewrites the list with the given entry first, followed by the old entries in their original
   * order. Old entries with the same home id and non-object elements are dropped, and an item
   * without a home id is ignored. For example, upserting A into [B, A, C] gives [A, B, C].
   */
  private void upsertSavedHome(JSONObject item) {
    if (item == null) return;
    String id = item.optString(HOME_ID_KEY, "");
    if (id.isEmpty()) return;
    JSONArray old = readSavedHomes();
    JSONArray replacement = new JSONArray();
    replacement.put(item);
    for (int i = 0; i < old.length(); i++) {
      JSONObject existing = old.optJSONObject(i);
      if (existing == null || id.equals(existing.optString(HOME_ID_KEY, ""))) continue;
      replacement.put(existing);
    }
    prefs().edit().putString(SAVED_HOMES_KEY, replacement.toString()).apply();
  }

  /**
   * Copies the active keys into a saved-list entry, but only when the home id is set and the
   * stored ciphertext decrypts to a valid token, so a broken session is never archived.
   */
  private void rememberActiveHome() {
    String id = homeId();
    String enc = prefs().getString(TOKEN_KEY, "");
    if (id.isEmpty() || enc == null || enc.isEmpty() || readMemberToken().isEmpty()) return;
    try {
      JSONObject item = new JSONObject();
      item.put(HOME_ID_KEY, id);
      item.put(HOME_NAME_KEY, homeName());
      item.put(MEMBER_ID_KEY, memberId());
      item.put(ROLE_KEY, role());
      item.put("token_enc", enc);
      item.put("last_used", System.currentTimeMillis());
      upsertSavedHome(item);
    } catch (Exception ignored) {}
  }

  @Deprecated
  public void saveSettings(String ignoredBaseUrl, String ignoredAdminToken) {
    // Connection settings are fixed; nothing is stored.
  }

  /**
   * Reuses the keystore AES key stored under the alias. If the alias holds something other than a
   * secret key, that entry is deleted and a new key is generated.
   */
  private SecretKey getOrCreateKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY_ALIAS)) {
      Key existing = store.getKey(KEY_ALIAS, null);
      if (existing instanceof SecretKey) return (SecretKey) existing;
      store.deleteEntry(KEY_ALIAS);
    }
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // The key is limited to GCM without padding and requires randomized encryption, so the
    // keystore picks every IV. Callers cannot pass an IV when encrypting, which is why
    // encryptToken reads it back from the cipher.
    generator.init(new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }

  /**
   * Produces Base64, without line breaks, of the IV followed by the ciphertext and tag. For a
   * 64-character token with the keystore's 12-byte IV and 16-byte tag, that is 12 + 64 + 16 = 92
   * bytes, or 124 Base64 characters.
   */
  private String encryptToken(String token) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
    byte[] payload = new byte[cipher.getIV().length + encrypted.length];
    System.arraycopy(cipher.getIV(), 0, payload, 0, cipher.getIV().length);
    System.arraycopy(encrypted, 0, payload, cipher.getIV().length, encrypted.length);
    return Base64.encodeToString(payload, Base64.NO_WRAP);
  }

  /**
   * Any failure, including a tag mismatch after the key changes, becomes an empty string, so
   * callers only ever see "no session".
   */
  private String readMemberToken() {
    String enc = prefs().getString(TOKEN_KEY, "");
    if (enc == null || enc.isEmpty()) return "";
    try {
      String token = decryptToken(enc);
      return token.matches("[A-Fa-f0-9]{64}") ? token : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Splits the payload into a 12-byte IV and a ciphertext with a 128-bit tag, matching
   * encryptToken's layout. Payloads of 12 bytes or fewer yield an empty string, and a wrong key or
   * altered bytes make doFinal throw.
   */
  private String decryptToken(String enc) throws Exception {
    if (enc == null || enc.isEmpty()) return "";
    byte[] payload = Base64.decode(enc, Base64.NO_WRAP);
    if (payload.length <= 12) return "";
    byte[] iv = new byte[12];
    byte[] encrypted = new byte[payload.length - 12];
    System.arraycopy(payload, 0, iv, 0, 12);
    System.arraycopy(payload, 12, encrypted, 0, encrypted.length);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }

  /**
   * Needs no existing session. A null name becomes "My Home" while other names are only trimmed,
   * and the public key is sent only when non-blank. If a token is stored, post still attaches it
   * as a bearer header.
   */
  public void createHome(String installId, String homeName, String phonePublicKey, Result callback) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "create_home");
      body.put("install_id", installId);
      body.put("home_name", homeName == null ? "My Home" : homeName.trim());
      if (phonePublicKey != null && !phonePublicKey.trim().isEmpty())
        body.put("public_key_pem", phonePublicKey.trim());
    } catch (Exception e) {
      deliverError(callback, "Home request तयार करता आली नाही.");
      return;
    }
    post(body, false, callback);
  }

  /**
   * Sends whichever of the invite code and QR token are non-blank, trimmed; neither is required
   * here. Like createHome, it runs without a session.
   */
  public void claimInvite(String installId, String inviteCode, String qrToken,
                          String phonePublicKey, Result callback) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "claim_invite");
      body.put("install_id", installId);
      if (inviteCode != null && !inviteCode.trim().isEmpty()) body.put("invite_code", inviteCode.trim());
      if (qrToken != null && !qrToken.trim().isEmpty()) body.put("qr_token", qrToken.trim());
      if (phonePublicKey != null && !phonePublicKey.trim().isEmpty())
        body.put("public_key_pem", phonePublicKey.trim());
    } catch (Exception e) {
      deliverError(callback, "Invitation request तयार करता आली नाही.");
      return;
    }
    post(body, false, callback);
  }

  public void createInvite(Result callback) {
    postAction("create_invite", null, true, callback);
  }

  public void inviteStatus(String inviteId, Result callback) {
    // Rejects a blank id on the calling thread before any request is built.
    if (inviteId == null || inviteId.trim().isEmpty()) {
      deliverError(callback, "Invitation ID मिळाला नाही.");
      return;
    }
    JSONObject args = new JSONObject();
    try {
      args.put("invite_id", inviteId.trim());
    } catch (Exception e) {
      deliverError(callback, "Invitation status request तयार करता आली नाही.");
      return;
    }
    postAction("invite_status", args, true, callback);
  }

  public void homeDetails(Result callback) {
    postAction("home_details", null, true, callback);
  }

  public void familyMembers(Result callback) {
    postAction("family_members", null, true, callback);
  }

  public void revokeMember(String targetMemberId, Result callback) {
    JSONObject args = new JSONObject();
    try {
      // The member id is sent exactly as given, with no trimming or blank check.
      args.put("member_id", targetMemberId);
    } catch (Exception e) {
      deliverError(callback, "Member details तयार करता आली नाहीत.");
      return;
    }
    postAction("revoke_member", args, true, callback);
  }

  public void rooms(Result callback) {
    postAction("rooms", null, true, callback);
  }

  public void devices(String roomId, Result callback) {
    JSONObject args = new JSONObject();
    try {
      // A null or blank room id leaves out the room_id field, so the request carries only the
      // action.
      if (roomId != null && !roomId.trim().isEmpty()) args.put("room_id", roomId.trim());
    } catch (Exception e) {
      deliverError(callback, "Room filter तयार करता आला नाही.");
      return;
    }
    postAction("devices", args, true, callback);
  }

  public void createRoom(String roomName, Result callback) {
    if (roomName == null || roomName.trim().isEmpty()) {
      deliverError(callback, "Room चे नाव आवश्यक आहे.");
      return;
    }
    JSONObject args = new JSONObject();
    try {
      args.put("room_name", roomName.trim());
    } catch (Exception e) {
      deliverError(callback, "Room data तयार करता आली नाही.");
      return;
    }
    postAction("create_room", args, true, callback);
  }

  public void renameRoom(String roomId, String roomName, Result callback) {
    // Both the id and the new name must be non-blank, and both are sent trimmed.
    if (roomId == null || roomId.trim().isEmpty() || roomName == null || roomName.trim().isEmpty()) {
      deliverError(callback, "Room ID आणि नवीन नाव आवश्यक आहे.");
      return;
    }
    JSONObject args = new JSONObject();
    try {
      args.put("room_id", roomId.trim());
      args.put("room_name", roomName.trim());
    } catch (Exception e) {
      deliverError(callback, "Room update तयार करता आली नाही.");
      return;
    }
    postAction("rename_room", args, true, callback);
  }

  public void deleteRoom(String roomId, Result callback) {
    if (roomId == null || roomId.trim().isEmpty()) {
      deliverError(callback, "Room ID आवश्यक आहे.");
      return;
    }
    JSONObject args = new JSONObject();
    try {
      args.put("room_id", roomId.trim());
    } catch (Exception e) {
      deliverError(callback, "Room delete request तयार करता आली नाही.");
      return;
    }
    postAction("delete_room", args, true, callback);
  }

  public void claimDevice(String deviceId, String deviceToken, String roomId, String roomName,
                          String deviceName, String deviceType, Result callback) {
    JSONObject args = new JSONObject();
    try {
      // A null id, token or room becomes an empty string and a null name becomes a fixed default
      // name; blank values are sent as they are.
      args.put("device_id", deviceId == null ? "" : deviceId.trim());
      args.put("device_token", deviceToken == null ? "" : deviceToken.trim());
      // roomName and deviceType are not sent.
      args.put("room_id", roomId == null ? "" : roomId.trim());
      args.put("device_name", deviceName == null ? "AAVAAZ Switch" : deviceName.trim());
    } catch (Exception e) {
      deliverError(callback, "Device pairing request तयार करता आली नाही.");
      return;
    }
    postAction("claim_device", args, true, callback);
  }

  public void deleteDevice(String deviceId, Result callback) {
    // The id must be a fixed prefix followed by 12 hex digits, matched without regard to case. It
    // is sent upper-cased with Locale.ROOT, so the result does not depend on the device language.
    if (deviceId == null || !deviceId.trim().matches("(?i)^AAV-SH-[A-F0-9]{12}$")) {
      deliverError(callback, "AAVAAZ Device ID चुकीचा आहे.");
      return;
    }
    JSONObject args = new JSONObject();
    try {
      args.put("device_id", deviceId.trim().toUpperCase(Locale.ROOT));
    } catch (Exception e) {
      deliverError(callback, "Device remove request तयार करता आली नाही.");
      return;
    }
    postAction("delete_device", args, true, callback);
  }

  public void relay(String deviceId, int relayNumber, boolean on, Result callback) {
    // Only relay 1 is accepted. Any other number, or a blank device id, is reported as an error
    // without sending a request.
    if (deviceId == null || deviceId.trim().isEmpty() || relayNumber != 1) {
      deliverError(callback, "या firmware मध्ये फक्त Relay 1 उपलब्ध आहे.");
      return;
    }
    JSONObject args = new JSONObject();
    try {
      args.put("device_id", deviceId.trim());
      args.put("relay", 1);
      args.put("state", on ? "ON" : "OFF");
    } catch (Exception e) {
      deliverError(callback, "Relay command तयार करता आली नाही.");
      return;
    }
    postAction("relay_command", args, true, callback);
  }

  @Deprecated
  public void registerDevice(String roomId, String deviceId, String name,
                             String deviceType, int relayCount, Result callback) {
    // Always reports an error without contacting the server, whatever the arguments.
    deliverError(callback,
        "Manual Device ID registration बंद आहे. Room मधील Find nearby AAVAAZ device वापरा.");
  }

  /**
   * Copies each argument into the body after setting "action", so an argument named "action" would
   * replace it. Any JSON error while copying is reported through the callback.
   */
  private void postAction(String action, JSONObject baseArgs, boolean needsSession, Result callback) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", action);
      if (baseArgs != null) {
        Iterator<String> keys = baseArgs.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          body.put(key, baseArgs.get(key));
        }
      }
    } catch (Exception e) {
      deliverError(callback, "API request तयार करता आली नाही.");
      return;
    }
    post(body, needsSession, callback);
  }

  private void post(JSONObject jsonBody, boolean needsSession, Result callback) {
    Request.Builder request = new Request.Builder()
        .url(API_URL)
        .header("Accept", "application/json")
        .post(RequestBody.create(jsonBody.toString(), JSON));
    String token = readMemberToken();
    // A call that needs a session fails on the calling thread, with no network work, when no valid
    // token is stored. Calls that don't need one still send the token if there is one.
    if (needsSession && token.isEmpty()) {
      deliverError(callback, "या Home वर app pair केलेले नाही. आधी Create Home किंवा Join Home करा.");
      return;
    }
    if (!token.isEmpty()) {
      request.header("Authorization", "Bearer " + token);
    }

    // enqueue runs the call on OkHttp's dispatcher threads, and the callbacks below run there, not
    // on the main thread.
    http.newCall(request.build()).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException error) {
        if (callback != null) {
          // IOException messages can be null, so a fixed fallback is used instead.
          String msg = error.getMessage() == null ? "Network error" : error.getMessage();
          callback.error(msg);
        }
      }

      @Override
      public void onResponse(Call call, Response response) {
        // try-with-resources closes the response on every path, including the early returns.
        try (Response activeResponse = response) {
          String text = activeResponse.body() == null ? "" : activeResponse.body().string();
          // Strip a leading byte order mark before parsing.
          if (text.startsWith("\uFEFF")) text = text.substring(1);
          // The default "unknown" is used when the server sends no Content-Type header.
          String contentType = activeResponse.header("Content-Type", "unknown");
          // Uses the request that produced this response, which after redirects may differ from
          // API_URL, and keeps only its scheme, host and path, leaving out port and query.
          String responseUrl = activeResponse.request().url().scheme() + "://"
              + activeResponse.request().url().host()
              + activeResponse.request().url().encodedPath();
          JSONObject json;
          try {
            json = new JSONObject(text.trim());
          } catch (Exception parseError) {
            String preview = safeResponsePreview(text);
            // The reason tells apart an empty body, a body starting with "<" such as an HTML error
            // page, and anything else.
            String reason = text.trim().isEmpty() ? "response body रिकामा आहे"
                : text.trim().startsWith("<") ? "server ने JSON ऐवजी HTML page/error पाठवला आहे"
                : "server response JSON format मध्ये नाही";
            deliverError(callback,
                "Family API JSON error · HTTP " + activeResponse.code()
                    + " · Content-Type: " + contentType
                    + " · URL: " + responseUrl
                    + " · कारण: " + reason
                    + (preview.isEmpty() ? "" : " · Response preview: " + preview));
            return;
          }
          // Success requires both a 2xx status and a "success" field of true in the body; a 200
          // response with success false is still an error.
          if (!activeResponse.isSuccessful() || !json.optBoolean("success", false)) {
            // Prefers "message", then "error", then a fixed text.
            String message = json.optString("message", json.optString("error",
                "API ने request स्वीकारली नाही."));
            deliverError(callback, "Family API HTTP " + activeResponse.code() + ": " + message);
            return;
          }
          if (callback != null) callback.success(json);
        } catch (Exception e) {
          // Catches failures while reading the body and also exceptions thrown from
          // callback.success, which are then reported through callback.error.
          deliverError(callback, e.getMessage() == null ? "Server response वाचता आला नाही." : e.getMessage());
        }
      }

      // Turns a non-JSON body into a short one-line preview. Script and style blocks and all tags
      // become spaces; values after token, password, secret or authorization followed by ":" or
      // "=" are redacted; hex runs of 48 or more characters are redacted; whitespace collapses;
      // the result is cut to 180 characters plus an ellipsis. For example, "<p>token = abc123</p>"
      // becomes "token = [REDACTED]".
      private String safeResponsePreview(String body) {
        if (body == null) return "";
        String preview = body
            .replaceAll("(?is)<script[^>]*>.*?</script>", " ")
            .replaceAll("(?is)<style[^>]*>.*?</style>", " ")
            .replaceAll("(?s)<[^>]+>", " ")
            // Remove common credential spellings from non-JSON/proxy error pages.
            .replaceAll("(?i)(token|password|secret|authorization)(\\s*[:=]\\s*)[^\\s,;]+",
                "$1$2[REDACTED]")
            // Long hex strings, such as 64-character member tokens.
            .replaceAll("(?i)\\b[A-F0-9]{48,}\\b", "[REDACTED]")
            .replaceAll("\\s+", " ")
            .trim();
        // The length is checked after trimming, so surrounding whitespace never counts toward the
        // 180 characters.
        if (preview.length() > 180) preview = preview.substring(0, 180) + "…";
        return preview;
      }
    });
  }

  /**
   * Null callbacks are allowed, and the message is then dropped.
   */
  private void deliverError(Result callback, String message) {
    if (callback != null) callback.error(message);
  }
}

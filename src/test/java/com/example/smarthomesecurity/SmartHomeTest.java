/*
 * Robolectric tests for the Smart Home module. They exercise SmartHomeApiClient, the family,
 * landing, room and rooms screens, and SmartHomeIdentity, against the server that StandIns.family
 * holds. Several installs of the app are played out on one Robolectric context: savePhone
 * snapshots the three preference files in PHONE_PREFS, and usePhone swaps them back in. Helpers
 * build an owner session, claim a switch into a room, and find views by their text. Most checks
 * poll with AppRun.waitFor, because screen and server state change only after requests finish.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.example.smarthomesecurity.stubs.FamilyApiServer;
import com.example.smarthomesecurity.stubs.StandIns;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {

    static { StandIns.start(); }

    /**
     * These are the only preference files treated as one phone's Smart Home state, and the only
     * ones savePhone and usePhone touch.
     */
    private static final String[] PHONE_PREFS = {"AavaazFamilySessionV1", "AavaazSmartHomeIdentityV1", "AavaazSmartHomeLocal"};

    private static SmartHomeApiClient api() {
        return new SmartHomeApiClient(AppRun.context());
    }

    private static SmartHomeApiClient ownerSession(String homeName) throws Exception {
        SmartHomeApiClient api = api();
        // The result of createHome is saved as this client's session, so later calls on it run as
        // the owner of the new Home.
        api.saveSession(AppRun.call(r -> api.createHome("install-" + homeName, homeName, null, r)));
        return api;
    }

    /** An owner's Home whose room holds one claimed switch, and the landing once it shows it. */
    private static Activity landingWithSwitch(String room, String deviceId) throws Exception {
        SmartHomeApiClient api = ownerSession(room + " Home");
        // The landing will show this room alongside the default Living Room.
        String roomId = AppRun.call(r -> api.createRoom(room, r)).getString("room_id");
        claimSwitch(api, roomId, deviceId);
        Activity landing = Robolectric.buildActivity(SmartHomeLandingActivity.class).setup().get();
        // The landing joins the room name and its switch count with a newline, as in "Hall\n1
        // switch".
        waitForText(landing, room + "\n1 switch");
        return landing;
    }

    /** A switch that the setup stand-in configured, claimed into the room. */
    private static void claimSwitch(SmartHomeApiClient api, String roomId, String deviceId) {
        // The same 64-character value goes to the check-in and to the claim, so the claim matches
        // the configured device.
        StandIns.family.deviceCheckedIn(deviceId, "ab".repeat(32));
        AppRun.call(r -> api.claimDevice(deviceId, "ab".repeat(32), roomId, "", "Lamp", "relay", r));
    }

    /** This phone's Smart Home data, so a test can hand the app to another install and back. */
    private static Map<String, Map<String, ?>> savePhone() {
        Map<String, Map<String, ?>> phone = new HashMap<>();
        // Each map is copied, so a later clear of the preference file does not empty the snapshot.
        for (String name : PHONE_PREFS) phone.put(name, new HashMap<>(AppRun.context().getSharedPreferences(name, 0).getAll()));
        return phone;
    }

    @SuppressWarnings("unchecked")
    private static void usePhone(Map<String, Map<String, ?>> phone) {
        for (String name : PHONE_PREFS) {
            // Each file is cleared before it is refilled. A file that is missing from the map ends
            // up empty, which is why usePhone(new HashMap<>()) gives a blank phone.
            SharedPreferences.Editor editor = AppRun.context().getSharedPreferences(name, 0).edit().clear();
            for (Map.Entry<String, ?> e : phone.getOrDefault(name, new HashMap<>()).entrySet()) {
                // Only String, Boolean and string-set values are restored; a value of any other
                // type is dropped.
                if (e.getValue() instanceof String) editor.putString(e.getKey(), (String) e.getValue());
                else if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
                else if (e.getValue() instanceof java.util.Set) editor.putStringSet(e.getKey(), (java.util.Set<String>) e.getValue());
            }
            // commit() writes synchronously, so an activity built right after this reads the
            // swapped data.
            editor.commit();
        }
    }

    private static List<EditText> edits(Activity activity) {
        List<EditText> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        // The tree is walked depth first in child order, so index 0 is the first EditText in
        // layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    private static void waitForText(Activity activity, String text) {
        AppRun.waitFor(text, () -> AppRun.screenText(activity).contains(text));
    }

    /** The ⋮ button on the landing's card of that room. */
    private static View roomMenu(Activity landing, String room) {
        View title = AppRun.find(landing.findViewById(R.id.smartLivingRoomList), room);
        // This relies on the card layout: the first child of the title's parent is the top row,
        // and that row's third child (index 2) is the ⋮ button.
        LinearLayout top = (LinearLayout) ((ViewGroup) title.getParent()).getChildAt(0);
        return top.getChildAt(2);
    }

    /** Taps that room's card on the rooms screen. */
    private static void pickRoom(Activity rooms, String room) {
        ((View) AppRun.find(rooms.findViewById(R.id.smartHomeRoomList), room).getParent().getParent()).performClick();
    }

    @Test
    public void createJoinByInviteAndRevoke() {
        Activity owner = Robolectric.buildActivity(SmartHomeFamilyActivity.class).setup().get();
        assertTrue(AppRun.screenText(owner).contains("या phone वर अजून Home नाही"));
        edits(owner).get(0).setText("Pune Home");
        AppRun.click(owner, "Create Home");
        waitForText(owner, "ROLE · OWNER");
        assertTrue(AppRun.screenText(owner).contains("Pune Home"));
        AppRun.click(owner, "New invite");
        waitForText(owner, "Invite code: ");
        // The invite code is taken as the 6 characters right after the label.
        String code = AppRun.screenText(owner).split("Invite code: ")[1].substring(0, 6);
        Map<String, Map<String, ?>> ownerPhone = savePhone();

        // An empty snapshot makes the context look like a second, fresh install.
        usePhone(new HashMap<>());
        Activity joiner = Robolectric.buildActivity(SmartHomeFamilyActivity.class).setup().get();
        AppRun.click(joiner, "Join Home");
        // Index 1 is the invite-code field. Joining with it empty sets an error on the field
        // instead of calling the server.
        assertEquals("Invitation code आवश्यक आहे.", edits(joiner).get(1).getError().toString());
        edits(joiner).get(1).setText(code);
        AppRun.click(joiner, "Join Home");
        waitForText(joiner, "ROLE · MEMBER");
        // The member ID is read while the joiner's data is active, before the owner's data is
        // swapped back in.
        String memberId = api().memberId();
        Map<String, Map<String, ?>> memberPhone = savePhone();

        usePhone(ownerPhone);
        AppRun.click(owner, "Check invite");
        waitForText(owner, "Invite claim झाला ✓");
        // A freshly built family screen loads the member list again and shows the joined member.
        Activity members = Robolectric.buildActivity(SmartHomeFamilyActivity.class).setup().get();
        waitForText(members, memberId + " · MEMBER");
        AppRun.click(members, "Revoke");
        AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("revoked", () -> AppRun.screenText(members).contains(memberId + " · MEMBER · REVOKED"));

        usePhone(memberPhone);
        assertTrue(api().hasSession());
        // Opening the landing with the revoked member's data must end that session.
        Robolectric.buildActivity(SmartHomeLandingActivity.class).setup();
        AppRun.waitFor("member session cleared", () -> !api().hasSession());
    }

    @Test
    public void switchesBetweenSavedHomes() {
        Activity family = Robolectric.buildActivity(SmartHomeFamilyActivity.class).setup().get();
        edits(family).get(0).setText("Home A");
        AppRun.click(family, "Create Home");
        waitForText(family, "ROLE · OWNER");
        String homeA = api().homeId();
        edits(family).get(0).setText("Home B");
        AppRun.click(family, "Create Home");
        // Once a second Home exists, the first one is offered as a switch target.
        waitForText(family, "Switch to Home A");
        assertNotEquals(homeA, api().homeId());
        assertEquals(2, api().savedHomes().length());

        // The switch takes effect without waiting: the ID, the name and the toast all change at
        // once.
        AppRun.click(family, "Switch to Home A");
        assertEquals(homeA, api().homeId());
        assertEquals("Home A", api().homeName());
        assertEquals("Home switch झाले.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.screenText(family).contains("Switch to Home B"));
    }

    @Test
    public void landingShowsDefaultRoomWithoutSession() {
        Activity modules = Robolectric.buildActivity(ModuleSelectionActivity.class).setup().get();
        modules.findViewById(R.id.btnExploreSmartHome).performClick();
        Activity landing = AppRun.follow(modules);
        // With no session, the landing shows exactly one room, the default Living Room.
        assertTrue(AppRun.screenText(landing).contains("01 ROOMS\n"));
        assertTrue(AppRun.screenText(landing).contains("Living Room"));
        landing.findViewById(R.id.btnExploreRooms).performClick();
        assertTrue(AppRun.follow(landing) instanceof SmartHomeFamilyActivity);
    }

    @Test
    public void landingSyncsAddsRenamesAndDeletesRooms() throws Exception {
        SmartHomeApiClient api = ownerSession("Sync Home");
        String kitchen = AppRun.call(r -> api.createRoom("Kitchen", r)).getString("room_id");
        claimSwitch(api, kitchen, "AAV-SH-00000000AB01");
        Activity landing = Robolectric.buildActivity(SmartHomeLandingActivity.class).setup().get();
        waitForText(landing, "Kitchen\n1 switch");
        // The landing lists the server's room together with the default Living Room, which is why
        // the count becomes 03 after Balcony is added.
        waitForText(landing, "Living Room\n0 switches");

        landing.findViewById(R.id.btnLandingAddRoom).performClick();
        AlertDialog add = AppRun.dialog();
        // An empty name sets an error on the field, and the dialog stays open for the next try.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText name = AppRun.first(add.getWindow().getDecorView(), EditText.class);
        assertEquals("Room name is required", name.getError().toString());
        name.setText("kitchen");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The duplicate check ignores case: "kitchen" clashes with "Kitchen".
        assertEquals("A room with this name already exists", name.getError().toString());
        name.setText("Balcony");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(landing, "03 ROOMS");

        roomMenu(landing, "Balcony").performClick();
        AppRun.menu("Rename room");
        AlertDialog rename = AppRun.dialog();
        AppRun.first(rename.getWindow().getDecorView(), EditText.class).setText("Terrace");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(landing, "Terrace");
        // The rename must reach the server's room list, not just the card.
        assertTrue(AppRun.call(api::rooms).toString().contains("Terrace"));

        roomMenu(landing, "Terrace").performClick();
        AppRun.menu("Delete room");
        AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(landing, "02 ROOMS");
        assertFalse(AppRun.call(api::rooms).toString().contains("Terrace"));

        String invite = AppRun.call(api::createInvite).getString("invite_code");
        // The same client is saved over with a member session, so the landing built next runs as a
        // member.
        api.saveSession(AppRun.call(r -> api.claimInvite("install-member", invite, null, null, r)));
        Activity memberLanding = Robolectric.buildActivity(SmartHomeLandingActivity.class).setup().get();
        memberLanding.findViewById(R.id.btnLandingAddRoom).performClick();
        AlertDialog memberAdd = AppRun.dialog();
        AppRun.first(memberAdd.getWindow().getDecorView(), EditText.class).setText("Garage");
        memberAdd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("नवीन Room तयार करण्यासाठी Home Owner ची परवानगी आवश्यक आहे.", ShadowToast.getTextOfLatestToast());
        // A member's add request is refused with a toast, and the dialog stays open.
        assertTrue(memberAdd.isShowing());
    }

    @Test
    public void favouriteSwitchIsConfirmedByTheNextPoll() throws Exception {
        Activity landing = landingWithSwitch("Hall", "AAV-SH-00000000AB02");

        AppRun.click(landing, "Hall");
        Activity room = AppRun.follow(landing);
        waitForText(room, "Lamp");
        AppRun.click(room, "☆");
        assertEquals("Added to Favorite switches.", ShadowToast.getTextOfLatestToast());

        Activity again = Robolectric.buildActivity(SmartHomeLandingActivity.class).setup().get();
        LinearLayout favorites = again.findViewById(R.id.favoriteSwitchList);
        // This waits until the favourite switch exists and is enabled, because a disabled switch
        // would ignore the click.
        AppRun.waitFor("favourite card", () -> AppRun.first(favorites, MaterialSwitch.class) != null
                && AppRun.first(favorites, MaterialSwitch.class).isEnabled());
        AppRun.first(favorites, MaterialSwitch.class).performClick();
        AppRun.waitFor("relay at the server", () -> "ON".equals(StandIns.family.devices.get("AAV-SH-00000000AB02").relayState));
        // Each round first idles 300 ms so the screen can poll again. The check passes only once
        // the switch is checked and an "ON" label is shown.
        AppRun.waitFor("confirmed ON", () -> {
            AppRun.idle(300);
            MaterialSwitch control = AppRun.first(favorites, MaterialSwitch.class);
            return control != null && control.isChecked() && AppRun.find(favorites, "ON") != null;
        });
    }

    @Test
    public void roomScreenSwitchesRenamesAndRemovesASwitch() throws Exception {
        Activity landing = landingWithSwitch("Bedroom", "AAV-SH-00000000AB03");
        FamilyApiServer.Device device = StandIns.family.devices.get("AAV-SH-00000000AB03");
        AppRun.click(landing, "Bedroom");
        Activity room = AppRun.follow(landing);
        waitForText(room, "POWER OFF");

        ((View) AppRun.find(room.getWindow().getDecorView(), "POWER OFF").getParent()).performClick();
        AppRun.waitFor("relay ON at the server", () -> "ON".equals(device.relayState));
        AppRun.waitFor("confirmed", () -> { AppRun.idle(350); return AppRun.screenText(room).contains("POWER ON"); });

        AppRun.click(room, "⋮");
        AppRun.menu("Rename switch");
        AlertDialog rename = AppRun.dialog();
        AppRun.first(rename.getWindow().getDecorView(), EditText.class).setText("Ceiling Fan");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.screenText(room).contains("Ceiling Fan"));

        AppRun.click(room, "⋮");
        AppRun.menu("Remove switch from Home");
        AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing the switch deletes the device on the server, not just its card.
        AppRun.waitFor("removed at the server", () -> !StandIns.family.devices.containsKey("AAV-SH-00000000AB03"));
        AppRun.waitFor("removed toast", () -> "Switch Home मधून remove झाला.".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.waitFor("card gone", () -> !AppRun.screenText(room).contains("Ceiling Fan"));
    }

    @Test
    public void roomsScreenListsRoomsAndSendsOnOff() throws Exception {
        landingWithSwitch("Study", "AAV-SH-00000000AB04");
        Activity family = Robolectric.buildActivity(SmartHomeFamilyActivity.class).setup().get();
        AppRun.click(family, "Rooms & Devices");
        Activity rooms = AppRun.follow(family);
        // "2 rooms" counts Study plus the default Living Room.
        waitForText(rooms, "Server connected · 2 rooms");
        assertTrue(AppRun.screenText(rooms).contains("Study\n"));
        waitForText(rooms, "Lamp");

        AppRun.click(rooms, "ON");
        AppRun.waitFor("relay ON", () -> "ON".equals(StandIns.family.devices.get("AAV-SH-00000000AB04").relayState));
        AppRun.waitFor("toast", () -> "MQTT broker ने command स्वीकारली: ON".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.click(rooms, "OFF");
        AppRun.waitFor("relay OFF", () -> "OFF".equals(StandIns.family.devices.get("AAV-SH-00000000AB04").relayState));

        // Only answers for the Study room are delayed. The picks go Living Room, then Study, then
        // Living Room, so a late answer for Study must not replace the Living Room view that was
        // chosen last.
        StandIns.family.slowRoom = StandIns.family.devices.get("AAV-SH-00000000AB04").roomId;
        try {
            pickRoom(rooms, "Living Room");
            waitForText(rooms, "या room मध्ये devices नाहीत.");
            pickRoom(rooms, "Study");
            pickRoom(rooms, "Living Room");
            // With a condition that never holds, this call serves only to let time pass for the
            // delayed answer.
            AppRun.await(() -> false, 1500);
            assertTrue(AppRun.screenText(rooms).contains("या room मध्ये devices नाहीत."));
            assertFalse(AppRun.screenText(rooms).contains("Lamp"));
        } finally {
            // The delay is reset in finally, so a failed check does not slow the other tests.
            StandIns.family.slowRoom = "";
        }
    }

    @Test
    public void clientKeepsTokenEncryptedAndRefusesWithoutSession() throws Exception {
        SmartHomeApiClient api = api();
        // With no session, rooms fails with the pairing message instead of making a request.
        String error = AppRun.callError(api::rooms, new JSONObject[1]);
        assertEquals("या Home वर app pair केलेले नाही. आधी Create Home किंवा Join Home करा.", error);

        api.saveSession(AppRun.call(r -> api.createHome("install-enc", "Enc Home", null, r)));
        String token = api.token();
        // The token is 64 lowercase hexadecimal characters.
        assertTrue(token.matches("[a-f0-9]{64}"));
        String stored = AppRun.context().getSharedPreferences("AavaazFamilySessionV1", Context.MODE_PRIVATE).getString("member_token_enc", "");
        assertFalse(stored.isEmpty());
        // The token is stored only under member_token_enc, and never in a readable form in any
        // value of that file.
        assertFalse(stored.contains(token));
        assertFalse(AppRun.context().getSharedPreferences("AavaazFamilySessionV1", 0).getAll().toString().contains(token));
        assertEquals("Enc Home", AppRun.call(api::homeDetails).getString("home_name"));
    }

    @Test
    public void identitySignatureVerifiesWithItsPublicKey() throws Exception {
        // The signed message joins a fixed Home prefix to this install's ID.
        String message = "home_1|" + SmartHomeIdentity.installId(AppRun.context());
        byte[] signature = Base64.decode(SmartHomeIdentity.sign(message), Base64.NO_WRAP);
        // The public key is Base64 of X.509 encoded bytes, without line breaks, so KeyFactory can
        // rebuild it directly.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(SmartHomeIdentity.publicKeyBase64(), Base64.NO_WRAP)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(signature));
        // initVerify resets the verifier, so the same signature can be checked against a changed
        // message, which must fail.
        verifier.initVerify(key);
        verifier.update((message + "x").getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signature));
    }
}

/*
 * Runs as a foreground service that asks a hub over HTTP every three seconds for the state of one
 * device. It turns each reply into a status notification, posts activity notifications when the
 * system is armed or disarmed and when zones open, and raises a looping siren with an alarm screen
 * on a breach. onStartCommand picks the device id, resets the remembered states when that id
 * changes, and starts a single poll thread. pollServer parses each reply and passes it to
 * processLogic, which compares it with the previous poll. The poll thread and the main thread
 * share the alarm flag and the media player under the service's lock.
 */
package com.example.smarthomesecurity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MonitorService extends Service {

    /**
     * Every builder below posts to one of these ids, and createChannels registers all three, so
     * the two places must keep the same values.
     */
    private static final String CHANNEL_BG = "SecBG_Final_V800";
    private static final String CHANNEL_ACTIVITY = "SecActivity_V800";
    private static final String CHANNEL_ALARM = "SecAlarm_Critical_V901";
    /**
     * Built once when the class loads: the "smarthome.hub.url" system property, or the default
     * host when it is unset, followed by the fixed script path.
     */
    private static final String BASE_URL = System.getProperty("smarthome.hub.url", "http://203.0.113.10") + "/webapp_control.php";

    /**
     * The status updates from updatePersistentNotification reuse this id, so they replace the
     * foreground notification in place instead of adding new ones.
     */
    private static final int NOTIF_FG_ID = 1;
    /**
     * The only id the alarm notification uses, which lets stopAllAlarms cancel it with one call.
     */
    private static final int NOTIF_ALARM_ID = 9999;

    /**
     * Once a device id is known, namePrefs is switched to a per-device file holding zone names
     * "Z1".."Z4" and remote names "R1".."R10".
     */
    private SharedPreferences namePrefs, settingsPrefs, alarmPrefs, hubPrefs;
    private String deviceId = "";
    private boolean isRunning = false;
    private OkHttpClient client = new OkHttpClient();
    private PowerManager.WakeLock wakeLock;

    private boolean isAlarmRinging = false;
    /**
     * Wall-clock time in milliseconds until which activateAlarm ignores new triggers; 0 means no
     * mute is active.
     */
    private long alarmMuteCooldown = 0;
    /**
     * The system and zone states from the last processed poll, compared against each new reply to
     * find transitions.
     */
    private String[] lastZoneState = {"0", "0", "0", "0"};
    private String lastSysState = "0";
    /**
     * While true, the next processed reply only records a baseline, so stale transitions are never
     * announced.
     */
    private boolean isFirstRun = true;

    private MediaPlayer mediaPlayer;
    /**
     * The last status text that was posted; an identical text is not posted again.
     */
    private String lastNotifText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        namePrefs = getSharedPreferences("SmartHomeNames", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("SmartHomeSettings", MODE_PRIVATE);
        alarmPrefs = getSharedPreferences("SmartHomeAlarm", MODE_PRIVATE);
        hubPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if(pm != null) {
            // The partial wake lock keeps the CPU running for the poll loop while the screen is
            // off, with a one-hour timeout.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SecMonitor::Wake");
            wakeLock.acquire(60 * 60 * 1000L);
        }
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Muting pushes the cooldown 10000 ms ahead, so polls that still report a breach within
        // ten seconds do not restart the siren. It then returns without touching the foreground
        // notification or the poll thread.
        if (intent != null && "STOP_SOUND".equals(intent.getAction())) {
            alarmMuteCooldown = System.currentTimeMillis() + 10000;
            stopAllAlarms();
            return START_STICKY;
        }

        String newId = "";
        // The id comes from the intent's "ID" extra, or else from the one saved in SmartHomePrefs,
        // for example after a sticky restart with a null intent.
        if(intent != null && intent.hasExtra("ID")) {
            newId = intent.getStringExtra("ID");
        } else {
            SharedPreferences prefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
            newId = prefs.getString("ID", "");
        }

        // A different non-empty id switches hubs: the alarm stops and the baseline is cleared, so
        // the new hub's first reply is not compared with the old hub's states. A null or empty id
        // keeps the current one.
        if(newId != null && !newId.isEmpty() && !newId.equals(deviceId)) {
            deviceId = newId;
            isFirstRun = true;
            stopAllAlarms();
            lastSysState = "0";
            lastZoneState = new String[]{"0","0","0","0"};
            lastNotifText = "";
        }

        if(deviceId != null && !deviceId.isEmpty()) {
            namePrefs = getSharedPreferences("SmartHomeNames_" + deviceId, MODE_PRIVATE);
        }

        String hubName = getHubName(deviceId);
        Intent appIntent = new Intent(this, AppLockActivity.class);
        appIntent.putExtra("TARGET_ID", deviceId);
        // Request code 0 with FLAG_UPDATE_CURRENT means the status notification always reuses one
        // PendingIntent, and its TARGET_ID extra is replaced by the current device id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_BG)
                .setContentTitle(hubName + " Security")
                .setContentText("Syncing with Hub...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // If the service cannot enter the foreground, it stops itself rather than keep running in
        // the background.
        try { startForeground(NOTIF_FG_ID, notification); } catch (Exception e) { stopSelf(); }

        // isRunning makes sure there is only one poll thread; later start commands only refresh
        // the notification. Without a device id, no polling starts.
        if (!isRunning && deviceId != null && !deviceId.isEmpty()) {
            isRunning = true;
            new Thread(this::pollServer).start();
        }

        return START_STICKY;
    }

    private void pollServer() {
        while (isRunning) {
            try {
                // The "t" timestamp makes every request URL unique, so the same reply is never
                // reused from a cache.
                String url = BASE_URL + "?device=read&id=" + Uri.encode(deviceId) + "&t=" + System.currentTimeMillis();
                Request r = new Request.Builder().url(url).build();
                try (Response response = client.newCall(r).execute()) {
                    if (response.body() != null) {
                        String rawComboData = response.body().string().trim();

                        // Response format: "<sensor csv>|<ONLINE/OFFLINE>"
                        String[] chunks = rawComboData.split("\\|");
                        // split always returns at least one element, so chunks[0] exists; a reply
                        // without "|" counts as OFFLINE. Example: "1,0,0,0,App,0,1,0,0|ONLINE"
                        // gives mode "1", source "App" and zones 0,1,0,0.
                        String rawSensorData = chunks[0];
                        String netStatus = chunks.length > 1 ? chunks[1] : "OFFLINE";

                        String[] parts = rawSensorData.split(",");
                        if (parts.length >= 5) {
                            updatePersistentNotification(parts[0], netStatus);
                            String source = parts[4];
                            processLogic(parts, source);
                        } else {
                            updatePersistentNotification("0", netStatus);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the request or in processing shows the hub as offline; the loop
                // carries on with the next poll.
                updatePersistentNotification("0", "OFFLINE");
            }
            // An interrupt only cuts this sleep short. The loop ends only when isRunning is found
            // false at its top.
            try { Thread.sleep(3000); } catch (InterruptedException e) {}
        }

    }

    /**
     * When the hub is ONLINE, mode "1" shows armed, "2" shows a breach and any other value shows
     * disarmed; any other network status shows offline.
     */
    private void updatePersistentNotification(String mode, String netStatus) {
        String hubName = getHubName(deviceId);
        String statusText = "";

        if ("ONLINE".equals(netStatus)) {
            if ("1".equals(mode)) statusText = "🟢 ONLINE | System is ARMED 🛡️";
            else if ("2".equals(mode)) statusText = "🔴 BREACH DETECTED! INTRUDER ALERT!";
            else statusText = "🟢 ONLINE | System is DISARMED 🔓";
        } else {
            statusText = "⚪ OFFLINE | Hub is Disconnected 🚫";
        }

        // Polls every three seconds usually repeat the same status, so an unchanged text returns
        // before any notification is built.
        if (statusText.equals(lastNotifText)) return;
        lastNotifText = statusText;

        Intent appIntent = new Intent(this, AppLockActivity.class);
        appIntent.putExtra("TARGET_ID", deviceId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_BG)
                .setContentTitle(hubName + " Security")
                .setContentText(statusText)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Every posting path checks notification permission first; a SecurityException is logged,
        // not passed on to the poll loop.
        if (nm != null && canPostEmergencyNotifications()) {
            try {
                nm.notify(NOTIF_FG_ID, notification);
            } catch (SecurityException se) {
                Log.e("HOMEGUARD_ALARM", "Cannot update monitor notification.", se);
            }
        }
    }

    private void processLogic(String[] parts, String sourceRaw) {
        // parts[0] is the system state, parts[4] the event source, and fields 5..8 the zones. A
        // reply with fewer than nine fields treats every zone as closed.
        String sysState = parts[0];

        // Fields 5..8 hold the four zone states
        String[] currentZones = {"0","0","0","0"};
        if(parts.length >= 9) {
            currentZones[0] = parts[5]; currentZones[1] = parts[6];
            currentZones[2] = parts[7]; currentZones[3] = parts[8];
        }

        String sourceName = resolveName(sourceRaw);
        // The reason is computed before the first-run check, so a hub that is already alarming
        // when monitoring starts still rings.
        String activeAlarmReason = getActiveAlarmReason(sysState, sourceRaw, currentZones);

        // The first reply sets the baseline and sends no arm, disarm or door notifications; only
        // an active alarm is acted on.
        if (isFirstRun) {
            lastSysState = sysState;
            System.arraycopy(currentZones, 0, lastZoneState, 0, 4);
            isFirstRun = false;

            if (activeAlarmReason != null) activateAlarm(activeAlarmReason);
            return;
        }

        // Only changes into "0" or "1" notify. A change into "2" sends no activity notification,
        // because the alarm path below handles it. Disarming also silences the siren.
        if (!sysState.equals(lastSysState)) {
            if (sysState.equals("0")) {
                stopAllAlarms();
                sendActivityNotification("System Update", "DISARMED by " + sourceName + " 🔓");
            }
            else if (sysState.equals("1")) sendActivityNotification("System Update", "ARMED by " + sourceName + " 🛡️");
        }

        // A door notification is sent only when a zone goes to "1", and not if "MUTE_Zn" is set;
        // closing a zone sends nothing. Example: zones {0,0,0,0} then {0,1,0,0} posts "Sensor 2
        // Opened", or Z2's saved name.
        for (int i = 0; i < 4; i++) {
            if (!currentZones[i].equals(lastZoneState[i])) {
                if (currentZones[i].equals("1")) {
                    boolean isMuted = settingsPrefs.getBoolean("MUTE_Z" + (i+1), false);
                    if (!isMuted) {
                        String zoneName = namePrefs.getString("Z"+(i+1), "Sensor "+(i+1));
                        sendActivityNotification("Door Activity", zoneName + " Opened");
                    }
                }
            }
        }

        // Called on every poll while a reason exists. Repeated calls return early while the siren
        // rings, and once a mute cooldown ends, a breach that is still reported rings again.
        if (activeAlarmReason != null) {
            activateAlarm(activeAlarmReason);
        }

        // The snapshot is updated after all comparisons, so each transition is reported once.
        lastSysState = sysState;
        System.arraycopy(currentZones, 0, lastZoneState, 0, 4);
    }

    /**
     * In state "2", a meaningful source names the breach; otherwise the first open zone does, and
     * otherwise a generic message is used. In state "1", any open zone counts as a breach.
     * Example: state "1" with zones {0,0,1,1} gives Z3's name + " BREACH!". Any other state
     * returns null.
     */
    private String getActiveAlarmReason(String sysState, String sourceRaw, String[] zones) {
        if ("2".equals(sysState)) {
            if (sourceRaw != null && !sourceRaw.trim().isEmpty()
                    && !"0".equals(sourceRaw) && !"Unknown".equalsIgnoreCase(sourceRaw)) {
                return resolveName(sourceRaw) + " BREACH!";
            }
            for (int i = 0; i < zones.length; i++) {
                if ("1".equals(zones[i])) {
                    return namePrefs.getString("Z" + (i + 1), "Sensor " + (i + 1)) + " BREACH!";
                }
            }
            return "ALARM TRIGGERED";
        }

        if ("1".equals(sysState)) {
            for (int i = 0; i < zones.length; i++) {
                if ("1".equals(zones[i])) {
                    return namePrefs.getString("Z" + (i + 1), "Sensor " + (i + 1)) + " BREACH!";
                }
            }
        }

        return null;
    }

    // The poll thread starts the siren and the main thread stops it: the alarm flag and the player
    // change only under the service's lock, and a stop that comes first keeps the player silent.
    private void activateAlarm(String reason) {
        synchronized (this) {
            // The check and the flag change happen together under the lock, so two calls cannot
            // both start the alarm. The cooldown comparison is inclusive.
            if (isAlarmRinging || System.currentTimeMillis() <= alarmMuteCooldown) return;

            isAlarmRinging = true;
        }

        // Records the alarm, its message and the hub id for other screens; apply writes
        // asynchronously.
        alarmPrefs.edit()
                .putBoolean("IS_ALARMING", true)
                .putString("ALARM_MSG", reason)
                .putString("ALARM_HUB_ID", deviceId)
                .apply();

        // startAudioLoop checks the flag again under the lock, so a stopAllAlarms that runs after
        // the block above leaves no player running.
        startAudioLoop();

        String hubName = getHubName(deviceId);

        launchRedScreen(hubName + ": " + reason);

        Intent show = new Intent("SHOW_ALARM_OVERLAY");
        show.putExtra("MSG", reason);
        // setPackage limits the overlay broadcast to this app's own receivers.
        show.setPackage(getPackageName());
        sendBroadcast(show);

        Log.w("HOMEGUARD_ALARM", "Emergency alarm activated for " + deviceId + ": " + reason);
    }

    private String getHubName(String id) {
        // HUBS is stored as "name:id" entries joined by "|"; entries that do not split into
        // exactly two parts are skipped. Example: "Home:abc|Office:xyz" with id "xyz" gives
        // "Office". Otherwise the name is "System".
        String saved = hubPrefs.getString("HUBS", "");
        if (saved.isEmpty()) return "System";
        String[] hubs = saved.split("\\|");
        for (String h : hubs) {
            String[] parts = h.split(":");
            if (parts.length == 2 && parts[1].equals(id)) return parts[0];
        }
        return "System";
    }

    private String resolveName(String raw) {
        // "0" or null means the hub itself. Otherwise the first "Sensor n" or "Remote n" found in
        // the text maps to its saved name; unmatched text is returned unchanged.
        if (raw == null || raw.equals("0")) return "System";
        if (raw.equals("App")) return "App";
        for (int i = 1; i <= 4; i++) if (raw.contains("Sensor " + i)) return namePrefs.getString("Z" + i, "Sensor " + i);
        for (int i = 1; i <= 10; i++) if (raw.contains("Remote " + i)) return namePrefs.getString("R" + i, "Remote " + i);
        return raw;
    }

    private synchronized void startAudioLoop() {
        try {
            // Nothing plays if the alarm was stopped first or a player is already playing.
            if (!isAlarmRinging || (mediaPlayer != null && mediaPlayer.isPlaying())) return;

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Sets the alarm stream to its maximum volume before playing, with no UI flags.
            if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the default ringtone when no alarm sound is set.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            // prepare is synchronous and runs on the poll thread that called it.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("HOMEGUARD_ALARM", "Unable to play the alarm sound.", e);
            // A failed start releases and clears the player, so a later call can try again.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Clears the flag and releases the player under the lock, then cancels the alarm notification,
     * clears IS_ALARMING and broadcasts the two close actions. It is called from the main thread
     * (mute, hub switch, destroy) and from the poll thread (disarm).
     */
    private void stopAllAlarms() {
        synchronized (this) {
            isAlarmRinging = false;

            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (Exception e) {}
                mediaPlayer = null;
            }
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ALARM_ID);

        alarmPrefs.edit().putBoolean("IS_ALARMING", false).apply();
        sendBroadcast(new Intent("HIDE_ALARM_OVERLAY"));
        sendBroadcast(new Intent("com.example.smarthomesecurity.ACTION_CLOSE_ALARM"));
    }

    private void sendActivityNotification(String title, String msg) {
        String hubName = getHubName(deviceId);
        String fullTitle = hubName + " - " + title;

        Intent intent = new Intent(this, AppLockActivity.class);
        intent.putExtra("TARGET_ID", deviceId);

        // The time-based request code and notification id keep separate notifications from
        // replacing each other, and each tap opens with its own intent.
        PendingIntent pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ACTIVITY)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(fullTitle)
                .setContentText(msg)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{0, 250, 250, 250})
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(nm != null && canPostEmergencyNotifications()) {
            try {
                nm.notify((int) System.currentTimeMillis(), builder.build());
            } catch (SecurityException se) {
                Log.e("HOMEGUARD_ALARM", "Cannot post activity notification.", se);
            }
        }
    }

    private boolean isAlarmScreenDismissed() {
        // The dismissal flag is stored per device in SmartHomePrefs; without a device id it reads
        // as not dismissed.
        if (deviceId == null || deviceId.isEmpty()) return false;
        return getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getBoolean("ALARM_OVERLAY_DISMISSED_" + deviceId, false);
    }

    private boolean canPostEmergencyNotifications() {
        // On Android 13 and later, the runtime notification permission is checked first. On every
        // version, notifications must also be enabled for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("HOMEGUARD_ALARM", "POST_NOTIFICATIONS permission is not granted.");
            return false;
        }

        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (!enabled) Log.e("HOMEGUARD_ALARM", "App notifications are disabled in Android settings.");
        return enabled;
    }

    private void launchRedScreen(String msg) {
        // After the user dismisses the alarm screen, a tap opens MainActivity with the hub id;
        // otherwise it opens AppLockActivity with the alarm message.
        boolean dismissed = isAlarmScreenDismissed();
        Intent alarmIntent;

        if (dismissed) {
            alarmIntent = new Intent(this, MainActivity.class);
            alarmIntent.putExtra("ID", deviceId);
        } else {
            alarmIntent = new Intent(this, AppLockActivity.class);
            alarmIntent.putExtra("TARGET_ID", deviceId);
            alarmIntent.putExtra("ALARM_MSG", msg);
        }

        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP and SINGLE_TOP bring
        // an existing instance forward instead of stacking another copy.
        alarmIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // Request code 9001 keeps this PendingIntent separate from the status notification's
        // request code 0, which also targets AppLockActivity.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                9001,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALARM)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("🚨 SECURITY ALARM — " + getHubName(deviceId))
                .setContentText(msg + " | Siren active")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg
                                + "\nSiren is active. Open the app to view the triggered sensor and event logs."))
                .setContentIntent(contentPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(sound)
                .setVibrate(new long[]{0, 1000, 500, 1000, 500})
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(false)
                .setAutoCancel(false)
                .setOngoing(true);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean appVisible = MainActivity.isAppInForeground;
        // A full-screen takeover happens only when the app is not in front and the alarm screen
        // was not dismissed. Android 14 and later also require the system's full-screen-intent
        // grant.
        boolean canFullScreen = !appVisible && !dismissed;
        boolean systemAllowsFullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || (nm != null && nm.canUseFullScreenIntent());

        if (canFullScreen && systemAllowsFullScreen) {
            builder.setFullScreenIntent(contentPendingIntent, true);
        }

        if (nm != null && canPostEmergencyNotifications()) {
            try {
                nm.notify(NOTIF_ALARM_ID, builder.build());
                Log.i("HOMEGUARD_ALARM", "Emergency notification posted. channel=" + CHANNEL_ALARM);
            } catch (SecurityException se) {
                Log.e("HOMEGUARD_ALARM", "Notification permission blocked emergency notification.", se);
            } catch (Exception e) {
                Log.e("HOMEGUARD_ALARM", "Unable to post emergency notification.", e);
            }
        }

        // The activity is opened directly only with overlay permission as well; otherwise the
        // notification's full-screen intent is the only way in.
        if (canFullScreen && systemAllowsFullScreen && Settings.canDrawOverlays(this)) {
            try {
                startActivity(alarmIntent);
            } catch (Exception e) {
                Log.e("HOMEGUARD_ALARM", "Unable to open emergency screen.", e);
            }
        }
    }

    private void createChannels() {
        // Channels exist only on Android 8 and later. Sound, vibration and the Do Not Disturb
        // bypass are fixed when a channel is first created with its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            NotificationChannel bg = new NotificationChannel(
                    CHANNEL_BG,
                    "Background",
                    NotificationManager.IMPORTANCE_LOW
            );
            nm.createNotificationChannel(bg);

            NotificationChannel ac = new NotificationChannel(
                    CHANNEL_ACTIVITY,
                    "Updates",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ac.enableVibration(true);
            ac.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ac);

            NotificationChannel critical = new NotificationChannel(
                    CHANNEL_ALARM,
                    "Emergency Security Alarms",
                    NotificationManager.IMPORTANCE_HIGH
            );
            critical.setDescription("Critical intrusion and sensor-breach alerts from HomeGuard Security.");
            critical.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            critical.setBypassDnd(true);
            critical.enableLights(true);
            critical.setLightColor(Color.RED);
            critical.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500});

            Uri alarmSound = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_ALARM
            );

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            critical.setSound(alarmSound, attrs);
            critical.enableVibration(true);

            nm.createNotificationChannel(critical);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing isRunning ends the poll loop the next time it reaches its top, after the
        // current sleep.
        isRunning = false;
        // The wake lock expires by itself after its timeout
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopAllAlarms();
        // Sends an explicit broadcast to RestartBroadcastReceiver as the service goes away.
        sendBroadcast(new Intent(this, RestartBroadcastReceiver.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}

/*
 * Guards entry to the app with a four-digit PIN kept in SharedPreferences, and doubles as a
 * flashing full-screen alarm display that can appear over the lock screen. onCreate picks creation
 * mode when no PIN is saved or a change is requested, otherwise unlock mode. Digit buttons feed
 * onKeyClick, which schedules processPin after the fourth digit. processPin steps through
 * currentMode: unlock checks the stored PIN with a failure counter and timed lockout, while
 * creation takes an entry and then a matching confirmation before saving. Every successful path,
 * PIN or biometric, ends in unlockSuccess, which clears failure state and routes by the launching
 * intent's extras.
 */
package com.example.smarthomesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class AppLockActivity extends AppCompatActivity {

    private TextView tvTitle, tvSubTitle;
    /**
     * Exactly four indicator views; updateDots fills the first inputPin.length() of them, so the
     * PIN length of 4 is tied to this array size.
     */
    private ImageView[] dots;
    private StringBuilder inputPin = new StringBuilder();
    private SharedPreferences prefs;

    // 0 = Normal Unlock Mode
    // 1 = Creation Mode (Create New)
    // 2 = Re-Create Mode (Confirm)
    private int currentMode = 0;
    /**
     * Holds the first entry between creation mode and confirm mode; it is only compared, never
     * saved directly.
     */
    private String tempPin = "";

    // Like Android's lock screen: every fifth wrong PIN locks entry for 30 seconds
    private static final int MAX_PIN_ATTEMPTS = 5;
    /**
     * With a count of 5, the 5th, 10th and 15th consecutive failures each start a 30,000 ms
     * lockout.
     */
    private static final long PIN_LOCKOUT_MS = 30_000;

    private Button btnViewDashboardKeepSiren;
    private Handler strobeHandler;
    private Runnable strobeRunnable;

    // Alarm mode: closes the red screen once the alarm is stopped
    private BroadcastReceiver closeAlarmReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and above use the activity methods; older versions need the equivalent window
        // flags so the screen can wake and show over the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_app_lock);

        prefs = getSharedPreferences("AppLockPrefs", MODE_PRIVATE);

        // Initialize UI
        tvTitle = findViewById(R.id.tvTitle);
        tvSubTitle = findViewById(R.id.tvSubTitle);
        btnViewDashboardKeepSiren = findViewById(R.id.btnViewDashboardKeepSiren);
        dots = new ImageView[]{
                findViewById(R.id.dot1), findViewById(R.id.dot2),
                findViewById(R.id.dot3), findViewById(R.id.dot4)
        };

        // LOGIC: Check Mode based on Passcode existence or Intent
        String savedPin = prefs.getString("PASSCODE", "");
        boolean isChangeRequest = getIntent().getBooleanExtra("CHANGE_PASSCODE", false);

        // An empty stored PIN means none has been created yet, so creation mode is forced even
        // without the change extra.
        if (savedPin.isEmpty() || isChangeRequest) {
            setupCreationMode();
        } else {
            setupUnlockMode();
        }

        // Alarm mode: launched with an alarm message
        String alarmMsg = getIntent().getStringExtra("ALARM_MSG");
        // Alarm styling is applied after the mode setup, so it overwrites the mode's title and
        // subtitle text while leaving currentMode as chosen.
        if (alarmMsg != null && !alarmMsg.isEmpty()) {
            tvTitle.setText("⚠️ ALARM TRIGGERED ⚠️");
            tvTitle.setTextSize(30);
            tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTitle.setShadowLayer(15, 0, 0, Color.BLACK);

            tvSubTitle.setText(alarmMsg.toUpperCase());
            tvSubTitle.setTextSize(24);
            tvSubTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            tvSubTitle.setShadowLayer(15, 0, 0, Color.BLACK);

            final View root = getWindow().getDecorView();
            strobeHandler = new Handler(Looper.getMainLooper());
            // A one-element array gives the anonymous Runnable a mutable flag it can flip on each
            // run.
            final boolean[] isRed = {true};

            strobeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isRed[0]) {
                        root.setBackgroundColor(Color.parseColor("#FF0000"));
                        tvTitle.setTextColor(Color.WHITE);
                        tvSubTitle.setTextColor(Color.WHITE);
                    } else {
                        root.setBackgroundColor(Color.parseColor("#000000"));
                        tvTitle.setTextColor(Color.parseColor("#FF0000"));
                        tvSubTitle.setTextColor(Color.parseColor("#FF0000"));
                    }
                    isRed[0] = !isRed[0];
                    // The runnable reposts itself, so the strobe runs until onDestroy removes it;
                    // each colour lasts 150 ms, a full red-black cycle 300 ms.
                    strobeHandler.postDelayed(this, 150); // Fast 150ms strobe
                }
            };
            strobeHandler.post(strobeRunnable);

            closeAlarmReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) { finish(); }
            };
            IntentFilter closeFilter = new IntentFilter("com.example.smarthomesecurity.ACTION_CLOSE_ALARM");
            // From API 33 the receiver is registered as not exported, so only broadcasts sent from
            // within this app can close the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { registerReceiver(closeAlarmReceiver, closeFilter, Context.RECEIVER_NOT_EXPORTED); } else { registerReceiver(closeAlarmReceiver, closeFilter); }

            if (btnViewDashboardKeepSiren != null) {
                btnViewDashboardKeepSiren.setVisibility(View.VISIBLE);
                btnViewDashboardKeepSiren.setOnClickListener(v -> dismissAlarmScreenKeepSiren());
            }
        } else {
            // Handle UI visibility for Biometrics
            ImageButton btnBio = findViewById(R.id.btnBiometric);
            // In alarm mode this branch is skipped, so no biometric prompt opens automatically
            // over the alarm display.
            if (currentMode != 0) {
                btnBio.setVisibility(View.INVISIBLE);
            } else {
                showBiometricPrompt();
            }
        }

        // Backspace and biometric buttons
        findViewById(R.id.btnBackspace).setOnClickListener(v -> {
            if (inputPin.length() > 0) {
                inputPin.deleteCharAt(inputPin.length() - 1);
                updateDots();
            }
        });

        // showBiometricPrompt returns at once outside unlock mode, so this button does nothing
        // during creation or confirmation.
        findViewById(R.id.btnBiometric).setOnClickListener(v -> showBiometricPrompt());
    }

    private void dismissAlarmScreenKeepSiren() {
        String targetId = getIntent().getStringExtra("TARGET_ID");

        if (targetId != null && !targetId.trim().isEmpty()) {
            // Save dismissal flag for this specific alarm target in SharedPreferences
            SharedPreferences dismissPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
            // The flag is keyed per target, for example ALARM_OVERLAY_DISMISSED_abc for target
            // abc.
            dismissPrefs.edit().putBoolean("ALARM_OVERLAY_DISMISSED_" + targetId, true).apply();

            // The siren is not stopped and the alarm state is left untouched

            // Return to the dashboard quietly once the passcode or biometrics are confirmed
            Intent unlock = new Intent(this, AppLockActivity.class);
            unlock.putExtra("TARGET_ID", targetId);
            startActivity(unlock);

            Toast.makeText(this, "Alert screen closed. Siren is STILL ACTIVE.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(this, "Hub ID not available. Siren remains active.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Also used as the reset after a mismatched confirmation, returning the flow to the first
     * entry and clearing tempPin's role until the next entry.
     */
    private void setupCreationMode() {
        currentMode = 1;
        tvTitle.setText("Create Passcode");
        tvSubTitle.setText("Set a 4-digit PIN for security");
        inputPin.setLength(0);
        updateDots();
    }

    private void setupUnlockMode() {
        currentMode = 0;
        tvTitle.setText("Welcome Back");
        tvSubTitle.setText("Enter Passcode to Login");
    }

    /**
     * Casts the clicked view to Button and appends its label, so it must only be attached to
     * Buttons whose text is a single digit.
     */
    public void onKeyClick(View view) {
        // Presses after the fourth digit are ignored, including during the 200 ms wait before
        // processPin clears the input.
        if (inputPin.length() < 4) {
            Button b = (Button) view;
            inputPin.append(b.getText().toString());
            updateDots();

            // Check automatically if 4 digits entered
            if (inputPin.length() == 4) {
                // The delay lets the fourth dot show as filled before processPin resets the input.
                new Handler(Looper.getMainLooper()).postDelayed(this::processPin, 200);
            }
        }
    }

    private void updateDots() {
        for (int i = 0; i < 4; i++) {
            if (i < inputPin.length()) {
                dots[i].setImageResource(R.drawable.shape_circle_filled);
            } else {
                dots[i].setImageResource(R.drawable.shape_circle_empty);
            }
        }
    }

    private void processPin() {
        String entered = inputPin.toString();

        if (currentMode == 0) {
            // --- NORMAL UNLOCK ---
            long lockedMs = prefs.getLong("PIN_LOCKED_UNTIL", 0) - SystemClock.elapsedRealtime();
            if (lockedMs > PIN_LOCKOUT_MS) lockedMs = 0; // a deadline from before the last reboot
            String saved = prefs.getString("PASSCODE", "0000");
            // During a lockout even the correct PIN is rejected.
            if (lockedMs <= 0 && entered.equals(saved)) {
                unlockSuccess();
            } else {
                // Failures are counted only outside a lockout; on a non-fifth failure the stored
                // deadline becomes now plus 0, which reads as unlocked next time.
                if (lockedMs <= 0) {
                    int fails = prefs.getInt("PIN_FAILS", 0) + 1;
                    if (fails % MAX_PIN_ATTEMPTS == 0) lockedMs = PIN_LOCKOUT_MS;
                    prefs.edit().putInt("PIN_FAILS", fails).putLong("PIN_LOCKED_UNTIL", SystemClock.elapsedRealtime() + lockedMs).apply();
                }
                shakeAnimation();
                inputPin.setLength(0);
                updateDots();
                // Seconds are rounded up: 12,001 ms left gives (12001 + 999) / 1000 = 13 s.
                Toast.makeText(this, lockedMs > 0 ? "Too many attempts. Try again in " + (lockedMs + 999) / 1000 + " s" : "Incorrect Passcode", Toast.LENGTH_SHORT).show();
            }
        }
        else if (currentMode == 1) {
            // --- STEP 1: CREATE ---
            tempPin = entered;
            currentMode = 2;
            inputPin.setLength(0);
            updateDots();
            tvTitle.setText("Confirm Passcode");
            tvSubTitle.setText("Re-enter to confirm");
        }
        else if (currentMode == 2) {
            // --- STEP 2: CONFIRM ---
            if (entered.equals(tempPin)) {
                // SAVE THE NEW PASSCODE
                prefs.edit().putString("PASSCODE", entered).apply();
                Toast.makeText(this, "Passcode Set!", Toast.LENGTH_SHORT).show();
                unlockSuccess(); // Enter the app
            } else {
                Toast.makeText(this, "Mismatch! Try again.", Toast.LENGTH_SHORT).show();
                setupCreationMode(); // Reset
            }
        }
    }

    private void unlockSuccess() {
        // Clears the counter and deadline so the next lockout again needs five fresh failures.
        prefs.edit().remove("PIN_FAILS").remove("PIN_LOCKED_UNTIL").apply();
        // If user just changed passcode, don't go to MainActivity, just return
        if (getIntent().getBooleanExtra("CHANGE_PASSCODE", false)) {
            finish();
            return;
        }

        String targetId = getIntent().getStringExtra("TARGET_ID");
        if (targetId != null && !targetId.isEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ID", targetId); // Direct navigation to Dashboard/Control Page
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ModuleSelectionActivity.class);
            startActivity(intent);
        }
        // Finishing removes the lock screen so back navigation from the next screen does not
        // return to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting strobe; without this the runnable would keep running against
        // this finished activity's views.
        if (strobeHandler != null && strobeRunnable != null) {
            strobeHandler.removeCallbacks(strobeRunnable);
        }
        if (closeAlarmReceiver != null) {
            // Any exception from unregistering is swallowed so teardown continues to
            // super.onDestroy.
            try { unregisterReceiver(closeAlarmReceiver); } catch (Exception e) {}
        }
        super.onDestroy();
    }

    private void shakeAnimation() {
        // Three chained 50 ms moves, right 20, left 20, then back to 0, each started from the
        // previous one's end action.
        tvTitle.animate().translationX(20).setDuration(50).withEndAction(() ->
                tvTitle.animate().translationX(-20).setDuration(50).withEndAction(() ->
                        tvTitle.animate().translationX(0).setDuration(50).start()
                ).start()
        ).start();
    }

    private void showBiometricPrompt() {
        // Only allow biometrics in Normal Unlock Mode
        if (currentMode != 0) return;

        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(AppLockActivity.this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Runs on the main executor, so unlockSuccess touches the activity on the
                        // UI thread.
                        unlockSuccess();
                    }
                });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Login")
                .setSubtitle("Log in using your face or fingerprint")
                .setNegativeButtonText("Use PIN")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    @Override
    public void onBackPressed() {
        if (!getIntent().getBooleanExtra("CHANGE_PASSCODE", false)) {
            // Outside a passcode change, back closes this activity and those beneath it in the
            // task rather than revealing the screen underneath; during a change it acts as a
            // normal back.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Shows a module-selection screen whose click targets launch other activities, plus a horizontal
 * strip of hub status cards built from a "|"-separated list of "name:id" entries stored in shared
 * preferences. On resume and then every three seconds while visible, it rebuilds the strip only
 * when the stored string has changed, then sends one HTTP GET per hub and maps the plain-text
 * reply to ARMED, DISARMED, ALARM or OFFLINE. Network callbacks run on OkHttp threads and hop back
 * to the UI thread before touching views. A per-card in-flight flag and an identity check against
 * the current card map keep overlapping polls and rebuilt cards from clashing.
 */
package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.card.MaterialCardView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ModuleSelectionActivity extends AppCompatActivity {

    /**
     * Comes from the "smarthome.hub.url" system property when set, otherwise the built-in default;
     * request paths starting with "/" are appended directly, so a trailing slash here would
     * produce a double slash.
     */
    private static final String SERVER_BASE = System.getProperty("smarthome.hub.url", "http://203.0.113.10");
    /**
     * Delay between polling rounds; each round re-reads preferences and issues at most one request
     * per card.
     */
    private static final long REFRESH_INTERVAL_MS = 3000L;

    private SharedPreferences prefs;
    private LinearLayout hubQuickViewContainer;
    private TextView hubCountView;

    /**
     * Bound to the main looper so the periodic runnable runs on the UI thread, the only thread
     * that touches views and hubCards.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by hub id and insertion-ordered, so iteration follows the stored order; with duplicate
     * ids the map keeps only the later card, so only that one receives status updates.
     */
    private final Map<String, HubQuickView> hubCards = new LinkedHashMap<>();
    /**
     * Short timeouts let an unreachable hub fall to OFFLINE within about seven seconds; meanwhile
     * the card's in-flight flag stops later rounds from stacking more requests for it.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .build();

    /**
     * Starts as null so the first sync always builds the strip, even when the stored string is
     * empty.
     */
    private String lastHubData = null;
    /**
     * True only between onResume and onPause; it gates both refreshAllHubStatuses and the polling
     * runnable so no requests go out while hidden.
     */
    private boolean activityVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_selection);
        styleSystemBars();

        prefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
        hubQuickViewContainer = findViewById(R.id.hubQuickViewContainer);
        hubCountView = findViewById(R.id.txtHubQuickViewCount);

        View securityCard = findViewById(R.id.cardSecurityModule);
        View smartHomeCard = findViewById(R.id.cardSmartHomeModule);
        View smartHomeButton = findViewById(R.id.btnExploreSmartHome);

        // Each view is null-checked so a layout lacking one of these ids does not crash the
        // screen.
        if (securityCard != null) {
            securityCard.setOnClickListener(v -> startActivity(new Intent(this, HubSelectionActivity.class)));
        }

        View.OnClickListener openSmartHome = v -> startActivity(new Intent(this, SmartHomeLandingActivity.class));
        if (smartHomeCard != null) smartHomeCard.setOnClickListener(openSmartHome);
        if (smartHomeButton != null) smartHomeButton.setOnClickListener(openSmartHome);

        View accountButton = findViewById(R.id.btnModuleAccount);
        if (accountButton != null) accountButton.setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));

        View infoButton = findViewById(R.id.btnModuleInfo);
        if (infoButton != null) infoButton.setOnClickListener(v -> Toast.makeText(this, "AAVAAZ · Security & Smart Living", Toast.LENGTH_SHORT).show());

        View refreshButton = findViewById(R.id.btnRefreshHubQuickViews);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(v -> {
                // Sync runs first so hubs added since the last round are included in the status
                // refresh.
                syncHubCardsFromPreferences();
                refreshAllHubStatuses();
                Toast.makeText(this, "Refreshing hub status…", Toast.LENGTH_SHORT).show();
            });
        }

        // Builds the cards but sends no requests, because activityVisible is still false until
        // onResume.
        syncHubCardsFromPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        syncHubCardsFromPreferences();
        refreshAllHubStatuses();
        // Removing before posting keeps repeated resumes from starting a second polling chain.
        handler.removeCallbacks(statusRefreshRunnable);
        handler.postDelayed(statusRefreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        // Stops the polling chain; requests already sent still complete and may update cards,
        // since applyStatusIfCurrent checks only finishing and destroyed state.
        handler.removeCallbacks(statusRefreshRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void syncHubCardsFromPreferences() {
        if (prefs == null || hubQuickViewContainer == null) return;

        String raw = prefs.getString("HUBS", "");
        if (raw == null) raw = "";
        // Comparing the raw string avoids tearing down the cards, and losing their shown status,
        // on every three-second round.
        if (raw.equals(lastHubData)) return;

        lastHubData = raw;
        // Clearing the map also means late responses for the old cards fail the identity check in
        // applyStatusIfCurrent and are dropped.
        hubCards.clear();
        hubQuickViewContainer.removeAllViews();

        List<HubRecord> hubs = parseHubRecords(raw);
        if (hubCountView != null) {
            // For example, one hub shows "1 HUB" while zero or two show "0 HUBS" or "2 HUBS".
            hubCountView.setText(hubs.size() + (hubs.size() == 1 ? " HUB" : " HUBS"));
        }

        if (hubs.isEmpty()) {
            // The placeholder is not put in hubCards, so an empty list issues no status requests.
            hubQuickViewContainer.addView(createEmptyHubCard());
            return;
        }

        for (HubRecord hub : hubs) {
            HubQuickView view = createHubQuickView(hub);
            hubCards.put(hub.id, view);
            hubQuickViewContainer.addView(view.card);
        }
    }

    private List<HubRecord> parseHubRecords(String raw) {
        List<HubRecord> result = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return result;
        // For example "Front Door:A1|Garage:B2" yields two records; split drops trailing empty
        // entries, and empty middle entries are skipped below.
        String[] entries = raw.split("\\|");
        for (String entry : entries) {
            // The last colon is used so names may contain colons: "Hall:Main:42" gives name
            // "Hall:Main" and id "42".
            int separator = entry.lastIndexOf(':');
            // Skips entries with no colon (-1), an empty name before the colon (0), or nothing
            // after it.
            if (separator <= 0 || separator >= entry.length() - 1) continue;
            String name = entry.substring(0, separator).trim();
            String id = entry.substring(separator + 1).trim();
            // A check is still needed after trimming, since " :x" passes the index test but leaves
            // an empty name.
            if (!name.isEmpty() && !id.isEmpty()) result.add(new HubRecord(name, id));
        }
        return result;
    }

    /**
     * Cards start grey with "CHECKING STATUS" until their first response; the dot, status text and
     * card are kept in HubQuickView so applyStatusIfCurrent can restyle them later.
     */
    private HubQuickView createHubQuickView(HubRecord record) {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(232), dp(126));
        params.setMarginEnd(dp(10));
        card.setLayoutParams(params);
        card.setRadius(dp(18));
        card.setCardElevation(dp(2));
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#E3E9F4")));
        card.setCardBackgroundColor(Color.WHITE);
        card.setClickable(true);
        card.setFocusable(true);
        card.setRippleColor(ColorStateList.valueOf(Color.parseColor("#EAF0FF")));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(13), dp(12), dp(13), dp(10));
        // FrameLayout parameters are used because MaterialCardView lays out its child as a
        // FrameLayout.
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);

        View statusDot = new View(this);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
        dotParams.setMarginEnd(dp(6));
        statusDot.setLayoutParams(dotParams);
        statusDot.setBackground(oval(Color.parseColor("#94A3B8")));
        statusRow.addView(statusDot);

        TextView statusText = new TextView(this);
        statusText.setText("CHECKING STATUS");
        statusText.setTextColor(Color.parseColor("#64748B"));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        statusText.setLetterSpacing(0.04f);
        statusText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Zero width with weight 1 lets the status text fill the remaining row width, pushing the
        // arrow to the end.
        statusRow.addView(statusText, new LinearLayout.LayoutParams(0, dp(17), 1f));

        TextView openArrow = new TextView(this);
        openArrow.setText("↗");
        openArrow.setTextColor(Color.parseColor("#5269C8"));
        openArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        statusRow.addView(openArrow);
        content.addView(statusRow);

        TextView nameText = new TextView(this);
        nameText.setText(record.name);
        nameText.setTextColor(Color.parseColor("#14213D"));
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        nameText.setSingleLine(true);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(20));
        nameParams.topMargin = dp(7);
        content.addView(nameText, nameParams);

        TextView idText = new TextView(this);
        idText.setText("ID · " + record.id);
        idText.setTextColor(Color.parseColor("#7A879D"));
        idText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        idText.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of a long id visible.
        idText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(16));
        idParams.topMargin = dp(2);
        content.addView(idText, idParams);

        TextView subtitle = new TextView(this);
        subtitle.setText("TAP TO OPEN HUB  →");
        subtitle.setTextColor(Color.parseColor("#5269C8"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        subtitle.setLetterSpacing(0.05f);
        subtitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(14));
        subParams.topMargin = dp(2);
        content.addView(subtitle, subParams);

        card.addView(content);
        HubQuickView view = new HubQuickView(record, card, statusDot, statusText, nameText, idText);
        // Tapping opens the hub's dashboard using the same id that keys hubCards.
        card.setOnClickListener(v -> openHubDashboard(record.id));
        return view;
    }

    private View createEmptyHubCard() {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(260), dp(126));
        card.setLayoutParams(params);
        card.setRadius(dp(18));
        card.setCardElevation(0);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#DEE6F4")));
        card.setCardBackgroundColor(Color.parseColor("#FFFFFF"));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(15), dp(12), dp(15), dp(12));

        TextView title = new TextView(this);
        title.setText("No Security Hub added yet");
        title.setTextColor(Color.parseColor("#14213D"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Open AAVAAZ Security to add or register a hub.");
        subtitle.setTextColor(Color.parseColor("#78869D"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        subtitle.setPadding(0, dp(5), 0, 0);
        box.addView(subtitle);

        card.addView(box);
        // Leads to the same hub-selection screen as the security module card.
        card.setOnClickListener(v -> startActivity(new Intent(this, HubSelectionActivity.class)));
        return card;
    }

    private void refreshAllHubStatuses() {
        if (!activityVisible) return;
        for (HubQuickView view : new ArrayList<>(hubCards.values())) {
            fetchHubStatus(view);
        }
    }

    /**
     * The flag is set here and cleared in applyStatusIfCurrent, both on the UI thread; every
     * callback path ends in that method, so the flag is always released.
     */
    private void fetchHubStatus(HubQuickView hubView) {
        if (hubView.requestInFlight) return;
        hubView.requestInFlight = true;

        // The id is URI-encoded, and the millisecond timestamp makes every URL unique, which
        // together with the no-cache header avoids cached replies.
        String url = SERVER_BASE + "/webapp_control.php?device=read&id="
                + Uri.encode(hubView.record.id) + "&t=" + System.currentTimeMillis();

        Request request = new Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .get()
                .build();

        // enqueue runs these callbacks on OkHttp worker threads, so all view work is posted back
        // with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> applyStatusIfCurrent(hubView, "OFFLINE"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read and closed on the worker thread; a read failure, a non-2xx code
                // or an empty body all end as OFFLINE.
                String body = "";
                boolean success = response.isSuccessful();
                try {
                    if (response.body() != null) body = response.body().string().trim();
                } catch (IOException ignored) {
                    success = false;
                } finally {
                    response.close();
                }

                String finalBody = body;
                boolean finalSuccess = success;
                runOnUiThread(() -> {
                    if (!finalSuccess || finalBody.isEmpty()) applyStatusIfCurrent(hubView, "OFFLINE");
                    else applyStatusIfCurrent(hubView, parseStatus(finalBody));
                });
            }
        });
    }

    /**
     * Expects "states|flag", reading only the first comma field: "1,0|ONLINE" gives ARMED,
     * "0|online" gives DISARMED, "2|ONLINE" gives ALARM, while "1,0" with no flag or an unknown
     * first field such as "3" gives OFFLINE.
     */
    private String parseStatus(String raw) {
        try {
            String[] outer = raw.split("\\|");
            String states = outer[0].trim();
            String onlineFlag = outer.length > 1 ? outer[1].trim() : "OFFLINE";
            if (!"ONLINE".equalsIgnoreCase(onlineFlag)) return "OFFLINE";
            String[] parts = states.split(",");
            if (parts.length == 0) return "OFFLINE";
            String systemState = parts[0].trim();
            if ("1".equals(systemState)) return "ARMED";
            if ("2".equals(systemState)) return "ALARM";
            if ("0".equals(systemState)) return "DISARMED";
        } catch (Exception ignored) {
            return "OFFLINE";
        }
        return "OFFLINE";
    }

    private void applyStatusIfCurrent(HubQuickView hubView, String status) {
        // Cleared before the checks below so that even a discarded response frees the card for the
        // next round.
        hubView.requestInFlight = false;
        if (isFinishing() || isDestroyed()) return;

        HubQuickView current = hubCards.get(hubView.record.id);
        // After a rebuild the map holds new objects, so a reply for a replaced card is dropped and
        // the new card keeps "CHECKING STATUS" until its own request returns.
        if (current != hubView) return;

        int color;
        String label;
        switch (status) {
            case "ARMED":
                color = Color.parseColor("#D97706");
                label = "ARMED";
                break;
            case "DISARMED":
                color = Color.parseColor("#0F9F78");
                label = "ONLINE · DISARMED";
                break;
            case "ALARM":
                color = Color.parseColor("#DC2626");
                label = "ALARM ACTIVE";
                break;
            // Any value other than the three known states is drawn as grey OFFLINE.
            default:
                color = Color.parseColor("#77839A");
                label = "OFFLINE";
                break;
        }

        hubView.statusText.setText(label);
        hubView.statusText.setTextColor(color);
        hubView.statusDot.setBackground(oval(color));
        // Only the ALARM state tints the card border; every other state restores the default
        // stroke.
        hubView.card.setStrokeColor(Color.parseColor(status.equals("ALARM") ? "#F5B5B5" : "#E3E9F4"));
    }

    private void openHubDashboard(String hubId) {
        Intent intent = new Intent(this, MainActivity.class);
        // The hub id is handed to MainActivity under the "ID" extra.
        intent.putExtra("ID", hubId);
        startActivity(intent);
    }

    private final Runnable statusRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the chain; onResume starts a new one.
            if (!activityVisible || isFinishing()) return;
            syncHubCardsFromPreferences();
            refreshAllHubStatuses();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int dp(float value) {
        // Rounds to whole pixels: at density 2.75, dp(8) gives 22 and dp(10) gives 27.5, rounded
        // to 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void styleSystemBars() {
        Window window = getWindow();
        int backgroundColor = Color.rgb(245, 247, 252);
        window.setStatusBarColor(backgroundColor);
        window.setNavigationBarColor(backgroundColor);
        // On Q and later this turns off the system's contrast scrim so the navigation bar keeps
        // the chosen background color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
        // The bars use a light background, so dark icons are requested for both.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
    }

    /**
     * One parsed preference entry; the id is both the hubCards key and the query parameter sent to
     * the server.
     */
    private static class HubRecord {
        final String name;
        final String id;
        HubRecord(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Holds the views a status update restyles; requestInFlight is read and written only on the UI
     * thread.
     */
    private static class HubQuickView {
        final HubRecord record;
        final MaterialCardView card;
        final View statusDot;
        final TextView statusText;
        final TextView nameText;
        final TextView idText;
        boolean requestInFlight = false;

        HubQuickView(HubRecord record, MaterialCardView card, View statusDot, TextView statusText,
                     TextView nameText, TextView idText) {
            this.record = record;
            this.card = card;
            this.statusDot = statusDot;
            this.statusText = statusText;
            this.nameText = nameText;
            this.idText = idText;
        }
    }
}

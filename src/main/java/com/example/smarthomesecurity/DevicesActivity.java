package com.example.smarthomesecurity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DevicesActivity extends AppCompatActivity {

    private LinearLayout gridSensors, gridRemotes;
    private TextView txtCounts;
    private String deviceId;
    private SharedPreferences namePrefs;
    private OkHttpClient client = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        deviceId = getIntent().getStringExtra("ID");
        namePrefs = getSharedPreferences("SmartHomeNames_" + deviceId, MODE_PRIVATE);

        gridSensors = findViewById(R.id.gridSensors);
        gridRemotes = findViewById(R.id.gridRemotes);
        txtCounts = findViewById(R.id.txtCounts);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddSensor).setOnClickListener(v -> sendCommand("PAIR_SENSOR", "Pairing mode: trigger the new sensor now"));
        findViewById(R.id.btnAddRemote).setOnClickListener(v -> sendCommand("PAIR_REMOTE", "Pairing mode: press a button on the new remote"));
        findViewById(R.id.btnDelSensors).setOnClickListener(v -> confirmDelete("sensors", "DEL_SENSORS"));
        findViewById(R.id.btnDelRemotes).setOnClickListener(v -> confirmDelete("remotes", "DEL_REMOTES"));

        fetchDevices();
    }

    private void confirmDelete(String what, String action) {
        new AlertDialog.Builder(this).setTitle("Remove all " + what + "?")
                .setMessage("All paired " + what + " will be removed from the Hub.")
                .setPositiveButton("Remove", (d, w) -> sendCommand(action, "Removing " + what + "..."))
                .setNegativeButton("Cancel", null).show();
    }

    private void sendCommand(String action, String startedMsg) {
        String userName = getSharedPreferences("UserProfile", MODE_PRIVATE).getString("NAME", "App User");
        if (userName.isEmpty()) userName = "App User";
        String url = MainActivity.BASE_URL + "?action=" + action + "&id=" + deviceId + "&user=" + Uri.encode(userName);
        Toast.makeText(this, startedMsg, Toast.LENGTH_SHORT).show();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) { handler.post(() -> Toast.makeText(DevicesActivity.this, "Network Error: Cmd Failed", Toast.LENGTH_SHORT).show()); }
            @Override public void onResponse(Call c, Response r) { r.close(); handler.post(() -> fetchDevices()); }
        });
    }

    // device=read carries the sensor count in field 2 and the remote count in field 3.
    private void fetchDevices() {
        Request r = new Request.Builder().url(MainActivity.BASE_URL + "?device=read&id=" + deviceId + "&t=" + System.currentTimeMillis()).build();
        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) { handler.post(() -> txtCounts.setText("Network Error.")); }
            @Override public void onResponse(Call c, Response response) throws IOException {
                String raw = response.body() != null ? response.body().string().trim() : "";
                response.close();
                String[] parts = raw.split("\\|")[0].split(",");
                int sensors = 0, remotes = 0;
                try { sensors = Integer.parseInt(parts[2].trim()); remotes = Integer.parseInt(parts[3].trim()); } catch (Exception e) {}
                int finalSensors = sensors, finalRemotes = remotes;
                handler.post(() -> showDevices(finalSensors, finalRemotes));
            }
        });
    }

    private void showDevices(int sensors, int remotes) {
        txtCounts.setText(sensors + " Sensors · " + remotes + " Remotes");
        gridSensors.removeAllViews();
        for (int i = 1; i <= sensors; i++) gridSensors.addView(row(namePrefs.getString("Z" + i, "Sensor " + i)));
        gridRemotes.removeAllViews();
        for (int i = 1; i <= remotes; i++) {
            TextView row = row(namePrefs.getString("R" + i, "Remote " + i));
            int remote = i;
            row.setOnClickListener(v -> showRenameRemoteDialog(remote));
            gridRemotes.addView(row);
        }
    }

    private TextView row(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
        tv.setPadding(16, 20, 16, 20);
        return tv;
    }

    private void showRenameRemoteDialog(int remote) {
        EditText inp = new EditText(this);
        inp.setText(namePrefs.getString("R" + remote, "Remote " + remote));
        new AlertDialog.Builder(this).setTitle("Rename Remote " + remote).setView(inp).setPositiveButton("Save", (d, w) -> {
            String val = inp.getText().toString().trim().replace(":", "").replace("|", "");
            if (!val.isEmpty()) namePrefs.edit().putString("R" + remote, val).apply();
            fetchDevices();
        }).setNegativeButton("Cancel", null).show();
    }
}

package com.example.smarthomesecurity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WifiConfigActivity extends AppCompatActivity {

    private EditText inpSsid, inpPass;
    private String deviceId;
    private OkHttpClient client = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config);

        deviceId = getIntent().getStringExtra("ID");

        inpSsid = findViewById(R.id.inpSsid);
        inpPass = findViewById(R.id.inpPass);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSaveWifi).setOnClickListener(v -> sendWifiConfig());
    }

    private void sendWifiConfig() {
        String ssid = inpSsid.getText().toString().trim();
        String pass = inpPass.getText().toString();
        if (ssid.isEmpty()) {
            Toast.makeText(this, "Wi-Fi name is required", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = MainActivity.BASE_URL + "?set_wifi=" + Uri.encode(ssid) + "&pass=" + Uri.encode(pass) + "&id=" + deviceId;
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> Toast.makeText(WifiConfigActivity.this, "Network Error", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean ok = response.isSuccessful();
                response.close();
                handler.post(() -> Toast.makeText(WifiConfigActivity.this,
                        ok ? "Wi-Fi settings sent to Hub" : "Hub rejected the settings", Toast.LENGTH_SHORT).show());
            }
        });
    }
}

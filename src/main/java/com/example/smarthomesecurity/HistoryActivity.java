package com.example.smarthomesecurity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HistoryActivity extends AppCompatActivity {

    private LinearLayout recyclerLogs;
    private TextView txtEmptyLogs;
    private SwipeRefreshLayout swipeRefreshHistory;
    private String deviceId;
    private OkHttpClient client = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        deviceId = getIntent().getStringExtra("ID");

        recyclerLogs = findViewById(R.id.recyclerLogs);
        txtEmptyLogs = findViewById(R.id.txtEmptyLogs);
        swipeRefreshHistory = findViewById(R.id.swipeRefreshHistory);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        swipeRefreshHistory.setOnRefreshListener(this::fetchLogs);

        fetchLogs();
    }

    private void fetchLogs() {
        String url = MainActivity.BASE_URL + "?get_logs=true&id=" + deviceId;
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    swipeRefreshHistory.setRefreshing(false);
                    showLogs("");
                    txtEmptyLogs.setText("Network Error.");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String raw = response.body() != null ? response.body().string() : "";
                response.close();
                handler.post(() -> {
                    swipeRefreshHistory.setRefreshing(false);
                    showLogs(raw);
                });
            }
        });
    }

    private void showLogs(String raw) {
        recyclerLogs.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String line : raw.split("(<br>|\\n)")) {
            String clean = line.trim();
            if (clean.isEmpty()) continue;
            View card = inflater.inflate(R.layout.item_log_card, recyclerLogs, false);
            ((TextView) card.findViewById(R.id.txtLogMessage)).setText(clean);
            recyclerLogs.addView(card);
        }
        boolean empty = recyclerLogs.getChildCount() == 0;
        txtEmptyLogs.setText("No activity recorded for Hub ID: " + deviceId);
        txtEmptyLogs.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}

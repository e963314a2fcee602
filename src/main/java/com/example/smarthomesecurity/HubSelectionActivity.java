package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class HubSelectionActivity extends AppCompatActivity {

    private LinearLayout listHubs;
    private TextView txtNoHubs;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_selection);

        prefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
        listHubs = findViewById(R.id.listHubs);
        txtNoHubs = findViewById(R.id.txtNoHubs);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddHub).setOnClickListener(v -> showAddHubDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        renderHubs();
    }

    // Stored as "name:id|name:id", the form ModuleSelectionActivity and MonitorService read.
    private List<String[]> loadHubs() {
        List<String[]> hubs = new ArrayList<>();
        for (String entry : prefs.getString("HUBS", "").split("\\|")) {
            int separator = entry.lastIndexOf(':');
            if (separator <= 0 || separator >= entry.length() - 1) continue;
            hubs.add(new String[]{entry.substring(0, separator), entry.substring(separator + 1)});
        }
        return hubs;
    }

    private void saveHubs(List<String[]> hubs) {
        StringBuilder sb = new StringBuilder();
        for (String[] hub : hubs) {
            if (sb.length() > 0) sb.append("|");
            sb.append(hub[0]).append(":").append(hub[1]);
        }
        prefs.edit().putString("HUBS", sb.toString()).apply();
    }

    private void renderHubs() {
        listHubs.removeAllViews();
        List<String[]> hubs = loadHubs();
        txtNoHubs.setVisibility(hubs.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String[] hub : hubs) {
            View card = inflater.inflate(R.layout.item_hub_card, listHubs, false);
            ((TextView) card.findViewById(R.id.txtHubName)).setText(hub[0]);
            ((TextView) card.findViewById(R.id.txtHubId)).setText("ID: " + hub[1]);
            card.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class).putExtra("ID", hub[1])));
            card.findViewById(R.id.btnDelete).setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("Remove " + hub[0] + "?")
                    .setMessage("The hub stays registered; only this phone forgets it.")
                    .setPositiveButton("Remove", (d, w) -> removeHub(hub[1]))
                    .setNegativeButton("Cancel", null).show());
            listHubs.addView(card);
        }
    }

    private void showAddHubDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 10);
        EditText inpName = new EditText(this);
        inpName.setHint("Hub Name (e.g. Home)");
        layout.addView(inpName);
        EditText inpId = new EditText(this);
        inpId.setHint("Hub ID");
        layout.addView(inpId);

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add Security Hub").setView(layout)
                .setPositiveButton("Add", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = inpName.getText().toString().trim().replace(":", "").replace("|", "");
            String id = inpId.getText().toString().trim().replace(":", "").replace("|", "");
            if (name.isEmpty() || id.isEmpty()) {
                Toast.makeText(this, "Please enter both Hub Name and Hub ID", Toast.LENGTH_SHORT).show();
                return;
            }
            List<String[]> hubs = loadHubs();
            for (String[] hub : hubs) {
                if (hub[1].equals(id)) {
                    Toast.makeText(this, "This hub is already added", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            hubs.add(new String[]{name, id});
            saveHubs(hubs);
            dialog.dismiss();
            renderHubs();
            Toast.makeText(this, "Hub Added", Toast.LENGTH_SHORT).show();
        }));
        dialog.show();
    }

    private void removeHub(String id) {
        List<String[]> hubs = loadHubs();
        hubs.removeIf(hub -> hub[1].equals(id));
        saveHubs(hubs);
        renderHubs();
        Toast.makeText(this, "Hub Removed", Toast.LENGTH_SHORT).show();
    }
}

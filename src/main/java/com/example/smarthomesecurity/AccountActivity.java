package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AccountActivity extends AppCompatActivity {

    private EditText inpName;
    private SharedPreferences userPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        userPrefs = getSharedPreferences("UserProfile", MODE_PRIVATE);
        inpName = findViewById(R.id.inpName);
        inpName.setText(userPrefs.getString("NAME", ""));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnSaveProfile).setOnClickListener(v -> {
            // The name travels in commands and log lines, whose separators it must not contain.
            String name = inpName.getText().toString().trim().replace(":", "").replace("|", "");
            if (name.isEmpty()) {
                Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
                return;
            }
            userPrefs.edit().putString("NAME", name).apply();
            Toast.makeText(this, "Profile Saved", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btnAccountSettings).setOnClickListener(v -> {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("CHANGE_PASSCODE", true);
            startActivity(intent);
        });
    }
}

/*
 * Opens AppLockActivity as soon as it is created and finishes itself, so it sets no layout and
 * does not stay on the back stack.
 */
package com.example.smarthomesecurity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TcActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        startActivity(
                new Intent(
                        TcActivity.this,
                        AppLockActivity.class
                )
        );

        finish();
    }
}

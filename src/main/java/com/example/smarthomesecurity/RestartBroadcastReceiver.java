package com.example.smarthomesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * MonitorService sends here from onDestroy, so monitoring of the saved hub resumes.
 */
public class RestartBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = context.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE).getString("ID", "");
        if (id == null || id.isEmpty()) return;

        Intent serviceIntent = new Intent(context, MonitorService.class);
        serviceIntent.putExtra("ID", id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(serviceIntent);
        else context.startService(serviceIntent);
    }
}

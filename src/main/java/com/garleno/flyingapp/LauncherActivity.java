/*
 * Shows the drone monitor's status text, refreshed every 50 ms while the screen is resumed, and
 * asks for the runtime permissions the app uses. A tap opens the flight screen.
 */
package com.garleno.flyingapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garleno.djisharedlibrary.FlyActivity;

/**
 * First screen: shows what the drone monitor is doing and opens the flight screen.
 */
public class LauncherActivity extends Activity {
    private static final int statusRefreshPeriod = 50; //ms, the monitor's period

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;

    /**
     * Reposts itself after each run, so one call keeps it going until onPause removes it.
     */
    private final Runnable showStatus = new Runnable() {
        @Override
        public void run() {
            status.setText(((FlightApplication) getApplication()).monitor.status);
            handler.postDelayed(this, statusRefreshPeriod);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        status = findViewById(R.id.monitor_status);
        // BLUETOOTH_CONNECT became a runtime permission in API 31, and below API 23 permissions
        // are granted at install.
        if (Build.VERSION.SDK_INT >= 31) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT}, 1);
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Showing the status at once starts the loop without a first 50 ms wait.
        showStatus.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, each resume would start another refresh loop.
        handler.removeCallbacks(showStatus);
    }

    public void onClickFly(View view) {
        startActivity(new Intent(this, FlyActivity.class));
    }
}

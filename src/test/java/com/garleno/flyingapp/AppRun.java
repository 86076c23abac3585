package com.garleno.flyingapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;

import dji.common.flightcontroller.FlightControllerState;
import dji.sdk.sdkmanager.DJISDKManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host and prints what its screens show. The host only
 * plays its own part: like a device it sets the clock to the current date before the app starts
 * and hands the fly screen's video view its SurfaceTexture once the screen is laid out; it points
 * the internet test at a closed port on this machine, gives the stand-in aircraft a position and a
 * home point, and acts as the VPN firewall app, which drops the VPN a second after the app's
 * external flag asks for open internet and brings it back a second after the flag is cleared.
 * Run alone: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppRun {
    private Application app;
    private final File openInternetRequest = new File(Environment.getExternalStorageDirectory(), "GarleNoFlags/plsDisableFirewallForFirstTimeRegistration");
    private long elapsedMillis = 0;

    @Test
    public void run() throws Exception {
        // Robolectric's clock starts near 1970; a device's holds the current date
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        app = RuntimeEnvironment.getApplication();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("internet_test_host", "127.0.0.1").putInt("internet_test_port", closedPort).commit();
        setVpnConnected(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = start(launch);
        TextView monitorStatus = launcher.findViewById(R.id.monitor_status);
        String shown = null;
        boolean requested = false;
        long requestChangedAt = 0;
        for (int step = 0; step < 200; step++) {
            advance(50);
            // the firewall app takes a second to follow the request
            if (openInternetRequest.exists() != requested) {
                requested = !requested;
                requestChangedAt = elapsedMillis;
            }
            if (elapsedMillis - requestChangedAt >= 1000) {
                setVpnConnected(!requested);
            }
            if (!monitorStatus.getText().toString().equals(shown)) {
                shown = monitorStatus.getText().toString();
                System.out.println(String.format("%5.1f s  launcher: %s", elapsedMillis / 1000.0, shown));
            }
        }

        FlightControllerState aircraft = DJISDKManager.getInstance().getAircraft().getFlightController().getState();
        aircraft.setAircraftLocation(47.1, 8.5, 0);
        aircraft.setHomeLocation(47.0995, 8.5);

        launcher.findViewById(R.id.fly_button).performClick();
        Activity fly = start(shadowOf(launcher).getNextStartedActivity());
        advance(50);
        // Android hands the video view its SurfaceTexture once the screen is laid out
        TextureView cameraView = fly.findViewById(R.id.camera_view);
        cameraView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), cameraView.getWidth(), cameraView.getHeight());
        for (int second = 0; second < 3; second++) {
            advance(1000);
            System.out.println(String.format("%5.1f s  fly screen: aircraft %s | horizontal %s | vertical %s | altitude %s | home %s | Ignis %s",
                    elapsedMillis / 1000.0, text(fly, "uas_status"), text(fly, "horizontal_speed"), text(fly, "vertical_speed"),
                    text(fly, "altitude"), text(fly, "distance"), text(fly, "ignis_status")));
        }

        View decor = fly.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        File png = new File("target/fly-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the main looper for simulated time, giving the app's background threads real time too. */
    private void advance(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        elapsedMillis += millis;
    }

    private void setVpnConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(connected ? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private String text(Activity activity, String idName) {
        return ((TextView) activity.findViewById(activity.getResources().getIdentifier(idName, "id", app.getPackageName()))).getText().toString();
    }
}

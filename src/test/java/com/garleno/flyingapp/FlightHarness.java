package com.garleno.flyingapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.garleno.djisharedlibrary.FlyActivity;
import com.garleno.sharedlibrary.InternalFlags;
import com.garleno.sharedlibrary.InternetConnectionTester;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.maps.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dji.sdk.flightcontroller.FlightController;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part in the tests: the clock, the network, the internet test's setting and the
 * aircraft (through the DJI SDK stand-in). Robolectric keeps static state between tests, so
 * reset() comes first.
 */
public class FlightHarness {
    public static FlightApplication app() {
        return (FlightApplication) RuntimeEnvironment.getApplication();
    }

    public static void reset() {
        DJISDKManager.reset();
        UserLocator.stop();
        UserLocator.userLocation = null;
    }

    public static Aircraft aircraft() {
        return DJISDKManager.getInstance().getAircraft();
    }

    public static FlightController flightController() {
        return aircraft().getFlightController();
    }

    public static String monitorStatus() {
        return app().monitor.status;
    }

    /** Runs the main looper for simulated time in 50 ms steps, with a moment of real time for background threads. */
    public static void advance(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void advanceUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > maxMillis)
                fail("condition not reached in " + maxMillis + " ms; monitor: " + monitorStatus());
            advance(50);
        }
    }

    public static int closedLocalPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void pointInternetTestAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(InternetConnectionTester.HOST_KEY, "127.0.0.1").putInt(InternetConnectionTester.PORT_KEY, port).commit();
    }

    public static void setVpnConnected(boolean vpn) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(vpn ? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /**
     * The app's first start up to the DJI API being managed behind an active firewall:
     * registration with open internet, then the VPN on and the internet unreachable.
     */
    public static void startBehindFirewall() throws IOException {
        reset();
        pointInternetTestAt(closedLocalPort());
        setVpnConnected(false);
        advanceUntil(() -> InternalFlags.check(PeriodicDroneMonitor.successfullyRegisteredFlagName), 2000);
        setVpnConnected(true);
        advanceUntil(() -> app().djiApi.isConnected() && app().djiApi.receivedVehicleState, 30000);
    }

    /** The map view that MapActivity puts into the screen's R.id.map container. */
    public static Map mapOf(Activity screen) {
        ViewGroup container = screen.findViewById(com.garleno.djisharedlibrary.R.id.map);
        return (Map) container.getChildAt(container.getChildCount() - 1);
    }

    public static ActivityController<FlyActivity> flyScreen() {
        ActivityController<FlyActivity> controller = Robolectric.buildActivity(FlyActivity.class).setup();
        advance(100);
        return controller;
    }
}

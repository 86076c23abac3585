/*
 * Tests the flying app's drone monitor under Robolectric, with FlightHarness supplying the network
 * state, the internet test's target port and the aircraft SDK. Each test starts from reset() and
 * an empty list of killed processes. It then switches the VPN and internet reachability and
 * advances simulated time until the monitor's status, the flag file on external storage, the
 * registration flag or a process kill shows the expected outcome. Once the app runs behind the
 * firewall, the tests expect a lost VPN or a reachable internet to end the process and leave a
 * crash report.
 */
package com.garleno.flyingapp;

import android.app.Activity;
import android.os.Environment;
import android.os.Process;

import com.garleno.sharedlibrary.InternalFlags;
import com.garleno.sharedlibrary.StaticApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.ServerSocket;

import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PeriodicDroneMonitorTest {
    /**
     * The monitor creates this file while it waits for the VPN to go and deletes it once
     * registration has succeeded, as the first test checks.
     */
    private final File openInternetRequest = new File(Environment.getExternalStorageDirectory(), "GarleNoFlags/" + PeriodicDroneMonitor.disableFirewallFlag);

    @Before
    public void setUp() {
        // Static state survives between Robolectric tests, so the SDK, the locator and the list of
        // killed processes are cleared first; otherwise a kill in one test would make wasKilled
        // true in the next.
        reset();
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void firstTimeRegistrationWaitsForTheVpnToGoThenRegisters() throws Exception {
        // A closed port makes the internet unreachable, so the VPN state alone decides what the
        // monitor does.
        pointInternetTestAt(closedLocalPort());
        setVpnConnected(true);
        advance(500);
        assertEquals(app().getString(R.string.disabling_firewall), monitorStatus());
        assertTrue(openInternetRequest.exists());
        assertFalse(app().djiApi.isRegistered());

        setVpnConnected(false);
        advanceUntil(() -> InternalFlags.check(PeriodicDroneMonitor.successfullyRegisteredFlagName), 2000);
        assertFalse(openInternetRequest.exists());
        advance(100);
        // 100 ms after registration the firewall is expected to be coming back, and the process
        // must survive this grace period even though the VPN is still off.
        assertEquals("grace while the firewall comes up", app().getString(R.string.enabling_firewall), monitorStatus());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void registrationErrorIsShownAndRetried() {
        dji.sdk.sdkmanager.DJISDKManager.getInstance().setRegistrationError("Invalid app key");
        setVpnConnected(false);
        advance(500);
        // The SDK answers registration with the given description, so the status must carry that
        // text and the success flag must stay unset.
        assertTrue(monitorStatus(), monitorStatus().contains("Invalid app key"));
        assertFalse(InternalFlags.check(PeriodicDroneMonitor.successfullyRegisteredFlagName));
    }

    @Test
    public void registeredAppStartsTheApiOnlyBehindTheFirewall() throws Exception {
        startBehindFirewall();
        assertTrue(monitorStatus(), monitorStatus().startsWith(app().getString(R.string.dji_api_wrapper_operation_connect)));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void losingTheVpnAfterTheGraceEndsTheProcess() throws Exception {
        startBehindFirewall();
        // The launcher is opened after start-up so the test can check that ending the process also
        // finishes open screens.
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        setVpnConnected(false);
        advance(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(screen.isFinishing());
        assertTrue(crashReport().contains("VPN Firewall not running"));
    }

    @Test
    public void reachingTheInternetAfterTheGraceEndsTheProcess() throws Exception {
        startBehindFirewall();
        // A listening socket makes the internet test succeed. Each loop turn takes about 52 ms of
        // real time (2 ms inside advance plus 50 ms here), so 160 turns give about 8.3 s, more
        // than one 5 s repeat of the tester; the loop stops early once the kill is seen.
        try (ServerSocket internet = new ServerSocket(0)) {
            pointInternetTestAt(internet.getLocalPort());
            // the tester repeats every 5 s of real time
            for (int i = 0; i < 160 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
                advance(50);
                Thread.sleep(50);
            }
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(crashReport().contains("connect to internet"));
    }

    @Test
    public void launcherShowsTheMonitorStatusAndOpensTheFlyScreen() throws Exception {
        pointInternetTestAt(closedLocalPort());
        setVpnConnected(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        advance(500);
        assertEquals(app().getString(R.string.disabling_firewall),
                ((android.widget.TextView) launcher.findViewById(R.id.monitor_status)).getText().toString());
        launcher.findViewById(R.id.fly_button).performClick();
        assertEquals(com.garleno.djisharedlibrary.FlyActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the crash report that the kill leaves in the app's external files directory, decoded
     * with the platform's default charset.
     */
    private String crashReport() throws Exception {
        File report = new File(StaticApp.getInstance().getExternalFilesDir(null), StaticApp.CRASH_REPORT_FILE_NAME);
        return new String(java.nio.file.Files.readAllBytes(report.toPath()));
    }
}

/*
 * Robolectric tests of how the fly screen handles the Ignis dropper: commands from its buttons,
 * status packets arriving from the flight controller or over Bluetooth, drop markers on the map,
 * the geofence and waypoint missions. Each test builds status packets with status(), feeds them
 * through the fake flight controller with deliver(), and reads the newest packet the app sent back
 * with last(). Time moves only when advance() is called, so every step that should reach a sent
 * packet or the display is followed by one.
 */
package com.garleno.djisharedlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleno.djisharedlibrary.ignis.GarleNoProtocol;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import dji.sdk.flightcontroller.FlightController;
import dji.sdk.sdkmanager.DJISDKManager;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlyActivityIgnisTest {
    private FlyActivity fly;
    private FlightController fc;

    @Before
    public void setUp() throws Exception {
        startBehindFirewall();
        // Kept in a field so the helpers below all feed and read the same fake flight controller.
        fc = flightController();
    }

    /**
     * Builds a 15-byte status packet with the bits at index 5, drops and centivolts as big-endian
     * 16-bit values at 6–7 and 8–9, and temperature at 10. For example, 3 drops becomes bytes 0
     * and 3, and 1250 centivolts becomes 4 and 226.
     */
    private static byte[] status(int bits, int drops, int centivolts, int tempC) {
        byte[] p = {(byte) 218, 15, 0, 2, 1, (byte) bits, (byte) (drops >> 8), (byte) drops,
                (byte) (centivolts >> 8), (byte) centivolts, (byte) tempC, (byte) 0xFF, (byte) 0xFF, 0, 0};
        // The Fletcher-16 sum covers only bytes 0–12, so it is computed before the two checksum
        // bytes are filled in. It is stored high byte first.
        int sum = GarleNoProtocol.Fletcher16(p, 0, 13);
        p[13] = (byte) (sum >> 8);
        p[14] = (byte) sum;
        return p;
    }

    /**
     * The 100 ms advance gives the activity time to process the packet before the test's
     * assertions run.
     */
    private void deliver(byte[] packet) {
        fc.deliverOnboardData(packet);
        advance(100);
    }

    /**
     * Throws if the app has not sent a packet yet, because get(-1) is out of range on an empty
     * list.
     */
    private byte[] last() {
        List<byte[]> sent = fc.getSentPackets();
        return sent.get(sent.size() - 1);
    }

    /**
     * Altitude is fixed at 10. The advance lets the app pick up the new position before the next
     * step.
     */
    private void fly(double lat, double lng) {
        fc.getState().setAircraftLocation(lat, lng, 10);
        advance(100);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Compares drawables by the resource id they were created from, not by their pixels.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void commandsFromTheFlyScreenGoIntoTheNextPacket() {
        fly = flyScreen().get();
        // Each click is followed by a 50 ms advance so the command reaches the next packet. The
        // arm state is read from bit 0 of byte 5.
        fly.onClickArmIgnis(null);
        advance(50);
        assertEquals(1, last()[5] & 1);
        deliver(status(1, 0, 1250, 20));
        fly.onClickStartDropping(null);
        advance(50);
        // Start dropping is expected in byte 19 and stop dropping in byte 20.
        assertEquals(1, last()[19]);
        fly.onClickStopDropping(null);
        advance(50);
        assertEquals(1, last()[20]);
        fly.onClickDisarmIgnis(null);
        advance(50);
        assertEquals(0, last()[5] & 1);

        fly.onClickEmergencyRelease(null);
        assertEquals(VISIBLE, fly.ignisEmergencyReleaseConfirmationMenu.getVisibility());
        // Right after confirming, the confirmation stays open. Within the next 500 ms it closes
        // and leaves the Ignis menu showing.
        fly.onClickEmergencyReleaseConfirm(null);
        advance(50);
        assertEquals(1, last()[11]);
        assertEquals(VISIBLE, fly.ignisEmergencyReleaseConfirmationMenu.getVisibility());
        advance(500);
        assertEquals(GONE, fly.ignisEmergencyReleaseConfirmationMenu.getVisibility());
        assertEquals(VISIBLE, fly.ignisSubMenu.getVisibility());
        fly.onClickEmergencyRelease(null);
        // Cancelling closes the confirmation without any further advance needed.
        fly.onClickEmergencyReleaseCancel(null);
        advance(600);
        assertEquals(GONE, fly.ignisEmergencyReleaseConfirmationMenu.getVisibility());
        assertEquals("cancel releases nothing", 1, last()[11]);
    }

    @Test
    public void statusPacketsChangeTheIgnisDisplay() {
        // The controller is kept so the test can pause and resume the screen at the end.
        ActivityController<FlyActivity> screen = flyScreen();
        fly = screen.get();
        // Before any packet arrives, the display shows placeholders.
        assertEquals("No signal", text(fly.ignisStatus));
        assertEquals("-- °C", text(fly.ignisTemperature));
        // For 3 drops, 1250 centivolts and 25 °C the display should read 3, 12.5 V (1250 / 100)
        // and 25 °C. The test expects 0x11 to show Armed in white with the full battery icon, and
        // the menu stays closed.
        deliver(status(0x11, 3, 1250, 25));
        assertEquals("Armed", text(fly.ignisStatus));
        assertEquals(Color.WHITE, fly.ignisStatus.getCurrentTextColor());
        assertEquals("3", text(fly.ignisDropCount));
        assertEquals("12.5 V", text(fly.ignisBatteryVoltage));
        assertEquals("25 °C", text(fly.ignisTemperature));
        assertEquals(R.drawable.ignition_sphere_icon, icon(fly.ignisIcon));
        assertEquals(R.drawable.battery_4, icon(fly.ignisBattery));
        assertEquals(GONE, fly.ignisSubMenu.getVisibility());

        // Flipping the low bit of the last checksum byte makes the Fletcher-16 check fail, so
        // every field must keep its earlier value.
        byte[] bad = status(0x06, 9, 1100, 50);
        bad[14] ^= 1;
        deliver(bad);
        assertEquals("Armed", text(fly.ignisStatus));
        assertEquals("3", text(fly.ignisDropCount));

        // 1100 centivolts shows 11.0 V with the empty battery icon. The test expects 0x38 to read
        // Abnormal stop in yellow and to open the Ignis menu.
        deliver(status(0x38, 4, 1100, 50));
        assertEquals("Abnormal stop", text(fly.ignisStatus));
        assertEquals(Color.YELLOW, fly.ignisStatus.getCurrentTextColor());
        assertEquals(Color.YELLOW, fly.ignisTemperature.getCurrentTextColor());
        assertEquals(R.drawable.ignition_sphere_icon_yellow, icon(fly.ignisIcon));
        assertEquals(R.drawable.battery_0, icon(fly.ignisBattery));
        assertEquals("11.0 V", text(fly.ignisBatteryVoltage));
        assertEquals("50 °C", text(fly.ignisTemperature));
        assertEquals("4", text(fly.ignisDropCount));
        assertEquals("a new error opens the menu", VISIBLE, fly.ignisSubMenu.getVisibility());
        // The menu is closed with the Ignis button. A repeat of the same status must not reopen
        // it; only a changed error does.
        fly.onClickIgnisButton(null);
        deliver(status(0x38, 4, 1100, 50));
        assertEquals("the same error again does not", GONE, fly.ignisSubMenu.getVisibility());
        // The test expects 0x5C to read Hard error stop in red and to reopen the menu.
        deliver(status(0x5C, 4, 1100, 60));
        assertEquals("Hard error stop", text(fly.ignisStatus));
        assertEquals(Color.RED, fly.ignisStatus.getCurrentTextColor());
        assertEquals(Color.RED, fly.ignisTemperature.getCurrentTextColor());
        assertEquals(R.drawable.ignition_sphere_icon_red, icon(fly.ignisIcon));
        assertEquals(VISIBLE, fly.ignisSubMenu.getVisibility());
        // After 3 s paused with no packets, the status falls back to No signal once the screen is
        // resumed.
        screen.pause();
        advance(3000);
        screen.resume();
        advance(100);
        assertEquals("No signal", text(fly.ignisStatus));
    }

    @Test
    public void statusPacketsArriveOverBluetooth() throws Exception {
        // The test sets up an enabled adapter with one bonded device named Ignis 1. That device's
        // RFCOMM socket already holds one status packet before the screen opens.
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Ignis 1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getInputStreamFeeder().write(status(0x11, 7, 1250, 25));
        fly = flyScreen().get();
        // The loop advances both simulated and real time, for up to 200 rounds, until the drop
        // count shows 7.
        for (int i = 0; i < 200 && !text(fly.ignisDropCount).equals("7"); i++) {
            advance(50);
            Thread.sleep(5);
        }
        assertEquals("7", text(fly.ignisDropCount));
        assertEquals("Armed", text(fly.ignisStatus));
    }

    @Test
    public void dropsAppearOnTheMapWhereTheAircraftWas() {
        // The first drop is reported before the screen exists, so its marker must still be drawn
        // once the screen opens.
        fly(45, -120);
        deliver(status(1, 1, 1250, 20));
        fly = flyScreen().get();
        fly(45.001, -120);
        // The count rising from 1 to 3 at the new position should add two markers there, giving
        // three in all.
        deliver(status(1, 3, 1250, 20));
        // Drop markers are told apart from other markers by their icon's pixels matching the
        // sphere drawable.
        Bitmap sphere = BitmapFactory.decodeResource(fly.getResources(), R.drawable.ignition_sphere_icon);
        List<String> drops = new ArrayList<>();
        for (PersistentMarker m : mapOf(fly).markers)
            if (m.icon != null && m.icon.sameAs(sphere))
                drops.add(m.latitude + "," + m.longitude);
        // The list is sorted so the check does not depend on marker order.
        Collections.sort(drops);
        assertEquals("[45.0,-120.0, 45.001,-120.0, 45.001,-120.0]", drops.toString());
    }

    @Test
    public void geofenceBlocksStartingOutsideAndStopsDroppingOnLeaving() {
        // The geofence is a square about 0.01° per side, spanning latitude 45 to 45.01 and
        // longitude −120 to −119.99.
        for (double[] c : new double[][]{{45, -120}, {45, -119.99}, {45.01, -119.99}, {45.01, -120}})
            app().geofence.addCorner(new LatLng(c[0], c[1]));
        // The aircraft starts south-west of the square, outside it.
        fly(44.99, -120.005);
        fly = flyScreen().get();
        fly.onClickArmIgnis(null);
        deliver(status(1, 0, 1250, 20));
        fly.onClickStartDropping(null);
        advance(50);
        // Start dropping is refused outside the fence, so byte 19 stays 0.
        assertEquals(0, last()[19]);
        // At 45.005, −119.995, inside the square, the same button is accepted.
        fly(45.005, -119.995);
        fly.onClickStartDropping(null);
        advance(50);
        assertEquals(1, last()[19]);
        // The test expects status 3 to read Dropping. No stop has been sent yet.
        deliver(status(3, 0, 1250, 20));
        assertEquals("Dropping", text(fly.ignisStatus));
        assertEquals(0, last()[20]);
        // Leaving the square while dropping must put a stop into byte 20.
        fly(44.99, -120.005);
        assertTrue(last()[20] > 0);
    }

    @Test
    public void waypointMissionActivationStartsAndStopsDropping() {
        fly(45, -120);
        // Three waypoints are added north of the aircraft, each 0.001° further.
        for (int i = 1; i <= 3; i++)
            app().waypointsManager.addWaypoint(new LatLng(45 + i * 0.001, -120));
        fly = flyScreen().get();
        fly.onClickArmIgnis(null);
        fly.onClickStartWaypoints(null);
        // The test waits up to 2000 ms for the mission to start executing.
        advanceUntil(() -> app().djiApi.isWaypointMissionExecuting(), 2000);
        deliver(status(1, 0, 1250, 20));
        // An armed dropper and a running mission are not enough on their own. Dropping starts only
        // after the operator reports execution progress.
        assertEquals(0, last()[19]);
        DJISDKManager.getInstance().getMissionControl().getWaypointMissionOperator().reportExecutionProgress(1);
        advance(100);
        assertEquals(1, last()[19]);
        assertEquals(0, last()[20]);
        // Stopping the waypoint mission must also send a stop for dropping.
        fly.onClickStopWaypoints(null);
        advance(100);
        assertEquals(1, last()[20]);
    }
}

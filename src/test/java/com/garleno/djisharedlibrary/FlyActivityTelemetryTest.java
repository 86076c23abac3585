/*
 * Robolectric tests that check how the fly screen reflects aircraft telemetry: status text,
 * signal, GPS and battery gauges, home distance and map markers, when take-off, land and stop are
 * allowed, and which video feed reaches the decoder. setUp starts the harness and keeps the
 * activity, the API wrapper, the flight controller and the controller's state object. Each test
 * then writes to that state or pushes SDK data. It calls advance before every read, because the
 * screen only shows a change after advance has run.
 */
package com.garleno.djisharedlibrary;

import android.graphics.SurfaceTexture;
import android.widget.ImageView;

import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.djisharedlibrary.dji.Waypoint;
import com.garleno.sharedlibrary.maps.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.*;

import dji.common.battery.BatteryState;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.codec.DJICodecManager;
import dji.sdk.flightcontroller.FlightController;

import static android.view.View.*;
import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlyActivityTelemetryTest {
    FlyActivity fly;
    DjiApiWrapper api;
    FlightController fc;
    FlightControllerState s;

    @Before
    public void setUp() throws Exception {
        startBehindFirewall();
        fly = flyScreen().get();
        api = app().djiApi;
        fc = flightController();
        // s is the live state object that the screen reads, so the tests change telemetry by
        // calling its setters directly rather than going through the activity.
        s = fc.getState();
    }

    /**
     * Runs advance(100) before reading, so the status reflects every setter called since the
     * previous read.
     */
    String status() {
        advance(100);
        return fly.uasStatus.getText().toString();
    }

    /**
     * Returns the resource id that the view's drawable was created from, so tests can compare it
     * with R.drawable constants and with offsets such as signal_bars_0 + n.
     */
    static int img(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Only the percentage p varies per call; the other BatteryState arguments stay fixed, and
     * advance(100) lets the screen pick up the new state.
     */
    static void battery(int i, int p) {
        aircraft().getBatteries().get(i).pushState(new BatteryState(p, 30, -5000, 15000, 4000, 90, 20));
        advance(100);
    }

    /**
     * Each step adds a condition, and the text shows which one wins. Waypoints beats Flying and
     * Going home beats Waypoints. Motors off then beats Going home even though flying and going
     * home are still set. IMU preheating beats Motors off, and Disconnected beats everything.
     */
    @Test
    public void statusFollowsRenderOrder() {
        assertEquals("Motors off", status());
        s.setMotorsOn(true);
        assertEquals("Motors on", status());
        s.setFlying(true);
        assertEquals("Flying", status());
        api.startWaypoints(new ArrayList<>(Arrays.asList(new Waypoint(47, 8, 10))), 5);
        assertEquals("Waypoints", status());
        s.setGoingHome(true);
        assertEquals("Going home", status());
        s.setMotorsOn(false);
        assertEquals("Motors off", status());
        s.setIMUPreheating(true);
        assertEquals("IMU preheating", status());
        aircraft().setConnected(false);
        assertEquals("Disconnected", status());
    }

    @Test
    public void gaugesMarkersAndMap() {
        s.setSatelliteCount(9);
        s.setGPSSignalLevel(GPSSignalLevel.LEVEL_3);
        // Each index pairs a quality value with its expected bar count. Uplink 16 gives 0 bars, 17
        // gives 1, 50 gives 2 and 84 gives 5. Downlink 83 gives 4, 66 gives 3, 33 gives 1 and 0
        // gives 0. The pairs 16/17 and 83/84 sit on either side of band edges.
        int[] up = {16, 17, 50, 84}, down = {83, 66, 33, 0}, upBars = {0, 1, 2, 5}, downBars = {4, 3, 1, 0};
        for (int i = 0; i < 4; i++) {
            aircraft().getAirLink().pushUplinkSignalQuality(up[i]);
            aircraft().getAirLink().pushDownlinkSignalQuality(down[i]);
            advance(100);
            assertEquals(R.drawable.signal_bars_0 + upBars[i], img(fly.controllerSignalStrength));
            assertEquals(R.drawable.signal_bars_0 + downBars[i], img(fly.videoSignalStrength));
        }
        assertEquals("9", fly.numGpsSatellites.getText().toString());
        assertEquals(R.drawable.signal_bars_3, img(fly.gpsSignalStrength));
        // Battery 0 stays at 95, above every percent in the loop, so the displayed percentage and
        // icon follow battery 1, the lower reading.
        battery(0, 95);
        // When lo and hi differ the icon blinks between two levels. For example, 30% alternates
        // between battery_1 and battery_2, while 24% shows only battery_1.
        int[] percent = {0, 24, 30, 49, 74, 88}, lo = {0, 1, 1, 2, 3, 4}, hi = {0, 1, 2, 2, 3, 4};
        for (int i = 0; i < 6; i++) {
            battery(1, percent[i]);
            Set<Integer> seen = new HashSet<>();
            // Two samples 500 ms apart catch both phases of a blink; for a steady icon the set
            // holds one id.
            for (int t = 0; t < 2; t++) {
                advance(500);
                seen.add(img(fly.uasBattery));
            }
            assertEquals(new HashSet<>(Arrays.asList(R.drawable.battery_0 + lo[i], R.drawable.battery_0 + hi[i])), seen);
            assertEquals(percent[i] + "%", fly.uasBatteryPercentage.getText().toString());
        }

        Map map = mapOf(fly);
        // No aircraft marker exists until a position arrives.
        assertNull(fly.uas);
        s.setAircraftLocation(47, 8, 10);
        advance(100);
        // The distance shows "-- m" while the aircraft has a position but the home point is still
        // unknown.
        assertEquals("-- m", fly.distance.getText().toString());
        s.setHomeLocation(46.999, 8);
        advance(100);
        // A home point 0.001 degrees of latitude south is about 111.2 m away, which is the text
        // shown.
        assertEquals("111.2 m", fly.distance.getText().toString());
        assertTrue(map.markers.containsAll(Arrays.asList(fly.uas, fly.homeLocation)));
        assertEquals(46.999, fly.homeLocation.latitude, 1e-9);
        Map.CameraPosition c = map.getCameraPosition();
        // The first fix centres the camera on the aircraft at zoom 18.
        assertArrayEquals(new double[]{47, 8, 18}, new double[]{c.latitude, c.longitude, c.zoom}, 1e-9);
        s.setAircraftLocation(47.002, 8.001, 10);
        advance(100);
        assertEquals(47.002, fly.uas.latitude, 1e-9);
        // Moving the aircraft moves its marker but leaves the camera where it was.
        assertEquals(47, map.getCameraPosition().latitude, 1e-9);
    }

    /**
     * Land is refused on the ground. Take off starts the motors and gives "Flying". Stop cancels
     * the take-off, after which Take off is refused while airborne. Land is accepted and Stop
     * cancels it. A second Land runs for LANDING_MILLIS and ends with the motors off.
     */
    @Test
    public void takeoffLandingAndStopOnlyWhenAllowed() {
        // on the ground with motors off: Land stays the layout's grey, Take off turns white
        assertEquals(Arrays.asList(fly.grey, fly.white), Arrays.asList(fly.autoLandingButton.getCurrentTextColor(), fly.autoTakeoffButton.getCurrentTextColor()));
        fly.onClickAutoLand(null);
        assertFalse(api.landing);
        fly.onClickAutoTakeoff(null);
        assertTrue(api.takingOff);
        assertEquals("Flying", status());
        assertTrue(fc.isTakingOff() && api.motorsOn);
        fly.onClickStop(null);
        advance(100);
        assertFalse(fc.isTakingOff());
        fly.onClickAutoTakeoff(null);
        assertFalse(api.takingOff);
        fly.onClickAutoLand(null);
        assertTrue(api.landing);
        advance(100);
        assertTrue(fc.isLanding());
        fly.onClickStop(null);
        advance(100);
        assertFalse(fc.isLanding());
        fly.onClickAutoLand(null);
        advance(100);
        // Moves the clock past the full landing duration in one step, so the landing completes
        // without stepping through it.
        jump(FlightController.LANDING_MILLIS);
        assertFalse(api.flying || api.motorsOn);
        assertEquals("Motors off", fly.uasStatus.getText().toString());
    }

    /**
     * Moves the system clock forward in one step, then calls advance(150) so that work on the
     * looper runs at the new time.
     */
    static void jump(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        advance(150);
    }

    /**
     * Pushes one frame on the other feed and one on the given feed. With exactly one live codec
     * manager, the count rises by one only if the given feed alone is routed to the decoder. The
     * camera frame must also be visible.
     */
    void assertShows(VideoFeeder.VideoFeed feed) {
        List<DJICodecManager> live = DJICodecManager.getLiveCodecManagers();
        assertEquals(1, live.size());
        int n = live.get(0).getDataCount();
        VideoFeeder f = VideoFeeder.getInstance();
        (feed == f.getPrimaryVideoFeed() ? f.getSecondaryVideoFeed() : f.getPrimaryVideoFeed()).pushVideoData(new byte[8], 8);
        feed.pushVideoData(new byte[8], 8);
        assertEquals(n + 1, live.get(0).getDataCount());
        assertEquals(VISIBLE, fly.cameraScaleFrame.getVisibility());
    }

    /**
     * The secondary feed has delivered data before the surface exists, so the first surface shows
     * it at 0.3 scale. The Primary and Secondary buttons switch feeds, and None releases the
     * decoder and hides the frame. The camera view button toggles the scale between 1 and 0.3.
     */
    @Test
    public void videoFeedsAndCameraSize() {
        VideoFeeder f = VideoFeeder.getInstance();
        VideoFeeder.VideoFeed primary = f.getPrimaryVideoFeed(), secondary = f.getSecondaryVideoFeed();
        secondary.pushVideoData(new byte[8], 8);
        fly.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertShows(secondary);
        assertEquals(0.3f, fly.cameraScaleFrame.getScaleX(), 0);
        fly.onClickPrimary(null);
        assertShows(primary);
        fly.onClickSecondary(null);
        assertShows(secondary);
        fly.onClickNone(null);
        assertTrue(DJICodecManager.getLiveCodecManagers().isEmpty());
        assertEquals(GONE, fly.cameraScaleFrame.getVisibility());
        fly.onClickCameraView(null);
        assertEquals(1f, fly.cameraScaleFrame.getScaleY(), 0);
        fly.onClickCameraView(null);
        assertEquals(0.3f, fly.cameraScaleFrame.getScaleY(), 0);

        // After the None choice and a 5000 ms jump, a new surface gets no decoder. Once both feeds
        // push data, another surface picks the primary feed.
        jump(5000);
        fly.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertTrue(DJICodecManager.getLiveCodecManagers().isEmpty());
        assertEquals(GONE, fly.cameraScaleFrame.getVisibility());
        primary.pushVideoData(new byte[8], 8);
        secondary.pushVideoData(new byte[8], 8);
        fly.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertShows(primary);
    }
}

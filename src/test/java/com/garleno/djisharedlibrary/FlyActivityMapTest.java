/*
 * Robolectric tests of how the fly screen's map reacts to taps, drags, submenus, system bars and
 * the centre buttons. open() shows the screen and keeps a handle to its map. open(yaw) first sets
 * the aircraft's position, a home point 0.001° north of it and the aircraft's yaw in the fake
 * flight controller. tap() converts a coordinate to a screen point through the map's own
 * projection, so taps land on markers wherever the camera is, while touch() sends raw events for
 * drags.
 */
package com.garleno.djisharedlibrary;

import android.Manifest;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import dji.common.flightcontroller.FlightControllerState;

import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlyActivityMapTest {
    /**
     * E is the tolerance in degrees for coordinate checks. In the array checks it also bounds zoom
     * and bearing.
     */
    static final double LAT = 47.1, LNG = 8.5, E = 1e-7;
    FlyActivity a;
    Map map;

    @Before
    public void setUp() throws Exception {
        startBehindFirewall();
    }

    void open(double yaw) {
        FlightControllerState s = flightController().getState();
        s.setAircraftLocation(LAT, LNG, 30);
        s.setHomeLocation(LAT + .001, LNG);
        s.setAttitude(0, 0, yaw);
        open();
    }

    void open() {
        a = flyScreen().get();
        map = mapOf(a);
    }

    /**
     * Each action becomes a separate event at the same point with zero times, so DOWN then UP is a
     * tap and MOVE events form a drag.
     */
    void touch(float x, float y, int... actions) {
        for (int action : actions)
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * dy shifts the tap vertically in pixels; negative values land above the point.
     */
    void tap(double lat, double lng, float dy) {
        PointF p = map.toScreenLocation(lat, lng);
        touch(p.x, p.y + dy, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    @Test
    public void mapTapsAddWaypointsOpenTheirInfoWindowOrCloseMenus() {
        open();
        // The waypoint menu must be open for a map tap to add a waypoint.
        a.onClickWaypoints(null);
        map.moveCamera(LAT, LNG, 18, 0, 30);
        // The tap 0.0002° north and 0.0003° east of the start must come back as the single
        // waypoint, within E.
        tap(LAT + .0002, LNG + .0003, 0);
        assertEquals(1, map.markers.size());
        PersistentMarker w = map.markers.get(0);
        assertEquals(LAT + .0002, w.latitude, E);
        assertEquals(LNG + .0003, w.longitude, E);

        tap(w.latitude, w.longitude, 0); // shows the title above the dot
        // This tap lands 25 dp above the dot, where the info window opened by the previous tap
        // sits. The window must take the tap, so no waypoint is added and the waypoint menu stays
        // open.
        tap(w.latitude, w.longitude, -25 * map.getResources().getDisplayMetrics().density);
        assertEquals("info window tap adds no waypoint", 1, map.markers.size());
        assertEquals(View.VISIBLE, a.waypointSubMenu.getVisibility());

        // With the GPS menu open, a map tap closes it instead of adding a waypoint.
        a.onClickGpsButton(null);
        tap(LAT, LNG, 0);
        assertEquals(View.GONE, a.gpsSubMenu.getVisibility());
        assertEquals(1, map.markers.size());
    }

    @Test
    public void submenusOpenOneAtATimeAndPadTheMap() {
        open();
        // These record the reference padding and the screen y of the camera target with no menu
        // open.
        int base = map.getPaddingTop();
        Map.CameraPosition cam = map.getCameraPosition();
        float y0 = map.toScreenLocation(cam.latitude, cam.longitude).y;
        Runnable[] clicks = {() -> a.onClickGpsButton(null), () -> a.onClickControllerButton(null),
                () -> a.onClickCameraButton(null), () -> a.onClickUasBatteryButton(null),
                () -> a.onClickIgnisButton(null), () -> a.onClickWaypoints(null)};
        View[] menus = {a.gpsSubMenu, a.controllerSubMenu, a.cameraSubMenu, a.batterySubMenu, a.ignisSubMenu, a.waypointSubMenu};
        // The loop runs seven rounds over six menus. Rounds 0–5 open each menu in turn, closing
        // the others, and round 6 repeats the waypoint click to close it.
        for (int i = 0; i <= menus.length; i++) {
            clicks[Math.min(i, 5)].run(); // the last tap closes the waypoint menu
            for (int j = 0; j < menus.length; j++)
                assertEquals(i + "," + j, i == j ? View.VISIBLE : View.GONE, menus[j].getVisibility());
            // An open menu pads the top by droneStatusBarHeight, and the camera target moves down
            // by half of that. For example, 40 px of padding moves the point 20 px.
            int grown = i < menus.length ? a.droneStatusBarHeight : 0;
            assertEquals(base + grown, map.getPaddingTop());
            assertEquals("camera point centred below the bars", y0 + grown / 2f, map.toScreenLocation(cam.latitude, cam.longitude).y, .01);
        }
        a.onClickWaypoints(null);
        // Opening this row adds a second droneStatusBarHeight of top padding.
        a.onClickToggleSpdAltWaypoints(null); // the row's first open: it was never laid out
        assertEquals(base + 2 * a.droneStatusBarHeight, map.getPaddingTop());
    }

    @Test
    public void systemBarsPadTheMapWhileShown() {
        open();
        int top = map.getPaddingTop(), bottom = map.getPaddingBottom();
        View decor = a.getWindow().getDecorView();
        // Visibility 0 has the FULLSCREEN flag clear, which the MapActivity listener treats as the
        // bars being shown.
        decor.dispatchSystemUiVisibilityChanged(0);
        int status = a.statusBarBackground.getPaddingTop(), nav = a.navigationBarBackground.getPaddingTop();
        // Both bar backgrounds get a non-zero height, and the map's top and bottom padding grow by
        // exactly those heights.
        assertTrue(status > 0 && nav > 0);
        assertEquals(top + status, map.getPaddingTop());
        assertEquals(bottom + nav, map.getPaddingBottom());
        // Setting the flag again hides the bars, and the padding returns to its earlier values.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(top, map.getPaddingTop());
        assertEquals(bottom, map.getPaddingBottom());
        assertEquals(0, a.statusBarBackground.getPaddingTop());
    }

    @Test
    public void centreButtonsMoveTheCameraAtZoom18() {
        // The permission is granted before the screen opens, since onResume starts the user
        // locator.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(0);
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(46.9);
        user.setLongitude(7.4);
        // This keeps the fix recent by the app's clock, so render() treats it as relevant.
        user.setTime(ShadowSystem.currentTimeMillis()); // the app's simulated clock
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(user);
        advance(100);
        centre(a.centerMapOnUasButton, LAT, LNG);
        centre(a.centerMapOnHomeButton, LAT + .001, LNG);
        centre(a.centerMapOnUserButton, 46.9, 7.4);
    }

    /**
     * The camera is first moved away to 0,0 at zoom 3, so each button must itself set the target,
     * zoom 18 and bearing 0.
     */
    void centre(View button, double lat, double lng) {
        map.moveCamera(0, 0, 3, 0, 45);
        button.performClick();
        Map.CameraPosition c = map.getCameraPosition();
        assertArrayEquals(new double[]{lat, lng, 18, 0}, new double[]{c.latitude, c.longitude, c.zoom, c.bearing}, E);
    }

    @Test
    public void aircraftMarkerTapStartsChaseModeAndTheOverlayEndsIt() {
        // Yaw 30 differs from the 90 checked later, so the bearing checks show the yaw was
        // followed.
        open(30);
        PersistentMarker uas = a.uas;
        // Tapping the aircraft hides its marker and shows the chase overlay with a rotating
        // indicator.
        tap(LAT, LNG, 0);
        assertFalse(map.markers.contains(uas));
        assertEquals(View.VISIBLE, a.chaseCameraUas.getVisibility());
        assertEquals(View.VISIBLE, a.chaseModeIndicator.getVisibility());
        assertSame(a.rotationAnimation, a.chaseModeIndicator.getAnimation());

        // In chase mode the camera follows the aircraft's new position and takes its yaw as the
        // bearing.
        flightController().getState().setAircraftLocation(LAT + .0005, LNG, 30);
        flightController().getState().setAttitude(0, 0, 90);
        advance(200);
        Map.CameraPosition c = map.getCameraPosition();
        assertArrayEquals(new double[]{LAT + .0005, LNG, 90}, new double[]{c.latitude, c.longitude, c.bearing}, E);
        float x = map.getWidth() / 4f, y = map.getHeight() * .75f;
        // A drag of 60 px right and 40 px up must not pan the map while chasing.
        touch(x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        touch(x + 60, y - 40, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertEquals("no pan", LNG, map.getCameraPosition().longitude, E);

        // Leaving chase mode puts the aircraft marker back at the latest position, with the yaw as
        // its bearing.
        a.chaseCameraUas.performClick();
        assertTrue(map.markers.contains(uas));
        assertArrayEquals(new double[]{LAT + .0005, LNG, 90}, new double[]{uas.latitude, uas.longitude, uas.bearing}, E);
        assertEquals(View.GONE, a.chaseCameraUas.getVisibility());
        assertEquals(View.GONE, a.chaseModeIndicator.getVisibility());
        // With chase mode off, the same drag pans the map. The point first under the finger must
        // end 60 px right and 40 px up, still under it.
        LatLng grabbed = map.fromScreenLocation(x, y);
        touch(x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        touch(x + 60, y - 40, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        PointF p = map.toScreenLocation(grabbed.latitude, grabbed.longitude);
        assertEquals("the grabbed point follows the finger", x + 60, p.x, .01);
        assertEquals(y - 40, p.y, .01);
    }
}

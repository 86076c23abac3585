/*
 * Robolectric tests for waypoint and geofence editing by map taps and for mission start. They
 * cover undo, redo and clear, and the labels and colours of their buttons. They check the uploaded
 * route's altitude and speed, the status line and its timeout, and that nothing is uploaded
 * without a position or waypoints. They also check how progress reports and aircraft position
 * advance the reached count and activation, and the Geofence containment test. Helpers open the
 * screen with an optional aircraft altitude, send taps as down/up pairs and count markers by title
 * or icon.
 */
package com.garleno.djisharedlibrary;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointMission;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.sdkmanager.DJISDKManager;

import static com.garleno.flyingapp.FlightHarness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WaypointsAndGeofenceTest {
    private FlyActivity fly;

    /**
     * A negative altitude means no aircraft position is set. Otherwise the aircraft sits at 47, 8
     * at that altitude, and advance(200) delivers the position before the screen opens.
     */
    private void open(float altitude) throws Exception {
        startBehindFirewall();
        if (altitude >= 0)
            flightController().getState().setAircraftLocation(47, 8, altitude);
        advance(200);
        fly = flyScreen().get();
    }

    private Map map() {
        return mapOf(fly);
    }

    /**
     * Takes x, y pairs. The width check ensures taps at x = 120 land inside the laid-out map.
     */
    private void tap(float... xy) {
        assertTrue(map().getWidth() > 200);
        for (int i = 0; i < xy.length; i += 2)
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                map().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        advance(100);
    }

    private List<PersistentMarker> markers(Predicate<PersistentMarker> which) {
        return map().markers.stream().filter(which).collect(Collectors.toList());
    }

    private int waypoints() {
        return markers(m -> m.title != null && m.title.startsWith("Waypoint")).size();
    }

    /**
     * Geofence corners are the markers with neither a title nor an icon.
     */
    private int corners() {
        return markers(m -> m.title == null && m.icon == null).size();
    }

    /**
     * Each label carries its step count in parentheses. The button is grey at "(0)" and white
     * otherwise.
     */
    private void buttons(TextView undo, TextView redo, String undoText, String redoText) {
        advance(100);
        assertEquals(undoText, undo.getText().toString());
        assertEquals(redoText, redo.getText().toString());
        assertEquals(undoText.endsWith("(0)") ? fly.grey : fly.white, undo.getCurrentTextColor());
        assertEquals(redoText.endsWith("(0)") ? fly.grey : fly.white, redo.getCurrentTextColor());
    }

    private static WaypointMissionOperator operator() {
        return DJISDKManager.getInstance().getMissionControl().getWaypointMissionOperator();
    }

    private void reached(int count, boolean activated) {
        advance(200);
        assertEquals(count, app().djiApi.getNumWaypointsReached());
        assertEquals(activated, app().waypointsManager.isUasActivated());
    }

    /**
     * north is added in degrees of latitude, so 1.2e-5 moves the aircraft about 1.3 m.
     */
    private void moveTo(Waypoint w, double north, float altitude) {
        flightController().getState().setAircraftLocation(w.latitude + north, w.longitude, altitude);
    }

    @Test
    public void tapsAddWaypointsThatUndoRedoAndClearWithTheButtonsFollowing() throws Exception {
        open(-1);
        fly.onClickWaypoints(null);
        tap(40, 80, 120, 80);
        assertEquals(2, waypoints());
        buttons(fly.undoWaypointsButton, fly.redoWaypointsButton, "Undo (2)", "Redo (0)");
        fly.onClickUndoWaypoints(null);
        assertEquals(1, waypoints());
        buttons(fly.undoWaypointsButton, fly.redoWaypointsButton, "Undo (1)", "Redo (1)");
        fly.onClickRedoWaypoints(null);
        assertEquals(2, waypoints());
        buttons(fly.undoWaypointsButton, fly.redoWaypointsButton, "Undo (2)", "Redo (0)");
        fly.onClickClearWaypoints(null);
        assertEquals(0, waypoints());
        buttons(fly.undoWaypointsButton, fly.redoWaypointsButton, "Undo (3)", "Redo (0)");
        fly.onClickUndoWaypoints(null);
        assertEquals(2, waypoints());
        tap(40, 160);
        assertEquals(3, waypoints());
        buttons(fly.undoWaypointsButton, fly.redoWaypointsButton, "Undo (3)", "Redo (0)");
        // A second click closes the waypoint row, so the tap after it adds nothing.
        fly.onClickWaypoints(null);
        tap(120, 160);
        assertEquals(3, waypoints());
    }

    @Test
    public void startSendsTheRouteAtThePreloadedAltitudeAndChosenSpeedAndShowsItsStatus() throws Exception {
        open(40);
        fly.onClickWaypoints(null);
        tap(40, 80, 120, 80);
        fly.onClickToggleSpdAltWaypoints(null);
        // A cruise bar progress of 60 becomes an autoFlightSpeed of 3 m/s.
        fly.cruiseSpeedSeekBar.setProgress(60);
        fly.onClickStartWaypoints(null);
        // render is called directly so the in-progress upload text can be read before advance
        // completes the upload.
        fly.render();
        assertEquals(View.VISIBLE, fly.waypointStatusMenu.getVisibility());
        assertEquals("Start waypoint mission: In progress: Uploading mission", fly.waypointStatusDisplay.getText().toString());
        advance(100);
        assertEquals("Start waypoint mission: Success", fly.waypointStatusDisplay.getText().toString());
        WaypointMission mission = operator().getUploadedMission();
        assertEquals(3f, mission.autoFlightSpeed, 1e-4);
        // Tapped waypoint markers are the ones with titles, and they match the mission waypoints
        // in order.
        List<PersistentMarker> tapped = markers(m -> m.title != null);
        assertEquals(2, mission.waypoints.size());
        for (int i = 0; i < 2; i++) {
            Waypoint w = mission.waypoints.get(i);
            assertEquals(115 * 104 / 300.0, w.altitude, 1e-4); // 40 m on the bar's steps
            assertEquals(tapped.get(i).latitude, w.latitude, 1e-9);
            assertEquals(tapped.get(i).longitude, w.longitude, 1e-9);
        }
        assertTrue(app().djiApi.isWaypointMissionExecuting());
        long shown = app().djiApi.getStartWaypointsStatusTimeMillis();
        // The status row must disappear between 5000 and 5200 ms after the start status time.
        advanceUntil(() -> fly.waypointStatusMenu.getVisibility() == View.GONE, 6000);
        long hidden = ShadowSystem.currentTimeMillis() - shown;
        assertTrue(hidden + " ms", hidden >= 5000 && hidden < 5200);
    }

    @Test
    public void startWithoutAPositionOrWithoutWaypointsSendsNothing() throws Exception {
        open(-1);
        fly.onClickWaypoints(null);
        tap(40, 80);
        fly.onClickToggleSpdAltWaypoints(null);
        fly.onClickStartWaypoints(null);
        advance(100);
        assertNull(operator().getUploadedMission());
        // With no aircraft position, start uploads nothing and the waypoint sub-menu stays open.
        assertEquals(View.VISIBLE, fly.waypointSubSubMenu.getVisibility());
        flightController().getState().setAircraftLocation(47, 8, 10);
        fly.onClickClearWaypoints(null);
        advance(200);
        fly.onClickStartWaypoints(null);
        advance(100);
        assertNull(operator().getUploadedMission());
        // not the row: the simulated clock starts near 0, so "Not yet executed" shows for 5 s
        assertEquals("start never ran", 0, app().djiApi.getStartWaypointsStatusTimeMillis());
        assertEquals(View.GONE, fly.waypointSubSubMenu.getVisibility());
    }

    @Test
    public void progressAndTheTwoMetreRuleAdvanceTheReachedCountAndActivation() throws Exception {
        open(46);
        fly.onClickWaypoints(null);
        tap(40, 80, 120, 80, 40, 160);
        // The altitude bar change does not reach the mission: the first waypoint is still at 46 m
        // and the speed is 7.5, with the speed and altitude panel left closed.
        fly.altitudeSeekBar.setProgress(120);
        fly.onClickStartWaypoints(null);
        advance(100);
        WaypointMission mission = operator().getUploadedMission();
        assertEquals(7.5f, mission.autoFlightSpeed, 1e-4);
        assertEquals(46f, mission.waypoints.get(0).altitude, 1e-4);
        reached(0, false);
        operator().reportExecutionProgress(1);
        reached(1, true);
        Waypoint second = mission.waypoints.get(1), last = mission.waypoints.get(2);
        moveTo(second, 0, 48.5f);
        reached(1, true);
        moveTo(second, 1.2e-5, 46.5f);
        reached(2, true);
        moveTo(last, 2.5e-5, 46);
        reached(2, true);
        operator().reportExecutionProgress(1);
        reached(2, true);
        fly.onClickStopWaypoints(null);
        reached(2, false);
        assertFalse(app().djiApi.isWaypointMissionExecuting());

        // After a restart, a report of 2 leaves the count at 2. Reaching the last waypoint sets
        // the count to 3 and deactivates, while the mission still reports executing.
        fly.onClickStartWaypoints(null);
        advance(100);
        operator().reportExecutionProgress(2);
        reached(2, true);
        moveTo(last, 0, 46);
        reached(3, false);
        assertTrue(app().djiApi.isWaypointMissionExecuting());
    }

    @Test
    public void geofenceCornersByTapsWithMarkersOnlyWhileTheRowIsOpen() throws Exception {
        open(-1);
        fly.onClickIgnisButton(null);
        tap(40, 80);
        assertEquals(0, corners());
        fly.onClickIgnisButton(null);
        fly.onClickGeofencing(null);
        tap(40, 80, 120, 80, 120, 160);
        assertEquals(3, corners());
        assertEquals(4, map().lines.get(0).points.size());
        buttons(fly.undoGeofenceButton, fly.redoGeofenceButton, "Undo (3)", "Redo (0)");
        fly.onClickUndoGeofencing(null);
        assertEquals(2, corners());
        buttons(fly.undoGeofenceButton, fly.redoGeofenceButton, "Undo (2)", "Redo (1)");
        fly.onClickRedoGeofencing(null);
        assertEquals(3, corners());
        fly.onClickClearGeofencing(null);
        assertEquals(0, corners());
        buttons(fly.undoGeofenceButton, fly.redoGeofenceButton, "Undo (4)", "Redo (0)");
        fly.onClickUndoGeofencing(null);
        assertEquals(3, corners());
        fly.onClickGeofencing(null);
        assertEquals(0, corners());
        assertEquals(1, map().lines.size());
        fly.onClickGeofencing(null);
        assertEquals(3, corners());
    }

    @Test
    public void geofenceContainsOnlyPointsInsideThreeOrMoreCorners() {
        Geofence fence = app().geofence;
        fence.addCorner(new LatLng(0, 0));
        fence.addCorner(new LatLng(2, 0));
        assertFalse(fence.isActive());
        fence.addCorner(new LatLng(0, 2));
        assertTrue(fence.isActive());
        assertTrue(fence.contains(0.5, 1.2));
        assertFalse(fence.contains(1.2, 1.0));
        assertFalse(fence.contains(1, -0.5));
        assertFalse(fence.contains(-0.5, 0.5));
    }
}

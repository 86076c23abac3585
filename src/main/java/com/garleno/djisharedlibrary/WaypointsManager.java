package com.garleno.djisharedlibrary;

import android.graphics.Color;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints added on the map, with undo and redo, and the progress of the route being flown.
 */
public class WaypointsManager extends UndoRedoPointList {
    private static final int PATH_COLOR = Color.BLUE;
    private static final int REACHED_PATH_COLOR = Color.GRAY;

    /** The waypoints the last mission was started with. */
    private ArrayList<LatLng> route = new ArrayList<>();
    private boolean executing = false;
    private int numReached = 0;

    private Map map = null;
    private final ArrayList<PersistentMarker> markers = new ArrayList<>();
    private Map.Line path = null;
    private Map.Line reachedPath = null;

    public void addWaypoint(LatLng waypoint) {
        add(waypoint);
    }

    /**
     * Draws a marker titled "Waypoint N" per waypoint, the path between them and, while a mission
     * executes, the legs between the waypoints reached so far in another colour, and keeps them
     * current until removeDrawing().
     */
    public void setMap(Map map) {
        removeDrawing();
        this.map = map;
        changed();
    }

    public void removeDrawing() {
        erase();
        map = null;
    }

    /** A copy of the waypoints, kept as the route whose progress notifyUasState follows. */
    public ArrayList<LatLng> getWaypointsToStartExecution() {
        route = new ArrayList<>(getPoints());
        changed();
        return new ArrayList<>(route);
    }

    /**
     * Follows the mission: whether it executes and how many waypoints of the route the aircraft
     * has reached. The aircraft position and the starting flag are not needed for that.
     */
    public void notifyUasState(LatLng uas, boolean starting, boolean executing, int numReached) {
        if (executing != this.executing || numReached != this.numReached) {
            this.executing = executing;
            this.numReached = numReached;
            changed();
        }
    }

    /**
     * True while the mission executes and the aircraft has reached the first waypoint but not the
     * last: Ignis drops between them.
     */
    public boolean isUasActivated() {
        return executing && numReached >= 1 && numReached < route.size();
    }

    private void erase() {
        if (map != null) {
            map.removeLine(path);
            map.removeLine(reachedPath);
        }
        path = null;
        reachedPath = null;
        for (PersistentMarker marker : markers)
            marker.remove();
        markers.clear();
    }

    /** Draws the markers, the path and the reached part of the route anew on the drawn map. */
    @Override
    protected void changed() {
        if (map == null)
            return;
        erase();

        List<LatLng> points = getPoints();
        if (points.size() >= 2)
            path = map.drawLine(new ArrayList<>(points), PATH_COLOR);
        int numReachedOnRoute = Math.min(numReached, route.size());
        if (executing && numReachedOnRoute >= 2)
            reachedPath = map.drawLine(new ArrayList<>(route.subList(0, numReachedOnRoute)), REACHED_PATH_COLOR);
        for (int i = 0; i < points.size(); i++) {
            LatLng point = points.get(i);
            PersistentMarker marker = new PersistentMarker(point.latitude, point.longitude)
                    .title(StaticApp.getStr(R.string.format_waypoint_title, i + 1));
            map.drawMarker(marker);
            markers.add(marker);
        }
    }
}

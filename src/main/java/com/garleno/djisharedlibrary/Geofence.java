package com.garleno.djisharedlibrary;

import android.graphics.Color;

import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * The area Ignis may drop in: a polygon of corners added on the map, with undo and redo. With
 * fewer than three corners there is no geofence.
 */
public class Geofence extends UndoRedoPointList {
    private static final int OUTLINE_COLOR = Color.RED;

    private Map map = null;
    private Map.Line outline = null;
    private boolean markersShown = false;
    private final ArrayList<PersistentMarker> cornerMarkers = new ArrayList<>();

    public void addCorner(LatLng corner) {
        add(corner);
    }

    /**
     * Draws the closed outline (and the corner markers while shown) on the map and keeps them
     * current after each edit, until removeDrawing().
     */
    public void drawOnMap(Map map) {
        removeDrawing();
        this.map = map;
        changed();
    }

    public void removeDrawing() {
        erase();
        map = null;
    }

    /** A plain dot marker on each corner, on the drawn map, until hideMarkers(). */
    public void showMarkers() {
        markersShown = true;
        changed();
    }

    public void hideMarkers() {
        markersShown = false;
        changed();
    }

    public boolean isActive() {
        return getPoints().size() >= 3;
    }

    /**
     * Ray casting on latitude and longitude: true when the point is inside the polygon. Always
     * false while the geofence is not active.
     */
    public boolean contains(double latitude, double longitude) {
        if (!isActive())
            return false;
        List<LatLng> points = getPoints();
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(j);
            if ((a.latitude > latitude) != (b.latitude > latitude)) {
                double crossingLongitude = a.longitude + (latitude - a.latitude) * (b.longitude - a.longitude) / (b.latitude - a.latitude);
                if (longitude < crossingLongitude)
                    inside = !inside;
            }
        }
        return inside;
    }

    private void erase() {
        if (map != null)
            map.removeLine(outline);
        outline = null;
        for (PersistentMarker marker : cornerMarkers)
            marker.remove();
        cornerMarkers.clear();
    }

    /** Draws the outline, and the corner markers while shown, anew on the drawn map. */
    @Override
    protected void changed() {
        if (map == null)
            return;
        erase();

        List<LatLng> points = getPoints();
        if (points.size() >= 2) {
            ArrayList<LatLng> closedOutline = new ArrayList<>(points);
            closedOutline.add(points.get(0));
            outline = map.drawLine(closedOutline, OUTLINE_COLOR);
        }
        if (markersShown) {
            for (LatLng corner : points) {
                PersistentMarker marker = new PersistentMarker(corner.latitude, corner.longitude);
                map.drawMarker(marker);
                cornerMarkers.add(marker);
            }
        }
    }
}

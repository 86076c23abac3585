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
public class Geofence {
    private static final int OUTLINE_COLOR = Color.RED;

    private final UndoRedoPointList corners = new UndoRedoPointList();
    private Map map = null;
    private Map.Line outline = null;
    private boolean markersShown = false;
    private final ArrayList<PersistentMarker> cornerMarkers = new ArrayList<>();

    public void addCorner(LatLng corner) {
        corners.add(corner);
        redraw();
    }

    public void undo() {
        corners.undo();
        redraw();
    }

    public void redo() {
        corners.redo();
        redraw();
    }

    public void clear() {
        corners.clear();
        redraw();
    }

    public boolean undoAvailable() {
        return corners.undoAvailable();
    }

    public boolean redoAvailable() {
        return corners.redoAvailable();
    }

    public String formatUndoText() {
        return corners.formatUndoText();
    }

    public String formatRedoText() {
        return corners.formatRedoText();
    }

    /**
     * Draws the closed outline (and the corner markers while shown) on the map and keeps them
     * current after each edit, until removeDrawing().
     */
    public void drawOnMap(Map map) {
        removeDrawing();
        this.map = map;
        redraw();
    }

    public void removeDrawing() {
        if (map != null && outline != null)
            map.removeLine(outline);
        outline = null;
        for (PersistentMarker marker : cornerMarkers)
            marker.remove();
        cornerMarkers.clear();
        map = null;
    }

    /** A plain dot marker on each corner, on the drawn map, until hideMarkers(). */
    public void showMarkers() {
        markersShown = true;
        redraw();
    }

    public void hideMarkers() {
        markersShown = false;
        redraw();
    }

    public boolean isActive() {
        return corners.getPoints().size() >= 3;
    }

    /**
     * Ray casting on latitude and longitude: true when the point is inside the polygon. Always
     * false while the geofence is not active.
     */
    public boolean contains(double latitude, double longitude) {
        if (!isActive())
            return false;
        List<LatLng> points = corners.getPoints();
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

    private void redraw() {
        if (map == null)
            return;
        if (outline != null)
            map.removeLine(outline);
        outline = null;
        for (PersistentMarker marker : cornerMarkers)
            marker.remove();
        cornerMarkers.clear();

        List<LatLng> points = corners.getPoints();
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

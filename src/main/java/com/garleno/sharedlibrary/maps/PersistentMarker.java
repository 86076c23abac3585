package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;

/**
 * A marker that keeps its state while off the map, so Map.drawMarker puts it back exactly as it
 * was after remove(). Without an icon it is drawn as a plain dot.
 */
public class PersistentMarker {
    public double latitude, longitude;
    // Degrees clockwise from north; used only by flat markers.
    public double bearing;
    public String title;
    public Bitmap icon;
    boolean flat, anchorCenter;
    float zIndex;
    // The map the marker is on, or null while it is off every map.
    Map map;

    public PersistentMarker(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public PersistentMarker icon(Bitmap icon) {
        setIcon(icon);
        return this;
    }

    /**
     * The icon lies on the map: it turns with the map and by the marker's bearing.
     */
    public PersistentMarker flat() {
        flat = true;
        redraw();
        return this;
    }

    /**
     * Anchors the icon at its centre instead of its bottom centre.
     */
    public PersistentMarker anchorCenter() {
        anchorCenter = true;
        redraw();
        return this;
    }

    public PersistentMarker zIndex(float zIndex) {
        this.zIndex = zIndex;
        redraw();
        return this;
    }

    public PersistentMarker title(String title) {
        this.title = title;
        redraw();
        return this;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        redraw();
    }

    public void moveTo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        redraw();
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
        redraw();
    }

    public void remove() {
        if (map != null)
            map.removeMarker(this);
    }

    private void redraw() {
        if (map != null)
            map.invalidate();
    }
}

package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's own map: a plain background with every marker and line on it, drawn in Web Mercator
 * with 256 * 2^zoom pixels for the whole world around the camera. The camera point sits at the
 * centre of the area inside the view's padding, and the bearing turns the map (tilt is only kept).
 */
public class Map extends View {

    public static class CameraPosition {
        public double latitude, longitude, zoom, tilt, bearing;
    }

    public static class Line {
        public final List<LatLng> points;
        public final int color;

        Line(List<LatLng> points, int color) {
            this.points = points;
            this.color = color;
        }
    }

    // Web Mercator covers latitudes up to this, which makes the world square.
    private static final double MAX_LATITUDE = 85.05112878;
    private static final Comparator<PersistentMarker> BY_Z_INDEX = new Comparator<PersistentMarker>() {
        @Override public int compare(PersistentMarker a, PersistentMarker b) {
            return Float.compare(a.zIndex, b.zIndex);
        }
    };

    public final ArrayList<PersistentMarker> markers = new ArrayList<>();
    public final ArrayList<Line> lines = new ArrayList<>();

    private final MapActivity activity;
    private final CameraPosition camera = new CameraPosition();
    private boolean scrollGestureEnabled = true, rotateGestureEnabled = true;
    // The marker whose title shows in the info window, or null.
    private PersistentMarker infoWindowMarker;

    private final float density, touchSlop;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Touch state: where the gesture went down, the last point of a pan, the last angle of a
    // two-finger twist, and whether the gesture can still be a tap.
    private float downX, downY, lastX, lastY;
    private double lastTwistAngle;
    private boolean moved, tapPossible;

    public Map(MapActivity activity) {
        super(activity);
        this.activity = activity;
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        camera.zoom = 2;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setColor(Color.rgb(33, 150, 243));
        dotOutlinePaint.setStyle(Paint.Style.STROKE);
        dotOutlinePaint.setStrokeWidth(2 * density);
        dotOutlinePaint.setColor(Color.WHITE);
        windowPaint.setColor(Color.WHITE);
        windowBorderPaint.setStyle(Paint.Style.STROKE);
        windowBorderPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void moveCamera(double latitude, double longitude, double zoom, double tilt, double bearing) {
        camera.latitude = latitude;
        camera.longitude = longitude;
        camera.zoom = zoom;
        camera.tilt = tilt;
        camera.bearing = bearing;
        invalidate();
    }

    public void moveCamera(CameraPosition position) {
        moveCamera(position.latitude, position.longitude, position.zoom, position.tilt, position.bearing);
    }

    public CameraPosition getCameraPosition() {
        CameraPosition copy = new CameraPosition();
        copy.latitude = camera.latitude;
        copy.longitude = camera.longitude;
        copy.zoom = camera.zoom;
        copy.tilt = camera.tilt;
        copy.bearing = camera.bearing;
        return copy;
    }

    public void drawMarker(PersistentMarker marker) {
        if (marker.map == this)
            return;
        marker.remove();
        marker.map = this;
        markers.add(marker);
        invalidate();
    }

    void removeMarker(PersistentMarker marker) {
        markers.remove(marker);
        marker.map = null;
        if (infoWindowMarker == marker)
            infoWindowMarker = null;
        invalidate();
    }

    public Line drawLine(List<LatLng> points, int color) {
        Line line = new Line(new ArrayList<>(points), color);
        lines.add(line);
        invalidate();
        return line;
    }

    public void removeLine(Line line) {
        lines.remove(line);
        invalidate();
    }

    public void setScrollGestureEnabled(boolean enabled) {
        scrollGestureEnabled = enabled;
    }

    public void setRotateGestureEnabled(boolean enabled) {
        rotateGestureEnabled = enabled;
    }

    // ----- Projection -----

    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom);
    }

    // Mercator coordinates of the whole world run from 0 to 1, west to east and north to south.
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    public PointF toScreenLocation(double latitude, double longitude) {
        double size = worldSize();
        double dx = mercatorX(longitude) - mercatorX(camera.longitude);
        dx -= Math.floor(dx + 0.5); // the shorter way round the world
        dx *= size;
        double dy = (mercatorY(latitude) - mercatorY(camera.latitude)) * size;
        double angle = Math.toRadians(-camera.bearing);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new PointF((float) (centerX() + dx * cos - dy * sin), (float) (centerY() + dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(float x, float y) {
        double size = worldSize();
        double sx = x - centerX(), sy = y - centerY();
        double angle = Math.toRadians(camera.bearing);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double mx = mercatorX(camera.longitude) + (sx * cos - sy * sin) / size;
        double my = mercatorY(camera.latitude) + (sx * sin + sy * cos) / size;
        double longitude = mx * 360 - 180;
        longitude -= 360 * Math.floor((longitude + 180) / 360);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, longitude);
    }

    // ----- Drawing -----

    private float dotRadius() {
        return 6 * density;
    }

    /**
     * The icon's area on screen before any turn. A dot is always centred on its point.
     */
    private RectF iconRect(PersistentMarker marker, PointF point) {
        if (marker.icon == null) {
            float r = dotRadius();
            return new RectF(point.x - r, point.y - r, point.x + r, point.y + r);
        }
        float w = marker.icon.getWidth(), h = marker.icon.getHeight();
        float top = marker.anchorCenter ? point.y - h / 2 : point.y - h;
        return new RectF(point.x - w / 2, top, point.x + w / 2, top + h);
    }

    // Degrees clockwise that a flat marker's icon is turned on screen.
    private double screenTurn(PersistentMarker marker) {
        return marker.flat ? marker.bearing - camera.bearing : 0;
    }

    /**
     * The info window box: the title in a small box centred above the marker's icon, or null
     * when no window shows.
     */
    private RectF infoWindowRect() {
        PersistentMarker marker = infoWindowMarker;
        if (marker == null || marker.title == null)
            return null;
        PointF point = toScreenLocation(marker.latitude, marker.longitude);
        float pad = 6 * density;
        float width = textPaint.measureText(marker.title) + 2 * pad;
        float height = textPaint.getTextSize() + 2 * pad;
        float bottom = iconRect(marker, point).top - 4 * density;
        return new RectF(point.x - width / 2, bottom - height, point.x + width / 2, bottom);
    }

    private ArrayList<PersistentMarker> markersBottomToTop() {
        ArrayList<PersistentMarker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, BY_Z_INDEX); // stable: among equal zIndex, the later added is on top
        return sorted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 232, 222));

        for (Line line : lines) {
            Path path = new Path();
            for (int i = 0; i < line.points.size(); i++) {
                PointF p = toScreenLocation(line.points.get(i).latitude, line.points.get(i).longitude);
                if (i == 0)
                    path.moveTo(p.x, p.y);
                else
                    path.lineTo(p.x, p.y);
            }
            linePaint.setColor(line.color);
            canvas.drawPath(path, linePaint);
        }

        for (PersistentMarker marker : markersBottomToTop()) {
            PointF point = toScreenLocation(marker.latitude, marker.longitude);
            if (marker.icon == null) {
                canvas.drawCircle(point.x, point.y, dotRadius(), dotPaint);
                canvas.drawCircle(point.x, point.y, dotRadius(), dotOutlinePaint);
            } else {
                RectF rect = iconRect(marker, point);
                canvas.save();
                canvas.rotate((float) screenTurn(marker), point.x, point.y);
                canvas.drawBitmap(marker.icon, rect.left, rect.top, iconPaint);
                canvas.restore();
            }
        }

        RectF window = infoWindowRect();
        if (window != null) {
            float corner = 4 * density;
            canvas.drawRoundRect(window, corner, corner, windowPaint);
            canvas.drawRoundRect(window, corner, corner, windowBorderPaint);
            float baseline = window.centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(infoWindowMarker.title, window.centerX(), baseline, textPaint);
        }
    }

    // ----- Touch -----

    /**
     * The topmost marker whose icon (at least 32 dp square, so dots can be hit) holds the point.
     */
    private PersistentMarker markerAt(float x, float y) {
        ArrayList<PersistentMarker> sorted = markersBottomToTop();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            PersistentMarker marker = sorted.get(i);
            PointF point = toScreenLocation(marker.latitude, marker.longitude);
            // The touch point is turned back into the unturned icon's frame.
            double angle = Math.toRadians(-screenTurn(marker));
            double dx = x - point.x, dy = y - point.y;
            float ux = (float) (point.x + dx * Math.cos(angle) - dy * Math.sin(angle));
            float uy = (float) (point.y + dx * Math.sin(angle) + dy * Math.cos(angle));
            RectF rect = iconRect(marker, point);
            float minSize = 32 * density;
            rect.inset(Math.min(0, (rect.width() - minSize) / 2), Math.min(0, (rect.height() - minSize) / 2));
            if (rect.contains(ux, uy))
                return marker;
        }
        return null;
    }

    private void onTap(float x, float y) {
        RectF window = infoWindowRect();
        if (window != null && window.contains(x, y)) {
            // Unless the activity handles it, the window closes after the tap.
            if (!activity.onInfoWindowClick(infoWindowMarker))
                infoWindowMarker = null;
        } else {
            PersistentMarker marker = markerAt(x, y);
            if (marker != null) {
                if (!activity.onMarkerClick(marker)) {
                    infoWindowMarker = marker.title != null ? marker : null;
                    camera.latitude = marker.latitude;
                    camera.longitude = marker.longitude;
                }
            } else {
                infoWindowMarker = null;
                activity.onMapClick(fromScreenLocation(x, y));
            }
        }
        invalidate();
    }

    /**
     * Angle in degrees, clockwise on screen, of the line between the first two pointers other
     * than the one at index skip (-1 for none).
     */
    private static double twistAngle(MotionEvent event, int skip) {
        int first = skip == 0 ? 1 : 0;
        int second = first + 1 == skip ? first + 2 : first + 1;
        return Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first), event.getX(second) - event.getX(first)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                tapPossible = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapPossible = false;
                lastTwistAngle = twistAngle(event, -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    double angle = twistAngle(event, -1);
                    if (rotateGestureEnabled) {
                        // The map turns with the fingers, so a clockwise twist lowers the bearing.
                        double delta = angle - lastTwistAngle;
                        delta -= 360 * Math.floor((delta + 180) / 360);
                        camera.bearing -= delta;
                        camera.bearing -= 360 * Math.floor(camera.bearing / 360);
                        invalidate();
                    }
                    lastTwistAngle = angle;
                } else {
                    float x = event.getX(), y = event.getY();
                    if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                        moved = true;
                        tapPossible = false;
                    }
                    if (moved && scrollGestureEnabled) {
                        // The point under the finger stays under it.
                        LatLng center = fromScreenLocation(centerX() - (x - lastX), centerY() - (y - lastY));
                        camera.latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, center.latitude));
                        camera.longitude = center.longitude;
                        invalidate();
                    }
                    if (moved) {
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() >= 3) {
                    lastTwistAngle = twistAngle(event, event.getActionIndex());
                } else if (event.getPointerCount() == 2) {
                    // A pan goes on from the finger that stays.
                    int stays = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(stays);
                    lastY = event.getY(stays);
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapPossible)
                    onTap(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                tapPossible = false;
                break;
        }
        return true;
    }
}

package com.garleno.djisharedlibrary;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of map points edited in steps (add a point, clear the list) that undo() takes back and
 * redo() puts back. A new step drops what could be redone. The geofence and the waypoints manager
 * are such lists, and redraw themselves in changed().
 */
public class UndoRedoPointList {
    /** Either one added point, or the points a clear removed. */
    private static class Step {
        final LatLng added;
        final ArrayList<LatLng> cleared;

        Step(LatLng added, ArrayList<LatLng> cleared) {
            this.added = added;
            this.cleared = cleared;
        }
    }

    private final ArrayList<LatLng> points = new ArrayList<>();
    private final ArrayDeque<Step> undoSteps = new ArrayDeque<>();
    private final ArrayDeque<Step> redoSteps = new ArrayDeque<>();

    /** The current points, read only. */
    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public void add(LatLng point) {
        doStep(new Step(point, null));
    }

    /** Clearing an empty list is no step. */
    public void clear() {
        if (!points.isEmpty())
            doStep(new Step(null, new ArrayList<>(points)));
    }

    private void doStep(Step step) {
        apply(step);
        undoSteps.push(step);
        redoSteps.clear();
        changed();
    }

    /** Called after each edit, undo and redo. */
    protected void changed() {
    }

    private void apply(Step step) {
        if (step.added != null)
            points.add(step.added);
        else
            points.clear();
    }

    public void undo() {
        if (undoSteps.isEmpty())
            return;
        Step step = undoSteps.pop();
        if (step.added != null)
            points.remove(points.size() - 1);
        else
            points.addAll(step.cleared);
        redoSteps.push(step);
        changed();
    }

    public void redo() {
        if (redoSteps.isEmpty())
            return;
        Step step = redoSteps.pop();
        apply(step);
        undoSteps.push(step);
        changed();
    }

    public boolean undoAvailable() {
        return !undoSteps.isEmpty();
    }

    public boolean redoAvailable() {
        return !redoSteps.isEmpty();
    }

    /** "Undo (N)" with the number of steps that can be undone. */
    public String formatUndoText() {
        return StaticApp.getStr(R.string.format_undo_steps, undoSteps.size());
    }

    /** "Redo (N)" with the number of steps that can be redone. */
    public String formatRedoText() {
        return StaticApp.getStr(R.string.format_redo_steps, redoSteps.size());
    }
}

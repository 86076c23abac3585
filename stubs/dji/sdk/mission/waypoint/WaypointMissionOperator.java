// Stand-in for the DJI SDK: loads, uploads, starts and stops a waypoint mission on the stand-in
// aircraft. Answers and events are posted on the main looper, as the SDK answers asynchronously.
// A run reads getUploadedMission(), reports progress with reportExecutionProgress(int) and can
// make the next answer an error with failNextAnswer(String).
package dji.sdk.mission.waypoint;

import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub cannot pause, resume, retry or download a mission, all of which the SDK's operator
 * provides, so a mission here can only be stopped or run to its end.
 */
public class WaypointMissionOperator {
    private final BaseProduct product;
    private final List<WaypointMissionOperatorListener> listeners = new ArrayList<>();
    /**
     * The state here changes only through the calls below and never follows the product's link,
     * whereas the SDK's operator moves to a disconnected state when the aircraft is lost.
     */
    private WaypointMissionState state = WaypointMissionState.NOT_READY;
    private WaypointMission loadedMission = null;
    private WaypointMission uploadedMission = null;
    private String nextErrorDescription = null;

    public WaypointMissionOperator(BaseProduct product) {
        this.product = product;
    }

    public void addListener(WaypointMissionOperatorListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WaypointMissionOperatorListener listener) {
        listeners.remove(listener);
    }

    public WaypointMissionState getCurrentState() {
        return state;
    }

    /**
     * Returns null when the mission is kept for upload, else the reason it was refused.
     */
    public DJIError loadMission(WaypointMission mission) {
        // This stub keeps any mission with at least one waypoint, whereas the SDK also checks the
        // mission's parameters and refuses one with fewer than two waypoints.
        if (mission == null || mission.waypoints.isEmpty()) {
            return new DJIError("The mission has no waypoints");
        }
        if (state == WaypointMissionState.UPLOADING || state == WaypointMissionState.EXECUTING) {
            return new DJIError("The operator is busy: " + state);
        }
        loadedMission = mission;
        state = WaypointMissionState.READY_TO_UPLOAD;
        return null;
    }

    /**
     * Sends one upload event per waypoint, then becomes READY_TO_EXECUTE, then answers.
     */
    public void uploadMission(final CommonCallbacks.CompletionCallback callback) {
        DJIError error = takeNextError();
        if (error == null) {
            if (!product.isConnected()) {
                error = new DJIError("The aircraft is not connected");
            } else if (loadedMission == null) {
                error = new DJIError("No mission is loaded");
            } else if (state == WaypointMissionState.UPLOADING || state == WaypointMissionState.EXECUTING) {
                error = new DJIError("The operator is busy: " + state);
            }
        }
        if (error != null) {
            answer(callback, error);
            return;
        }

        state = WaypointMissionState.UPLOADING;
        final WaypointMission mission = loadedMission;
        final int count = mission.waypoints.size();
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < count; i++) {
            final int index = i;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WaypointMissionUploadEvent event = new WaypointMissionUploadEvent(new WaypointMissionUploadEvent.Progress(index, count));
                    for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
                        listener.onUploadUpdate(event);
                    }
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                uploadedMission = mission;
                state = WaypointMissionState.READY_TO_EXECUTE;
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    public void startMission(CommonCallbacks.CompletionCallback callback) {
        DJIError error = takeNextError();
        if (error == null) {
            if (!product.isConnected()) {
                error = new DJIError("The aircraft is not connected");
            } else if (state != WaypointMissionState.READY_TO_EXECUTE) {
                error = new DJIError("The mission is not ready to execute: " + state);
            }
        }
        if (error != null) {
            answer(callback, error);
            return;
        }

        state = WaypointMissionState.EXECUTING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
                    listener.onExecutionStart();
                }
            }
        });
        answer(callback, null);
    }

    public void stopMission(CommonCallbacks.CompletionCallback callback) {
        DJIError error = takeNextError();
        if (error == null && state != WaypointMissionState.EXECUTING) {
            error = new DJIError("No mission is executing");
        }
        if (error != null) {
            answer(callback, error);
            return;
        }

        state = WaypointMissionState.READY_TO_UPLOAD;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyFinished(null);
            }
        });
        answer(callback, null);
    }

    // ---- for a run ----

    /**
     * The mission whose upload completed last, or null.
     */
    public WaypointMission getUploadedMission() {
        return uploadedMission;
    }

    /**
     * The aircraft now flies to waypoint targetWaypointIndex (zero-based); the listeners get it at
     * once. An index past the last waypoint means the mission is done: it then finishes as well.
     */
    public void reportExecutionProgress(int targetWaypointIndex) {
        if (state != WaypointMissionState.EXECUTING) {
            throw new IllegalStateException("No mission is executing");
        }
        int count = uploadedMission.waypoints.size();
        WaypointMissionExecutionEvent event = new WaypointMissionExecutionEvent(new WaypointMissionExecutionEvent.Progress(targetWaypointIndex, count));
        for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
            listener.onExecutionUpdate(event);
        }
        if (targetWaypointIndex >= count) {
            state = WaypointMissionState.READY_TO_UPLOAD;
            notifyFinished(null);
        }
    }

    /**
     * The next upload, start or stop answers this error and changes nothing.
     */
    public void failNextAnswer(String description) {
        nextErrorDescription = description;
    }

    private void notifyFinished(DJIError error) {
        for (WaypointMissionOperatorListener listener : new ArrayList<>(listeners)) {
            listener.onExecutionFinish(error);
        }
    }

    private DJIError takeNextError() {
        DJIError error = nextErrorDescription == null ? null : new DJIError(nextErrorDescription);
        nextErrorDescription = null;
        return error;
    }

    private void answer(final CommonCallbacks.CompletionCallback callback, final DJIError error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(error);
            }
        });
    }
}

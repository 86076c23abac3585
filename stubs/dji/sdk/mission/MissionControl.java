// Stand-in for the DJI SDK: mission control of the stand-in aircraft. It holds the waypoint mission
// operator and tells its listeners when a waypoint mission starts and finishes.
package dji.sdk.mission;

import dji.common.error.DJIError;
import dji.common.mission.waypoint.WaypointMissionDownloadEvent;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.sdk.base.BaseProduct;
import dji.sdk.mission.timeline.TimelineElement;
import dji.sdk.mission.timeline.TimelineEvent;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener;

import java.util.ArrayList;
import java.util.List;

public class MissionControl {
    public interface Listener {
        void onEvent(TimelineElement element, TimelineEvent event, DJIError error);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final WaypointMissionOperator waypointMissionOperator;

    /**
     * In the SDK, mission control is one shared instance obtained from getInstance(); here each
     * construction makes its own, with a new waypoint operator tied to the given product.
     */
    public MissionControl(BaseProduct product) {
        waypointMissionOperator = new WaypointMissionOperator(product);
        // Only start and finish become mission control events; upload and progress stay with the
        // operator's own listeners.
        waypointMissionOperator.addListener(new WaypointMissionOperatorListener() {
            @Override
            public void onDownloadUpdate(WaypointMissionDownloadEvent event) {
            }

            @Override
            public void onUploadUpdate(WaypointMissionUploadEvent event) {
            }

            @Override
            public void onExecutionUpdate(WaypointMissionExecutionEvent event) {
            }

            @Override
            public void onExecutionStart() {
                notifyListeners(TimelineEvent.STARTED, null);
            }

            @Override
            public void onExecutionFinish(DJIError error) {
                notifyListeners(TimelineEvent.FINISHED, error);
            }
        });
    }

    public WaypointMissionOperator getWaypointMissionOperator() {
        return waypointMissionOperator;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void notifyListeners(TimelineEvent event, DJIError error) {
        TimelineElement element = waypointMissionOperator.getUploadedMission();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onEvent(element, event, error);
        }
    }
}

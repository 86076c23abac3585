// Stand-in for the DJI SDK: the waypoint mission operator's state.
package dji.common.mission.waypoint;

public enum WaypointMissionState {
    NOT_READY,          // no mission loaded yet
    READY_TO_UPLOAD,    // a mission is loaded (or the last one ended)
    UPLOADING,
    READY_TO_EXECUTE,
    EXECUTING
}

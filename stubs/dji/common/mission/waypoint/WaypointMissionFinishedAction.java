// Stand-in for the DJI SDK: what the aircraft does after the last waypoint.
package dji.common.mission.waypoint;

public enum WaypointMissionFinishedAction {
    NO_ACTION
}

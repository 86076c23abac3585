// Stand-in for the DJI SDK: how the aircraft flies to the first waypoint.
package dji.common.mission.waypoint;

public enum WaypointMissionGotoWaypointMode {
    POINT_TO_POINT
}

// Stand-in for the DJI SDK: how the path passes the waypoints.
package dji.common.mission.waypoint;

public enum WaypointMissionFlightPathMode {
    NORMAL
}

// Stand-in for the DJI SDK: where the aircraft heads during a waypoint mission.
package dji.common.mission.waypoint;

public enum WaypointMissionHeadingMode {
    AUTO
}

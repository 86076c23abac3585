// Stand-in for the DJI SDK: the type of the operator listener's download update. The callers never
// download a mission from the aircraft, so the stand-in has no download and sends none of these.
package dji.common.mission.waypoint;

public class WaypointMissionDownloadEvent {
    private WaypointMissionDownloadEvent() {
    }
}

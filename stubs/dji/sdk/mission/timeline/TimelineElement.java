// Stand-in for the DJI SDK: something mission control runs (here only a WaypointMission), named in
// mission control's events.
package dji.sdk.mission.timeline;

public interface TimelineElement {
}

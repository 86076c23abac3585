// Stand-in for the DJI SDK: what happened to the element a mission control event names.
package dji.sdk.mission.timeline;

public enum TimelineEvent {
    STARTED, FINISHED
}

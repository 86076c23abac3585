// Stand-in for the DJI SDK: execution progress of a running waypoint mission.
package dji.common.mission.waypoint;

public class WaypointMissionExecutionEvent {
    public static class Progress {
        public final int targetWaypointIndex;     // zero-based index of the waypoint flown to now
        public final int totalWaypointCount;

        public Progress(int targetWaypointIndex, int totalWaypointCount) {
            this.targetWaypointIndex = targetWaypointIndex;
            this.totalWaypointCount = totalWaypointCount;
        }
    }

    private final Progress progress;

    public WaypointMissionExecutionEvent(Progress progress) {
        this.progress = progress;
    }

    public Progress getProgress() {
        return progress;
    }
}

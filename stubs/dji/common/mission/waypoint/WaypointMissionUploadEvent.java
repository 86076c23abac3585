// Stand-in for the DJI SDK: sent once per waypoint while a mission uploads.
package dji.common.mission.waypoint;

public class WaypointMissionUploadEvent {
    public static class Progress {
        public final int uploadedWaypointIndex;   // zero-based index of the waypoint just uploaded
        public final int totalWaypointCount;

        public Progress(int uploadedWaypointIndex, int totalWaypointCount) {
            this.uploadedWaypointIndex = uploadedWaypointIndex;
            this.totalWaypointCount = totalWaypointCount;
        }
    }

    private final Progress progress;

    public WaypointMissionUploadEvent(Progress progress) {
        this.progress = progress;
    }

    public Progress getProgress() {
        return progress;
    }
}

// Stand-in for the DJI SDK: a waypoint mission as its Builder was given it; a run reads the fields.
package dji.common.mission.waypoint;

import dji.sdk.mission.timeline.TimelineElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaypointMission implements TimelineElement {
    public final List<Waypoint> waypoints;
    public final float autoFlightSpeed;
    public final float maxFlightSpeed;
    public final WaypointMissionFinishedAction finishedAction;
    public final WaypointMissionHeadingMode headingMode;
    public final WaypointMissionFlightPathMode flightPathMode;
    public final WaypointMissionGotoWaypointMode gotoFirstWaypointMode;
    public final boolean exitMissionOnRCSignalLost;

    private WaypointMission(Builder builder) {
        waypoints = Collections.unmodifiableList(new ArrayList<>(builder.waypoints));
        autoFlightSpeed = builder.autoFlightSpeed;
        maxFlightSpeed = builder.maxFlightSpeed;
        finishedAction = builder.finishedAction;
        headingMode = builder.headingMode;
        flightPathMode = builder.flightPathMode;
        gotoFirstWaypointMode = builder.gotoFirstWaypointMode;
        exitMissionOnRCSignalLost = builder.exitMissionOnRCSignalLost;
    }

    public static class Builder {
        private final List<Waypoint> waypoints = new ArrayList<>();
        private float autoFlightSpeed;
        private float maxFlightSpeed;
        private WaypointMissionFinishedAction finishedAction;
        private WaypointMissionHeadingMode headingMode;
        private WaypointMissionFlightPathMode flightPathMode;
        private WaypointMissionGotoWaypointMode gotoFirstWaypointMode;
        private boolean exitMissionOnRCSignalLost;

        public Builder autoFlightSpeed(float speed) {
            autoFlightSpeed = speed;
            return this;
        }

        public Builder maxFlightSpeed(float speed) {
            maxFlightSpeed = speed;
            return this;
        }

        public Builder finishedAction(WaypointMissionFinishedAction action) {
            finishedAction = action;
            return this;
        }

        public Builder headingMode(WaypointMissionHeadingMode mode) {
            headingMode = mode;
            return this;
        }

        public Builder flightPathMode(WaypointMissionFlightPathMode mode) {
            flightPathMode = mode;
            return this;
        }

        public Builder gotoFirstWaypointMode(WaypointMissionGotoWaypointMode mode) {
            gotoFirstWaypointMode = mode;
            return this;
        }

        public Builder setExitMissionOnRCSignalLostEnabled(boolean enabled) {
            exitMissionOnRCSignalLost = enabled;
            return this;
        }

        public Builder addWaypoint(Waypoint waypoint) {
            waypoints.add(waypoint);
            return this;
        }

        /**
         * build() here checks nothing: zero waypoints, a negative speed or a null mode still give
         * a mission, whereas the SDK's Builder offers checkParameters(), which reports such
         * settings as an error.
         */
        public WaypointMission build() {
            return new WaypointMission(this);
        }
    }
}

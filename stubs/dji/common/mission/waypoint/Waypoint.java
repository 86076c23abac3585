// Stand-in for the DJI SDK: one point of a waypoint mission, altitude in metres above take-off.
package dji.common.mission.waypoint;

public class Waypoint {
    public final double latitude;
    public final double longitude;
    public final float altitude;

    public Waypoint(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}

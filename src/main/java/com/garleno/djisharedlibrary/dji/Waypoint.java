package com.garleno.djisharedlibrary.dji;

/**
 * One point of a waypoint mission: position in degrees, altitude in metres above the take-off point.
 */
public class Waypoint {
    public double latitude;
    public double longitude;
    public double altitude;

    public Waypoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}

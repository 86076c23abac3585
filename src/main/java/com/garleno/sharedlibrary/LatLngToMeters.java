package com.garleno.sharedlibrary;

/**
 * A flat projection around a centre: x metres east and y metres north of it. Good for distances
 * of a few kilometres near the centre.
 */
public class LatLngToMeters {
    private static final double EARTH_RADIUS_METERS = 6371000;
    private static final double METERS_PER_DEGREE_LATITUDE = EARTH_RADIUS_METERS * Math.PI / 180;

    private double centerLatitude;
    private double centerLongitude;
    private double metersPerDegreeLongitude;

    public LatLngToMeters(double latitude, double longitude) {
        updateCenter(latitude, longitude);
    }

    public void updateCenter(double latitude, double longitude) {
        centerLatitude = latitude;
        centerLongitude = longitude;
        metersPerDegreeLongitude = METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(latitude));
    }

    /** Metres east of the centre. */
    public double x(double longitude) {
        // the remainder keeps the difference within +-180 degrees across the antimeridian
        return Math.IEEEremainder(longitude - centerLongitude, 360) * metersPerDegreeLongitude;
    }

    /** Metres north of the centre. */
    public double y(double latitude) {
        return (latitude - centerLatitude) * METERS_PER_DEGREE_LATITUDE;
    }

    /** Metres between two points near the centre. */
    public double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        return Math.hypot(x(longitude2) - x(longitude1), y(latitude2) - y(latitude1));
    }
}

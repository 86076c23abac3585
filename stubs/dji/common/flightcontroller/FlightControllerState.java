// Stand-in for the DJI SDK: the flight controller's state. A run sets it through the setters;
// the stand-in flight controller changes it on take-off and landing.
package dji.common.flightcontroller;

public class FlightControllerState {
    // No GPS fix until a run gives one: the position and home point start unknown (NaN).
    private LocationCoordinate3D aircraftLocation = new LocationCoordinate3D(Double.NaN, Double.NaN, 0);
    private LocationCoordinate2D homeLocation = new LocationCoordinate2D(Double.NaN, Double.NaN);
    private Attitude attitude = new Attitude(0, 0, 0);
    private float velocityX = 0;
    private float velocityY = 0;
    private float velocityZ = 0;
    private int satelliteCount = 0;
    private GPSSignalLevel gpsSignalLevel = GPSSignalLevel.NONE;
    private boolean motorsOn = false;
    private boolean flying = false;
    private boolean goingHome = false;
    private boolean imuPreheating = false;

    public LocationCoordinate3D getAircraftLocation() {
        return aircraftLocation;
    }

    public void setAircraftLocation(double latitude, double longitude, float altitude) {
        aircraftLocation = new LocationCoordinate3D(latitude, longitude, altitude);
    }

    public LocationCoordinate2D getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(double latitude, double longitude) {
        homeLocation = new LocationCoordinate2D(latitude, longitude);
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public void setAttitude(double pitch, double roll, double yaw) {
        attitude = new Attitude(pitch, roll, yaw);
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    /**
     * Metres per second: x north, y east, z down.
     */
    public void setVelocity(float x, float y, float z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int count) {
        satelliteCount = count;
    }

    public GPSSignalLevel getGPSSignalLevel() {
        return gpsSignalLevel;
    }

    public void setGPSSignalLevel(GPSSignalLevel level) {
        gpsSignalLevel = level;
    }

    public boolean areMotorsOn() {
        return motorsOn;
    }

    public void setMotorsOn(boolean on) {
        motorsOn = on;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isGoingHome() {
        return goingHome;
    }

    public void setGoingHome(boolean goingHome) {
        this.goingHome = goingHome;
    }

    public boolean isIMUPreheating() {
        return imuPreheating;
    }

    public void setIMUPreheating(boolean preheating) {
        imuPreheating = preheating;
    }
}

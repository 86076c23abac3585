// Stand-in for the DJI SDK: the GPS signal level the flight controller reports.
package dji.common.flightcontroller;

public enum GPSSignalLevel {
    NONE, LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5
}

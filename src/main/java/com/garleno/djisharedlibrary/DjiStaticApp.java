/*
 * Sets up the app's shared state when the application starts, after the base class's own setup,
 * and hands it out through getInstance(). The red arrow image also serves as the aircraft image.
 * Other classes read these public fields directly, so the fields hold values only once onCreate()
 * has run.
 */
package com.garleno.djisharedlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.djisharedlibrary.ignis.Ignis;
import com.garleno.djisharedlibrary.logging.FlightLog;
import com.garleno.sharedlibrary.StaticApp;

/**
 * The drone app's application object. It holds the payload, the geofence, the waypoints, the
 * flight log and the images the flight screen draws. The DJI API is created only by startDjiApi().
 */
public class DjiStaticApp extends StaticApp {
    /**
     * Stays null until startDjiApi(), so readers must check it, as Ignis.canStartDropping() does.
     */
    public DjiApiWrapper djiApi = null;
    public Ignis ignis;
    public Geofence geofence;
    public WaypointsManager waypointsManager;
    public FlightLog flightLog;
    public AircraftImageManipulator aircraftImageManipulator;
    public Bitmap chaseModeIndicatorImage;
    public Bitmap redArrowImage;
    public Bitmap homePointImage;

    public static DjiStaticApp getInstance() {
        // The cast holds only when the base class's instance is this subclass.
        return (DjiStaticApp) StaticApp.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ignis = new Ignis();
        geofence = new Geofence();
        waypointsManager = new WaypointsManager();
        flightLog = new FlightLog();
        chaseModeIndicatorImage = BitmapFactory.decodeResource(getResources(), R.drawable.chase_mode_indicator);
        redArrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.red_arrow);
        homePointImage = BitmapFactory.decodeResource(getResources(), R.drawable.home_point);
        // Must follow the red arrow decode, which it draws from.
        aircraftImageManipulator = new AircraftImageManipulator(redArrowImage);
    }

    public void startDjiApi() {
        // Repeated calls keep the first wrapper.
        if (djiApi == null) {
            djiApi = new DjiApiWrapper();
        }
    }
}

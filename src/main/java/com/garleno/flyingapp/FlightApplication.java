package com.garleno.flyingapp;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.sharedlibrary.InternalFlags;
import com.garleno.sharedlibrary.InternetConnectionTester;

/**
 * The flying app: starts the monitor that gates the DJI API behind the VPN firewall.
 */
public class FlightApplication extends DjiStaticApp {
    public InternetConnectionTester internetConnectionTester;
    PeriodicDroneMonitor monitor;

    @Override
    public void onCreate() {
        super.onCreate();
        internetConnectionTester = new InternetConnectionTester();
        // The first registration needs the API before the monitor's registered branch would
        // start it.
        if (!InternalFlags.check(PeriodicDroneMonitor.successfullyRegisteredFlagName)) {
            startDjiApi();
        }
        monitor = new PeriodicDroneMonitor();
    }
}

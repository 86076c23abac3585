/*
 * Runs one step of the flight app's supervision on each task call. Before registration it attempts
 * first-time DJI SDK registration, which needs the internet. Once registered, it requires the VPN
 * firewall to be running and the internet to be unreachable, and ends the process otherwise. Only
 * while that check passes does it start or drive the DJI API, pass the aircraft position to the
 * waypoints manager, switch Ignis dropping on or off and feed the flight log. Registration is
 * remembered in an internal flag, and the request to disable the firewall is published through an
 * external flag.
 */
package com.garleno.flyingapp;

import android.os.Debug;
import android.os.Process;
import android.util.Log;

import com.garleno.sharedlibrary.ExternalFlags;
import com.garleno.sharedlibrary.InternalFlags;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.Task;
import com.garleno.sharedlibrary.maps.LatLng;

import java.text.DecimalFormat;

class PeriodicDroneMonitor extends Task {
    public static final String successfullyRegisteredFlagName = "registeredDjiSdk";
    /**
     * Set while unregistered to ask for unrestricted internet; cleared once registration succeeds.
     */
    public static final String disableFirewallFlag = "plsDisableFirewallForFirstTimeRegistration";
    public static final String closingBecauseInternetConnectionFlag = "closedBecauseInternetConnection";
    public static final String closingBecauseNoFirewallFlag = "closedBecauseNoFirewall";


    /**
     * Latest user-facing status text; each run overwrites it.
     */
    String status = "";
    boolean successfullyRegisteredFirstTimeFlagSet = false;
    /**
     * True from a successful registration until the first run that finds the internet unreachable.
     * While it is set, a missing firewall or a reachable internet shows a waiting status instead
     * of ending the process.
     */
    boolean enablingFirewall = false;
    /**
     * Activation state from the previous run, used to detect when activation starts or stops.
     */
    private boolean uasPreviouslyActivated = false;


    /**
     * Reads the stored registration result and clears any leftover firewall-disable request; task
     * sets it again while registration is still needed.
     */
    PeriodicDroneMonitor() {
        super(50);
        successfullyRegisteredFirstTimeFlagSet = InternalFlags.check(successfullyRegisteredFlagName);
        ExternalFlags.clear(disableFirewallFlag);
    }

    private static void logHeap() {
        double allocated = Debug.getNativeHeapAllocatedSize()/1048576.0;
        double available = Debug.getNativeHeapSize()/1048576.0;
        double free = Debug.getNativeHeapFreeSize()/1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d("PeriodicDroneMonitor", "debug. =================================");
        Log.d("PeriodicDroneMonitor", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        Log.d("PeriodicDroneMonitor", "debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory()/1048576) + "MB of " + df.format(Runtime.getRuntime().maxMemory()/1048576) + "MB (" + df.format(Runtime.getRuntime().freeMemory()/1048576) + "MB free)");
    }

    @Override
    protected void task() {
        FlightApplication app = (FlightApplication)StaticApp.getInstance();

        if(!successfullyRegisteredFirstTimeFlagSet) {
            // try to initialize DJI sdk
            status = StaticApp.getStr(R.string.first_time_registration_instructions);
            // Without a DJI API only the instructions are shown.
            if(app.djiApi != null) {
                ExternalFlags.set(disableFirewallFlag); // indicate that this app needs unrestricted internet
                // While the VPN is still up, registration waits and the status reports that the
                // firewall is being disabled.
                if(app.internetConnectionTester.connectedToVpn(app)) {
                    status = StaticApp.getStr(R.string.disabling_firewall);
                } else {
                    status = app.djiApi.manage();
                    // On success the result is persisted so later starts skip this branch, the
                    // disable request is withdrawn, and enablingFirewall allows time for the
                    // firewall to come back.
                    if(app.djiApi.isRegistered()) {
                        InternalFlags.set(successfullyRegisteredFlagName);
                        successfullyRegisteredFirstTimeFlagSet = true;
                        ExternalFlags.clear(disableFirewallFlag);
                        enablingFirewall = true;
                    }
                }
            }
        }
        // once registered, the VPN firewall must be running and the internet must be unreachable
        else {
            // check to see if the vpn firewall is running
            if(!app.internetConnectionTester.connectedToVpnOrDisconnected(app)) {
                // During the grace period after registration, a missing firewall only changes the
                // status.
                if(enablingFirewall) {
                    status = StaticApp.getStr(R.string.enabling_firewall);
                }
                else {
                    status = StaticApp.getStr(R.string.firewall_not_running);
                    Log.e("DA Flight", "Terminating because VPN Firewall not running");
                    StaticApp.generateCrashReport("Terminating because VPN Firewall not running");
                    app.closeAllActivities();
                    Process.killProcess(Process.myPid());
                }
            }
            else {
                // only manage the DJI api once the internet is known to be unreachable
                if (!app.internetConnectionTester.hasTestedConnection()) { // connection tests have not returned results yet
                    status = StaticApp.getStr(R.string.testing_for_connection_to_internet);
                } else if(app.internetConnectionTester.connectedToInternet()) {
                    // A reachable internet is tolerated only during the grace period; otherwise a
                    // crash report is made and the process is killed.
                    if (enablingFirewall) {
                        status = StaticApp.getStr(R.string.enabling_firewall);
                    }
                    else { //app has internet connection, so terminate
                        status = StaticApp.getStr(R.string.app_has_internet_connection);
                        Log.e("DA Flight", "Terminating because app was able to connect to internet");
                        StaticApp.generateCrashReport("Terminating because app was able to connect to internet");
                        app.closeAllActivities();
                        Process.killProcess(Process.myPid());
                    }
                }
                else {
                    status = StaticApp.getStr(R.string.firewall_active);
                    // Reaching this branch ends the grace period, so any later missing firewall or
                    // reachable internet ends the app.
                    enablingFirewall = false;
                    // The DJI API is started only once the firewall is confirmed, and it is
                    // managed on the runs after that.
                    if (app.djiApi == null) {
                        app.startDjiApi();
                    } else {
                        status = app.djiApi.manage();
                        app.ignis.checkForPackets(app.djiApi);

                        //only update the waypoints manager when the UAS location is known
                        if(app.djiApi.hasRelevantUasLocation()) {
                            app.waypointsManager.notifyUasState(new LatLng(app.djiApi.latitude, app.djiApi.longitude), app.djiApi.isWaypointMissionStarting(), app.djiApi.isWaypointMissionExecuting(), app.djiApi.getNumWaypointsReached());

                            //notify Ignis whether to inject or not
                            if(uasPreviouslyActivated) {
                                // Active on the previous run and inactive now: dropping stops.
                                // Together with the else branch this acts only on changes, so an
                                // unchanged state sends Ignis nothing.
                                if(!app.waypointsManager.isUasActivated()) {
                                    app.ignis.stopDropping();
                                }
                            }
                            else {
                                // Inactive before and active now: a drop group starts.
                                if(app.waypointsManager.isUasActivated()) {
                                    app.ignis.dropGroup();
                                }
                            }
                        }
                        // The log follows the flying state, starting or resuming a file while
                        // flying and closing it otherwise. It runs only with a connected aircraft
                        // at a known location.
                        if(app.djiApi.isConnected() && app.djiApi.hasRelevantUasLocation()) {
                            app.flightLog.setLoggingState(app.djiApi.flying);
                            app.flightLog.noteState();
                        }
                    }
                }
            }
        }
        //check for Ignis packets too, even if not yet registered
        app.ignis.checkForBluetoothPackets();

        // remember activation status of uas for the next run
        uasPreviouslyActivated = app.waypointsManager.isUasActivated();
    }
}

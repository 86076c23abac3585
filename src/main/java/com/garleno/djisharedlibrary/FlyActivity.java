/*
 * Runs the flight screen: a map with the aircraft and home markers, a status bar of signal, GPS
 * and battery readings, a live camera view and a set of drop-down submenus for waypoints, GPS
 * centering, takeoff and landing, camera feeds, batteries and the Ignis device. The base activity
 * calls render(), which reads app.djiApi, app.ignis, app.waypointsManager and app.geofence and
 * repaints every indicator from their current state. Button handlers change this state or call
 * those objects. Every open menu or overlay records the pixels it covers in a padding field, and
 * updateMapPadding sums those fields so the map keeps its content clear of the overlays. The
 * camera TextureView hands its surface to app.djiApi, which draws the primary or secondary video
 * feed into it.
 */
package com.garleno.djisharedlibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garleno.djisharedlibrary.dji.Waypoint;
import com.garleno.sharedlibrary.BatteryDisplay;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.maps.PersistentMarker;
import com.garleno.sharedlibrary.preferences.Preferences;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Implements SurfaceTextureListener so the camera TextureView reports its surface here; the
 * surface and its size are kept and passed to app.djiApi whenever a video feed is chosen.
 */
public class FlyActivity extends MapActivity implements TextureView.SurfaceTextureListener {
    TextureView cameraView;
    FrameLayout cameraScaleFrame;
    ImageView chaseModeIndicator;
    /**
     * Built in onCreate to turn the chase mode indicator once every 5000 ms about its own centre,
     * repeating without end; startChaseMode starts it and stopChaseMode clears it.
     */
    RotateAnimation rotationAnimation;
    ImageView chaseCameraUas;
    FrameLayout statusBarBackground;
    FrameLayout navigationBarBackground;
    TextView uasStatus;
    ImageView uasBattery;
    TextView uasBatteryPercentage;
    ImageView gpsSignalStrength;
    ImageView controllerSignalStrength;
    ImageView videoSignalStrength;
    TextView numGpsSatellites;
    TextView autoTakeoffButton, autoLandingButton;

    LinearLayout waypointSubMenu;
    TextView undoWaypointsButton;
    TextView redoWaypointsButton;
    TextView clearWaypointsButton;
    LinearLayout waypointSubSubMenu;
    TextView cruiseSpeedText;
    SeekBar cruiseSpeedSeekBar;
    TextView altitudeText;
    SeekBar altitudeSeekBar;
    TextView startWaypointsButton, speedAltWaypointsButton;

    LinearLayout gpsSubMenu;
    TextView centerMapOnUasButton, centerMapOnHomeButton, centerMapOnUserButton;

    LinearLayout controllerSubMenu;
    LinearLayout cameraSubMenu;
    TextView showPrimaryVideoFeedButton;
    TextView showSecondaryVideoFeedButton;

    LinearLayout batterySubMenu;
    /**
     * One entry per aircraft battery, in the same order as app.djiApi.aircraftBatteries; render
     * adds or removes entries from the end until the two counts match.
     */
    LinkedList<BatteryDisplay> batteryDisplays;

    LinearLayout ignisSubMenu;
    ImageView ignisIcon;
    TextView ignisStartButton;
    ImageView ignisBattery;
    TextView ignisDropCount;
    TextView ignisBatteryVoltage;
    TextView ignisStatus;
    TextView ignisTemperature;
    /**
     * Ignis notification count seen by the previous render; when app.ignis reports more than this,
     * render opens the Ignis submenu. It starts at the current count in onCreate, so notifications
     * that already exist do not open the menu.
     */
    private int numIgnisNotifications;
    LinearLayout ignisEmergencyReleaseConfirmationMenu;
    LinearLayout ignisGeofencingMenu;
    TextView undoGeofenceButton;
    TextView redoGeofenceButton;

    LinearLayout waypointStatusMenu;
    TextView waypointStatusDisplay;

    TextView horizontalSpeed;
    TextView verticalSpeed;
    TextView altitude;
    TextView distance;
    FrameLayout mapScaleFrame;

    LinearLayout lowerDroneStatusBar;
    /**
     * Read from the drone_status_bar_height dimension in onCreate and reused as the height
     * reserved for any open submenu row, the Ignis sub-submenu rows and the waypoint status row.
     */
    int droneStatusBarHeight = 0;
    int lowerDroneStatusBarHeight = 0;

    DjiStaticApp app;
    LatLngToMeters distanceCalculator;

    /**
     * Enabled and disabled text colors for buttons; these literals are replaced by the grey and
     * white color resources at the end of onCreate.
     */
    int grey;
    int white;

    private boolean chaseMode;
    /**
     * Decide what a tap on the map does: showSubMenus sets waypointsEnabled only while the
     * waypoint submenu is the chosen one, and geofencingEnabled only while the geofencing
     * sub-submenu is open.
     */
    boolean waypointsEnabled;
    boolean geofencingEnabled;

    /**
     * Each field holds the pixels one overlay covers at the top or bottom of the screen, and is 0
     * while that overlay is hidden; updateMapPadding adds the top four and the bottom three.
     */
    private int statusBarBackgroundPaddingRequired;
    private int upperDroneStatusBarPaddingRequired;
    private int submenuPaddingRequired;
    private int subsubmenuPaddingRequired;
    private int waypointStatusDisplayPaddingRequired;
    private int lowerDroneStatusBarPaddingRequired;
    private int navigationBarBackgroundPaddingRequired;

    /**
     * Created in render the first time a location is known, then reused. During chase mode uas is
     * taken off the map, but the object is kept so stopChaseMode can draw it again.
     */
    PersistentMarker uas, homeLocation;

    boolean autoTakeoffEnabled;
    boolean autoLandEnabled;

    /**
     * True while the camera frame is at full scale; onClickCameraView flips between full scale and
     * the reduced size given by scalar.
     */
    boolean cameraMaximized;
    SurfaceTexture cameraViewSurfaceTexture;
    float scalar;
    /**
     * Stay at -1 until onSurfaceTextureAvailable reports a surface; the three changeVideoFeed
     * methods do nothing while either value is still -1.
     */
    int cameraViewWidth;
    int cameraViewHeight;

    /**
     * Time the user answered the emergency release prompt, or 0 when no answer is pending;
     * checkIgnisEmergencyReleaseConfirmationMenu closes the prompt 500 ms after this time and sets
     * it back to 0.
     */
    private long timeUserAnsweredIgnisEmergencyReleaseConfirmation;



    /**
     * Sets the starting values before any view exists: no chase mode, waypoint tapping or
     * geofencing, no overlay padding, takeoff and landing disabled, and camera dimensions marked
     * unknown with -1. The views themselves are looked up in onCreate.
     */
    public FlyActivity() {
        droneStatusBarHeight = 0;
        lowerDroneStatusBarHeight = 0;

        app = DjiStaticApp.getInstance();
        distanceCalculator = new LatLngToMeters(0,0);

        batteryDisplays = new LinkedList<>();

        grey = 0xFF555555;
        white = 0xFFFFFFFF;

        chaseMode = false;
        waypointsEnabled = false;
        geofencingEnabled = false;

        statusBarBackgroundPaddingRequired = 0;
        upperDroneStatusBarPaddingRequired = 0;
        submenuPaddingRequired = 0;
        subsubmenuPaddingRequired = 0;
        waypointStatusDisplayPaddingRequired = 0;
        lowerDroneStatusBarPaddingRequired = 0;
        navigationBarBackgroundPaddingRequired = 0;

        autoTakeoffEnabled = false;
        autoLandEnabled = false;

        cameraMaximized = true;
        cameraViewSurfaceTexture = null;
        scalar = 0.3f;
        cameraViewWidth = -1;
        cameraViewHeight = -1;

        timeUserAnsweredIgnisEmergencyReleaseConfirmation = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chaseModeIndicator = findViewById(R.id.chase_mode_indicator);
        chaseModeIndicator.setImageBitmap(app.chaseModeIndicatorImage);
        // Pivot at the centre of the view (0.5 of its own width and height), with a linear
        // interpolator so the spin speed stays even instead of easing in and out.
        rotationAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotationAnimation.setInterpolator(new LinearInterpolator());
        rotationAnimation.setDuration(5000);
        rotationAnimation.setRepeatCount(Animation.INFINITE);
        chaseCameraUas = findViewById(R.id.chase_mode_uas);

        statusBarBackground = findViewById(R.id.status_bar_background);
        uasStatus = findViewById(R.id.uas_status);
        gpsSignalStrength = findViewById(R.id.gps_signal_strength);
        controllerSignalStrength = findViewById(R.id.controller_signal_strength);
        videoSignalStrength = findViewById(R.id.camera_signal_strength);
        uasBattery = findViewById(R.id.uas_battery);
        numGpsSatellites = findViewById(R.id.num_gps_satellites);
        uasBatteryPercentage = findViewById(R.id.uas_battery_percentage);

        waypointSubMenu = findViewById(R.id.waypoint_sub_menu);
        undoWaypointsButton = findViewById(R.id.undo_waypoints);
        redoWaypointsButton = findViewById(R.id.redo_waypoints);
        clearWaypointsButton = findViewById(R.id.clear_waypoints);
        waypointSubSubMenu = findViewById(R.id.waypoint_speed_alt_sub_sub_menu);
        cruiseSpeedText = findViewById(R.id.cruise_speed_text);
        cruiseSpeedSeekBar = findViewById(R.id.cruise_speed_seekbar);
        // Each change to the bar maps its progress to a speed through
        // waypointCruiseSpeedFromProgress and shows the result formatted in the user's units.
        cruiseSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                waypointCruiseSpeed = waypointCruiseSpeedFromProgress(progress);
                cruiseSpeedText.setText(StaticApp.getStr(R.string.waypoints_format_cruise_speed, app.unitFormatter.formatSpeed(waypointCruiseSpeed)));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Called after the listener is attached so the change passes through it and sets both
        // waypointCruiseSpeed and its label; progress 150 gives 15.0 × 150 / 300 = 7.5.
        cruiseSpeedSeekBar.setProgress(150);

        altitudeText = findViewById(R.id.altitude_text);
        altitudeSeekBar = findViewById(R.id.altitude_seekbar);
        altitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                waypointAltitude = waypointAltitudeFromProgress(progress);
                altitudeText.setText(StaticApp.getStr(R.string.waypoints_format_altitude, app.unitFormatter.formatDistance(waypointAltitude)));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // waypointAltitude still holds its default 0.0 here, because the altitude bar is not moved
        // in onCreate, so the label shows zero until the bar is moved or
        // onClickToggleSpdAltWaypoints preloads it.
        altitudeText.setText(StaticApp.getStr(R.string.waypoints_format_altitude, app.unitFormatter.formatDistance(waypointAltitude)));

        speedAltWaypointsButton = findViewById(R.id.spd_alt_waypoints);
        startWaypointsButton = findViewById(R.id.start_waypoints);

        gpsSubMenu = findViewById(R.id.gps_sub_menu);
        centerMapOnUasButton = findViewById(R.id.center_map_on_uas_button);
        centerMapOnHomeButton = findViewById(R.id.center_map_on_home_button);
        centerMapOnUserButton = findViewById(R.id.center_map_on_user_button);

        controllerSubMenu = findViewById(R.id.controller_sub_menu);
        autoTakeoffButton = findViewById(R.id.auto_takeoff);
        autoLandingButton = findViewById(R.id.auto_landing);
        // The flags already start as false in the constructor, and the setters change a color only
        // when the flag flips, so these calls leave both buttons with the color the layout gives
        // them.
        setAutoTakeoffEnabled(false);
        setAutoLandingEnabled(false);
        cameraSubMenu = findViewById(R.id.camera_sub_menu);
        showPrimaryVideoFeedButton = findViewById(R.id.show_primary_video_feed_button);
        showSecondaryVideoFeedButton = findViewById(R.id.show_secondary_video_feed_button);
        batterySubMenu = findViewById(R.id.uas_battery_sub_menu);
        ignisSubMenu = findViewById(R.id.ignis_sub_menu);
        navigationBarBackground = findViewById(R.id.navigation_bar_background);
        mapScaleFrame = findViewById(R.id.map_scale_frame);
        cameraScaleFrame = findViewById(R.id.camera_scale_frame);

        cameraView = findViewById(R.id.camera_view);
        // Registers this activity for surface callbacks; the video feed can only be attached after
        // onSurfaceTextureAvailable supplies the surface.
        cameraView.setSurfaceTextureListener(this);

        droneStatusBarHeight = (int)getResources().getDimension(R.dimen.drone_status_bar_height);
        // The upper drone status bar is always shown, so its height is reserved at the top of the
        // map from the start.
        upperDroneStatusBarPaddingRequired = droneStatusBarHeight;

        ignisIcon = findViewById(R.id.ignis_icon);
        ignisStartButton = findViewById(R.id.ignis_start);
        ignisBattery = findViewById(R.id.ignis_battery_icon);
        ignisDropCount = findViewById(R.id.ignis_drop_count);
        ignisBatteryVoltage = findViewById(R.id.ignis_battery_voltage);
        ignisStatus = findViewById(R.id.ignis_status);
        ignisTemperature = findViewById(R.id.ignis_temperature);
        // Takes the current count so that notifications that already exist do not open the Ignis
        // submenu on the first render.
        numIgnisNotifications = app.ignis.getNumNotifications();
        ignisEmergencyReleaseConfirmationMenu = findViewById(R.id.ignis_emergency_release_sub_sub_menu);
        ignisGeofencingMenu = findViewById(R.id.ignis_geofencing_sub_sub_menu);
        undoGeofenceButton = findViewById(R.id.undo_geofencing);
        redoGeofenceButton = findViewById(R.id.redo_geofencing);

        waypointStatusMenu = findViewById(R.id.waypoint_status_menu);
        waypointStatusDisplay = findViewById(R.id.waypoint_status_display);

        lowerDroneStatusBar = findViewById(R.id.lower_drone_status_bar);
        // This must happen after the layout is created
        final Runnable layoutDoneSetup = new Runnable() {
            // Runs only after the view has been laid out; before layout getHeight returns 0, and
            // the bottom padding would then leave the lower status bar covering the map.
            @Override public void run() {
                lowerDroneStatusBarHeight = lowerDroneStatusBar.getHeight();
                lowerDroneStatusBarPaddingRequired = lowerDroneStatusBarHeight;
                updateMapPadding();
            }
        };
        // post queues the runnable on the view's message queue, so it runs after the pending
        // layout pass and not inside onCreate.
        lowerDroneStatusBar.post(layoutDoneSetup);

        horizontalSpeed = findViewById(R.id.horizontal_speed);
        verticalSpeed = findViewById(R.id.vertical_speed);
        distance = findViewById(R.id.distance);
        altitude = findViewById(R.id.altitude);

        // Replace the literal colors set in the constructor with the theme resources, which are
        // only readable once the activity has a context.
        grey = ContextCompat.getColor(this, R.color.grey);
        white = ContextCompat.getColor(this, R.color.white);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the stored preferences, then draws the geofence, the Ignis drops and the
        // waypoints on this activity's map; onPause removes those same three drawings, so the two
        // methods stay paired.
        Preferences.apply();
        app.geofence.drawOnMap(map);
        app.ignis.drawDropsOnMap(map);
        app.waypointsManager.setMap(map);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes exactly what onResume drew, so that returning to the activity does not draw the
        // geofence, drops or waypoints a second time.
        app.geofence.removeDrawing();
        app.ignis.removeDrawing();
        app.waypointsManager.removeDrawing();
    }

    /**
     * Top padding is status bar + upper drone bar + submenu + sub-submenu, and bottom padding is
     * navigation bar + lower drone bar + waypoint status row. For example, with the system bars
     * hidden, one submenu open and a bar height of 40, the top padding is 0 + 40 + 40 + 0 = 80.
     */
    private void updateMapPadding() {
        map.setPadding(0,statusBarBackgroundPaddingRequired+upperDroneStatusBarPaddingRequired+submenuPaddingRequired+subsubmenuPaddingRequired,
                0,navigationBarBackgroundPaddingRequired+lowerDroneStatusBarPaddingRequired+waypointStatusDisplayPaddingRequired);
    }

    @Override
    protected void onStatusBarRevealed() {
        // Both backgrounds take their heights as top padding so they extend under the system bars,
        // and the same heights are recorded for the map padding.
        statusBarBackground.setPadding(0, statusBarHeight,0, 0);
        navigationBarBackground.setPadding(0, navigationBarHeight,0, 0);
        statusBarBackgroundPaddingRequired = statusBarHeight;
        navigationBarBackgroundPaddingRequired = navigationBarHeight;
        updateMapPadding();
    }

    @Override
    protected void onStatusBarHidden() {
        // Mirror of onStatusBarRevealed: the backgrounds shrink back and their share of the map
        // padding drops to 0.
        statusBarBackground.setPadding(0, 0, 0, 0);
        navigationBarBackground.setPadding(0, 0, 0, 0);
        statusBarBackgroundPaddingRequired = 0;
        navigationBarBackgroundPaddingRequired = 0;
        updateMapPadding();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fly;
    }

    @Override
    protected int getContainerId() {
        return R.id.map;
    }

    @Override
    protected void onMapClick(LatLng latLng) {
        // Waypoint mode is checked before geofencing, so a tap adds a waypoint when both flags are
        // true; a tap with neither mode on simply closes any open menus.
        if (waypointsEnabled)
            app.waypointsManager.addWaypoint(latLng);
        else if (geofencingEnabled)
            app.geofence.addCorner(latLng);
        else
            hideAllMenus();
    }

    @Override
    protected boolean onMarkerClick(PersistentMarker marker) {
        // Only the aircraft marker is handled here: a tap closes the menus and toggles chase mode,
        // and returning true reports the click as consumed. Any other marker returns false.
        if (marker == uas) {
            hideAllMenus();
            if (chaseMode)
                stopChaseMode();
            else
                startChaseMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean onInfoWindowClick(PersistentMarker marker) {
        // While the waypoint menu is open the menus stay up, so the user can keep working with
        // waypoints; otherwise opening an info window closes them.
        if (!waypointsEnabled)
            hideAllMenus();
        return false;
    }

    @Override
    protected void render() {
        long currentTime = System.currentTimeMillis();
        // Alternates every 500 ms and is shared by every blinking icon below: at 1750 ms, 1750 /
        // 500 = 3, which is odd, so blinkOn is true; at 2250 ms, 4 is even, so it is false.
        boolean blinkOn = currentTime / 500 % 2 == 1;

        if (app.djiApi != null) {
            // Checks run from most to least limiting, and the first match sets the status text.
            // Takeoff is enabled only when the motors are off or when the motors are on without
            // flying; landing is enabled when going home, when flying, or when the motors are on
            // but not flying.
            if (app.djiApi.receivedVehicleState) {
                if (!app.djiApi.isConnected()) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_disconnected));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(false);
                } else if (app.djiApi.imuPreheating) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_imu_preheating));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(false);
                } else if (!app.djiApi.motorsOn) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_motors_off));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(true);
                } else if (app.djiApi.goingHome) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_going_home));
                    setAutoLandingEnabled(true);
                    setAutoTakeoffEnabled(false);
                } else if (app.djiApi.isWaypointMissionExecuting()) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_waypoints));
                    setAutoLandingEnabled(false);
                    setAutoTakeoffEnabled(false);
                } else if (app.djiApi.flying) {
                    uasStatus.setText(StaticApp.getStr(R.string.status_flying));
                    setAutoLandingEnabled(true);
                    setAutoTakeoffEnabled(false);
                } else {
                    uasStatus.setText(StaticApp.getStr(R.string.status_motors_on));
                    setAutoLandingEnabled(true);
                    setAutoTakeoffEnabled(true);
                }

                if (app.djiApi.hasRelevantUasLocation()) {
                    // Moves the camera to the aircraft at zoom 18 only the first time a location
                    // arrives; after that mapCentered is true, so the user's panning is left
                    // alone.
                    if (!mapCentered) {
                        map.moveCamera(app.djiApi.latitude, app.djiApi.longitude, 18, 0, 0);
                        mapCentered = true;
                    }

                    // Created with the red arrow icon, laid flat on the map and drawn above the
                    // home marker (zIndex 10 against 0).
                    if (uas == null) {
                        uas = new PersistentMarker(app.djiApi.latitude, app.djiApi.longitude)
                                .icon(app.redArrowImage)
                                .flat()
                                .anchorCenter()
                                .zIndex(10);
                        map.drawMarker(uas);
                    }

                    // In chase mode the map camera follows the aircraft every frame with its
                    // bearing set to the yaw. The overlay image gets the exact pitch and roll,
                    // converted from degrees to radians with roll negated, while the marker path
                    // below uses the approximate version.
                    if (chaseMode) {
                        Map.CameraPosition currentCameraPosition = map.getCameraPosition();
                        currentCameraPosition.tilt = 0;
                        currentCameraPosition.bearing = app.djiApi.yaw;
                        currentCameraPosition.longitude = app.djiApi.longitude;
                        currentCameraPosition.latitude = app.djiApi.latitude;
                        map.moveCamera(currentCameraPosition);
                        Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollExact(app.djiApi.pitch*Math.PI/180, -app.djiApi.roll*Math.PI/180);
                        chaseCameraUas.setImageBitmap(pitchedAndRolledAircraft);
                    } else {
                        // Outside chase mode the marker itself carries the tilted aircraft icon
                        // and is moved and turned to the current position and yaw on each frame.
                        Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollApproximate(app.djiApi.pitch*Math.PI/180, -app.djiApi.roll*Math.PI/180);
                        uas.setIcon(pitchedAndRolledAircraft);
                        uas.moveTo(app.djiApi.latitude, app.djiApi.longitude);
                        uas.setBearing(app.djiApi.yaw);
                    }
                }

                if (app.djiApi.hasRelevantHomeLocation()) {
                    // Drawn once, the first time a home location is reported, and only moved
                    // afterwards.
                    if (homeLocation == null) {
                        homeLocation = new PersistentMarker(app.djiApi.homeLatitude, app.djiApi.homeLongitude)
                                .icon(app.homePointImage)
                                .anchorCenter()
                                .zIndex(0);
                        map.drawMarker(homeLocation);
                    } else {
                        homeLocation.moveTo(app.djiApi.homeLatitude, app.djiApi.homeLongitude);
                    }
                }
            } else if (!app.djiApi.isConnected()) {
                // No vehicle state has arrived yet, so only the link state can be shown.
                uasStatus.setText(StaticApp.getStr(R.string.status_disconnected));
            } else {
                uasStatus.setText(StaticApp.getStr(R.string.status_connected));
            }
            // Formatted with String.format, which uses the default locale's digits.
            numGpsSatellites.setText(String.format("%d", app.djiApi.numGpsSatellites));

            // Maps a level from 0 to 5 onto a bar icon; any other value leaves the previous icon
            // in place.
            if (app.djiApi.gpsSignalStrength == 0)
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_0);
            else if (app.djiApi.gpsSignalStrength == 1)
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_1);
            else if (app.djiApi.gpsSignalStrength == 2)
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_2);
            else if (app.djiApi.gpsSignalStrength == 3)
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_3);
            else if (app.djiApi.gpsSignalStrength == 4)
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_4);
            else if (app.djiApi.gpsSignalStrength == 5)
                gpsSignalStrength.setImageResource(R.drawable.signal_bars_5);

            // Splits the 0–100 uplink percentage into six bands of about a sixth each. For
            // example, 60 fails ≤ 50 but passes ≤ 66, giving 3 bars, and anything above 83 gives
            // 5.
            if (app.djiApi.uplinkAntennaPercent <= 16)
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_0);
            else if (app.djiApi.uplinkAntennaPercent <= 33)
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_1);
            else if (app.djiApi.uplinkAntennaPercent <= 50)
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_2);
            else if (app.djiApi.uplinkAntennaPercent <= 66)
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_3);
            else if (app.djiApi.uplinkAntennaPercent <= 83)
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_4);
            else
                controllerSignalStrength.setImageResource(R.drawable.signal_bars_5);

            // Same six bands as the controller icon, applied to the downlink percentage.
            if (app.djiApi.downlinkAntennaPercent <= 16)
                videoSignalStrength.setImageResource(R.drawable.signal_bars_0);
            else if (app.djiApi.downlinkAntennaPercent <= 33)
                videoSignalStrength.setImageResource(R.drawable.signal_bars_1);
            else if (app.djiApi.downlinkAntennaPercent <= 50)
                videoSignalStrength.setImageResource(R.drawable.signal_bars_2);
            else if (app.djiApi.downlinkAntennaPercent <= 66)
                videoSignalStrength.setImageResource(R.drawable.signal_bars_3);
            else if (app.djiApi.downlinkAntennaPercent <= 83)
                videoSignalStrength.setImageResource(R.drawable.signal_bars_4);
            else
                videoSignalStrength.setImageResource(R.drawable.signal_bars_5);

            // Uses the lowest battery among the aircraft's batteries. Steady bands alternate with
            // blinking bands: for example, 30% falls in the "≤ 37" band and blinks between 2 and 1
            // bars, and 40% shows a steady 2. Values of 0 or below show empty, and anything above
            // 87 shows full.
            if (app.djiApi.minimumAircraftBatteryPercent <= 0)
                uasBattery.setImageResource(R.drawable.battery_0);
            else if (app.djiApi.minimumAircraftBatteryPercent <= 12) {
                if (blinkOn)
                    uasBattery.setImageResource(R.drawable.battery_1);
                else
                    uasBattery.setImageResource(R.drawable.battery_0);
            } else if (app.djiApi.minimumAircraftBatteryPercent < 25)
                uasBattery.setImageResource(R.drawable.battery_1);
            else if (app.djiApi.minimumAircraftBatteryPercent <= 37) {
                if (blinkOn)
                    uasBattery.setImageResource(R.drawable.battery_2);
                else
                    uasBattery.setImageResource(R.drawable.battery_1);
            } else if (app.djiApi.minimumAircraftBatteryPercent < 50)
                uasBattery.setImageResource(R.drawable.battery_2);
            else if (app.djiApi.minimumAircraftBatteryPercent <= 62) {
                if (blinkOn)
                    uasBattery.setImageResource(R.drawable.battery_3);
                else
                    uasBattery.setImageResource(R.drawable.battery_2);
            } else if (app.djiApi.minimumAircraftBatteryPercent < 75)
                uasBattery.setImageResource(R.drawable.battery_3);
            else if (app.djiApi.minimumAircraftBatteryPercent <= 87) {
                if (blinkOn)
                    uasBattery.setImageResource(R.drawable.battery_4);
                else
                    uasBattery.setImageResource(R.drawable.battery_3);
            } else
                uasBattery.setImageResource(R.drawable.battery_4);

            uasBatteryPercentage.setText(StaticApp.getStr(R.string.format_percentage, app.djiApi.minimumAircraftBatteryPercent));
            // Brings the display list to the same length as the battery list; each new display is
            // given its position, the current list size, and surplus displays are taken from the
            // end and removed from the submenu.
            while (app.djiApi.aircraftBatteries.size() > batteryDisplays.size())
                batteryDisplays.add(new BatteryDisplay(this, batterySubMenu, batteryDisplays.size()));
            while (batteryDisplays.size() > app.djiApi.aircraftBatteries.size()) {
                BatteryDisplay removedBatteryDisplay = batteryDisplays.removeLast();
                removedBatteryDisplay.remove();
            }
            // Display i shows battery i; this indexing is valid because both lists have the same
            // length after the loops above.
            ListIterator<BatteryDisplay> batteryDisplayIterator = batteryDisplays.listIterator();
            int i = 0;
            while (batteryDisplayIterator.hasNext()) {
                BatteryDisplay batteryDisplay = batteryDisplayIterator.next();
                batteryDisplay.setBatteryPercentage(this, app.djiApi.aircraftBatteries.get(i).energyPercentRemaining, blinkOn);
                i++;
            }

            // The centering buttons turn grey when there is no position to center on; their click
            // handlers do nothing in that case.
            if (app.djiApi.hasRelevantUasLocation())
                centerMapOnUasButton.setTextColor(white);
            else
                centerMapOnUasButton.setTextColor(grey);

            if (app.djiApi.hasRelevantHomeLocation())
                centerMapOnHomeButton.setTextColor(white);
            else
                centerMapOnHomeButton.setTextColor(grey);

            // A feed counts as live if a frame arrived within the last 1000 ms; otherwise its
            // button is greyed.
            if (currentTime - app.djiApi.lastTimePrimaryVideoReceived > 1000)
                showPrimaryVideoFeedButton.setTextColor(grey);
            else
                showPrimaryVideoFeedButton.setTextColor(white);

            if (currentTime - app.djiApi.lastTimeSecondaryVideoReceived > 1000)
                showSecondaryVideoFeedButton.setTextColor(grey);
            else
                showSecondaryVideoFeedButton.setTextColor(white);

            // Horizontal speed is the length of the X/Y velocity vector, so 3 and 4 give 5. The
            // vertical speed is shown as the negated velocityZ, so a velocityZ of -2 shows as 2.
            horizontalSpeed.setText(app.unitFormatter.formatSpeed(Math.sqrt(app.djiApi.velocityX*app.djiApi.velocityX + app.djiApi.velocityY*app.djiApi.velocityY)));
            verticalSpeed.setText(app.unitFormatter.formatSpeed(-app.djiApi.velocityZ));
            altitude.setText(app.unitFormatter.formatDistance(app.djiApi.altitude));
            // The calculator is re-centred on the aircraft before measuring the distance to home.
            // Without a home location, or without an aircraft location, the distance reads as
            // unknown.
            if (app.djiApi.hasRelevantUasLocation()) {
                distanceCalculator.updateCenter(app.djiApi.latitude, app.djiApi.longitude);
                if (app.djiApi.hasRelevantHomeLocation())
                    distance.setText(app.unitFormatter.formatDistance(distanceCalculator.distance(app.djiApi.latitude, app.djiApi.longitude, app.djiApi.homeLatitude, app.djiApi.homeLongitude)));
                else
                    distance.setText(app.unitFormatter.formatUnknownDistance());
            } else
                distance.setText(app.unitFormatter.formatUnknownDistance());

            // The waypoint start status stays on screen for 5000 ms after it was set. The
            // visibility checks make the padding change and the show or hide happen once, not on
            // every frame.
            if (currentTime - app.djiApi.getStartWaypointsStatusTimeMillis() < 5000) {
                waypointStatusDisplay.setText(app.djiApi.getStartWaypointsStatus());
                if (waypointStatusMenu.getVisibility() == View.GONE) {
                    waypointStatusDisplayPaddingRequired = droneStatusBarHeight;
                    updateMapPadding();
                    waypointStatusMenu.setVisibility(View.VISIBLE);
                }
            } else if (waypointStatusMenu.getVisibility() == View.VISIBLE) {
                waypointStatusMenu.setVisibility(View.GONE);
                waypointStatusDisplayPaddingRequired = 0;
                updateMapPadding();
            }
        } else {
            // With no app.djiApi at all, the status and flight readings show as disconnected or
            // unknown; the signal and battery icons keep whatever they last showed.
            uasStatus.setText(StaticApp.getStr(R.string.status_disconnected));
            horizontalSpeed.setText(app.unitFormatter.formatUnknownSpeed());
            verticalSpeed.setText(app.unitFormatter.formatUnknownSpeed());
            distance.setText(app.unitFormatter.formatUnknownDistance());
            altitude.setText(app.unitFormatter.formatUnknownDistance());
        }

        // The Ignis part of render runs whether or not app.djiApi exists. A hard error stop takes
        // precedence over an abnormal stop, in red, then yellow, then white.
        if (app.ignis.isHardErrorStop())
            ignisStatus.setTextColor(Color.RED);
        else if (app.ignis.isAbnormalStop())
            ignisStatus.setTextColor(Color.YELLOW);
        else
            ignisStatus.setTextColor(Color.WHITE);

        if (app.ignis.canStartDropping())
            ignisStartButton.setTextColor(white);
        else
            ignisStartButton.setTextColor(grey);
        // Red is checked before yellow for both the device condition and the temperature, so red
        // wins when both are reported.
        if (app.ignis.isConditionRed()) {
            ignisIcon.setImageResource(R.drawable.ignition_sphere_icon_red);
            ignisDropCount.setTextColor(Color.RED);
        } else if (app.ignis.isConditionYellow()) {
            ignisIcon.setImageResource(R.drawable.ignition_sphere_icon_yellow);
            ignisDropCount.setTextColor(Color.YELLOW);
        } else {
            ignisIcon.setImageResource(R.drawable.ignition_sphere_icon);
            ignisDropCount.setTextColor(Color.WHITE);
        }
        if (app.ignis.isRedTemperature()) {
            ignisTemperature.setTextColor(Color.RED);
        } else if (app.ignis.isYellowTemperature()) {
            ignisTemperature.setTextColor(Color.YELLOW);
        } else {
            ignisTemperature.setTextColor(Color.WHITE);
        }
        // While dropping, the icon turns one full circle per second: 250 ms after dropping started
        // the angle is 250 × 360 / 1000 = 90 degrees. The long product is converted to float for
        // setRotation.
        if (app.ignis.isDropping())
            ignisIcon.setRotation((currentTime - app.ignis.timeDroppingStarted)*360L/1000L);
        else
            ignisIcon.setRotation(0);

        if (app.ignis.knowsTemperature())
            ignisTemperature.setText(app.unitFormatter.formatTemperature(app.ignis.getTemperatureCelsius()));
        else
            ignisTemperature.setText(app.unitFormatter.formatUnknownTemperature());
        ignisDropCount.setText(String.format("%d", app.ignis.getDropCount()));
        final double ignisBatteryVolts = app.ignis.getBatteryVoltage();
        ignisBatteryVoltage.setText(StaticApp.getStr(R.string.format_volts, ignisBatteryVolts));

        // The 11.3–12.6 V range is cut into eight steps of 1.3 / 8 = 0.1625 V, following the same
        // steady and blinking pattern as the aircraft battery. For example, 11.9 V is above 11.3 +
        // 3 × 0.1625 = 11.7875 and at most 11.95, so it shows a steady 2 bars.
        final double MIN_BATTERY_VOLTS = 11.3;
        final double MAX_BATTERY_VOLTS = 12.6;
        final double BATTERY_VOLTS_INCREMENT = (MAX_BATTERY_VOLTS - MIN_BATTERY_VOLTS)/8;
        if (ignisBatteryVolts <= MIN_BATTERY_VOLTS ) {
            ignisBattery.setImageResource(R.drawable.battery_0);
        } else if (ignisBatteryVolts <= MIN_BATTERY_VOLTS + BATTERY_VOLTS_INCREMENT) {
            if (blinkOn)
                ignisBattery.setImageResource(R.drawable.battery_1);
            else
                ignisBattery.setImageResource(R.drawable.battery_0);
        } else if (ignisBatteryVolts <= MIN_BATTERY_VOLTS + 2*BATTERY_VOLTS_INCREMENT) {
            ignisBattery.setImageResource(R.drawable.battery_1);
        } else if (ignisBatteryVolts <= MIN_BATTERY_VOLTS + 3*BATTERY_VOLTS_INCREMENT) {
            if (blinkOn)
                ignisBattery.setImageResource(R.drawable.battery_2);
            else
                ignisBattery.setImageResource(R.drawable.battery_1);
        } else if (ignisBatteryVolts <= MIN_BATTERY_VOLTS + 4*BATTERY_VOLTS_INCREMENT) {
            ignisBattery.setImageResource(R.drawable.battery_2);
        } else if (ignisBatteryVolts <= MIN_BATTERY_VOLTS + 5*BATTERY_VOLTS_INCREMENT) {
            if (blinkOn)
                ignisBattery.setImageResource(R.drawable.battery_3);
            else
                ignisBattery.setImageResource(R.drawable.battery_2);
        } else if (ignisBatteryVolts <= MIN_BATTERY_VOLTS + 6*BATTERY_VOLTS_INCREMENT) {
            ignisBattery.setImageResource(R.drawable.battery_3);
        } else if (ignisBatteryVolts <= MIN_BATTERY_VOLTS + 7*BATTERY_VOLTS_INCREMENT) {
            if (blinkOn)
                ignisBattery.setImageResource(R.drawable.battery_4);
            else
                ignisBattery.setImageResource(R.drawable.battery_3);
        } else {
            ignisBattery.setImageResource(R.drawable.battery_4);
        }
        ignisStatus.setText(app.ignis.getStatus());
        // Checked on every frame so the emergency release prompt closes on its own once its 500 ms
        // delay has passed.
        checkIgnisEmergencyReleaseConfirmationMenu();
        // Only a rise in the count opens the menu; a count that stays the same or falls does not,
        // and the new value is stored either way.
        if (app.ignis.getNumNotifications() > numIgnisNotifications) {
            showSubMenus(ignisSubMenu, null);
        }
        numIgnisNotifications = app.ignis.getNumNotifications();

        // The undo and redo labels and colors come from the managers, so buttons for actions that
        // are not available turn grey.
        undoWaypointsButton.setText(app.waypointsManager.formatUndoText());
        redoWaypointsButton.setText(app.waypointsManager.formatRedoText());

        if (app.waypointsManager.undoAvailable())
            undoWaypointsButton.setTextColor(white);
        else
            undoWaypointsButton.setTextColor(grey);

        if (app.waypointsManager.redoAvailable())
            redoWaypointsButton.setTextColor(white);
        else
            redoWaypointsButton.setTextColor(grey);

        // The user-location check does not depend on app.djiApi, so this button updates even
        // without an aircraft link.
        if (UserLocator.hasRelevantUserLocation())
            centerMapOnUserButton.setTextColor(white);
        else
            centerMapOnUserButton.setTextColor(grey);

        undoGeofenceButton.setText(app.geofence.formatUndoText());
        redoGeofenceButton.setText(app.geofence.formatRedoText());

        if (app.geofence.undoAvailable())
            undoGeofenceButton.setTextColor(white);
        else
            undoGeofenceButton.setTextColor(grey);

        if (app.geofence.redoAvailable())
            redoGeofenceButton.setTextColor(white);
        else
            redoGeofenceButton.setTextColor(grey);
        // Called last, after all of this activity's views are updated.
        super.render();
    }

    /**
     * Opens at most one submenu and one sub-submenu and hides every other one. Passing null for
     * either argument closes that level. The method also switches the map tap modes and the
     * geofence markers, then recomputes the map padding from the rows left showing.
     */
    void showSubMenus(LinearLayout subMenu, LinearLayout subSubMenu) {
        // Waypoint tapping is on only while the waypoint submenu is the chosen one, so closing or
        // switching menus also stops taps from adding waypoints.
        if (subMenu != waypointSubMenu) {
            waypointSubMenu.setVisibility(View.GONE);
            waypointsEnabled = false;
        } else {
            waypointsEnabled = true;
        }

        if (subMenu != controllerSubMenu)
            controllerSubMenu.setVisibility(View.GONE);

        if (subMenu != gpsSubMenu)
            gpsSubMenu.setVisibility(View.GONE);

        if (subMenu != cameraSubMenu)
            cameraSubMenu.setVisibility(View.GONE);

        if (subMenu != batterySubMenu)
            batterySubMenu.setVisibility(View.GONE);

        if (subMenu != ignisSubMenu)
            ignisSubMenu.setVisibility(View.GONE);

        // Only the chosen submenu is made visible here; the loop above hides the others, so a
        // submenu that was already open stays open when chosen again.
        if (subMenu != null) {
            subMenu.setVisibility(View.VISIBLE);
            submenuPaddingRequired = droneStatusBarHeight;
        } else
            submenuPaddingRequired = 0;

        // Reset first, so a sub-submenu that is not chosen leaves no padding behind. The waypoint
        // row uses the height its layout gives it (on its first open it has not been laid out yet,
        // so it has no measured height), and the Ignis rows use the fixed status bar height.
        subsubmenuPaddingRequired = 0;
        if (subSubMenu == waypointSubSubMenu) {
            waypointSubSubMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = waypointSubSubMenu.getLayoutParams().height;
        } else waypointSubSubMenu.setVisibility(View.GONE);

        if (subSubMenu == ignisEmergencyReleaseConfirmationMenu) {
            ignisEmergencyReleaseConfirmationMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else ignisEmergencyReleaseConfirmationMenu.setVisibility(View.GONE);

        // Geofence corners can be added only while this row is open; the geofence markers are
        // shown with it and hidden whenever any other choice is made.
        if (subSubMenu == ignisGeofencingMenu) {
            ignisGeofencingMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
            geofencingEnabled = true;
            app.geofence.showMarkers();
        } else {
            ignisGeofencingMenu.setVisibility(View.GONE);
            geofencingEnabled = false;
            app.geofence.hideMarkers();
        }

        // Runs after every padding field has been set, so the map is padded once with the final
        // layout.
        updateMapPadding();
    }

    void hideAllMenus() {
        showSubMenus(null, null);
    }

    /**
     * Tapping the button of an open submenu closes all menus, and tapping any other submenu's
     * button switches to that submenu.
     */
    void toggleSubMenu(LinearLayout subMenu) {
        if (subMenu.getVisibility() == View.VISIBLE)
            showSubMenus(null, null);
        else
            showSubMenus(subMenu, null);
    }

    /**
     * Tapping the drone status bar closes every menu.
     */
    public void onClickDroneStatusButton(View view) {
        showSubMenus(null, null);
    }

    public void onClickGpsButton(View view) {
        toggleSubMenu(gpsSubMenu);
    }

    public void onClickControllerButton(View view) {
        toggleSubMenu(controllerSubMenu);
    }

    public void onClickCameraButton(View view) {
        toggleSubMenu(cameraSubMenu);
    }

    public void onClickUasBatteryButton(View view) {
        toggleSubMenu(batterySubMenu);
    }

    public void onClickIgnisButton(View view) {
        toggleSubMenu(ignisSubMenu);
    }

    public void onClickWaypoints(View view) {
        toggleSubMenu(waypointSubMenu);
    }

    /**
     * The color changes only when the flag flips, so the repeated calls from render on every frame
     * do not reset the text color each time.
     */
    private void setAutoTakeoffEnabled(boolean enable) {
        if (!autoTakeoffEnabled && enable)
            autoTakeoffButton.setTextColor(white);
        else if (autoTakeoffEnabled && !enable)
            autoTakeoffButton.setTextColor(grey);
        autoTakeoffEnabled = enable;
    }

    public void onClickAutoTakeoff(View view) {
        // Takeoff is sent only when render last marked it as allowed; otherwise the tap is
        // ignored.
        if (app.djiApi != null && autoTakeoffEnabled)
            app.djiApi.startAutoTakeoff();
    }

    private void setAutoLandingEnabled(boolean enabled) {
        if (!autoLandEnabled && enabled)
            autoLandingButton.setTextColor(white);
        else if (autoLandEnabled && !enabled)
            autoLandingButton.setTextColor(grey);
        autoLandEnabled = enabled;
    }

    public void onClickAutoLand(View view) {
        if (app.djiApi != null && autoLandEnabled)
            app.djiApi.startAutoLand();
    }

    /**
     * Sends both stop commands together, whichever of takeoff or landing is in progress.
     */
    public void onClickStop(View view) {
        if (app.djiApi != null) {
            app.djiApi.stopAutoLand();
            app.djiApi.stopAutoTakeoff();
        }
    }

    /**
     * The scale is applied around the pivot set in onSurfaceTextureAvailable, at the frame's
     * bottom-right corner.
     */
    public void maximizeCamera() {
        cameraScaleFrame.setScaleY(1.0f);
        cameraScaleFrame.setScaleX(1.0f);
        cameraMaximized = true;
    }

    /**
     * Scales the frame to scalar (0.3 by default) toward its bottom-right pivot and raises it
     * above the map so the small view stays visible.
     */
    public void minimizeCamera() {
        cameraScaleFrame.setScaleY(scalar);
        cameraScaleFrame.setScaleX(scalar);
        cameraScaleFrame.bringToFront();
        cameraMaximized = false;
    }

    /**
     * Tapping the video closes any open menus and swaps between the full and reduced sizes.
     */
    public void onClickCameraView(View view) {
        hideAllMenus();
        if (cameraMaximized)
            minimizeCamera();
        else
            maximizeCamera();
    }

    /**
     * Stores the surface and its size, which the changeVideoFeed methods need, then picks a feed.
     * Primary video is chosen if a frame arrived in the last 5000 ms, otherwise secondary under
     * the same rule, otherwise none; the view then starts at reduced size.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        cameraViewSurfaceTexture = surface;
        cameraViewWidth = width;
        cameraViewHeight = height;
        // The pivots are set to each frame's bottom-right corner so that scaling shrinks the frame
        // toward that corner.
        cameraScaleFrame.setPivotX(cameraScaleFrame.getWidth());
        cameraScaleFrame.setPivotY(cameraScaleFrame.getHeight());
        mapScaleFrame.setPivotX(mapScaleFrame.getWidth());
        mapScaleFrame.setPivotY(mapScaleFrame.getHeight());
        if (app.djiApi != null) {
            if (System.currentTimeMillis() - app.djiApi.lastTimePrimaryVideoReceived < 5000)
                changeVideoFeedPrimary();
            else if (System.currentTimeMillis() - app.djiApi.lastTimeSecondaryVideoReceived < 5000)
                changeVideoFeedSecondary();
            else
                changeVideoFeedNone();
        } else
            changeVideoFeedNone();
        minimizeCamera();
    }

    /**
     * The stored width and height are not updated here, so a video display set up later uses the
     * size reported when the surface was first available.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // ignored
    }

    /**
     * Both displays are detached from the surface before it goes away. Returning true lets
     * TextureView release the SurfaceTexture, and a new one arrives in onSurfaceTextureAvailable.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (app.djiApi != null) {
            app.djiApi.removePrimaryVideoDisplay();
            app.djiApi.removeSecondaryVideoDisplay();
        }
        return true;
    }

    /**
     * Moves the camera to the aircraft at zoom 18, north up and flat; nothing happens when
     * app.djiApi is missing or has no relevant location.
     */
    void centerMapOnUas() {
        if (app.djiApi != null && app.djiApi.hasRelevantUasLocation()){
            Map.CameraPosition cp = map.getCameraPosition();
            cp.latitude = app.djiApi.latitude;
            cp.longitude = app.djiApi.longitude;
            cp.zoom = 18;
            cp.bearing = 0;
            cp.tilt = 0;
            map.moveCamera(cp);
        }
    }

    public void onClickCenterMapOnUas(View view) {
        centerMapOnUas();
    }

    /**
     * Same camera move as centerMapOnUas, aimed at the home point.
     */
    void centerMapOnHome() {
        if (app.djiApi != null && app.djiApi.hasRelevantHomeLocation()) {
            Map.CameraPosition cp = map.getCameraPosition();
            cp.latitude = app.djiApi.homeLatitude;
            cp.longitude = app.djiApi.homeLongitude;
            cp.zoom = 18;
            cp.bearing = 0;
            cp.tilt = 0;
            map.moveCamera(cp);
        }
    }

    public void onClickCenterMapOnHome(View view) {
        centerMapOnHome();
    }

    /**
     * Reads the position from UserLocator, so this works without an aircraft link.
     */
    void centerMapOnUser() {
        if (UserLocator.hasRelevantUserLocation()) {
            Map.CameraPosition cp = map.getCameraPosition();
            cp.latitude = UserLocator.userLocation.getLatitude();
            cp.longitude = UserLocator.userLocation.getLongitude();
            cp.zoom = 18;
            cp.bearing = 0;
            cp.tilt = 0;
            map.moveCamera(cp);
        }
    }

    public void onClickCenterMapOnUser(View view) {
        centerMapOnUser();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // ignored
    }

    /**
     * Detaches both displays and hides the video frame; the call does nothing before a surface has
     * been reported.
     */
    void changeVideoFeedNone() {
        if (cameraViewWidth != -1 && cameraViewHeight != -1) {
            if (app.djiApi != null) {
                app.djiApi.removePrimaryVideoDisplay();
                app.djiApi.removeSecondaryVideoDisplay();
            }
            cameraScaleFrame.setVisibility(View.GONE);
        }
    }

    public void onClickNone(View view) {
        changeVideoFeedNone();
        hideAllMenus();
    }

    /**
     * Both displays are detached before the primary one is attached, so at most one feed draws
     * into the shared surface.
     */
    void changeVideoFeedPrimary() {
        if (cameraViewWidth != -1 && cameraViewHeight != -1) {
            cameraScaleFrame.setVisibility(View.VISIBLE);
            if (app.djiApi != null) {
                app.djiApi.removePrimaryVideoDisplay();
                app.djiApi.removeSecondaryVideoDisplay();
                app.djiApi.initializePrimaryVideoDisplay(this, cameraViewSurfaceTexture, cameraViewWidth, cameraViewHeight);
            }
        }
    }

    public void onClickPrimary(View view) {
        changeVideoFeedPrimary();
        hideAllMenus();
    }

    /**
     * Same sequence as changeVideoFeedPrimary, attaching the secondary feed.
     */
    void changeVideoFeedSecondary() {
        if (cameraViewWidth != -1 && cameraViewHeight != -1) {
            if (app.djiApi != null) {
                app.djiApi.removePrimaryVideoDisplay();
                app.djiApi.removeSecondaryVideoDisplay();
                app.djiApi.initializeSecondaryVideoDisplay(this, cameraViewSurfaceTexture, cameraViewWidth, cameraViewHeight);
            }
            cameraScaleFrame.setVisibility(View.VISIBLE);
        }
    }

    public void onClickSecondary(View view) {
        changeVideoFeedSecondary();
        hideAllMenus();
    }

    /**
     * Requires the aircraft marker to exist. It locks map scrolling and rotation, turns the camera
     * to the aircraft's position and yaw, shows the overlay image and the spinning indicator, and
     * takes the marker off the map so it does not sit under the overlay.
     */
    private void startChaseMode() {
        if (uas != null) {
            chaseMode = true;
            map.setScrollGestureEnabled(false);
            map.setRotateGestureEnabled(false);
            Map.CameraPosition currentCameraPosition = map.getCameraPosition();
            currentCameraPosition.tilt = 0;
            currentCameraPosition.bearing = app.djiApi.yaw;
            currentCameraPosition.longitude = app.djiApi.longitude;
            currentCameraPosition.latitude = app.djiApi.latitude;
            map.moveCamera(currentCameraPosition);
            Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollApproximate(app.djiApi.pitch*Math.PI/180, -app.djiApi.roll*Math.PI/180);
            chaseCameraUas.setImageBitmap(pitchedAndRolledAircraft);
            chaseCameraUas.setVisibility(View.VISIBLE);
            chaseModeIndicator.setVisibility(View.VISIBLE);
            chaseModeIndicator.startAnimation(rotationAnimation);
            // The marker object is kept in uas, so stopChaseMode can update it and draw it again.
            uas.remove();
        }
    }

    /**
     * Tapping the overlay aircraft image leaves chase mode.
     */
    public void onClickChaseModeUAS(View view) {
        stopChaseMode();
    }

    /**
     * Moves the camera to the aircraft and redraws the marker with its current position, yaw and
     * tilted icon, then hides the overlay and restores scrolling and rotation. Without a marker,
     * only the overlay, indicator and gesture reset happen.
     */
    private void stopChaseMode() {
        if (uas != null) {
            Map.CameraPosition currentCameraPosition = map.getCameraPosition();
            currentCameraPosition.tilt = 0;
            currentCameraPosition.bearing = app.djiApi.yaw;
            currentCameraPosition.longitude = app.djiApi.longitude;
            currentCameraPosition.latitude = app.djiApi.latitude;
            map.moveCamera(currentCameraPosition);
            Bitmap pitchedAndRolledAircraft = app.aircraftImageManipulator.pitchAndRollApproximate(app.djiApi.pitch*Math.PI/180, -app.djiApi.roll*Math.PI/180);
            uas.setIcon(pitchedAndRolledAircraft);
            uas.moveTo(app.djiApi.latitude, app.djiApi.longitude);
            uas.setBearing(app.djiApi.yaw);
            map.drawMarker(uas);
        }
        // These steps run even without a marker, so the chase overlay is always cleared and
        // gestures are always restored.
        chaseCameraUas.setVisibility(View.GONE);
        chaseModeIndicator.setVisibility(View.GONE);
        chaseModeIndicator.clearAnimation();
        map.setScrollGestureEnabled(true);
        map.setRotateGestureEnabled(true);
        chaseMode = false;
    }

    /**
     * The map drawings and button labels come from the waypoints manager, so render shows the
     * result of undo, redo and clear on the next frame.
     */
    public void onClickUndoWaypoints(View view) {
        app.waypointsManager.undo();
    }

    public void onClickRedoWaypoints(View view) {
        app.waypointsManager.redo();
    }

    public void onClickClearWaypoints(View view) {
        app.waypointsManager.clear();
    }

    /**
     * Set only by the seekbar listeners and read by onClickStartWaypoints when building the
     * mission.
     */
    private double waypointCruiseSpeed;
    private double waypointAltitude;
    /**
     * Maps progress linearly onto 0–15 across 300 steps, so 300 gives 15.0 and 100 gives 5.0; it
     * is formatted with formatSpeed.
     */
    private double waypointCruiseSpeedFromProgress(int progress) {
        final double minCruiseSpeed = 0.0;
        final double maxProgress = 300.0;
        final double maxCruiseSpeed = 15.0;
        return minCruiseSpeed + (maxCruiseSpeed - minCruiseSpeed)*progress/maxProgress;
    }
    /**
     * Maps progress linearly onto 0–115 across 300 steps; for example, 150 gives 57.5.
     */
    private double waypointAltitudeFromProgress(int progress) {
        final double minCruiseAltitude = 0.0;
        final double maxProgress = 300.0;
        final double maxCruiseAltitude = 115.0; // 115m is the highest selectable waypoint altitude
        return minCruiseAltitude + (maxCruiseAltitude - minCruiseAltitude)*progress/maxProgress;
    }
    /**
     * Inverse of waypointAltitudeFromProgress, clamped to 0–300 and truncated: 40 gives (int)(300
     * × 40 / 115) = 104, which maps back to about 39.87. Anything above 115 gives 300, and
     * anything below 0 gives 0.
     */
    private int progressFromAltitude(double altitude) {
        final double minCruiseAltitude = 0.0;
        final double maxProgress = 300.0;
        final double maxCruiseAltitude = 115.0; // 115m is the highest selectable waypoint altitude
        if (altitude < minCruiseAltitude)
            return 0;
        else if (altitude > maxCruiseAltitude)
            return (int) maxProgress;
        else
            return (int)(maxProgress*(altitude - minCruiseAltitude)/(maxCruiseAltitude - minCruiseAltitude));
    }

    /**
     * When opening the speed and altitude row, the altitude bar is first set from the aircraft's
     * current altitude, and its listener updates waypointAltitude to match. A second tap closes
     * the row but keeps the waypoint submenu open.
     */
    public void onClickToggleSpdAltWaypoints(View view) {
        if (waypointSubSubMenu.getVisibility() == View.GONE) {
            if (app.djiApi != null) {
                altitudeSeekBar.setProgress(progressFromAltitude(app.djiApi.altitude));
            }
            showSubMenus(waypointSubMenu, waypointSubSubMenu);
        } else {
            showSubMenus(waypointSubMenu, null);
        }
    }

    /**
     * Runs only when the aircraft position is known. Every waypoint gets the same altitude from
     * the altitude bar, and the speed is cast to float for the mission call. With an empty list
     * nothing is sent, but the speed and altitude row still closes.
     */
    public void onClickStartWaypoints(View view) {
        if (app.djiApi != null && app.djiApi.hasRelevantUasLocation()) {
            ArrayList<LatLng> waypoints = app.waypointsManager.getWaypointsToStartExecution();
            if (!waypoints.isEmpty()) {
                ArrayList<Waypoint> djiWaypoints = new ArrayList<>();
                for (int i = 0; i < waypoints.size(); i++)
                    djiWaypoints.add(new Waypoint(waypoints.get(i).latitude, waypoints.get(i).longitude, waypointAltitude));
                app.djiApi.startWaypoints(djiWaypoints, (float) waypointCruiseSpeed);
            }
            showSubMenus(waypointSubMenu, null);
        }
    }

    /**
     * Needs only an existing app.djiApi; the waypoint list in the manager is left as it is.
     */
    public void onClickStopWaypoints(View view) {
        if (app.djiApi != null) {
            app.djiApi.stopWaypoints();
        }
    }

    /**
     * Toggles the confirmation row under the Ignis submenu; showSubMenus has already updated the
     * padding by the time the call below runs.
     */
    public void onClickEmergencyRelease(View view) {
        if (ignisEmergencyReleaseConfirmationMenu.getVisibility() == View.GONE)
            showSubMenus(ignisSubMenu, ignisEmergencyReleaseConfirmationMenu);
        else
            showSubMenus(ignisSubMenu, null);
        updateMapPadding();
    }

    /**
     * A stored answer time of 0 means no answer is pending. Once more than 500 ms have passed
     * since an answer, the time is reset and the confirmation row closes, leaving the Ignis
     * submenu open.
     */
    private void checkIgnisEmergencyReleaseConfirmationMenu() {
        if (timeUserAnsweredIgnisEmergencyReleaseConfirmation != 0 && System.currentTimeMillis() - timeUserAnsweredIgnisEmergencyReleaseConfirmation > 500) {
            timeUserAnsweredIgnisEmergencyReleaseConfirmation = 0;
            showSubMenus(ignisSubMenu, null);
        }
    }

    /**
     * Confirm and cancel both only stamp the answer time; render then closes the confirmation row
     * 500 ms later through checkIgnisEmergencyReleaseConfirmationMenu.
     */
    public void onClickEmergencyReleaseConfirm(View view) {
        if (app.ignis != null)
            app.ignis.emergencyRelease();
        timeUserAnsweredIgnisEmergencyReleaseConfirmation = System.currentTimeMillis();
    }

    /**
     * Cancel sends no command and only starts the same delayed close as confirm.
     */
    public void onClickEmergencyReleaseCancel(View view) {
        timeUserAnsweredIgnisEmergencyReleaseConfirmation = System.currentTimeMillis();
    }

    /**
     * render greys this button when app.ignis says dropping cannot start, but the tap is still
     * forwarded to dropGroup.
     */
    public void onClickStartDropping(View view) {
        if (app.ignis != null)
            app.ignis.dropGroup();
    }

    public void onClickStopDropping(View view) {
        if (app.ignis != null)
            app.ignis.stopDropping();
    }

    public void onClickArmIgnis(View view) {
        if (app.ignis != null)
            app.ignis.arm();
    }

    public void onClickDisarmIgnis(View view) {
        if (app.ignis != null)
            app.ignis.disarm();
    }

    /**
     * Opening this row turns on geofence tapping and shows the geofence markers; closing it turns
     * both off, through showSubMenus.
     */
    public void onClickGeofencing(View view) {
        if (ignisGeofencingMenu.getVisibility() == View.GONE)
            showSubMenus(ignisSubMenu, ignisGeofencingMenu);
        else
            showSubMenus(ignisSubMenu, null);
    }

    /**
     * Undo, redo and clear act on the shared geofence; render refreshes the labels and colors of
     * these buttons on the next frame.
     */
    public void onClickUndoGeofencing(View view) {
        app.geofence.undo();
    }

    public void onClickRedoGeofencing(View view) {
        app.geofence.redo();
    }

    public void onClickClearGeofencing(View view) {
        app.geofence.clear();
    }
}

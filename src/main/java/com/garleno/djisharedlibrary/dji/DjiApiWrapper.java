/*
 * Controls a drone through the SDK by wrapping each action in an Operation subclass:
 * implementation starts the work, and SDK completion listeners store their result and then run
 * callbackImplementation or callback2Implementation to settle it. manage() is meant to be called
 * over and over. It registers the app first, then connects. After that, each pass refreshes the
 * video feeds, the HDMI bandwidth share, the flight-controller snapshot, the lowest battery
 * percent and waypoint progress, and it returns one status string. SDK listeners write into the
 * public fields (battery slots, link quality, onboard-device messages, vehicle state), which
 * callers read directly. The constructor links the operations so that connect depends on register
 * and the flight operations depend on connect. The video display methods must store their surface
 * parameters before running the codec operations that read them.
 */
package com.garleno.djisharedlibrary.dji;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import dji.common.airlink.SignalQualityCallback;
import dji.common.battery.BatteryState;
import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionDownloadEvent;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionFinishedAction;
import dji.common.mission.waypoint.WaypointMissionFlightPathMode;
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode;
import dji.common.mission.waypoint.WaypointMissionHeadingMode;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.airlink.LightbridgeLink;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.codec.DJICodecManager;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.timeline.TimelineElement;
import dji.sdk.mission.timeline.TimelineEvent;
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DjiApiWrapper {
    /**
     * The activity and surface last passed to either display initializer. Both codec operations
     * read these same fields, so the most recent call decides what the next codec is built with.
     */
    private Activity ivd_activity;
    private SurfaceTexture ivd_surfaceTexture;
    /**
     * Width and height for the next DJICodecManager. They are copied together with the surface in
     * initializePrimaryVideoDisplay or initializeSecondaryVideoDisplay.
     */
    private int ivd_width, ivd_height;

    /**
     * Holds one battery's last reported readings. Instances live in aircraftBatteryInfoSlots and
     * the per-index battery callback updates them in place, so the same object held in
     * aircraftBatteries shows new values without being re-added.
     */
    public class AircraftBatteryInfo {
        /**
         * Wall-clock milliseconds of the last battery update. It stays 0 until the battery
         * callback has fired at least once for this slot.
         */
        public long timestamp = 0;
        public int energyPercentRemaining = 0;
        public float batteryTemperature = 0;
        public int currentDraw = 0;
        public int voltage = 0;
        public int fullChargeEnergy = 0;
        public int lifetimeRemainingPercent = 0;
        public int numberOfDischarges = 0;
    }

    /**
     * Public view of the batteries currently reported. connectOp resizes it to the SDK battery
     * count and fills it with the same objects held in aircraftBatteryInfoSlots.
     */
    public ArrayList<AircraftBatteryInfo> aircraftBatteries = new ArrayList<>();
    /**
     * Lowest energyPercentRemaining across aircraftBatteries, recomputed on every connected
     * manage() pass. It keeps its previous value while the list is empty.
     */
    public int minimumAircraftBatteryPercent = 0;
    /**
     * Written by uplinkSignalInformationCallback together with the timestamp below, so readers can
     * judge how old the value is. The downlink pair works the same way.
     */
    public int uplinkAntennaPercent = 0;
    public long uplinkAntennaPercentUpdateTimestamp = 0;
    public int downlinkAntennaPercent = 0;
    public long downlinkAntennaPercentUpdateTimestamp = 0;
    /**
     * Set by getUasState after it copies a state snapshot. hasRelevantUasLocation and
     * hasRelevantHomeLocation require it, so the zero defaults below are not mistaken for a real
     * position.
     */
    public boolean receivedVehicleState = false;
    public boolean imuPreheating = false;
    public boolean motorsOn = false;
    public boolean flying = false;
    public boolean goingHome = false;
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    public double homeLatitude = 0;
    public double homeLongitude = 0;
    public double pitch = 0;
    public double roll = 0;
    public double yaw = 0;
    public double velocityX = 0;
    public double velocityY = 0;
    public double velocityZ = 0;
    public int numGpsSatellites = 0;
    /**
     * Ranges from 0 to 5. getUasState maps both NONE and LEVEL_0 to 0.
     */
    public int gpsSignalStrength = 0;
    /**
     * Set by StartAutoTakeoffOperation while its takeoff request is pending. Cleared when that
     * request's callback step runs, or when a takeoff cancel succeeds.
     */
    public boolean takingOff = false;
    public boolean landing = false;
    /**
     * Counts every non-null message received, including messages that were later evicted from
     * messageQueue.
     */
    public int numMessagesReceivedFromOES = 0;
    /**
     * Payload for sendDataToOesOp. sendDataToOES stores it immediately before executing the
     * operation, which reads it from this field.
     */
    private byte[] dataToSendToOES;
    /**
     * Holds at most the 10 newest payloads from the onboard device, oldest at the head.
     */
    public LinkedList<byte[]> messageQueue = new LinkedList<>();
    /**
     * Updated on every video packet, even when no codec manager exists, so feed liveness can be
     * checked without a display.
     */
    public long lastTimePrimaryVideoReceived = 0;
    public long lastTimeSecondaryVideoReceived = 0;
    /**
     * Re-read from the SDK manager on every connectOp callback step.
     */
    private BaseProduct djiProduct = null;
    private RemoteController remoteController = null;
    /**
     * Package-private so that the takeoff and landing helper operations can reach it through their
     * wrapper reference. connectOp assigns it.
     */
    FlightController flightController = null;
    /**
     * Taken from the SDK manager in connectOp. The waypoint start and stop operations use its
     * waypoint mission operator.
     */
    MissionControl missionControl = null;
    /**
     * Null while no display is attached. The video data callbacks skip decoding in that case and
     * only record the arrival time.
     */
    private DJICodecManager primaryVideoFeedCodecManager = null;
    private DJICodecManager secondaryVideoFeedCodecManager = null;
    private AirLink airLink = null;

    /**
     * Feeds SDK manager events into the register and connect operations. A registration result is
     * stored and then handed to registerOp's callback step. Any product change re-runs connectOp's
     * callback step, which re-reads the product and rewires its listeners.
     */
    private DJISDKManager.SDKManagerCallback djiSdkManagerCallback = new DJISDKManager.SDKManagerCallback() {
        @Override
        public void onRegister(DJIError djiError) {
            // Stored before executeCallback so that callbackImplementation reads this result and
            // not an earlier one.
            registerOpCallbackArgError = djiError;
            registerOp.executeCallback();
        }

        @Override
        public void onProductChange(BaseProduct oldProduct, BaseProduct newProduct) {
            connectOp.executeCallback();
        }
    };

    /**
     * Result delivered by onRegister. It stays null until the SDK answers.
     */
    private DJIError registerOpCallbackArgError = null;
    /**
     * Registers the app with the SDK. Executing it again after success returns SUCCESS without
     * calling registerApp again.
     */
    Operation registerOp = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_operation_register)) {
        @Override
        Operation.ReturnValue implementation() {
            Operation.ReturnValue rval;
            if(successful()) {
                rval = Operation.ReturnValue.SUCCESS;
            } else {
                // registerApp answers asynchronously through djiSdkManagerCallback.onRegister, so
                // this step reports IN_PROGRESS.
                DJISDKManager.getInstance().registerApp(StaticApp.getInstance(), djiSdkManagerCallback);
                rval = Operation.ReturnValue.IN_PROGRESS;
            }
            return rval;
        }

        @Override
        Operation.ReturnValue callbackImplementation() {
            Operation.ReturnValue rval;
            // Success is recognised only by identity with the SDK's success constant. Any other
            // non-null result supplies its description as the failure text, and a null result
            // fails without a description.
            if(registerOpCallbackArgError == DJISDKError.REGISTRATION_SUCCESS) {
                rval = Operation.ReturnValue.SUCCESS;
            } else if(registerOpCallbackArgError != null){
                setFailureDescription(registerOpCallbackArgError.getDescription());
                rval = Operation.ReturnValue.FAILURE;
            } else {
                rval = Operation.ReturnValue.FAILURE;
            }

            return rval;
        }
    };

    /**
     * Installed on the product by connectOp. It attaches djiComponentListener to each newly added
     * component and re-runs connectOp's callback step whenever the product's connectivity changes.
     */
    private BaseProduct.BaseProductListener djiBaseProductListener = new BaseProduct.BaseProductListener() {
        @Override
        public void onComponentChange(BaseProduct.ComponentKey componentKey, BaseComponent oldComponent, BaseComponent newComponent) {
            if (newComponent != null) {
                newComponent.setComponentListener(djiComponentListener);
            }
        }

        @Override
        public void onConnectivityChange(boolean isConnected) {
            connectOp.executeCallback();
        }
    };

    /**
     * Attached to every new component but has no effect, because its handler is empty.
     */
    private BaseComponent.ComponentListener djiComponentListener = new BaseComponent.ComponentListener() {
        @Override
        public void onConnectivityChange(boolean isConnected) {
        }
    };

    /**
     * Registered with MissionControl by connectOp. Its handler is empty, so timeline events cause
     * no state change here.
     */
    private MissionControl.Listener missionProgressStatusCallback = new MissionControl.Listener() {
        @Override
        public void onEvent(@Nullable TimelineElement timelineElement, TimelineEvent timelineEvent, DJIError djiError) {
        }
    };

    /**
     * Stores the latest uplink quality percent reported by the air link and the time it arrived.
     */
    private SignalQualityCallback uplinkSignalInformationCallback = new SignalQualityCallback() {
        @Override
        public void onUpdate(int i) {
            uplinkAntennaPercent = i;
            uplinkAntennaPercentUpdateTimestamp = System.currentTimeMillis();
        }
    };

    private SignalQualityCallback downlinkSignalInformationCallback = new SignalQualityCallback() {
        @Override
        public void onUpdate(int i) {
            downlinkAntennaPercent = i;
            downlinkAntennaPercentUpdateTimestamp = System.currentTimeMillis();
        }
    };

    /**
     * In this class it only grows: it holds one slot per battery index ever seen. Each index's
     * callback therefore keeps writing to the same slot across reconnects and changes in battery
     * count.
     */
    private ArrayList<AircraftBatteryInfo> aircraftBatteryInfoSlots = new ArrayList<>();
    /**
     * Kept index-aligned with aircraftBatteryInfoSlots. Entry i writes only to slot i.
     */
    private ArrayList<BatteryState.Callback> batteryStateUpdateCallbacks = new ArrayList<>();
    /**
     * The Battery object each index's callback was last installed on. The identity check against
     * it avoids reinstalling the callback on an unchanged battery.
     */
    private ArrayList<Battery> djiBatteriesWithCallbacksSet = new ArrayList<>();
    /**
     * Starts the connection to the product. Each time the SDK reports a product or connectivity
     * change, it checks that the product is a connected aircraft and wires its listeners.
     */
    Operation connectOp = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_operation_connect)) {
        @Override
        Operation.ReturnValue implementation() {
            Operation.ReturnValue rval;
            if(successful()) {
                rval = Operation.ReturnValue.SUCCESS;
            } else {
                // If startConnectionToProduct returns false, the current connection state is
                // judged at once by running the callback step directly.
                if(DJISDKManager.getInstance().startConnectionToProduct()) {
                    setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_started_connecting));
                    rval = Operation.ReturnValue.IN_PROGRESS;
                } else {
                    rval = callbackImplementation();
                }
            }
            return rval;
        }

        @Override
        Operation.ReturnValue callbackImplementation() {
            // Each check below runs even after an earlier one has failed, so listeners are still
            // wired on whatever parts are available, and any single failure makes the whole step
            // FAILURE.
            DjiApiWrapper.this.djiProduct = DJISDKManager.getInstance().getProduct();
            boolean errorEncountered = false;
            if(djiProduct == null) {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_disconnected_from_controller));
                errorEncountered = true;
            } else {
                // Set again on every callback step, so a product replaced by the SDK also gets the
                // listener.
                djiProduct.setBaseProductListener(djiBaseProductListener);

                if(djiProduct instanceof Aircraft) {
                    Aircraft djiAircraft = (Aircraft)djiProduct;
                    remoteController = djiAircraft.getRemoteController();
                    // A missing controller and a disconnected controller are both reported as a
                    // lost controller link.
                    if(remoteController == null || !remoteController.isConnected()) {
                        setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_disconnected_from_controller));
                        errorEncountered = true;
                    }

                    if(!(djiAircraft.isConnected())) {
                        setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_disconnected_from_drone));
                        errorEncountered = true;
                    }

                    flightController = djiAircraft.getFlightController();
                    if(flightController == null) {
                        setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_initialize_flight_controller));
                        errorEncountered = true;
                    } else {
                        FlightController.OnboardSDKDeviceDataCallback djiReceiveDataCallback = new FlightController.OnboardSDKDeviceDataCallback() {
                            @Override
                            public void onReceive(byte[] bytes) {
                                // Null payloads are ignored and are neither counted nor queued.
                                if(bytes != null) {
                                    numMessagesReceivedFromOES++;
                                    messageQueue.add(bytes);
                                    // Example: when the 11th message arrives, the queue briefly
                                    // holds 11 entries and the head, the oldest, is dropped,
                                    // leaving 10.
                                    if(messageQueue.size() > 10) {
                                        messageQueue.remove(); ///remove oldest message
                                    }
                                }
                            }
                        };
                        flightController.setOnboardSDKDeviceDataCallback(djiReceiveDataCallback);
                    }

                    List<Battery> batteries =  djiAircraft.getBatteries();
                    if(batteries == null) {
                        setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_get_battery_information));
                        errorEncountered = true;
                    } else {
                        // Creates a slot and a callback only for indices not seen before. For
                        // example, with 1 existing slot and 2 reported batteries, only index 1 is
                        // added.
                        for(int i = aircraftBatteryInfoSlots.size(); i < batteries.size(); i++) {
                            aircraftBatteryInfoSlots.add(new AircraftBatteryInfo());
                            // An anonymous class cannot take constructor arguments, and the loop
                            // variable i is not effectively final, so init(i) stores the index
                            // after construction.
                            BatteryState.Callback dJIBatteryCallback = new BatteryState.Callback() {
                                int index;
                                @Override
                                public void onUpdate(BatteryState djiState) {
                                    // An exception from any state getter is swallowed, so that
                                    // update stops partway and the slot keeps whatever fields had
                                    // not yet been overwritten.
                                    try {
                                        // Guards against an index with no matching slot, which
                                        // would otherwise throw from get.
                                        if (index < aircraftBatteryInfoSlots.size()) {
                                            AircraftBatteryInfo bState = aircraftBatteryInfoSlots.get(index);
                                            bState.timestamp = System.currentTimeMillis();
                                            bState.energyPercentRemaining = djiState.getChargeRemainingInPercent();
                                            bState.batteryTemperature = djiState.getTemperature();
                                            bState.currentDraw = djiState.getCurrent();
                                            bState.voltage = djiState.getVoltage();
                                            bState.fullChargeEnergy = djiState.getFullChargeCapacity();
                                            bState.lifetimeRemainingPercent = djiState.getLifetimeRemaining();
                                            bState.numberOfDischarges = djiState.getNumberOfDischarges();
                                        }
                                    } catch(Exception e) {
                                    }
                                }

                                BatteryState.Callback init(int a_index) {
                                    index = a_index;
                                    return this;
                                }
                            }.init(i);
                            batteryStateUpdateCallbacks.add(dJIBatteryCallback);
                        }

                        // Installs a callback only where the Battery at index i is new or a
                        // different object (compared by reference). An unchanged battery is not
                        // registered again on each connect callback.
                        for(int i = 0; i < batteries.size(); i++) {
                            Battery b = batteries.get(i);
                            if(djiBatteriesWithCallbacksSet.size() > i) {
                                if(djiBatteriesWithCallbacksSet.get(i) != b) {
                                    b.setStateCallback(batteryStateUpdateCallbacks.get(i));
                                    djiBatteriesWithCallbacksSet.set(i, b);
                                }
                            } else {
                                b.setStateCallback(batteryStateUpdateCallbacks.get(i));
                                djiBatteriesWithCallbacksSet.add(b);
                            }
                        }

                        // Resizes aircraftBatteries to the reported count: slots are appended for
                        // new indices and entries are trimmed from the end. For example, going
                        // from 2 batteries to 1 removes index 1, while its slot stays in
                        // aircraftBatteryInfoSlots for reuse.
                        for(int i = aircraftBatteries.size(); i < batteries.size(); i++) {
                            aircraftBatteries.add(aircraftBatteryInfoSlots.get(i));
                        }
                        for(int i = aircraftBatteries.size() - 1; i >= batteries.size(); i--) {
                            aircraftBatteries.remove(i);
                        }
                    }

                    // A missing air link is reported the same way as a lost drone link. When it is
                    // present, both quality callbacks are installed on every callback step.
                    airLink = djiAircraft.getAirLink();
                    if(airLink != null) {
                        airLink.setUplinkSignalQualityCallback(uplinkSignalInformationCallback);
                        airLink.setDownlinkSignalQualityCallback(downlinkSignalInformationCallback);
                    } else {
                        setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_disconnected_from_drone));
                        errorEncountered = true;
                    }

                    // Mission control comes from the SDK manager, not from the aircraft. Without
                    // it, the waypoint operations have nothing to work with.
                    missionControl = DJISDKManager.getInstance().getMissionControl();
                    if(missionControl == null) {
                        setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_initialize_mission_control));
                        errorEncountered = true;
                    } else {
                        missionControl.addListener(missionProgressStatusCallback);
                    }
                } else {
                    // A connected product that is not an Aircraft fails the connection.
                    setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_connected_product_is_not_a_drone));
                    errorEncountered = true;
                }
            }

            return errorEncountered ? Operation.ReturnValue.FAILURE : Operation.ReturnValue.SUCCESS;
        }
    };

    /**
     * Runs on every connected manage() pass. It installs a data callback only when the SDK returns
     * a different feed object than the one remembered, so repeated passes leave an existing
     * callback in place.
     */
    Operation getVideoFeedsOp = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_operation_get_video_feeds)) {
        // The feed objects a callback was last installed on. They are compared by reference with
        // what VideoFeeder returns now.
        VideoFeeder.VideoFeed primaryVideoFeed = null;
        VideoFeeder.VideoFeed secondaryVideoFeed = null;
        @Override
        Operation.ReturnValue implementation() {
            boolean errorEncountered = false;
            if(VideoFeeder.getInstance() != null) {
                if(VideoFeeder.getInstance().getSecondaryVideoFeed() != null) {
                    if(VideoFeeder.getInstance().getSecondaryVideoFeed() != secondaryVideoFeed) {
                        secondaryVideoFeed = VideoFeeder.getInstance().getSecondaryVideoFeed();

                        secondaryVideoFeed.setCallback(new VideoFeeder.VideoDataCallback() {
                            @Override
                            public void onReceive(byte[] bytes, int i) {
                                lastTimeSecondaryVideoReceived = System.currentTimeMillis();
                                try {
                                    // Decoding happens only while a codec manager exists. Any
                                    // decoder exception is swallowed, so one bad packet does not
                                    // stop later packets from being fed.
                                    if(secondaryVideoFeedCodecManager != null) {
                                        secondaryVideoFeedCodecManager.sendDataToDecoder(bytes, i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                } else {
                    // A missing secondary feed marks failure, but the primary feed is still
                    // checked and wired below.
                    setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_get_secondary_video_feed));
                    errorEncountered = true;
                }

                if(VideoFeeder.getInstance().getPrimaryVideoFeed() != null) {
                    if(VideoFeeder.getInstance().getPrimaryVideoFeed() != primaryVideoFeed) {
                        primaryVideoFeed = VideoFeeder.getInstance().getPrimaryVideoFeed();

                        primaryVideoFeed.setCallback(new VideoFeeder.VideoDataCallback() {
                            @Override
                            public void onReceive(byte[] bytes, int i) {
                                lastTimePrimaryVideoReceived = System.currentTimeMillis();
                                try {
                                    if(primaryVideoFeedCodecManager != null) {
                                        primaryVideoFeedCodecManager.sendDataToDecoder(bytes, i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } else {
                    setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_get_primary_video_feed));
                    errorEncountered = true;
                }
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_get_video_feeder));
                errorEncountered = true;
            }

            return (errorEncountered ? ReturnValue.FAILURE : ReturnValue.SUCCESS);
        }
    };

    /**
     * Sends whatever sendDataToOES stored in dataToSendToOES. implementation reports SUCCESS once
     * the send is issued, and the SDK result, when it arrives, is settled in callbackImplementation.
     */
    Operation sendDataToOesOp = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_operation_send_data_to_oes)) {
        // SDK result of the last send. It is stored before executeCallback so that
        // callbackImplementation reads it.
        DJIError djiErrorArg;
        @Override
        Operation.ReturnValue implementation() {
            Operation.ReturnValue rval;
            if(flightController != null) {
                // The payload is read from the shared field at the moment of the call, so it is
                // whatever sendDataToOES stored last.
                flightController.sendDataToOnboardSDKDevice(DjiApiWrapper.this.dataToSendToOES, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        djiErrorArg = djiError;
                        executeCallback();
                    }
                });
                rval = ReturnValue.SUCCESS;
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_no_flight_controller));
                rval = ReturnValue.FAILURE;
            }
            return rval;
        }

        @Override
        Operation.ReturnValue callbackImplementation() {
            Operation.ReturnValue rval;
            // A null error from the SDK means the send completed.
            if(djiErrorArg == null) {
                rval = Operation.ReturnValue.SUCCESS;
            } else {
                setFailureDescription(djiErrorArg.getDescription());
                rval = Operation.ReturnValue.FAILURE;
            }
            return rval;
        }
    };

    /**
     * Copies a snapshot of the flight-controller state into the public fields in one synchronous
     * step. It has no callback step. The constructor makes connectOp its prerequisite.
     */
    Operation getUasState = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_get_uas_status)) {
        @Override
        Operation.ReturnValue implementation() {
            FlightControllerState djiState = flightController.getState();
            LocationCoordinate3D djiCoordinate = djiState.getAircraftLocation();
            Attitude djiAttitude = djiState.getAttitude();
            GPSSignalLevel djiGpsStatus = djiState.getGPSSignalLevel();

            imuPreheating = djiState.isIMUPreheating();
            motorsOn =  djiState.areMotorsOn();
            flying = djiState.isFlying();
            goingHome = djiState.isGoingHome();
            latitude = djiCoordinate.getLatitude();
            longitude = djiCoordinate.getLongitude();
            altitude = djiCoordinate.getAltitude();
            // The home location is copied without checks. hasRelevantHomeLocation tests these
            // values for NaN before they are used.
            homeLatitude = djiState.getHomeLocation().getLatitude();
            homeLongitude = djiState.getHomeLocation().getLongitude();
            pitch = djiAttitude.pitch;
            roll = djiAttitude.roll;
            yaw = djiAttitude.yaw;
            velocityX = djiState.getVelocityX();
            velocityY = djiState.getVelocityY();
            velocityZ = djiState.getVelocityZ();
            numGpsSatellites = djiState.getSatelliteCount();
            // Maps the SDK level to an integer from 0 to 5. A level not listed below leaves the
            // previous gpsSignalStrength unchanged.
            if(djiGpsStatus == GPSSignalLevel.NONE) {
                gpsSignalStrength = 0;
            } else if(djiGpsStatus == GPSSignalLevel.LEVEL_0) {
                gpsSignalStrength = 0;
            } else if(djiGpsStatus == GPSSignalLevel.LEVEL_1) {
                gpsSignalStrength = 1;
            } else if(djiGpsStatus == GPSSignalLevel.LEVEL_2) {
                gpsSignalStrength = 2;
            } else if(djiGpsStatus == GPSSignalLevel.LEVEL_3) {
                gpsSignalStrength = 3;
            } else if(djiGpsStatus == GPSSignalLevel.LEVEL_4) {
                gpsSignalStrength = 4;
            } else if(djiGpsStatus == GPSSignalLevel.LEVEL_5) {
                gpsSignalStrength = 5;
            }

            // Set only after every field has been filled, so a reader that sees true gets a
            // complete snapshot.
            receivedVehicleState = true;
            return ReturnValue.SUCCESS;
        }
    };

    /**
     * Builds the primary codec from the ivd_* fields. The public initializePrimaryVideoDisplay
     * method fills those fields before executing this operation.
     */
    Operation initializePrimaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_initialize_primary_video_display)) {
        @Override
        Operation.ReturnValue implementation() {
            primaryVideoFeedCodecManager = new DJICodecManager(ivd_activity, ivd_surfaceTexture, ivd_width, ivd_height);
            if(primaryVideoFeedCodecManager != null) {
                return ReturnValue.SUCCESS;
            }
            setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_initialize_primary_video_codec));
            return ReturnValue.FAILURE;
        }

    };

    /**
     * Clears the surface, then destroys the codec, then drops the reference so the primary video
     * callback stops decoding. It reports SUCCESS even when no codec exists.
     */
    Operation removePrimaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_remove_primary_video_display)) {
        @Override
        Operation.ReturnValue implementation() {
            if(primaryVideoFeedCodecManager != null) {
                primaryVideoFeedCodecManager.cleanSurface();
                primaryVideoFeedCodecManager.destroyCodec();
                primaryVideoFeedCodecManager = null;
            }
            return ReturnValue.SUCCESS;
        }
    };

    /**
     * Same as the primary initializer, but it builds the codec that the secondary feed's callback
     * decodes into.
     */
    Operation initializeSecondaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_initialize_secondary_video_display)) {
        @Override
        Operation.ReturnValue implementation() {
            secondaryVideoFeedCodecManager = new DJICodecManager(ivd_activity, ivd_surfaceTexture, ivd_width, ivd_height);
            if(secondaryVideoFeedCodecManager != null) {
                return ReturnValue.SUCCESS;
            }
            setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_couldnt_initialize_secondary_video_codec));
            return ReturnValue.FAILURE;
        }
    };

    /**
     * Tears down the secondary codec in the same order as the primary one. It also succeeds when
     * there is nothing to remove.
     */
    Operation removeSecondaryVideoDisplay = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_remove_secondary_video_display)) {
        @Override
        Operation.ReturnValue implementation() {
            if(secondaryVideoFeedCodecManager != null) {
                secondaryVideoFeedCodecManager.cleanSurface();
                secondaryVideoFeedCodecManager.destroyCodec();
                secondaryVideoFeedCodecManager = null;
            }
            return ReturnValue.SUCCESS;
        }
    };
    
    ////////////bandwidth allocation for the HDMI video input port
    private CommonCallbacks.CompletionCallback setVideoBandwidthAllocationCallback = new CommonCallbacks.CompletionCallback() {
        // The SDK's answer to the bandwidth request is not examined, because this handler is
        // empty.
        @Override
        public void onResult(DJIError djiError) {
        }
    };
    /**
     * The share of link bandwidth requested for the HDMI input port. It is private and only read,
     * so it stays 0.5 within this class.
     */
    private float hdmiBandwidthAllocation = 0.5f;
    /**
     * Executed on every connected manage() pass. The request is sent only when the air link
     * exposes a Lightbridge link that supports dual-encode mode.
     */
    Operation setVideoBandwidthAllocation = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_set_video_bandwidth_allocation)) {
        @Override
        Operation.ReturnValue implementation() {
            LightbridgeLink lightbridgeLink = airLink.getLightbridgeLink();
            if(lightbridgeLink != null && lightbridgeLink.isDualEncodeModeSupported()) {
                    lightbridgeLink.setBandwidthAllocationForHDMIVideoInputPort(hdmiBandwidthAllocation, setVideoBandwidthAllocationCallback);
            }
            return null;
        }

        @Override
        Operation.ReturnValue callbackImplementation() {
            return ReturnValue.SUCCESS;
        }
    };

    ////////////auto land and takeoff
    private Operation startAutoLand = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_start_auto_landing)) {
        // SDK result of startLanding. It is stored before executeCallback so that
        // callbackImplementation reads it.
        DJIError djiError;
        @Override
        Operation.ReturnValue implementation() {
            CommonCallbacks.CompletionCallback landingStartedCallback = new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError e) {
                    djiError = e;
                    executeCallback();
                }
            };

            // landing is true only while the start request is pending, because
            // callbackImplementation clears it on both success and failure.
            landing = true;
            flightController.startLanding(landingStartedCallback);
            return Operation.ReturnValue.IN_PROGRESS;
        }

        @Override
        Operation.ReturnValue callbackImplementation() {
            landing = false;
            Operation.ReturnValue rval;
            if(djiError != null) {
                setFailureDescription(djiError.toString());
                rval = Operation.ReturnValue.FAILURE;
            } else {
                rval = Operation.ReturnValue.SUCCESS;
            }
            return rval;
        }
    };

    /**
     * The helper operations receive this wrapper so they can reach flightController and the
     * landing and takeoff flags.
     */
    private Operation stopAutoLand = new StopAutoLandOperation(DjiApiWrapper.this, StaticApp.getStr(R.string.dji_api_wrapper_stop_auto_landing));

    private Operation startAutoTakeoff = new StartAutoTakeoffOperation(DjiApiWrapper.this, StaticApp.getStr(R.string.dji_api_wrapper_start_auto_takeoff));

    private Operation stopAutoTakeoff = new StopAutoTakeoffOperation(DjiApiWrapper.this, StaticApp.getStr(R.string.dji_api_wrapper_stop_auto_takeoff));

    /**
     * Replaced by startWaypoints. The mission listener and manage() both read it to track the next
     * target.
     */
    ArrayList<Waypoint> waypoints = new ArrayList<>();
    boolean waypointMissionExecuting = false;
    /**
     * Incremented once per mission that was executing when it finished or was stopped. The
     * waypointMissionExecuting guard prevents counting the same mission twice.
     */
    int numWaypointMissionsFinished = 0;
    /**
     * Passed to the mission builder as the automatic flight speed. startWaypoints overwrites it.
     */
    float cruiseSpeed = 0.5f;
    /**
     * True from the moment the upload is issued until the upload result's callback step runs.
     */
    boolean uploading = false;
    /**
     * Fraction from 0 to 1 of waypoints uploaded, derived from the SDK's last uploaded index.
     */
    double uploadProgress = 0;
    long waypointMissionStartedTimeMillis = 0;
    /**
     * Index of the next waypoint to reach. It equals waypoints.size() once all waypoints have been
     * reached.
     */
    int numWaypointsReached = 0;
    /**
     * Centred on the next waypoint. manage() reads x and y from it as metre offsets of the current
     * position from that waypoint.
     */
    LatLngToMeters lltmAtNextWaypoint = new LatLngToMeters(0,0);
    private Operation startWaypointMission = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_start_waypoint_mission)) {
        // Results of the two asynchronous stages. The upload result feeds callbackImplementation
        // and the start result feeds callback2Implementation.
        DJIError uploadMissionResult;
        DJIError startingMissionResult;
        // The listener added by the previous execute, kept so it can be removed before a new one
        // is added.
        WaypointMissionOperatorListener addedListener;

        @Override
        Operation.ReturnValue implementation() {
            // Works in three stages: build and load the mission, then upload it and wait for the
            // upload callback; callbackImplementation waits until the mission is ready and starts
            // it, and callback2Implementation records the start result.
            Operation.ReturnValue rval;

            // An empty list fails before missionControl is touched.
            if(waypoints.size() == 0) {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_no_waypoints_to_upload));
                rval = Operation.ReturnValue.FAILURE;
            } else {
                WaypointMission.Builder waypointMissionBuilder = new WaypointMission.Builder();
                waypointMissionBuilder.autoFlightSpeed(cruiseSpeed);
                waypointMissionBuilder.finishedAction(WaypointMissionFinishedAction.NO_ACTION);
                waypointMissionBuilder.headingMode(WaypointMissionHeadingMode.AUTO);
                waypointMissionBuilder.flightPathMode(WaypointMissionFlightPathMode.NORMAL);
                waypointMissionBuilder.gotoFirstWaypointMode(WaypointMissionGotoWaypointMode.POINT_TO_POINT);
                waypointMissionBuilder.setExitMissionOnRCSignalLostEnabled(false);
                waypointMissionBuilder.maxFlightSpeed(15);
                // At most 99 waypoints are added. For example, with 120 waypoints only the first
                // 99 go into the mission.
                for(int i = 0; i < waypoints.size() && i < 99; i++) {
                    dji.common.mission.waypoint.Waypoint wp = new dji.common.mission.waypoint.Waypoint(waypoints.get(i).latitude, waypoints.get(i).longitude, (float)(waypoints.get(i).altitude));
                    waypointMissionBuilder.addWaypoint(wp);
                }

                WaypointMission builtWaypointMission = waypointMissionBuilder.build();

                WaypointMissionOperatorListener preparationProgressHandler = new WaypointMissionOperatorListener() {
                    @Override
                    public void onUploadUpdate(@NonNull WaypointMissionUploadEvent waypointMissionUploadEvent) {
                        try {
                            // Example: uploadedWaypointIndex 4 with 10 waypoints gives 5 / 10 =
                            // 0.5, which is shown as 50 percent.
                            int lastUploadedWaypointNumber = waypointMissionUploadEvent.getProgress().uploadedWaypointIndex + 1;
                            uploadProgress = (double) lastUploadedWaypointNumber / waypoints.size();
                            String str = StaticApp.getStr(R.string.dji_api_wrapper_uploading_mission_percent, (int) (uploadProgress * 100));
                            setInProgressStatusDescription(str);
                        } catch(Exception e) {}
                    }

                    @Override
                    public void onDownloadUpdate(@NonNull WaypointMissionDownloadEvent waypointMissionDownloadEvent) {
                    }

                    @Override
                    public void onExecutionUpdate(@NonNull WaypointMissionExecutionEvent waypointMissionExecutionEvent) {
                        // The SDK's target index can only raise numWaypointsReached, never lower
                        // it, so an advance made by manage()'s 2 m check is not undone by a
                        // lagging report.
                        int djiReportedWaypointsReached = waypointMissionExecutionEvent.getProgress().targetWaypointIndex;
                        if(numWaypointsReached < djiReportedWaypointsReached) {
                            numWaypointsReached = djiReportedWaypointsReached;
                            if(numWaypointsReached < waypoints.size()) {
                                lltmAtNextWaypoint.updateCenter(waypoints.get(numWaypointsReached).latitude, waypoints.get(numWaypointsReached).longitude);
                            }
                        }
                    }

                    // Resets progress and re-centres the converter on the first waypoint.
                    // callback2Implementation does the same, so whichever runs first prepares
                    // tracking.
                    @Override
                    public void onExecutionStart() {
                        numWaypointsReached = 0;
                        if(numWaypointsReached < waypoints.size()) {
                            lltmAtNextWaypoint.updateCenter(waypoints.get(numWaypointsReached).latitude, waypoints.get(numWaypointsReached).longitude);
                        }
                        waypointMissionExecuting = true;
                    }

                    @Override
                    public void onExecutionFinish(@Nullable DJIError djiError) {
                        // Counts the finish only while the mission is marked executing. A mission
                        // already counted by stopWaypointMission is therefore not counted again
                        // here.
                        if (waypointMissionExecuting) {
                            waypointMissionExecuting = false;
                            numWaypointMissionsFinished++;
                        }
                    }
                };

                // Resets progress and the start time before loading, so readers never see the
                // previous mission's values.
                uploadProgress = 0;
                waypointMissionStartedTimeMillis = System.currentTimeMillis();
                // The previous mission's listener is replaced, so one listener handles the events.
                if(addedListener != null) {
                    missionControl.getWaypointMissionOperator().removeListener(addedListener);
                }
                addedListener = preparationProgressHandler;
                missionControl.getWaypointMissionOperator().addListener(preparationProgressHandler);

                // loadMission answers synchronously: a non-null error fails at once and nothing is
                // uploaded.
                DJIError loadError = missionControl.getWaypointMissionOperator().loadMission(builtWaypointMission);
                if(loadError != null) {
                    setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_loading_mission, loadError.toString()));
                    rval = Operation.ReturnValue.FAILURE;
                } else {
                    uploading = true;
                    setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_uploading_mission));
                    missionControl.getWaypointMissionOperator().uploadMission(new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            uploadMissionResult = djiError;
                            executeCallback();
                        }
                    });
                    rval = Operation.ReturnValue.IN_PROGRESS;
                }
            }
            return rval;
        }

        @Override
        Operation.ReturnValue callbackImplementation() {
            // Cleared on both outcomes, because the upload is over either way.
            uploading = false;
            Operation.ReturnValue rval;
            if(uploadMissionResult == null) {
                setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_waiting_for_mission_to_ready));

                // wait up to 20 s for the mission to become ready to execute
                int uploadTimeout = 20000;
                int timeSinceUploadStarted = 0;
                // Polls every 500 ms, at most 40 times, blocking the thread running this step. If
                // the mission never becomes ready, startMission is still called and its answer
                // decides the outcome.
                while(missionControl.getWaypointMissionOperator().getCurrentState() != WaypointMissionState.READY_TO_EXECUTE && timeSinceUploadStarted < uploadTimeout) {
                    try {
                        Thread.sleep(500);
                    } catch(InterruptedException e) {}
                    timeSinceUploadStarted += 500;
                }

                setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_starting_mission));
                missionControl.getWaypointMissionOperator().startMission(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        startingMissionResult = djiError;
                        // executeCallback2 routes this start result into callback2Implementation.
                        executeCallback2();
                    }
                });

                rval = Operation.ReturnValue.IN_PROGRESS;
            } else {
                // An upload error ends the operation without calling startMission.
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_uploading_mission, uploadMissionResult.toString()));
                waypointMissionExecuting = false;
                rval = Operation.ReturnValue.FAILURE;
            }

            return rval;
        }

        @Override
        Operation.ReturnValue callback2Implementation() {
            Operation.ReturnValue rval;
            if(startingMissionResult == null) {
                numWaypointsReached = 0;
                if(numWaypointsReached < waypoints.size()) {
                    lltmAtNextWaypoint.updateCenter(waypoints.get(numWaypointsReached).latitude, waypoints.get(numWaypointsReached).longitude);
                }
                // Marked as executing here as well as in onExecutionStart, so the flag does not
                // depend on the order in which the two SDK notifications arrive.
                waypointMissionExecuting = true;
                rval = Operation.ReturnValue.SUCCESS;
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_starting_mission, startingMissionResult.getDescription()));
                waypointMissionExecuting = false;
                rval = Operation.ReturnValue.FAILURE;
            }
            return rval;
        }
    };

    private Operation stopWaypointMission = new Operation(StaticApp.getStr(R.string.dji_api_wrapper_stop_waypoint_mission)) {
        // SDK result of stopMission. It is stored before executeCallback so that
        // callbackImplementation reads it.
        DJIError stopResult;

        @Override
        Operation.ReturnValue implementation() {
            missionControl.getWaypointMissionOperator().stopMission(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    stopResult = djiError;
                    executeCallback();
                }
            });

            return Operation.ReturnValue.IN_PROGRESS;
        }

        @Override
        Operation.ReturnValue callbackImplementation() {
            Operation.ReturnValue rval;
            if(stopResult == null) {
                // Counts the mission as finished only if it was executing. onExecutionFinish uses
                // the same guard, so a stop followed by a finish event counts once.
                if(waypointMissionExecuting) {
                    numWaypointMissionsFinished++;
                    waypointMissionExecuting = false;
                }
                rval = Operation.ReturnValue.SUCCESS;
            } else {
                setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_stopping_mission, stopResult.toString()));
                rval = Operation.ReturnValue.FAILURE;
            }
            return rval;
        }
    };

    /**
     * Sets up the dependencies register, then connect, then sending data, state reads, the
     * bandwidth setting, takeoff and landing. The remaining operations get no prerequisite here.
     */
    public DjiApiWrapper() {
        connectOp.addPrerequisite(registerOp);
        sendDataToOesOp.addPrerequisite(connectOp);
        getUasState.addPrerequisite(connectOp);
        setVideoBandwidthAllocation.addPrerequisite(connectOp);
        startAutoTakeoff.addPrerequisite(connectOp);
        startAutoLand.addPrerequisite(connectOp);
    }

    /**
     * Call periodically. Until registration succeeds only registerOp runs, then only connectOp.
     * After both succeed, each pass does the full refresh. A getUasState failure message takes
     * precedence over a video feed failure, and if neither fails, the connect status is returned.
     */
    public String manage() {
        String mainErrorOperationStatus = null;
        if(!registerOp.successful()) {
            registerOp.execute();
            mainErrorOperationStatus = registerOp.getNameAndStatus();
        } else if(!connectOp.successful()) {
            connectOp.execute();
            mainErrorOperationStatus = connectOp.getNameAndStatus();
        } else {
            getVideoFeedsOp.execute();
            setVideoBandwidthAllocation.execute();
            if(getVideoFeedsOp.failed()) {
                mainErrorOperationStatus = getVideoFeedsOp.getNameAndStatus();
            }

            getUasState.execute();
            if(getUasState.failed()) {
                mainErrorOperationStatus = getUasState.getNameAndStatus();
            }

            // Example: batteries at 80 and 45 percent give 45. The value starts at 100, so any
            // lower reading replaces it.
            if(!aircraftBatteries.isEmpty()) {
                minimumAircraftBatteryPercent = 100;
                for(int i = 0; i < aircraftBatteries.size(); i++) {
                    if(aircraftBatteries.get(i).energyPercentRemaining < minimumAircraftBatteryPercent) {
                        minimumAircraftBatteryPercent = aircraftBatteries.get(i).energyPercentRemaining;
                    }
                }
            }

            // count the next waypoint as reached once within 2 m of it
            if(!waypoints.isEmpty() && hasRelevantUasLocation() && (numWaypointsReached < waypoints.size())) {
                // x and y are horizontal offsets from the next waypoint, and z is its altitude
                // minus the current altitude. Example: offsets of 1, 1 and 1 give a distance of
                // about 1.73, so the waypoint counts as reached.
                double x = lltmAtNextWaypoint.x(longitude);
                double y = lltmAtNextWaypoint.y(latitude);
                double z = waypoints.get(numWaypointsReached).altitude - altitude;
                double distFromNextWp = Math.sqrt(x*x + y*y + z*z);
                if(distFromNextWp < 2) {
                    numWaypointsReached++;
                    // After the last waypoint is reached, numWaypointsReached equals
                    // waypoints.size() and the outer check stops running.
                    if(numWaypointsReached < waypoints.size()) {
                        lltmAtNextWaypoint.updateCenter(waypoints.get(numWaypointsReached).latitude, waypoints.get(numWaypointsReached).longitude);
                    }
                }
            }

            if(mainErrorOperationStatus == null) {
                mainErrorOperationStatus = connectOp.getNameAndStatus();
            }
        }
        return mainErrorOperationStatus;
    }

    /**
     * True only after a state snapshot has been copied and neither coordinate is NaN.
     */
    public boolean hasRelevantUasLocation() {
        return (receivedVehicleState && !Double.isNaN(latitude) && !Double.isNaN(longitude));
    }

    public boolean hasRelevantHomeLocation() {
        return (receivedVehicleState && !Double.isNaN(homeLatitude) && !Double.isNaN(homeLongitude));
    }

    public boolean isRegistered() {
        return registerOp.successful();
    }

    public boolean isConnected() {
        return connectOp.successful();
    }

    /**
     * The operation reads the payload from the shared field, so it must be stored before execute
     * is called.
     */
    public void sendDataToOES(byte[] data) {
        dataToSendToOES = data;
        sendDataToOesOp.execute();
    }

    /**
     * Stores the surface parameters, then runs the codec operation that reads them. The order
     * matters because the operation takes its inputs only from these fields.
     */
    public void initializePrimaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        ivd_activity = activity;
        ivd_surfaceTexture = surfaceTexture;
        ivd_width = width;
        ivd_height = height;
        initializePrimaryVideoDisplay.execute();
    }

    public void removePrimaryVideoDisplay() {
        removePrimaryVideoDisplay.execute();
    }

    /**
     * Overwrites the same ivd_* fields the primary initializer uses before building the secondary
     * codec.
     */
    public void initializeSecondaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        ivd_activity = activity;
        ivd_surfaceTexture = surfaceTexture;
        ivd_width = width;
        ivd_height = height;
        initializeSecondaryVideoDisplay.execute();
    }

    public void removeSecondaryVideoDisplay() {
        removeSecondaryVideoDisplay.execute();
    }

    /**
     * Thin entry points: each one executes its operation, which reports its result through its own
     * status.
     */
    public void startAutoTakeoff() {
        startAutoTakeoff.execute();
    }

    public void stopAutoTakeoff() {
        stopAutoTakeoff.execute();
    }

    public void startAutoLand() {
        startAutoLand.execute();
    }

    public void stopAutoLand() {
        stopAutoLand.execute();
    }

    /**
     * The list is kept by reference, not copied, so later changes by the caller affect progress
     * tracking and upload percentages.
     */
    public void startWaypoints(ArrayList<Waypoint> waypoints, float cruiseSpeed) {
        this.waypoints = waypoints;
        this.cruiseSpeed = cruiseSpeed;
        startWaypointMission.execute();
    }

    public String getStartWaypointsStatus() {
        return startWaypointMission.getNameAndStatus();
    }

    /**
     * Returns the current time while the start is in progress, otherwise the time of failure or
     * success, and 0 if the operation has neither run nor finished.
     */
    public long getStartWaypointsStatusTimeMillis() {
        return startWaypointMission.inProgress() ? System.currentTimeMillis() : (startWaypointMission.failed() ? startWaypointMission.getFailureTimeMillis() : (startWaypointMission.successful() ? startWaypointMission.getSuccessTimeMillis() : 0)) ;
    }

    public void stopWaypoints() {
        stopWaypointMission.execute();
    }

    public boolean isWaypointMissionStarting() {
        return startWaypointMission.inProgress();
    }

    /**
     * Reflects the flag set at mission start and cleared by the finish event, a successful stop,
     * or a failed upload or start.
     */
    public boolean isWaypointMissionExecuting() {
        return waypointMissionExecuting;
    }

    public int getNumWaypointsReached() {
        return numWaypointsReached;
    }
}

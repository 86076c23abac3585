// Stand-in for the DJI SDK: the stand-in aircraft's flight controller. It holds the state a run sets
// (getState() and its setters), carries out take-off and landing on it, keeps every packet sent to
// the onboard device and hands the onboard device's bytes to the data callback. Answers are posted
// on the main looper, as the SDK answers asynchronously.
package dji.sdk.flightcontroller;

import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;

import java.util.ArrayList;
import java.util.List;

public class FlightController extends BaseComponent {
    public interface OnboardSDKDeviceDataCallback {
        void onReceive(byte[] data);
    }

    /** How long a take-off climbs (to 1.2 m) before the aircraft hovers. */
    public static final long TAKEOFF_MILLIS = 5000;
    /** How long a landing descends before the aircraft is on the ground with its motors off. */
    public static final long LANDING_MILLIS = 5000;
    private static final float HOVER_ALTITUDE = 1.2f;

    private final FlightControllerState state = new FlightControllerState();
    private final List<byte[]> sentPackets = new ArrayList<>();
    private OnboardSDKDeviceDataCallback onboardDataCallback = null;
    private String nextErrorDescription = null;
    private boolean takingOff = false;
    private boolean landing = false;
    // Numbers each take-off and landing, so a delayed end applies only to the latest one.
    private int manoeuvre = 0;

    /**
     * The live state: a run changes it through its setters.
     */
    public FlightControllerState getState() {
        return state;
    }

    public void setOnboardSDKDeviceDataCallback(OnboardSDKDeviceDataCallback callback) {
        onboardDataCallback = callback;
    }

    public void sendDataToOnboardSDKDevice(byte[] data, CommonCallbacks.CompletionCallback callback) {
        DJIError error = null;
        if (!isConnected()) {
            error = new DJIError("The aircraft is not connected");
        } else if (data == null) {
            error = new DJIError("No data to send");
        } else {
            sentPackets.add(data.clone());
        }
        answer(callback, error);
    }

    public void startTakeoff(final CommonCallbacks.CompletionCallback callback) {
        final DJIError forcedError = takeNextError();
        post(new Runnable() {
            @Override
            public void run() {
                DJIError error = forcedError != null ? forcedError : connectionError();
                if (error == null && state.isFlying()) {
                    error = new DJIError("The aircraft is already flying");
                }
                if (error == null) {
                    state.setMotorsOn(true);
                    state.setFlying(true);
                    landing = false;
                    takingOff = true;
                    final int thisTakeoff = ++manoeuvre;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (takingOff && thisTakeoff == manoeuvre) {
                                takingOff = false;
                                LocationCoordinate3D at = state.getAircraftLocation();
                                state.setAircraftLocation(at.getLatitude(), at.getLongitude(), Math.max(at.getAltitude(), HOVER_ALTITUDE));
                            }
                        }
                    }, TAKEOFF_MILLIS);
                }
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    public void cancelTakeoff(final CommonCallbacks.CompletionCallback callback) {
        final DJIError forcedError = takeNextError();
        post(new Runnable() {
            @Override
            public void run() {
                DJIError error = forcedError != null ? forcedError : connectionError();
                if (error == null && !takingOff) {
                    error = new DJIError("No take-off in progress");
                }
                if (error == null) {
                    // The aircraft stops climbing and hovers where it is.
                    takingOff = false;
                }
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    public void startLanding(final CommonCallbacks.CompletionCallback callback) {
        final DJIError forcedError = takeNextError();
        post(new Runnable() {
            @Override
            public void run() {
                DJIError error = forcedError != null ? forcedError : connectionError();
                if (error == null && !state.areMotorsOn()) {
                    error = new DJIError("The motors are off");
                }
                if (error == null) {
                    takingOff = false;
                    landing = true;
                    final int thisLanding = ++manoeuvre;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (landing && thisLanding == manoeuvre) {
                                landing = false;
                                LocationCoordinate3D at = state.getAircraftLocation();
                                state.setAircraftLocation(at.getLatitude(), at.getLongitude(), 0);
                                state.setVelocity(0, 0, 0);
                                state.setFlying(false);
                                state.setMotorsOn(false);
                                state.setGoingHome(false);
                            }
                        }
                    }, LANDING_MILLIS);
                }
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    public void cancelLanding(final CommonCallbacks.CompletionCallback callback) {
        final DJIError forcedError = takeNextError();
        post(new Runnable() {
            @Override
            public void run() {
                DJIError error = forcedError != null ? forcedError : connectionError();
                if (error == null && !landing) {
                    error = new DJIError("No landing in progress");
                }
                if (error == null) {
                    // The aircraft stops descending and hovers where it is.
                    landing = false;
                }
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    // ---- for a run ----

    /**
     * Every packet sent to the onboard device, oldest first (copies, as sent).
     */
    public List<byte[]> getSentPackets() {
        return sentPackets;
    }

    /**
     * The onboard device sends these bytes: they reach the data callback at once.
     */
    public void deliverOnboardData(byte[] data) {
        if (onboardDataCallback != null) {
            onboardDataCallback.onReceive(data);
        }
    }

    /**
     * The next startTakeoff, cancelTakeoff, startLanding or cancelLanding answers this error and
     * changes nothing.
     */
    public void failNextAnswer(String description) {
        nextErrorDescription = description;
    }

    public boolean isTakingOff() {
        return takingOff;
    }

    public boolean isLanding() {
        return landing;
    }

    private DJIError takeNextError() {
        DJIError error = nextErrorDescription == null ? null : new DJIError(nextErrorDescription);
        nextErrorDescription = null;
        return error;
    }

    private DJIError connectionError() {
        return isConnected() ? null : new DJIError("The aircraft is not connected");
    }

    private void answer(final CommonCallbacks.CompletionCallback callback, final DJIError error) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(error);
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

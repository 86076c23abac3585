// Stand-in for the DJI SDK: the SDK's entry point. Registration (a sign-in service in the SDK)
// succeeds unless a run set an error; connecting reports the stand-in aircraft. A run starts afresh
// with DJISDKManager.reset() (Robolectric keeps static state between tests) and reaches the aircraft
// with getAircraft() at any time.
package dji.sdk.sdkmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.sdk.base.BaseProduct;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.codec.DJICodecManager;
import dji.sdk.mission.MissionControl;
import dji.sdk.products.Aircraft;

public class DJISDKManager {
    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductChange(BaseProduct oldProduct, BaseProduct newProduct);
    }

    private static DJISDKManager instance = null;

    private final Aircraft aircraft = new Aircraft();
    private final MissionControl missionControl = new MissionControl(aircraft);
    private SDKManagerCallback callback = null;
    private String registrationErrorDescription = null;
    private boolean registered = false;
    private boolean connectionStarted = false;

    public static synchronized DJISDKManager getInstance() {
        if (instance == null) {
            instance = new DJISDKManager();
        }
        return instance;
    }

    /**
     * Answers callback.onRegister on the main looper: REGISTRATION_SUCCESS, or the error a run set.
     */
    public void registerApp(Context context, final SDKManagerCallback callback) {
        this.callback = callback;
        final String errorDescription = registrationErrorDescription;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorDescription == null) {
                    registered = true;
                    callback.onRegister(DJISDKError.REGISTRATION_SUCCESS);
                } else {
                    callback.onRegister(new DJIError(errorDescription));
                }
            }
        });
    }

    /**
     * Only once registered: returns true and reports the aircraft through onProductChange on the
     * main looper.
     */
    public boolean startConnectionToProduct() {
        if (!registered || callback == null) {
            return false;
        }
        connectionStarted = true;
        final SDKManagerCallback productCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                productCallback.onProductChange(null, aircraft);
            }
        });
        return true;
    }

    /**
     * null until a connection to the product was started.
     */
    public BaseProduct getProduct() {
        return connectionStarted ? aircraft : null;
    }

    public MissionControl getMissionControl() {
        return missionControl;
    }

    // ---- for a run ----

    /**
     * Forgets the SDK manager, its aircraft and mission control, the video feeds and the codec
     * managers: the next getInstance() starts unregistered with a new aircraft.
     */
    public static synchronized void reset() {
        instance = null;
        VideoFeeder.reset();
        DJICodecManager.reset();
    }

    /**
     * Later registrations answer a DJIError with this description; null makes them succeed again.
     */
    public void setRegistrationError(String description) {
        registrationErrorDescription = description;
    }

    public Aircraft getAircraft() {
        return aircraft;
    }
}

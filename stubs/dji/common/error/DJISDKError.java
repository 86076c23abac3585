// Stand-in for the DJI SDK: the registration result. Callers compare REGISTRATION_SUCCESS by identity.
package dji.common.error;

public class DJISDKError extends DJIError {
    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError("Registration success");

    private DJISDKError(String description) {
        super(description);
    }
}

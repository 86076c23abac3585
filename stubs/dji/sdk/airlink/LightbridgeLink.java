// Stand-in for the DJI SDK: the video link. It supports dual encode mode and keeps the share of
// the bandwidth given to the HDMI input port.
package dji.sdk.airlink;

import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

public class LightbridgeLink {
    // Until set, all bandwidth goes to the main camera port.
    private float hdmiBandwidthAllocation = 0;

    public boolean isDualEncodeModeSupported() {
        return true;
    }

    /**
     * share is the HDMI input port's part of the bandwidth, from 0 to 1.
     */
    public void setBandwidthAllocationForHDMIVideoInputPort(float share, final CommonCallbacks.CompletionCallback callback) {
        final DJIError error;
        if (share >= 0 && share <= 1) {
            hdmiBandwidthAllocation = share;
            error = null;
        } else {
            error = new DJIError("The bandwidth share must be between 0 and 1: " + share);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(error);
                }
            });
        }
    }

    /**
     * For a run: the share last set.
     */
    public float getBandwidthAllocationForHDMIVideoInputPort() {
        return hdmiBandwidthAllocation;
    }
}

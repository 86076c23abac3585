// Stand-in for the DJI SDK: the radio link between controller and aircraft. A run gives the uplink
// and downlink signal qualities with pushUplinkSignalQuality / pushDownlinkSignalQuality.
package dji.sdk.airlink;

import dji.common.airlink.SignalQualityCallback;
import dji.sdk.base.BaseComponent;

public class AirLink extends BaseComponent {
    private final LightbridgeLink lightbridgeLink = new LightbridgeLink();
    private SignalQualityCallback uplinkCallback = null;
    private SignalQualityCallback downlinkCallback = null;

    public void setUplinkSignalQualityCallback(SignalQualityCallback callback) {
        uplinkCallback = callback;
    }

    public void setDownlinkSignalQualityCallback(SignalQualityCallback callback) {
        downlinkCallback = callback;
    }

    public LightbridgeLink getLightbridgeLink() {
        return lightbridgeLink;
    }

    /**
     * For a run: reports the uplink quality (percent) to its callback, at once.
     */
    public void pushUplinkSignalQuality(int percent) {
        if (uplinkCallback != null) {
            uplinkCallback.onUpdate(percent);
        }
    }

    /**
     * For a run: reports the downlink quality (percent) to its callback, at once.
     */
    public void pushDownlinkSignalQuality(int percent) {
        if (downlinkCallback != null) {
            downlinkCallback.onUpdate(percent);
        }
    }
}

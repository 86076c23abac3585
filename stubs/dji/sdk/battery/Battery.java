// Stand-in for the DJI SDK: one aircraft battery. A run gives its reports with pushState.
package dji.sdk.battery;

import dji.common.battery.BatteryState;
import dji.sdk.base.BaseComponent;

public class Battery extends BaseComponent {
    private BatteryState.Callback stateCallback = null;

    public void setStateCallback(BatteryState.Callback callback) {
        stateCallback = callback;
    }

    /**
     * For a run: the battery reports this state to the callback set on it (at once, on the
     * caller's thread). Nothing is reported while no callback is set.
     */
    public void pushState(BatteryState state) {
        if (stateCallback != null) {
            stateCallback.onUpdate(state);
        }
    }
}

// Stand-in for the DJI SDK: the connected product. A run disconnects and reconnects it with
// setConnected(boolean), which reaches the product listener.
package dji.sdk.base;

public abstract class BaseProduct {
    /**
     * Only BATTERY is defined in this stub, whereas the SDK's ComponentKey also names other parts,
     * such as the camera, gimbal and flight controller.
     */
    public enum ComponentKey {
        BATTERY
    }

    public interface BaseProductListener {
        void onComponentChange(ComponentKey key, BaseComponent oldComponent, BaseComponent newComponent);

        void onConnectivityChange(boolean isConnected);
    }

    private BaseProductListener baseProductListener = null;
    private boolean connected = true;

    public void setBaseProductListener(BaseProductListener listener) {
        baseProductListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean isConnected) {
        if (connected != isConnected) {
            connected = isConnected;
            if (baseProductListener != null) {
                baseProductListener.onConnectivityChange(isConnected);
            }
        }
    }

    protected void notifyComponentChange(ComponentKey key, BaseComponent oldComponent, BaseComponent newComponent) {
        if (baseProductListener != null) {
            baseProductListener.onComponentChange(key, oldComponent, newComponent);
        }
    }
}

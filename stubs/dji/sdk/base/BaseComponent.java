// Stand-in for the DJI SDK: a part of the stand-in aircraft (or its remote controller) that can be
// connected or not. A run changes that with setConnected(boolean), which reaches the listener.
package dji.sdk.base;

public abstract class BaseComponent {
    public interface ComponentListener {
        void onConnectivityChange(boolean isConnected);
    }

    private ComponentListener componentListener = null;
    private boolean connected = true;

    public void setComponentListener(ComponentListener listener) {
        componentListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean isConnected) {
        if (connected != isConnected) {
            connected = isConnected;
            if (componentListener != null) {
                componentListener.onConnectivityChange(isConnected);
            }
        }
    }
}

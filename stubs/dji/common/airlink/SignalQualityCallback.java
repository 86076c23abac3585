// Stand-in for the DJI SDK: receives a link's signal quality in percent.
package dji.common.airlink;

public interface SignalQualityCallback {
    void onUpdate(int percent);
}

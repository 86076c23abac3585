// Stand-in for the DJI SDK: one report from an aircraft battery, as a run gives it.
package dji.common.battery;

public class BatteryState {
    public interface Callback {
        void onUpdate(BatteryState state);
    }

    private final int chargeRemainingInPercent;
    private final float temperature;
    private final int current;
    private final int voltage;
    private final int fullChargeCapacity;
    private final int lifetimeRemaining;
    private final int numberOfDischarges;

    /**
     * temperature in degrees C, current in mA (negative while discharging), voltage in mV,
     * fullChargeCapacity in mAh, lifetimeRemaining in percent.
     */
    public BatteryState(int chargeRemainingInPercent, float temperature, int current, int voltage,
                        int fullChargeCapacity, int lifetimeRemaining, int numberOfDischarges) {
        this.chargeRemainingInPercent = chargeRemainingInPercent;
        this.temperature = temperature;
        this.current = current;
        this.voltage = voltage;
        this.fullChargeCapacity = fullChargeCapacity;
        this.lifetimeRemaining = lifetimeRemaining;
        this.numberOfDischarges = numberOfDischarges;
    }

    public int getChargeRemainingInPercent() {
        return chargeRemainingInPercent;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getCurrent() {
        return current;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getFullChargeCapacity() {
        return fullChargeCapacity;
    }

    public int getLifetimeRemaining() {
        return lifetimeRemaining;
    }

    public int getNumberOfDischarges() {
        return numberOfDischarges;
    }
}

package com.garleno.sharedlibrary;

/**
 * Formats speeds, distances and temperatures in metric or imperial units, from string resources.
 */
public class UnitFormatter {
    private static final double FEET_PER_METER = 1 / 0.3048;
    private static final double MPH_PER_METER_PER_SECOND = 3600 / 1609.344;

    private boolean imperial = false;

    public void setImperial(boolean imperial) {
        this.imperial = imperial;
    }

    // Rounded to one decimal first, so small negatives show "0.0" rather than "-0.0".
    private static double oneDecimal(double value) {
        return Math.round(value * 10) / 10.0;
    }

    public String formatSpeed(double metersPerSecond) {
        if (imperial)
            return StaticApp.getStr(R.string.unit_format_speed_imperial, oneDecimal(metersPerSecond * MPH_PER_METER_PER_SECOND));
        return StaticApp.getStr(R.string.unit_format_speed_metric, oneDecimal(metersPerSecond));
    }

    public String formatDistance(double meters) {
        if (imperial)
            return StaticApp.getStr(R.string.unit_format_distance_imperial, oneDecimal(meters * FEET_PER_METER));
        return StaticApp.getStr(R.string.unit_format_distance_metric, oneDecimal(meters));
    }

    public String formatTemperature(double celsius) {
        if (imperial)
            return StaticApp.getStr(R.string.unit_format_temperature_imperial, Math.round(celsius * 9 / 5 + 32));
        return StaticApp.getStr(R.string.unit_format_temperature_metric, Math.round(celsius));
    }

    public String formatUnknownSpeed() {
        return StaticApp.getStr(imperial ? R.string.unit_unknown_speed_imperial : R.string.unit_unknown_speed_metric);
    }

    public String formatUnknownDistance() {
        return StaticApp.getStr(imperial ? R.string.unit_unknown_distance_imperial : R.string.unit_unknown_distance_metric);
    }

    public String formatUnknownTemperature() {
        return StaticApp.getStr(imperial ? R.string.unit_unknown_temperature_imperial : R.string.unit_unknown_temperature_metric);
    }
}

// Stand-in for the DJI SDK: an error answered by the stand-in aircraft, with its description.
package dji.common.error;

public class DJIError {
    private final String description;

    public DJIError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}

/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk;

import java.util.HashSet;
import java.util.Set;

/** What a band can do: the measurement type codes it has, its screen and its calibrations. */
public class NeuroBLECapabilities {
    private final Set<Integer> measurements = new HashSet<>();
    private final boolean hasScreen;

    public NeuroBLECapabilities(int[] measurements, boolean hasScreen) {
        for (int type : measurements) {
            this.measurements.add(type);
        }
        this.hasScreen = hasScreen;
    }

    public boolean isHasMeasurement(int type) {
        return measurements.contains(type);
    }

    public boolean isHasScreen() {
        return hasScreen;
    }

    public boolean isHasCalibrationBPM() {
        return isHasMeasurement(NeuroBand.MEAS_BLOOD_PRESSURE);
    }

    public boolean isHasCalibrationGlu() {
        return isHasMeasurement(NeuroBand.MEAS_GLUCOSE);
    }
}

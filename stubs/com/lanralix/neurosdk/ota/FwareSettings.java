/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.ota;

/** The checks made before a firmware update. */
public class FwareSettings {
    private static FwareSettings instance = null;

    public static synchronized FwareSettings getInstance() {
        if (instance == null) {
            instance = new FwareSettings();
        }
        return instance;
    }

    private boolean batteryCheckEnabled = true;
    private int lowBatteryThreshold = 30;
    private boolean versionCheckEnabled = true;

    public boolean isBatteryCheckEnabled() {
        return batteryCheckEnabled;
    }

    public void setBatteryCheckEnabled(boolean enabled) {
        batteryCheckEnabled = enabled;
    }

    public int getLowBatteryThreshold() {
        return lowBatteryThreshold;
    }

    public void setLowBatteryThreshold(int threshold) {
        lowBatteryThreshold = threshold;
    }

    public boolean isVersionCheckEnabled() {
        return versionCheckEnabled;
    }

    public void setVersionCheckEnabled(boolean enabled) {
        versionCheckEnabled = enabled;
    }
}

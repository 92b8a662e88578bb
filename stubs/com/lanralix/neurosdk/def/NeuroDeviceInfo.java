/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.def;

public class NeuroDeviceInfo {
    private final String fwareVersion;
    private final int deviceBatteryValue;
    private final int deviceBatteryState;
    private final int skinState;
    private final boolean skinWet;

    public NeuroDeviceInfo(String fwareVersion, int deviceBatteryValue, int deviceBatteryState, int skinState, boolean skinWet) {
        this.fwareVersion = fwareVersion;
        this.deviceBatteryValue = deviceBatteryValue;
        this.deviceBatteryState = deviceBatteryState;
        this.skinState = skinState;
        this.skinWet = skinWet;
    }

    public String getFwareVersion() {
        return fwareVersion;
    }

    public int getDeviceBatteryValue() {
        return deviceBatteryValue;
    }

    public int getDeviceBatteryState() {
        return deviceBatteryState;
    }

    public int getSkinState() {
        return skinState;
    }

    public boolean isSkinWet() {
        return skinWet;
    }
}

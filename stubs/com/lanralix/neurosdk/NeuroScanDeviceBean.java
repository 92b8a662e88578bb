/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk;

import android.bluetooth.BluetoothDevice;

public class NeuroScanDeviceBean {
    private final String deviceName;
    private final String deviceMac;
    private final int deviceNum;
    private final BluetoothDevice device;

    public NeuroScanDeviceBean(String deviceName, String deviceMac, int deviceNum, BluetoothDevice device) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.deviceNum = deviceNum;
        this.device = device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getDeviceNum() {
        return deviceNum;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}

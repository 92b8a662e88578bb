/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.neuro.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/** A band found by a search; Parcelable, so that it travels in an Intent. */
public class BLEDeviceItem implements Parcelable {
    private final String deviceName;
    private final String deviceMAC;
    private final String deviceInfo;
    private final int deviceNum;
    private final BluetoothDevice device;

    public BLEDeviceItem(String deviceName, String deviceMAC, String deviceInfo, int deviceNum, BluetoothDevice device) {
        this.deviceName = deviceName;
        this.deviceMAC = deviceMAC;
        this.deviceInfo = deviceInfo;
        this.deviceNum = deviceNum;
        this.device = device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMAC() {
        return deviceMAC;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceName);
        out.writeString(deviceMAC);
        out.writeString(deviceInfo);
        out.writeInt(deviceNum);
        out.writeParcelable(device, flags);
    }

    public static final Creator<BLEDeviceItem> CREATOR = new Creator<BLEDeviceItem>() {
        @Override
        public BLEDeviceItem createFromParcel(Parcel in) {
            return new BLEDeviceItem(in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public BLEDeviceItem[] newArray(int size) {
            return new BLEDeviceItem[size];
        }
    };
}

/*
 * Fixed keys and state names for the maps and JSON given to listeners. The data loader sets the
 * state key to ON_DATA_LOAD or ON_DATA_LOAD_END, and the id, device, devname and list keys equal
 * the literals used in the device-list JSON.
 */
package com.lanralix.neurosdkmodule;

public class NeurosdkConsts {
    public static final String neuroSdkEvent = "neuroSdkEvent";
    public static final String neuroSdkState = "state";
    public static final String neuroSdkDevice = "device";
    public static final String neuroSdkDeviceName = "devname";
    public static final String neuroSdkDeviceList = "list";
    public static final String neuroSdkId = "id";
    public static final String neuroSdkMeas = "ON_MEAS";
    public static final String neuroSdkMeasEnd = "ON_MEAS_END";
    public static final String neuroSdkEcg = "ON_ECG";
    public static final String neuroSdkEcgStopped = "ON_ECG_STOPPED";
    public static final String neuroSdkDataLoad = "ON_DATA_LOAD";
    public static final String neuroSdkDataLoadEnd = "ON_DATA_LOAD_END";
    public static final String neuroSdkResult = "result";
    public static final String neuroSdkError = "error";
    public static final String neuroSdkFwareVersions = "FWARE_VERSIONS";
    public static final String neuroSdkFwareError = "FWARE_ERROR";
    public static final String neuroSdkFwareStep = "FWARE_STEP";
}

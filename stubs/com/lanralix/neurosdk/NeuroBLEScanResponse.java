/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk;

public interface NeuroBLEScanResponse {
    void onScanResponse(int code, NeuroScanDeviceBean neuroScanDeviceBean);
}

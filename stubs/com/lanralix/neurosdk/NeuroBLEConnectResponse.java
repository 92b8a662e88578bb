/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk;

public interface NeuroBLEConnectResponse {
    void onConnectResponse(int code);
}

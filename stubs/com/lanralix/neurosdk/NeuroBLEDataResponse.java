/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk;

public interface NeuroBLEDataResponse {
    void onDataResponse(int code, Object data);
}

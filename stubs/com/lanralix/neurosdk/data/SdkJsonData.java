/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.data;

import com.lanralix.neurosdk.ota.OTAFileManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class SdkJsonData {
    /** The firmware versions as JSON text: {"list":[{"version":..,"deviceId":..}, ...]}. */
    public static String convertVersionListToJson(List<OTAFileManager.FwareFile> list) {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (OTAFileManager.FwareFile file : list) {
                JSONObject jobject = new JSONObject();
                jobject.put("version", file.version);
                jobject.put("deviceId", file.deviceId);
                jsonArray.put(jobject);
            }
            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj.toString();
    }
}

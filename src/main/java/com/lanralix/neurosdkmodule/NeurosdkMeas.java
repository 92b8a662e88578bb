package com.lanralix.neurosdkmodule;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.measure.MeasDataPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes the readings that the band reports on to its listener: "type" and "list", a JSON text
 * {"list":[{"type":..,"values":[..],"times":[..]}]} laid out like the data load's.
 */
public class NeurosdkMeas {

    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init() {
        NBLEClient.getInstance().setMeasureListener(new NBLEClient.MeasureListener() {
            @Override
            public void onMeasure(int type, ArrayList<MeasDataPoint> points) {
                if (listener != null) {
                    listener.onDataReady(toParams(type, points));
                }
            }

            @Override
            public void onMeasureEnd() {
                if (listener != null) {
                    listener.onDataEnd();
                }
            }
        });
    }

    private Map<String, Object> toParams(int type, ArrayList<MeasDataPoint> points) {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray values = new JSONArray();
        JSONArray times = new JSONArray();
        try {
            for (MeasDataPoint point : points) {
                values.put(point.getY());
                times.put(point.getX());
            }

            JSONObject jobject = new JSONObject();
            jobject.put("type", type);
            jobject.put("values", values);
            jobject.put("times", times);
            jsonArray.put(jobject);

            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("list", obj.toString());
        return params;
    }

    public void onDestroy() {
        NBLEClient.getInstance().setMeasureListener(null);
    }

    public interface Listener {
        void onDataReady(Map<String, Object> params);
        void onDataEnd();
    }
}

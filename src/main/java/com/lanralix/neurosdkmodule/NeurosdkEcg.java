package com.lanralix.neurosdkmodule;

import android.os.Handler;
import android.os.Looper;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Online ECG: every periodMs the samples the band sent in that period, taken down to freqOnline,
 * go to the listener as "list", {"list":[{"freq":..,"ecg":[..]}]}, laid out like the data load's.
 */
public class NeurosdkEcg {
    /** The band sends its samples every NBLEClient.ECG_PACKET_MS, so no period is shorter. */
    public static final int MIN_PERIOD_MS = NBLEClient.ECG_PACKET_MS;

    private Listener listener = null;
    private int freqOnline = 125;
    private int periodMs = 1000;
    private boolean running = false;
    private int takeDown = 0;
    private final ArrayList<Integer> samples = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            sendSamples();
            handler.postDelayed(this, periodMs);
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Keeps a frequency from 1 to the band's rate and a period of at least MIN_PERIOD_MS. */
    public void setSettings(int freqOnline, int periodMs) {
        this.freqOnline = Math.max(1, Math.min(freqOnline, NBLEClient.getInstance().getEcgDataLoadFreq()));
        this.periodMs = Math.max(MIN_PERIOD_MS, periodMs);
    }

    public int getFreqOnline() {
        return freqOnline;
    }

    public int getPeriodMs() {
        return periodMs;
    }

    public void startEcgOnline() {
        handler.removeCallbacks(tick);
        samples.clear();
        takeDown = 0;
        running = true;
        NBLEClient.getInstance().ecgMeasureStart(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int code, Object data) {
                if (code == NBLEClient.CODE_PACKET && running) {
                    samples.addAll((ArrayList<Integer>) data);
                } else if (code == NBLEClient.CODE_END) {
                    stopEcgOnline();
                }
            }
        });
        handler.postDelayed(tick, periodMs);
    }

    /** Sends what is left, then reports the stop; nothing when no ECG is running. */
    public void stopEcgOnline() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(tick);
        sendSamples();
        running = false;
        if (listener != null) {
            listener.onStopEcg();
        }
    }

    private void sendSamples() {
        int bandFreq = NBLEClient.getInstance().getEcgDataLoadFreq();
        JSONArray ecgData = new JSONArray();
        // Of every bandFreq samples, freqOnline are taken, evenly spread.
        for (Integer sample : samples) {
            takeDown += freqOnline;
            if (takeDown >= bandFreq) {
                takeDown -= bandFreq;
                ecgData.put(sample);
            }
        }
        samples.clear();
        if (ecgData.length() == 0 || listener == null) {
            return;
        }

        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("freq", freqOnline);
            jobject.put("ecg", ecgData);
            jsonArray.put(jobject);
            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("list", obj.toString());
        listener.onDataReady(params);
    }

    public interface Listener {
        void onDataReady(Map<String, Object> params);
        void onStopEcg();
    }
}

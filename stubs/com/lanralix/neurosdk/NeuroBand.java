/*
 * Stand-in for a band in range, the device behind the band's SDK (see README.md). It holds its name,
 * MAC, number, firmware version, battery, settings and records, answers each command from what it
 * holds, and logs each command it gets through NeyroxLog.
 */
package com.lanralix.neurosdk;

import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.neyrox.NeyroxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NeuroBand {
    public static final int MEAS_TEMPERATURE = 1;
    public static final int MEAS_HEART_RATE = 2;
    public static final int MEAS_ECG = 3;
    public static final int MEAS_SPO2 = 4;
    public static final int MEAS_MOVES = 5;
    public static final int MEAS_BLOOD_PRESSURE = 6;
    public static final int MEAS_STEPS = 7;
    public static final int MEAS_GLUCOSE = 8;
    public static final int MEAS_BREATH = 9;
    public static final int MEAS_HRV = 17;
    public static final int MEAS_Z = 20;

    /** Data-load record types: the ECG samples of the online runs and the RR intervals measured. */
    public static final int RECORDS_ECG = 0;
    public static final int RECORDS_RR = 1;
    public static final int ECG_FREQ = 250;

    final String name;
    final String mac;
    final int number;
    String fwareVersion;
    int battery;
    final NeuroBLECapabilities capabilities;

    int language = 0;
    final Map<Integer, Integer> measureIntervals = new HashMap<>();
    int heartRate = 72;
    int sbp = 120;
    int dbp = 80;
    double glucose = 5.5;
    int steps = 0;

    final ArrayList<Reading> history = new ArrayList<>();
    final ArrayList<Integer> ecgRecords = new ArrayList<>();
    final ArrayList<MeasDataPoint> rrRecords = new ArrayList<>();
    long recordsStartMs = 0;
    private long ecgSampleIndex = 0;

    NeuroBand(String name, String mac, int number, String fwareVersion, int battery, int[] measurements, boolean hasScreen) {
        this.name = name;
        this.mac = mac;
        this.number = number;
        this.fwareVersion = fwareVersion;
        this.battery = battery;
        this.capabilities = new NeuroBLECapabilities(measurements, hasScreen);
    }

    void log(String command) {
        NeyroxLog.log(name + " (" + mac + ") <- " + command);
    }

    NeuroDeviceInfo getDeviceInfo() {
        return new NeuroDeviceInfo(fwareVersion, battery, 0, 1, false);
    }

    /** Takes one reading of a measurement type and keeps it in the history. */
    Reading measure(int type, double timeSec) {
        ArrayList<MeasDataPoint> points = new ArrayList<>();
        switch (type) {
            case MEAS_TEMPERATURE: points.add(new MeasDataPoint(timeSec, 36.6)); break;
            case MEAS_HEART_RATE:
            case MEAS_ECG:
                points.add(new MeasDataPoint(timeSec, heartRate));
                addRR(timeSec);
                break;
            case MEAS_SPO2: points.add(new MeasDataPoint(timeSec, 98)); break;
            case MEAS_MOVES: points.add(new MeasDataPoint(timeSec, 0)); break;
            case MEAS_BLOOD_PRESSURE:
                points.add(new MeasDataPoint(timeSec, sbp));
                points.add(new MeasDataPoint(timeSec, dbp));
                break;
            case MEAS_STEPS: points.add(new MeasDataPoint(timeSec, steps += 100)); break;
            case MEAS_GLUCOSE: points.add(new MeasDataPoint(timeSec, glucose)); break;
            case MEAS_BREATH: points.add(new MeasDataPoint(timeSec, 16)); break;
            case MEAS_HRV: points.add(new MeasDataPoint(timeSec, 45)); break;
            case MEAS_Z: points.add(new MeasDataPoint(timeSec, 500)); break;
            default: break;
        }
        Reading reading = new Reading(type, points);
        history.add(reading);
        return reading;
    }

    /** The next samples of the online ECG at ECG_FREQ: one beat at the heart rate, kept in the records. */
    ArrayList<Integer> ecg(int count, double timeSec) {
        noteRecordsStart(timeSec);
        int samplesPerBeat = ECG_FREQ * 60 / heartRate;
        ArrayList<Integer> samples = new ArrayList<>();
        for (int i = 0; i < count; i++, ecgSampleIndex++) {
            int phase = (int) (ecgSampleIndex % samplesPerBeat);
            int sample = phase == 0 ? 1000 : phase == 1 ? -200 : phase < samplesPerBeat / 3 ? 100 : 0;
            samples.add(sample);
            ecgRecords.add(sample);
            if (phase == 0) {
                addRR(timeSec + (double) i / ECG_FREQ);
            }
        }
        return samples;
    }

    private void noteRecordsStart(double timeSec) {
        if (ecgRecords.isEmpty() && rrRecords.isEmpty()) {
            recordsStartMs = (long) (timeSec * 1000);
        }
    }

    private void addRR(double timeSec) {
        noteRecordsStart(timeSec);
        rrRecords.add(new MeasDataPoint(timeSec, 60000.0 / heartRate));
    }

    ArrayList<?> records(int type) {
        return type == RECORDS_ECG ? ecgRecords : type == RECORDS_RR ? rrRecords : new ArrayList<>();
    }

    static class Reading {
        final int type;
        final ArrayList<MeasDataPoint> points;

        Reading(int type, ArrayList<MeasDataPoint> points) {
            this.type = type;
            this.points = points;
        }
    }
}

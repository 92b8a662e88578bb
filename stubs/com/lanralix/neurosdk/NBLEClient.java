/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;
import com.lanralix.neurosdk.neyrox.NeyroxLog;
import com.lanralix.neurosdk.ota.FwareSettings;
import com.lanralix.neurosdk.ota.OTAFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's client: search, connection, commands and streams of the bands in range. Commands are
 * answered on their response with 0 once the band has taken them, or 1 with no band selected. Timed
 * behaviour runs on the main looper.
 */
public class NBLEClient {
    public static final String MESSAGE_AUTO_SEARCH = "com.lanralix.neurosdk.MESSAGE_AUTO_SEARCH";
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_CONNECTED = 6;
    /** Codes of the streams: a packet of data, the start of a data load, the end of a stream. */
    public static final int CODE_PACKET = 23;
    public static final int CODE_LOAD_START = 24;
    public static final int CODE_END = 20;
    public static final int ECG_PACKET_MS = 100;
    private static final long ANSWER_MS = 50;
    private static final String PREFS = "neurosdk_client";

    private static NBLEClient instance = null;

    public static synchronized NBLEClient getInstance() {
        if (instance == null) {
            instance = new NBLEClient();
        }
        return instance;
    }

    public static boolean isBLESupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** The two bands in range. */
    private final NeuroBand[] bands = {
            new NeuroBand("Band A", "C4:7F:51:0A:12:01", 3, "1.2.0", 80, new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 20}, true),
            new NeuroBand("Band B", "C4:7F:51:0A:12:02", 5, "2.0.1", 15, new int[]{1, 2, 4, 7}, false)
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object scanToken = new Object();
    private final Object connectToken = new Object();
    private final Object ecgToken = new Object();
    private final Object dataLoadToken = new Object();
    private final Object fwareToken = new Object();

    private Context context = null;
    private boolean demoMode = false;
    private boolean serviceMode = false;
    private boolean scanning = false;
    private NeuroBand selected = null;
    private int connectState = STATE_DISCONNECTED;
    private NeuroBLEConnectResponse connectResponse = null;
    private String lastConnectedAddress = "";
    private MeasureListener measureListener = null;
    private int ecgTimeLongMin = 2;
    private int dataLoadPackSize = 1000;
    private String fwareSource = null;
    private final List<OTAFileManager.FwareFile> fwareFiles = new ArrayList<>();
    private boolean fwareUpdating = false;

    /** Keeps the application context; with auto connection on, a search is started for the saved band. */
    public void initClient(Context context, boolean serviceMode, boolean demoMode) {
        this.context = context.getApplicationContext();
        this.serviceMode = serviceMode;
        this.demoMode = demoMode;
        if (isAutoConnection() && !getAutoConnectionDeviceMAC().isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MESSAGE_AUTO_SEARCH);
                    intent.setPackage(NBLEClient.this.context.getPackageName());
                    NBLEClient.this.context.sendBroadcast(intent);
                }
            });
        }
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    public void setLogEnabled(boolean enabled) {
        NeyroxLog.setEnabled(enabled);
    }

    private void later(Object token, long delayMs, Runnable runnable) {
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMs);
    }

    /** Demo mode needs no radio; otherwise the Bluetooth adapter must be on. */
    private boolean isRadioOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return demoMode || (adapter != null && adapter.isEnabled());
    }

    private static BluetoothDevice remoteDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getRemoteDevice(mac);
    }

    private NeuroBand bandInRange(String mac) {
        for (NeuroBand band : bands) {
            if (band.mac.equals(mac)) {
                return band;
            }
        }
        return null;
    }

    private static double nowSec() {
        return System.currentTimeMillis() / 1000.0;
    }

    //---------------------------------------------------------------------------- search

    public void startScanBle(final NeuroBLEScanResponse response, int seconds) {
        if (!isRadioOn()) {
            response.onScanResponse(1, null);
            return;
        }
        handler.removeCallbacksAndMessages(scanToken);
        scanning = true;
        for (int i = 0; i < bands.length; i++) {
            final NeuroBand band = bands[i];
            later(scanToken, 500L * (i + 1), new Runnable() {
                @Override
                public void run() {
                    // A connected band does not advertise.
                    if (band != selected) {
                        response.onScanResponse(0, new NeuroScanDeviceBean(band.name, band.mac, band.number, remoteDevice(band.mac)));
                    }
                }
            });
        }
        later(scanToken, seconds * 1000L, new Runnable() {
            @Override
            public void run() {
                scanning = false;
            }
        });
    }

    public void stopScanBle() {
        handler.removeCallbacksAndMessages(scanToken);
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    //---------------------------------------------------------------------------- connection

    public void connectBle(String mac, final NeuroBLEConnectResponse response) {
        connectResponse = response;
        final NeuroBand band = isRadioOn() ? bandInRange(mac) : null;
        later(connectToken, 300, new Runnable() {
            @Override
            public void run() {
                if (band == null) {
                    response.onConnectResponse(1);
                    return;
                }
                band.log("connect");
                selected = band;
                connectState = STATE_CONNECTED;
                lastConnectedAddress = band.mac;
                response.onConnectResponse(0);
            }
        });
    }

    public void disconnectBle() {
        handler.removeCallbacksAndMessages(connectToken);
        handler.removeCallbacksAndMessages(ecgToken);
        handler.removeCallbacksAndMessages(dataLoadToken);
        if (selected != null) {
            selected.log("disconnect");
        }
        selected = null;
        connectState = STATE_DISCONNECTED;
        final NeuroBLEConnectResponse response = connectResponse;
        if (response != null) {
            later(connectToken, ANSWER_MS, new Runnable() {
                @Override
                public void run() {
                    response.onConnectResponse(0);
                }
            });
        }
    }

    public int connectState() {
        return connectState;
    }

    public boolean isDeviceSelected() {
        return selected != null;
    }

    public BLEDeviceItem getSelectedDeviceItem() {
        NeuroBand band = selected;
        if (band == null) {
            return null;
        }
        return new BLEDeviceItem(band.name, band.mac, "", band.number, remoteDevice(band.mac));
    }

    public String getLastConnectedDeviceAddress() {
        return lastConnectedAddress;
    }

    //---------------------------------------------------------------------------- auto connection

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setAutoConnection(boolean enabled) {
        prefs().edit().putBoolean("auto_connection", enabled).apply();
    }

    public boolean isAutoConnection() {
        return prefs().getBoolean("auto_connection", false);
    }

    public void setAutoConnectionDeviceMAC(String mac) {
        prefs().edit().putString("auto_connection_mac", mac).apply();
    }

    public String getAutoConnectionDeviceMAC() {
        return prefs().getString("auto_connection_mac", "");
    }

    //---------------------------------------------------------------------------- service mode

    public void setServiceMode(boolean enabled, boolean foreground, ServiceNeuroSdk.ServiceListener listener) {
        ServiceNeuroSdk.listener = listener;
        ServiceNeuroSdk.foreground = foreground;
        Intent intent = new Intent(context, ServiceNeuroSdk.class);
        if (!enabled) {
            context.stopService(intent);
        } else if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        serviceMode = enabled;
    }

    public boolean isInServiceMode() {
        return serviceMode;
    }

    //---------------------------------------------------------------------------- band commands

    private interface Command {
        Object run(NeuroBand band);
    }

    /** A command the band only takes. */
    private static final Command TAKE = new Command() {
        public Object run(NeuroBand band) {
            return null;
        }
    };

    /** Hands a command to the selected band and answers 0 with what it gives back, or 1 with no band. */
    private void command(final NeuroBLEDataResponse response, String name, Command command) {
        NeuroBand band = selected;
        if (band == null) {
            if (response != null) {
                response.onDataResponse(1, null);
            }
            return;
        }
        band.log(name);
        final Object data = command.run(band);
        if (response != null) {
            later(connectToken, ANSWER_MS, new Runnable() {
                @Override
                public void run() {
                    response.onDataResponse(0, data);
                }
            });
        }
    }

    public NeuroDeviceInfo getDeviceInfo() {
        return selected == null ? null : selected.getDeviceInfo();
    }

    public NeuroBLECapabilities getCapabilities() {
        return selected == null ? null : selected.capabilities;
    }

    public void settingLanguage(final int langType, NeuroBLEDataResponse response) {
        command(response, "language " + langType, new Command() {
            public Object run(NeuroBand band) {
                band.language = langType;
                return null;
            }
        });
    }

    public void setMeasureInterval(final int type, final int interval, NeuroBLEDataResponse response) {
        command(response, "measure interval " + type + " = " + interval, new Command() {
            public Object run(NeuroBand band) {
                band.measureIntervals.put(type, interval);
                return null;
            }
        });
    }

    public void getMeasureInterval(final int type, NeuroBLEDataResponse response) {
        command(response, "get measure interval " + type, new Command() {
            public Object run(NeuroBand band) {
                Integer interval = band.measureIntervals.get(type);
                return (double) (interval == null ? 30 : interval);
            }
        });
    }

    public void settingUserInfo(int height, int weight, int sex, int age, NeuroBLEDataResponse response) {
        command(response, "user info " + height + " cm, " + weight + " kg, sex " + sex + ", age " + age, TAKE);
    }

    public void settingHandWear(boolean isLeftWear) {
        command(null, "hand wear " + (isLeftWear ? "left" : "right"), TAKE);
    }

    public void sendMessageToDevice(int type, String title, String message, NeuroBLEDataResponse response) {
        command(response, "message " + type + ": " + title + ": " + message, TAKE);
    }

    public void sendTodayWeather(String lowTemp, String highTemp, String curTemp, int weatherCode, NeuroBLEDataResponse response) {
        command(response, "weather today " + lowTemp + ".." + highTemp + ", now " + curTemp + ", code " + weatherCode, TAKE);
    }

    public void sendTomorrowWeather(String lowTemp, String highTemp, String curTemp, int weatherCode, NeuroBLEDataResponse response) {
        command(response, "weather tomorrow " + lowTemp + ".." + highTemp + ", now " + curTemp + ", code " + weatherCode, TAKE);
    }

    public void sendBPMCalibration(final int sbp, final int dbp, NeuroBLEDataResponse response) {
        command(response, "blood pressure calibration " + sbp + "/" + dbp, new Command() {
            public Object run(NeuroBand band) {
                band.sbp = sbp;
                band.dbp = dbp;
                return null;
            }
        });
    }

    public void sendBloodSugarCalibration(final float calibrationValue, int mealTime, NeuroBLEDataResponse response) {
        command(response, "blood sugar calibration " + calibrationValue + ", meal time " + mealTime, new Command() {
            public Object run(NeuroBand band) {
                band.glucose = calibrationValue;
                return null;
            }
        });
    }

    //---------------------------------------------------------------------------- measurements

    /** The stream of readings that the band reports. */
    public interface MeasureListener {
        void onMeasure(int type, ArrayList<MeasDataPoint> points);

        void onMeasureEnd();
    }

    public void setMeasureListener(MeasureListener listener) {
        measureListener = listener;
    }

    private void report(final List<NeuroBand.Reading> readings) {
        later(connectToken, ANSWER_MS, new Runnable() {
            @Override
            public void run() {
                MeasureListener listener = measureListener;
                if (listener == null) {
                    return;
                }
                for (NeuroBand.Reading reading : readings) {
                    listener.onMeasure(reading.type, reading.points);
                }
                listener.onMeasureEnd();
            }
        });
    }

    public void paramMeasureStart(final int parameter, NeuroBLEDataResponse response) {
        command(response, "measure " + parameter, new Command() {
            public Object run(NeuroBand band) {
                ArrayList<NeuroBand.Reading> readings = new ArrayList<>();
                readings.add(band.measure(parameter, nowSec()));
                report(readings);
                return null;
            }
        });
    }

    public void getDataHistory(NeuroBLEDataResponse response) {
        command(response, "history", new Command() {
            public Object run(NeuroBand band) {
                report(new ArrayList<>(band.history));
                return null;
            }
        });
    }

    public void getSavedHistory() {
        getDataHistory(null);
    }

    public void deleteHistory() {
        command(null, "delete history", new Command() {
            public Object run(NeuroBand band) {
                band.history.clear();
                return null;
            }
        });
    }

    //---------------------------------------------------------------------------- online ECG

    public void setEcgDataTimeLongMin(int minutes) {
        ecgTimeLongMin = minutes;
    }

    /** The band sends CODE_PACKET with its samples every ECG_PACKET_MS, and CODE_END once the ECG length has run. */
    public void ecgMeasureStart(final NeuroBLEDataResponse response) {
        handler.removeCallbacksAndMessages(ecgToken);
        command(response, "ecg start", new Command() {
            public Object run(NeuroBand band) {
                ecgPacket(band, response, ecgTimeLongMin * 60 * 1000 / ECG_PACKET_MS);
                return null;
            }
        });
    }

    private void ecgPacket(final NeuroBand band, final NeuroBLEDataResponse response, final int packetsLeft) {
        later(ecgToken, ECG_PACKET_MS, new Runnable() {
            @Override
            public void run() {
                response.onDataResponse(CODE_PACKET, band.ecg(NeuroBand.ECG_FREQ * ECG_PACKET_MS / 1000, nowSec()));
                if (packetsLeft > 1) {
                    ecgPacket(band, response, packetsLeft - 1);
                } else {
                    band.log("ecg end");
                    response.onDataResponse(CODE_END, null);
                }
            }
        });
    }

    public void ecgMeasureStop(NeuroBLEDataResponse response) {
        handler.removeCallbacksAndMessages(ecgToken);
        command(response, "ecg stop", TAKE);
    }

    //---------------------------------------------------------------------------- data load

    public void setDataLoadSettings(int packSize) {
        dataLoadPackSize = packSize;
    }

    public int getEcgDataLoadFreq() {
        return NeuroBand.ECG_FREQ;
    }

    public void dataLoadProbe(final int type, NeuroBLEDataResponse response) {
        if (selected == null) {
            response.onDataResponse(1, 0);
            return;
        }
        command(response, "data load probe " + type, new Command() {
            public Object run(NeuroBand band) {
                return band.records(type).size();
            }
        });
    }

    /** Sends CODE_LOAD_START, the records in packets of at most the pack size, then CODE_END. */
    public void dataLoadStart(final int type, final NeuroBLEDataResponse response) {
        handler.removeCallbacksAndMessages(dataLoadToken);
        command(response, "data load start " + type, new Command() {
            public Object run(NeuroBand band) {
                ArrayList<?> records = new ArrayList<>(band.records(type));
                HashMap<String, Object> start = new HashMap<>();
                start.put("size", records.size());
                start.put("address", 0);
                start.put("date_start", band.recordsStartMs);
                long delay = ANSWER_MS;
                later(dataLoadToken, delay, packet(response, CODE_LOAD_START, start));
                for (int i = 0; i < records.size(); i += dataLoadPackSize) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("data", new ArrayList<>(records.subList(i, Math.min(records.size(), i + dataLoadPackSize))));
                    later(dataLoadToken, delay += ANSWER_MS, packet(response, CODE_PACKET, map));
                }
                later(dataLoadToken, delay + ANSWER_MS, packet(response, CODE_END, new HashMap<String, Object>()));
                return null;
            }
        });
    }

    private static Runnable packet(final NeuroBLEDataResponse response, final int code, final HashMap<String, Object> map) {
        return new Runnable() {
            @Override
            public void run() {
                response.onDataResponse(code, map);
            }
        };
    }

    public void dataLoadStop(NeuroBLEDataResponse response) {
        handler.removeCallbacksAndMessages(dataLoadToken);
        command(response, "data load stop", TAKE);
    }

    public void dataLoadComplete(final int type, NeuroBLEDataResponse response) {
        command(response, "data load complete " + type, new Command() {
            public Object run(NeuroBand band) {
                band.records(type).clear();
                return null;
            }
        });
    }

    //---------------------------------------------------------------------------- firmware

    public void setFwareSource(String path) {
        fwareSource = path;
    }

    /** Reads the firmware folder and broadcasts OTA_UPDATE_FOLDER with its code. */
    public void updateFwareFolder() {
        OTAFileManager.send(context, OTAFileManager.OTA_UPDATE_FOLDER, OTAFileManager.readFolder(fwareSource, fwareFiles), 0);
    }

    public List<OTAFileManager.FwareFile> getFwareVersionListAll() {
        return new ArrayList<>(fwareFiles);
    }

    /** The versions for the selected band's device id. */
    public List<OTAFileManager.FwareFile> getFwareVersionList() {
        List<OTAFileManager.FwareFile> list = new ArrayList<>();
        for (OTAFileManager.FwareFile file : fwareFiles) {
            if (selected != null && file.deviceId == selected.number) {
                list.add(file);
            }
        }
        return list;
    }

    /** Updates the selected band, broadcasting OTA_UPDATE_FWARE with each step and its percent, or one error code. */
    public void startFwareVersion(String version, int deviceIdFilter) {
        final NeuroBand band = selected;
        OTAFileManager.FwareFile found = null;
        for (OTAFileManager.FwareFile file : fwareFiles) {
            if (file.version.equals(version) && file.deviceId == deviceIdFilter) {
                found = file;
            }
        }
        FwareSettings settings = FwareSettings.getInstance();
        int error = 0;
        if (band == null) {
            error = OTAFileManager.FWARE_NO_DEVICE;
        } else if (fwareUpdating) {
            error = OTAFileManager.FWARE_BUSY;
        } else if (found == null) {
            error = OTAFileManager.FWARE_NO_FILE;
        } else if (!found.file.canRead() || found.file.length() == 0) {
            error = OTAFileManager.FWARE_FILE_UNREADABLE;
        } else if (settings.isBatteryCheckEnabled() && band.battery < settings.getLowBatteryThreshold()) {
            error = OTAFileManager.FWARE_LOW_BATTERY;
        } else if (settings.isVersionCheckEnabled() && OTAFileManager.compareVersions(version, band.fwareVersion) <= 0) {
            error = OTAFileManager.FWARE_NOT_NEWER;
        }
        if (error != 0) {
            OTAFileManager.send(context, OTAFileManager.OTA_UPDATE_FWARE, error, 0);
            return;
        }
        band.log("firmware update to " + version);
        fwareUpdating = true;
        final int[][] steps = {{OTAFileManager.FWARE_STEP_START, 0}, {OTAFileManager.FWARE_STEP_READ, 0},
                {OTAFileManager.FWARE_STEP_SEND, 25}, {OTAFileManager.FWARE_STEP_SEND, 50}, {OTAFileManager.FWARE_STEP_SEND, 75},
                {OTAFileManager.FWARE_STEP_SEND, 100}, {OTAFileManager.FWARE_STEP_CHECK, 100}, {OTAFileManager.FWARE_STEP_DONE, 100}};
        for (int i = 0; i < steps.length; i++) {
            final int[] step = steps[i];
            later(fwareToken, 200L * (i + 1), new Runnable() {
                @Override
                public void run() {
                    if (step[0] == OTAFileManager.FWARE_STEP_DONE) {
                        band.fwareVersion = version;
                        fwareUpdating = false;
                    }
                    OTAFileManager.send(context, OTAFileManager.OTA_UPDATE_FWARE, step[0], step[1]);
                }
            });
        }
    }
}

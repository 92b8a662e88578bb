/*
 * Runs Bluetooth LE device search and connection as a lazily created singleton that is driven by
 * broadcasts scoped to the app's own package. The constructor prefixes every action string with
 * the package name. It then registers one receiver for the control actions and for the client's
 * auto-search message. That receiver routes each action to scan, reset, connect or disconnect
 * calls on the NBLEClient singleton. Scan and connect results go back out as further
 * package-scoped broadcasts. Found devices pile up in a list shared by the scan callback, the
 * reset step and the list getters.
 */
package com.lanralix.neurosdkmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.NeuroBLEScanResponse;
import com.lanralix.neurosdk.NeuroScanDeviceBean;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeurosdkBLESearch {

    /**
     * Holds the single instance; createInstance fills it on the first call, and later calls return
     * it and ignore their context argument.
     */
    private static NeurosdkBLESearch INSTANCE = null;

    public static NeurosdkBLESearch createInstance(Context mContext) {
        if (INSTANCE == null) {
            INSTANCE = new NeurosdkBLESearch(mContext);
        }
        return INSTANCE;
    }

    /**
     * Throws rather than returning null, so createInstance must have run before any caller uses
     * this.
     */
    public static NeurosdkBLESearch getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException(String.format("Instance of %1$s isn't created yet! Use createInstance() method first!", NeurosdkBLESearch.class.getSimpleName()));
        }

        return INSTANCE;
    }

    private Context context = null;
    /**
     * Fallback used when the context reports no package name; this value sets both the action
     * prefixes and the package that outgoing broadcasts target.
     */
    private String packageName = "com.neyrox.app";
    private NeurosdkBLESearch(Context context) {
        this.context = context;

        packageName = context.getPackageName();
        if (packageName == null) {
            packageName = "com.neyrox.app";
        }

        // The static action fields are rewritten in place, so they hold full action names only
        // after this constructor has run. The private constructor and the null check in
        // createInstance keep them from being prefixed twice.
        BLE_SEARCH_START = packageName + BLE_SEARCH_START;
        BLE_SEARCH_STOP = packageName + BLE_SEARCH_STOP;
        BLE_SEARCH_RESET = packageName + BLE_SEARCH_RESET;
        BLE_SEARCH_CONNECT = packageName + BLE_SEARCH_CONNECT;
        BLE_SEARCH_DISCONNECT = packageName + BLE_SEARCH_DISCONNECT;
        BLE_SEARCH_ON_START_SEARCH = packageName + BLE_SEARCH_ON_START_SEARCH;
        BLE_SEARCH_ON_STOP_SEARCH = packageName + BLE_SEARCH_ON_STOP_SEARCH;
        BLE_SEARCH_ON_ERROR_AUTO = packageName + BLE_SEARCH_ON_ERROR_AUTO;
        BLE_SEARCH_ON_FOUND = packageName + BLE_SEARCH_ON_FOUND;
        BLE_SEARCH_ON_START_GAT = packageName + BLE_SEARCH_ON_START_GAT;
        BLE_SEARCH_ON_CONNECTED = packageName + BLE_SEARCH_ON_CONNECTED;
        BLE_SEARCH_ON_DISCONNECTED = packageName + BLE_SEARCH_ON_DISCONNECTED;
        BLE_SEARCH_ON_ERROR_GAT = packageName + BLE_SEARCH_ON_ERROR_GAT;

        ACTION_USER_DATA_CHANGE = packageName + ACTION_USER_DATA_CHANGE;

        try {
            /**
             * Listeners for search control actions
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_START), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_STOP), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_RESET), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_CONNECT), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_DISCONNECT), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(NBLEClient.MESSAGE_AUTO_SEARCH), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_START));
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_STOP));
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_RESET));
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_CONNECT));
                context.registerReceiver(receiver, new IntentFilter(BLE_SEARCH_DISCONNECT));
                context.registerReceiver(receiver, new IntentFilter(NBLEClient.MESSAGE_AUTO_SEARCH));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the item itself as an extra, which compiles only because BLEDeviceItem is a type that
     * Intent.putExtra accepts (Parcelable or Serializable).
     */
    private void onFoundDevice(BLEDeviceItem item) {
        Intent intent = new Intent(BLE_SEARCH_ON_FOUND);
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_DEVICE, item);
        context.sendBroadcast(intent);
    }

    /**
     * With auto-connection on and nothing selected yet, a device whose MAC equals the saved one
     * triggers a connect broadcast to this object's own receiver, which stops the scan and
     * connects. The found-device event is sent in every case, after that connect request.
     */
    private void foundDevice(BLEDeviceItem item) {
        if (NBLEClient.getInstance().isAutoConnection()) {
            if (!NBLEClient.getInstance().isDeviceSelected()) {
                String savedMAC = NBLEClient.getInstance().getAutoConnectionDeviceMAC();
                // Objects.equals tolerates a null saved MAC, which then matches only a device
                // whose MAC is also null.
                if (Objects.equals(item.getDeviceMAC(), savedMAC)) {
                    Intent intent = new Intent(BLE_SEARCH_CONNECT);
                    intent.setPackage(packageName);
                    intent.putExtra(EXTRA_MAC, item.getDeviceMAC());
                    context.sendBroadcast(intent);
                }
            }
        }

        onFoundDevice(item);
    }

    /**
     * When no scan is running the list is emptied; the selected device, if there is one, is then
     * put back and announced again, so listeners still see it after a reset.
     */
    private void resetSearch() {
        try {
            if (!isScanning()) {
                deviceItemArrayList.clear();
            }
            BLEDeviceItem selected = NBLEClient.getInstance().getSelectedDeviceItem();
            // While a scan runs the list is kept, so a selected device already in it is not added again.
            if (NBLEClient.getInstance().isDeviceSelected() && selected != null
                    && deviceItemArrayList.stream().noneMatch(item -> item.getDeviceMAC().equals(selected.getDeviceMAC()))) {
                deviceItemArrayList.add(selected);
                onFoundDevice(selected);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a bare action limited to this package; any failure is logged and swallowed, so callers
     * carry on.
     */
    private void mySendBroadcast(String action) {
        try {
            Intent intent = new Intent(action);
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A running scan is not restarted, but the start event is sent again, so the request still
     * gets its start event.
     */
    private void startSearch() {
        if (!isScanning()) {
            scanLeDevice(true);
        } else {
            mySendBroadcast(BLE_SEARCH_ON_START_SEARCH);
        }
    }

    private void stopSearch() {
        scanLeDevice(false);
    }

    /**
     * Turns the client's connect result into broadcasts. Code 0 reads the outcome from
     * connectState(), and only states 3 and 6 produce an event; code 1 means the attempt failed.
     * Any other code or state sends nothing.
     */
    private NeuroBLEConnectResponse connectResponse = new NeuroBLEConnectResponse() {
        @Override
        public void onConnectResponse(int code) {
            switch (code) {
                case 0:
                    int iState = NBLEClient.getInstance().connectState();
                    switch (iState) {
                        case 3:
                            /** a device is disconnected */
                            mySendBroadcast(BLE_SEARCH_ON_DISCONNECTED);
                            break;
                        case 6:
                            /** Connection to device has been successfully established */
                            mySendBroadcast(BLE_SEARCH_ON_CONNECTED);
                            break;
                    }
                    break;
                case 1:
                    /**
                     * An attempt to connect to a device didn't succeed.
                     */
                    mySendBroadcast(BLE_SEARCH_ON_ERROR_GAT);
                    break;
            }
        }
    };

    private void disconnectSelected() {
        NBLEClient.getInstance().disconnectBle();
    }

    /**
     * The start event is sent before the client is asked to connect, so it goes out ahead of any
     * connected or error event from connectResponse.
     */
    private void connectSelected(String sMac) {
        mySendBroadcast(BLE_SEARCH_ON_START_GAT);
        NBLEClient.getInstance().connectBle(sMac, connectResponse);
    }

    /**
     * Broadcast actions; the constructor prefixes them with the package name.
     */
    public static String BLE_SEARCH_START = ".ble_search.start";
    public static String BLE_SEARCH_STOP = ".ble_search.stop";
    public static String BLE_SEARCH_RESET = ".ble_search.reset";
    public static String BLE_SEARCH_CONNECT = ".ble_search.connect";
    public static String BLE_SEARCH_DISCONNECT = ".ble_search.disconnect";

    /**
     * Outgoing events that this object broadcasts; the receiver here does not register for any of
     * them.
     */
    public static String BLE_SEARCH_ON_START_SEARCH = ".ble_search.onstartsearch";
    public static String BLE_SEARCH_ON_STOP_SEARCH = ".ble_search.onstop";
    public static String BLE_SEARCH_ON_ERROR_AUTO = ".ble_search.onerrorauto";
    public static String BLE_SEARCH_ON_FOUND = ".ble_search.onfound";
    public static String BLE_SEARCH_ON_START_GAT = ".ble_search.onstartgat";
    public static String BLE_SEARCH_ON_CONNECTED = ".ble_search.connected";
    public static String BLE_SEARCH_ON_DISCONNECTED = ".ble_search.disconnected";
    public static String BLE_SEARCH_ON_ERROR_GAT = ".ble_search.onerrorgat";

    public static String ACTION_USER_DATA_CHANGE = ".user_data.change";
    /**
     * EXTRA_MAC carries the MAC string on connect requests; EXTRA_DEVICE carries the found
     * BLEDeviceItem.
     */
    public static final String EXTRA_MAC = "extra_mac";
    public static final String EXTRA_DEVICE = "extra_device";

    /**
     * Receiver for search control broadcasts.
     */
    private BLESearchReceiver receiver = new BLESearchReceiver();

    /**
     * Inner, non-static receiver, so it can call this instance's private methods. Connect and
     * disconnect both stop any scan first, and the client's auto-search message is handled the
     * same way as a start request.
     */
    class BLESearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BLE_SEARCH_START) || action.equals(NBLEClient.MESSAGE_AUTO_SEARCH)) {
                resetSearch();
                startSearch();
            } else if (action.equals(BLE_SEARCH_STOP)) {
                stopSearch();
            } else if (action.equals(BLE_SEARCH_RESET)) {
                resetSearch();
            } else if (action.equals(BLE_SEARCH_CONNECT)) {
                // A missing extra gives a null MAC, which is passed to connectBle unchanged.
                String sMac = intent.getStringExtra(EXTRA_MAC);
                stopSearch();
                connectSelected(sMac);
            } else if (action.equals(BLE_SEARCH_DISCONNECT)) {
                stopSearch();
                disconnectSelected();
            }
        }
    }

    /**
     * Devices found by scanning, in discovery order. The scan callback appends without checking
     * for duplicates, and resetSearch clears the list only when no scan is running.
     */
    private ArrayList<BLEDeviceItem> deviceItemArrayList = new ArrayList<BLEDeviceItem>();

    /**
     * Returns a new list, so callers cannot change the stored one, with the selected device
     * appended if its MAC is not already there. For example, stored [A, B] with B selected gives
     * [A, B], and with C selected gives [A, B, C].
     */
    public ArrayList<BLEDeviceItem> getDeviceItemArrayList() {
        ArrayList<BLEDeviceItem> arrayTmp = new ArrayList<>(deviceItemArrayList);
        BLEDeviceItem selected = NBLEClient.getInstance().getSelectedDeviceItem();
        if (NBLEClient.getInstance().isDeviceSelected() && selected != null) {
            boolean found = false;
            for (BLEDeviceItem item : arrayTmp) {
                if (item.getDeviceMAC().equals(selected.getDeviceMAC())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                arrayTmp.add(selected);
            }
            return arrayTmp;
        }

        return arrayTmp;
    }

    /**
     * Serialises the list as {list:[{id:0, device:mac, devname:name}, ...]}, where id is only the
     * position in that list, so ids shift when the list changes. On a JSON error the failure is
     * logged and {} is returned, because the list key is never set.
     */
    public String getDeviceItemArrayListString() {
        ArrayList<BLEDeviceItem> deviceItemArrayList = getDeviceItemArrayList();
        BLEDeviceItem dev;
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject jobject;

        try {
            for (int i = 0; i < deviceItemArrayList.size(); i++) {
                jobject = new JSONObject();

                dev = deviceItemArrayList.get(i);

                jobject.put("id", i);
                jobject.put("device", dev.getDeviceMAC());
                jobject.put("devname", dev.getDeviceName());

                jsonArray.put(jobject);
            }

            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj.toString();
    }

    public boolean isScanning() {
        return NBLEClient.getInstance().isScanning();
    }

    /**
     * Starting announces the search first, then asks the client for a scan, passing 30 as the last
     * argument. Each code 0 result becomes a BLEDeviceItem with an empty third field, which is
     * stored and handed to foundDevice; code 1 is sent as BLE_SEARCH_ON_ERROR_AUTO. Stopping halts
     * the client scan and then sends the stop event every time.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            mySendBroadcast(BLE_SEARCH_ON_START_SEARCH);

            NBLEClient.getInstance().startScanBle(new NeuroBLEScanResponse() {
                @Override
                public void onScanResponse(int code, NeuroScanDeviceBean neuroScanDeviceBean) {
                    switch (code) {
                        case 0:
                            /** scan discovery of a new device */
                            BLEDeviceItem item = new BLEDeviceItem(neuroScanDeviceBean.getDeviceName(), neuroScanDeviceBean.getDeviceMac(), "", neuroScanDeviceBean.getDeviceNum(), neuroScanDeviceBean.getDevice());
                            deviceItemArrayList.add(item);
                            foundDevice(item);
                            break;
                        case 1:
                            mySendBroadcast(BLE_SEARCH_ON_ERROR_AUTO);
                            break;
                    }
                }
            }, 30);
        } else {
            NBLEClient.getInstance().stopScanBle();

            mySendBroadcast(BLE_SEARCH_ON_STOP_SEARCH);
        }

    }

}

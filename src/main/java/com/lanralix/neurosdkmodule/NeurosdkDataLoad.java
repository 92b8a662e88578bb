/*
 * Streams stored records from the device to a listener. startDataLoad asks NBLEClient to begin a
 * load, and each client callback turns a packet into a parameter map that holds JSON text. The
 * maps go into a capped queue guarded by a one-permit semaphore, and a background task drains it
 * in batches and stops after a spell with no data. The header callback sets the size, address and
 * start time that every later packet map repeats, so packets that arrive before it carry the
 * previous values.
 */
package com.lanralix.neurosdkmodule;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.utils.AsyncLoadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeurosdkDataLoad {
    // Config
    public final static int TIMEOUT_MS = 300;
    public final static int PACKET_SIZE = 1000;
    public final static double IDLE_TIME_S = 2.0; // in seconds

    private Listener listener = null;

    public NeurosdkDataLoad() {
        queue.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private NeuroCallbackValue callbackStartDataLoad = null;
    private int callbackStartDataLoadType = 0;

    /**
     * Hands result to the stored callback through the listener, then clears the callback even when
     * no listener is set, so a second call does nothing.
     */
    private void invokeCallback(int result) {
        try {
            if (callbackStartDataLoad != null && this.listener != null) {
                this.listener.invokeCallback(callbackStartDataLoad, result, callbackStartDataLoadType);
            }
            callbackStartDataLoad = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The callback is answered with 0 right after dataLoadStart returns, not when the data is
     * done; the end arrives later as an ON_DATA_LOAD_END map. Code 1 from the client is dropped.
     * The type set here (0 for plain int samples, 1 for points) decides the format of every
     * packet.
     */
    public void startDataLoad(final int type, final NeuroCallbackValue callBack) {
        callbackStartDataLoad = callBack;
        callbackStartDataLoadType = type;

        NBLEClient.getInstance().dataLoadStart(type, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int code, Object data) {
                if (code == 1) {
                    return;
                }

                handlerDataLoad(code, data);
            }
        });
        invokeCallback(0);
    }

    /**
     * Only drops queued maps; it sends nothing to the client and does not end the drain task,
     * which exits on its own once idle.
     */
    public void stopDataLoad() {
        cleanQueue();
    }

    /**
     * Header values from code 24 that are copied into each packet map; they keep the previous
     * load's values until a new header arrives.
     */
    private long dateTimeStart = 0;
    private int dataLoadIndex = 0;
    private int dataLoadSize = 0;
    public static final int MAX_QUEUE_SIZE = 5000;

    /**
     * Only HashMap payloads are handled: code 24 stores the header, 23 builds a packet map, and 20
     * queues an end marker. Any other code is ignored.
     */
    private void handlerDataLoad(int action, Object o) {
        if (o == null) {
            return;
        }

        try {
            if (!(o instanceof HashMap)) {
                return;
            }

            HashMap<String,Object> map = (HashMap<String, Object>) o;

            switch (action) {
                case 24: {// start info: size, address, start date
                    try {
                        // A missing or wrongly typed field throws and is logged; fields assigned
                        // before the failure keep their new values and the rest keep their old
                        // ones.
                        dataLoadSize = (Integer) map.get("size");
                        dataLoadIndex = (Integer) map.get("address");
                        dateTimeStart = (Long) map.get("date_start");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }break;

                case 23: {// data packet
                    Map<String, Object> params = new HashMap<>();

                    params.put(NeurosdkConsts.neuroSdkState, NeurosdkConsts.neuroSdkDataLoad);
                    params.put("data_type", callbackStartDataLoadType);
                    params.put("size", dataLoadSize);
                    params.put("index", dataLoadIndex);
                    // The start time goes out as a decimal string, not as a number.
                    params.put("date_start", "" + dateTimeStart);

                    // A packet of any other type is still queued, but with no list entry; an empty
                    // data list also leaves list unset.
                    if (callbackStartDataLoadType == 0) {
                        handleEcgData(params, map);
                    } else if (callbackStartDataLoadType == 1) {
                        handleRRData(params, map);
                    }

                    addToQueue(params);
                    initAsyncTask();
                }break;

                // The end marker is queued only when a listener is set. It goes through the same
                // FIFO queue, so it reaches the listener after every packet queued before it,
                // unless the queue is full.
                case 20: {// data load complete
                    if (this.listener != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put(NeurosdkConsts.neuroSdkState, NeurosdkConsts.neuroSdkDataLoadEnd);
                        params.put("data_type", callbackStartDataLoadType);

                        addToQueue(params);
                        initAsyncTask();
                    }
                }break;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps one packet's samples as {list:[{freq, ecg:[...]}]} and stores that text under list.
     * Null data throws at the size check, and handlerDataLoad then drops the whole packet.
     */
    private void handleEcgData(Map<String, Object> params, HashMap<String,Object> map) {
        ArrayList<Integer> dataList = new ArrayList<Integer>();
        try {
            dataList = (ArrayList<Integer>)map.get("data");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (dataList.size() == 0) {
            return;
        }

        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray ecgData = new JSONArray();

        // The frequency is read from the client for each packet, not stored when the load starts.
        int freq = NBLEClient.getInstance().getEcgDataLoadFreq();

        JSONObject jobject;
        try {
            for (int k = 0; k < dataList.size(); k++) {
                ecgData.put(dataList.get(k));
            }

            jobject = new JSONObject();
            jobject.put("freq", freq);
            jobject.put("ecg", ecgData);

            jsonArray.put(jobject);

            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        params.put("list", obj.toString());
    }

    /**
     * Same layout with parallel rr and times arrays taken from each point's y and x, so rr[i]
     * belongs to times[i]; freq is again the client's ECG load frequency.
     */
    private void handleRRData(Map<String, Object> params, HashMap<String,Object> map) {
        ArrayList<MeasDataPoint> dataList = new ArrayList<MeasDataPoint>();
        try {
            dataList = (ArrayList<MeasDataPoint>)map.get("data");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (dataList.size() == 0) {
            return;
        }

        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray rrValue = new JSONArray();
        JSONArray rrTimes = new JSONArray();

        int freq = NBLEClient.getInstance().getEcgDataLoadFreq();

        JSONObject jobject;
        try {
            for (int k = 0; k < dataList.size(); k++) {
                rrValue.put(dataList.get(k).getY());
                rrTimes.put(dataList.get(k).getX());
            }

            jobject = new JSONObject();
            jobject.put("freq", freq);
            jobject.put("rr", rrValue);
            jobject.put("times", rrTimes);

            jsonArray.put(jobject);

            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        params.put("list", obj.toString());
    }

    /**
     * Fair single-permit semaphore used as a lock around every queue access, shared by the client
     * callback side and the drain task.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    private ArrayList<Map<String, Object>> queue = new ArrayList<>();

    private void cleanQueue() {
        try {
            semaphore.acquire();
            queue.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    private void addToQueue(Map<String, Object> params) {
        try {
            semaphore.acquire();
            // Once the queue holds more than MAX_QUEUE_SIZE maps, new ones are dropped, so it tops
            // out at 5001 entries and an end marker can be lost. The finally block still releases
            // the permit on this early return.
            if (queue.size() > MAX_QUEUE_SIZE) { // Queue grew too much, therefore avoid over growing of memory...
                return;
            }
            queue.add(params);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    /**
     * Takes up to PACKET_SIZE maps from the front, in arrival order. For example, 2500 queued maps
     * come out as batches of 1000, 1000 and 500 on successive calls. Returns null when the queue
     * is empty or the wait is interrupted.
     */
    private ArrayList<Map<String, Object>> getFromQueue() {
        try {
            semaphore.acquire();
            if (queue.size() == 0) {
                return null;
            }

            ArrayList<Map<String, Object>> result = new ArrayList<>();
            int len = Math.min(queue.size(), PACKET_SIZE);
            for (int i = 0; i < len; i++) {
                result.add(queue.get(0));
                queue.remove(0);
            }

            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
        return null;
    }

    /**
     * One task object reused for every drain run; its listener is replaced only while it is not
     * running.
     */
    private AsyncLoadTask loadTask = new AsyncLoadTask();

    private double lastTimeHasDataS = 0;
    /**
     * Called after each queued map; while the task is running this does nothing, and the running
     * loop picks up the new map.
     */
    private void initAsyncTask() {
        if (!loadTask.isRunning()) {
            // Resetting the idle clock gives a fresh run the full IDLE_TIME_S before it can quit.
            lastTimeHasDataS = NeurosdkUtils.getCurrentTimeSec();

            loadTask.setListener(new AsyncLoadTask.Listener() {
                @Override
                public void doTask() {
                    try {
                        while (loadTask.isRunning()) {
                            ArrayList<Map<String, Object>> list = getFromQueue();
                            int len = list == null ? 0 : list.size();
                            // Ends only when a poll finds nothing and more than 2 s have passed
                            // since the last non-empty batch. For example, with the last data at
                            // 10.0 s, empty polls every 300 ms keep the task alive until the first
                            // poll after 12.0 s.
                            if (len == 0 && NeurosdkUtils.getCurrentTimeSec() - lastTimeHasDataS > IDLE_TIME_S) {
                                break;
                            }

                            if (len > 0) {
                                lastTimeHasDataS = NeurosdkUtils.getCurrentTimeSec();

                                for (int i = 0; i < len; i++) {
                                    if (listener != null) {
                                        listener.onDataLoad(list.get(i));
                                    }
                                }
                            }

                            // The pause follows every poll, full or empty, and an interrupt is
                            // ignored, so the loop ends only through the idle check, isRunning or
                            // an exception.
                            try {
                                Thread.sleep(NeurosdkDataLoad.TIMEOUT_MS);
                            } catch (Exception ex) {}
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            loadTask.start();
        }
    }

    /**
     * Stops the drain task; the queue and any stored callback stay as they are.
     */
    public void onDestroy() {
        loadTask.stop();
    }

    /**
     * onDataLoad receives each queued map, packets and end marker alike; invokeCallback is how
     * startDataLoad's result reaches the caller's callback, together with the load type.
     */
    public interface Listener {
        void onDataLoad(Map<String, Object> params);
        void invokeCallback(NeuroCallbackValue callback, int result, int type);
    }

}

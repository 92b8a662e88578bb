/*
 * Checks the measurement, online ECG and data-load calls against a band connected in demo mode,
 * counting the events the module forwards. Readings and history are checked by event order, the
 * ECG stream by packet count and total samples, and the data load by pack size and record count.
 */
package com.lanralix.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 12 to 14: measurements, online ECG and data load. */
public class MeasureTest extends ModuleTestBase {

    /**
     * Parses the event's "list" JSON string and takes the first entry of its inner "list" array.
     */
    private static JSONObject firstOfList(Map<String, Object> event) throws Exception {
        return new JSONObject((String) event.get("list")).getJSONArray("list").getJSONObject(0);
    }

    @Test
    public void readingsAndTheHistoryReachTheHost() throws Exception {
        assertEquals(1, answer(cb -> module.neuroParamMeasureStart(2, cb)).get("resultCode"));
        connect(BAND_A);
        // Clearing after the connect leaves only this measurement's events in the list.
        events.clear();
        assertEquals(2, answer(cb -> module.neuroParamMeasureStart(2, cb)).get("parameter"));
        // Each reading arrives as one ON_MEAS, followed by a single ON_MEAS_END.
        assertEquals("[ON_MEAS, ON_MEAS_END]", states().toString());
        assertEquals(72, firstOfList(events.get(0)).getJSONArray("values").getInt(0));

        assertEquals(0, answer(cb -> module.neuroParamMeasureStart(1, cb)).get("resultCode"));
        events.clear();
        assertEquals(0, answer(cb -> module.neuroMeasureSync(cb)).get("resultCode"));
        // The sync is expected to report both readings taken so far, the second being type 1, the
        // parameter measured last.
        assertEquals("[ON_MEAS, ON_MEAS, ON_MEAS_END]", states().toString());
        assertEquals(1, events.get(1).get("type"));

        events.clear();
        assertEquals(0, answer(cb -> module.neuroGetHistory(cb)).get("resultCode"));
        assertEquals(3, events.size());
        events.clear();
        assertEquals(0, answer(cb -> module.neuroDeleteHistory(cb)).get("resultCode"));
        answer(cb -> module.neuroMeasureSync(cb));
        assertEquals("[ON_MEAS_END]", states().toString());
    }

    @Test
    public void onlineEcgComesAtTheSetFrequencyAndPeriodUntilStopped() throws Exception {
        Map<String, Object> settings = answer(cb -> module.neuroSettingEcgMeasureOnline(125, 500, cb));
        assertEquals(125, settings.get("setFreq"));
        assertEquals(500, settings.get("setPeriodMs"));
        // A frequency of 1000 answers 250, the highest accepted.
        assertEquals(250, answer(cb -> module.neuroSettingEcgMeasureOnline(1000, 10, cb)).get("setFreq"));
        module.neuroSettingEcgMeasureOnline(125, 500, null);
        // One minute answers 2, so the ECG length is at least two minutes.
        assertEquals(2, answer(cb -> module.neuroSettingEcgTimeLongMin(1, cb)).get("timeMin"));
        assertEquals(2, answer(cb -> module.neuroGetSettingEcgTimeLongMin(cb)).get("timeMin"));

        assertEquals(1, answer(cb -> module.neuroEcgMeasureStart(cb)).get("resultCode"));
        connect(BAND_A);
        events.clear();
        module.neuroEcgMeasureStart(null);
        idle(2000);
        // Two seconds at a 500 ms period give four ON_ECG events.
        assertEquals(4, events("ON_ECG").size());
        JSONObject packet = firstOfList(events.get(1));
        assertEquals(125, packet.getInt("freq"));
        // 500 ms at 125 Hz is 62.5 samples, so the delta of 1 accepts 62 or 63.
        assertEquals(62, packet.getJSONArray("ecg").length(), 1);
        module.neuroEcgMeasureStop(null);
        idle(1000);
        assertEquals("ON_ECG_STOPPED", states().get(states().size() - 1));

        events.clear();
        module.neuroEcgMeasureStart(null);
        idle(2 * 60 * 1000 + 1000);
        assertEquals("ON_ECG_STOPPED", states().get(states().size() - 1));
        int samples = 0;
        for (Map<String, Object> event : events("ON_ECG")) {
            samples += firstOfList(event).getJSONArray("ecg").length();
        }
        // Together the packets must hold exactly two minutes at 125 Hz, 15000 samples, with none
        // lost at packet edges.
        assertEquals(2 * 60 * 125, samples);
    }

    @Test
    public void theBandsRecordsLoadInPacksThenComplete() throws Exception {
        connect(BAND_A);
        module.neuroSettingEcgTimeLongMin(2, null);
        module.neuroEcgMeasureStart(null);
        idle(2 * 60 * 1000 + 1000);
        int count = (Integer) answer(cb -> module.neuroDataLoadProbe(0, cb)).get("cnt");
        // The band records 30000 samples, two minutes at 250 per second, not at the 125 Hz set for
        // online ECG.
        assertEquals(2 * 60 * 250, count);
        // A pack size above 5000 answers 5000.
        assertEquals(5000, answer(cb -> module.neuroSettingDataLoad(8000, cb)).get("pack_size"));
        module.neuroSettingDataLoad(4096, null);

        events.clear();
        assertEquals(0, answer(cb -> module.neuroDataLoadStart(0, cb)).get("resultCode"));
        for (int i = 0; i < 100 && events("ON_DATA_LOAD_END").isEmpty(); i++) {
            Thread.sleep(100);
        }
        int loaded = 0;
        for (Map<String, Object> event : events("ON_DATA_LOAD")) {
            JSONArray ecg = firstOfList(event).getJSONArray("ecg");
            // From 30000 records in packs of 4096, the client sends seven full packs and one of
            // 1328. No forwarded pack may exceed 4096.
            assertTrue(ecg.length() <= 4096);
            loaded += ecg.length();
        }
        assertEquals(count, loaded);
        assertEquals(1, events("ON_DATA_LOAD_END").size());

        assertEquals(0, answer(cb -> module.neuroDataLoadComplete(0, cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroDataLoadProbe(0, cb)).get("cnt"));
        // Completing type 0 clears only that type's records, and type 1 still has some.
        assertTrue((Integer) answer(cb -> module.neuroDataLoadProbe(1, cb)).get("cnt") > 0);
    }
}

/*
 * Points the module's firmware source at a folder of files the test writes, then reads the results
 * back from the recorded FWARE_* events. The first test lists versions with and without the band
 * filter, runs an update to its end and sees a repeat refused. The second checks the clamped
 * battery threshold, and that a low battery blocks an update until its check is turned off.
 */
package com.lanralix.neurosdkmodule;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 17: the firmware version list and the update of the connected band. */
public class FirmwareTest extends ModuleTestBase {

    /**
     * Parses the newest FWARE_VERSIONS event, whose "list" is a JSON string holding an object with
     * a "list" array; with no such event yet, get(-1) throws.
     */
    private JSONArray versions() throws Exception {
        List<Map<String, Object>> found = events("FWARE_VERSIONS");
        return new JSONObject((String) found.get(found.size() - 1).get("list")).getJSONArray("list");
    }

    @Test
    public void aFolderGivesTheVersionsAndAnUpdateRunsTheNewOne() throws Exception {
        File folder = new File(activity.getExternalFilesDir(null), "fware");
        folder.mkdirs();
        assertEquals(0, answer(cb -> module.neuroSetFwareSource(folder.getPath(), true, cb)).get("resultCode"));
        // An empty folder still answers resultCode 0, but FWARE_ERROR carries error 4.
        assertEquals(4, events("FWARE_ERROR").get(0).get("error"));

        Files.write(new File(folder, "fware_3_1.3.0.bin").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(folder, "fware_5_2.1.0.bin").toPath(), new byte[]{4, 5, 6});
        connect(BAND_A);
        answer(cb -> module.neuroSetFwareSource(folder.getPath(), true, cb));
        assertEquals(2, versions().length());
        // With false, only files whose device id matches the connected band are kept: band A is 3
        // in the client, so one file of two is left.
        answer(cb -> module.neuroSetFwareSource(folder.getPath(), false, cb));
        assertEquals(1, versions().length());
        assertEquals("1.3.0", versions().getJSONObject(0).getString("version"));
        assertEquals(3, versions().getJSONObject(0).getInt("deviceId"));

        assertEquals(0, answer(cb -> module.neuroStartFwareUpdate("1.3.0", 3, cb)).get("resultCode"));
        // The client posts its eight steps 200 ms apart, the last at 1600 ms, so three seconds
        // covers them all.
        idle(3000);
        List<Object> steps = new ArrayList<>();
        for (Map<String, Object> step : events("FWARE_STEP")) {
            steps.add(step.get("step"));
        }
        assertEquals("[0, 1, 2, 2, 2, 2, 3, 4]", steps.toString());
        // The done step sets the band's version, so the device info now reads 1.3.0.
        assertEquals("1.3.0", ((Map<?, ?>) answer(cb -> module.neuroGetDeviceInfo(cb)).get("info")).get("version"));
        answer(cb -> module.neuroStartFwareUpdate("1.3.0", 3, cb));
        // Updating again to the version now installed is refused, with error 8.
        assertEquals(8, events("FWARE_ERROR").get(1).get("error"));
    }

    @Test
    public void aLowBatteryStopsTheUpdateWhileItsCheckIsOn() throws Exception {
        File folder = new File(activity.getExternalFilesDir(null), "fware");
        folder.mkdirs();
        Files.write(new File(folder, "fware_5_2.1.0.bin").toPath(), new byte[]{4, 5, 6});
        // The threshold is clamped into 0 to 90: 95 answers 90 and -5 answers 0.
        assertEquals(90, answer(cb -> module.neuroSettingFwareBatteryCheckEnabled(true, 95, cb)).get("lowBatteryThreshold"));
        assertEquals(0, answer(cb -> module.neuroSettingFwareBatteryCheckEnabled(true, -5, cb)).get("lowBatteryThreshold"));
        module.neuroSettingFwareBatteryCheckEnabled(true, 20, null);
        module.neuroSettingFwareVersionCheckEnabled(true, null);
        assertEquals(true, answer(cb -> module.neuroGetSettingFwareVersionCheckEnabled(cb)).get("enabled"));
        assertEquals(20, answer(cb -> module.neuroGetSettingFwareBatteryCheckEnabled(cb)).get("lowBatteryThreshold"));

        assertEquals(1, answer(cb -> module.neuroStartFwareUpdate("2.1.0", 5, cb)).get("resultCode"));
        connect(BAND_B);
        answer(cb -> module.neuroSetFwareSource(folder.getPath(), false, cb));
        answer(cb -> module.neuroStartFwareUpdate("2.1.0", 5, cb));
        // Band B has battery 15 in the client, below the threshold of 20, so error 7 comes even
        // though 2.1.0 is newer than its 2.0.1.
        assertEquals(7, events("FWARE_ERROR").get(0).get("error"));

        module.neuroSettingFwareBatteryCheckEnabled(false, 20, null);
        answer(cb -> module.neuroStartFwareUpdate("2.1.0", 5, cb));
        idle(3000);
        assertEquals(4, events("FWARE_STEP").get(7).get("step"));
    }
}

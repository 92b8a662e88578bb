package com.lanralix.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 8 to 11 and 15: connect, auto-connect, device info, band settings, sending to the band. */
public class DeviceTest extends ModuleTestBase {

    @Test
    public void aBandInRangeConnectsAndDisconnects() {
        assertTrue(module.isBLESupported());
        assertEquals(1, answer(cb -> module.neuroConnectDevice("", cb)).get("resultCode"));
        assertTrue(events.isEmpty());

        module.neuroSetDemoMode(true);
        assertEquals(0, answer(cb -> module.neuroConnectDevice("00:11:22:33:44:55", cb)).get("resultCode"));
        assertEquals("ON_ERROR_GAT", states().get(states().size() - 1));

        connect(BAND_A);
        assertEquals("ON_CONNECTED", states().get(states().size() - 1));
        assertEquals(true, answer(cb -> module.neuroIsDeviceConnected(cb)).get("connected"));
        answer(cb -> module.neuroDisconnect(cb));
        assertEquals("ON_DISCONNECTED", states().get(states().size() - 1));
        assertEquals(false, module.neuroIsDeviceConnected());
    }

    @Test
    public void theSavedBandIsConnectedWhenTheAppStartsAgain() throws Exception {
        assertEquals(1, answer(cb -> module.neuroSettingAutoConnect(true, null, cb)).get("resultCode"));
        answer(cb -> module.neuroSettingAutoConnect(true, BAND_B, cb));
        Map<String, Object> setting = answer(cb -> module.neuroGetSettingAutoConnect(cb));
        assertEquals(true, setting.get("enabled"));
        assertEquals(BAND_B, setting.get("mac"));

        // With Bluetooth off the auto search can't start.
        restartModule();
        idle(3000);
        assertEquals("[ON_START_SEARCH, ON_ERROR_AUTO]", states().toString());

        restartModule();
        module.neuroSetDemoMode(true);
        idle(3000);
        assertEquals("ON_CONNECTED", states().get(states().size() - 1));
        assertEquals(BAND_B, ((Map<?, ?>) answer(cb -> module.neuroGetDeviceInfo(cb)).get("info")).get("devMAC"));
    }

    @Test
    public void infoAndCapabilitiesAreTheConnectedBands() {
        assertEquals(1, answer(cb -> module.neuroGetDeviceInfo(cb)).get("resultCode"));
        assertEquals(1, answer(cb -> module.neuroGetDeviceCapabilities(cb)).get("resultCode"));
        connect(BAND_A);
        Map<?, ?> info = (Map<?, ?>) answer(cb -> module.neuroGetDeviceInfo(cb)).get("info");
        assertEquals("1.2.0", info.get("version"));
        assertEquals("80", info.get("batValue"));
        Map<String, Object> answered = answer(cb -> module.neuroGetDeviceCapabilities(cb));
        assertEquals(0, answered.get("resultCode"));
        assertEquals(true, ((Map<?, ?>) answered.get("info")).get("hasScreen"));

        module.neuroDisconnect(null);
        connect(BAND_B);
        Map<?, ?> capabilities = (Map<?, ?>) answer(cb -> module.neuroGetDeviceCapabilities(cb)).get("info");
        assertEquals(false, capabilities.get("hasScreen"));
        assertEquals(false, capabilities.get("measEcg"));
        assertEquals(true, capabilities.get("measHb"));
    }

    @Test
    public void theBandTakesItsSettings() {
        assertEquals(1, answer(cb -> module.neuroSettingMeasureInterval(2, 15, cb)).get("resultCode"));
        connect(BAND_A);
        assertEquals(0, answer(cb -> module.neuroSettingMeasureInterval(2, 15, cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroGetSettingMeasureInterval(2, cb)).get("resultCode"));
        assertEquals(15, answer(cb -> module.neuroGetSettingMeasureInterval(2, cb)).get("interval"));
        assertEquals(30, answer(cb -> module.neuroGetSettingMeasureInterval(1, cb)).get("interval"));
        assertEquals(0, answer(cb -> module.neuroSettingLanguage(NeurosdkModule.LANG_TYPE_EN, cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroSettingUserInfo(180, 75, 1, 40, cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroSettingHandWear(true, cb)).get("resultCode"));
    }

    @Test
    public void sentCalibrationsShowInLaterReadings() throws Exception {
        assertEquals(1, answer(cb -> module.neuroSendMessageToDevice(1, "Hi", "there", cb)).get("resultCode"));
        connect(BAND_A);
        assertEquals(0, answer(cb -> module.neuroSendMessageToDevice(1, "Hi", "there", cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroSendTodayWeather("10", "20", "15", 1, cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroSendTomorrowWeather("8", "18", "12", 2, cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroSendBPMCalibration(135, 88, cb)).get("resultCode"));
        assertEquals(0, answer(cb -> module.neuroSendBloodSugarCalibration(6.5f, 1, cb)).get("resultCode"));

        module.neuroParamMeasureStart(6, null);
        module.neuroParamMeasureStart(8, null);
        idle(1000);
        assertEquals("[135,88]", reading(0).getJSONArray("values").toString().replace(".0", ""));
        assertEquals(6.5, reading(1).getJSONArray("values").getDouble(0), 0.001);
    }

    private JSONObject reading(int index) throws Exception {
        return new JSONObject((String) events("ON_MEAS").get(index).get("list")).getJSONArray("list").getJSONObject(0);
    }
}

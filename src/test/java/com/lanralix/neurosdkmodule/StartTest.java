/*
 * Checks the module's lifecycle. Events reach the listener until it is removed, and the host's
 * destroy stops measurement events. Demo mode lets a search run with Bluetooth off, the SDK log
 * follows its switch, and service mode starts and stops the SDK service with the given
 * notification id.
 */
package com.lanralix.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lanralix.neurosdk.ServiceNeuroSdk;
import com.lanralix.neurosdk.neyrox.NeyroxLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 to 3: start and events, demo mode and the SDK log, service mode. */
public class StartTest extends ModuleTestBase {

    @Test
    public void eventsReachTheListenerUntilRemovedAndHostDestroyEndsMeasurements() {
        assertEquals(0, answer(cb -> module.neuroGetPlatformInfo(cb)).get("resultCode"));
        connect(BAND_A);
        // Connecting emits these three states in this order.
        assertEquals("[ON_STOP_SEARCH, ON_START_GAT, ON_CONNECTED]", states().toString());

        module.neuroParamMeasureStart(1, null);
        idle(1000);
        assertEquals(1, events("ON_MEAS").size());

        module.getNeurosdkLifecycleEventListener().onHostResume();
        module.getNeurosdkLifecycleEventListener().onHostPause();
        module.getNeurosdkLifecycleEventListener().onHostDestroy();
        module.neuroParamMeasureStart(1, null);
        idle(1000);
        // After the host's destroy, a new measurement adds no ON_MEAS event.
        assertEquals(1, events("ON_MEAS").size());

        module.removeEventListener();
        events.clear();
        module.neuroDisconnect(null);
        idle(1000);
        assertFalse(module.neuroIsDeviceConnected());
        // With the listener removed, the disconnect's events no longer reach the list.
        assertTrue(events.isEmpty());
    }

    @Test
    public void demoModeSearchesWithoutBluetoothAndTheLogFollowsItsSwitch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off and demo mode off, the search answers 1 and emits nothing.
        assertEquals(1, answer(cb -> module.neuroStartSearch(cb)).get("resultCode"));
        assertTrue(events.isEmpty());

        module.neuroSetDemoMode(true);
        assertEquals(0, answer(cb -> module.neuroStartSearch(cb)).get("resultCode"));
        idle(2000);
        // Demo mode finds the client's two bands, at 500 and 1000 ms.
        assertEquals(2, events("ON_FOUND").size());

        ShadowLog.clear();
        module.neuroSetLogEnabled(true);
        connect(BAND_A);
        // With logging on, the connection writes under the NeyroxLog tag.
        assertFalse(ShadowLog.getLogsForTag(NeyroxLog.TAG).isEmpty());
        ShadowLog.clear();
        module.neuroSetLogEnabled(false);
        module.neuroDisconnect(null);
        idle(1000);
        assertTrue(ShadowLog.getLogsForTag(NeyroxLog.TAG).isEmpty());
    }

    @Test
    public void serviceModeRunsAndStopsTheSdkService() {
        Application app = activity.getApplication();
        app.getApplicationInfo().nonLocalizedLabel = "Host";
        assertEquals(0, answer(cb -> module.neuroSetServiceMode(true, true, 42, cb)).get("resultCode"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceNeuroSdk.class.getName(), started.getComponent().getClassName());
        // Builds the service from the started intent and runs its start command, which is expected
        // to put it in the foreground with id 42.
        Service service = Robolectric.buildService(ServiceNeuroSdk.class, started).create().startCommand(0, 1).get();
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());

        // Turning the mode off answers resultCode 1, records a stop of the service and starts
        // nothing new.
        assertEquals(1, answer(cb -> module.neuroSetServiceMode(false, false, 42, cb)).get("resultCode"));
        assertEquals(ServiceNeuroSdk.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}

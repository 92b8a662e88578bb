/*
 * Walks the module's permission flows by acting as the user. Robolectric records each permission
 * request or screen started for a result, and the helpers answer it through the module's activity
 * event listener, as the host would. The tests check the order of request codes and that no event
 * is sent until a chain ends. They also check that a group asks only for its own permissions and
 * skips a refusal, that settings screens report their return, and that the search asks for what it
 * lacks and stops on a refusal.
 */
package com.lanralix.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.lanralix.neurosdkmodule.phone.NotificationService;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4 to 7: all permissions, permission groups, settings screens and the search's own checks. */
public class PermissionsTest extends ModuleTestBase {

    /** The user answers the last permission request, and the host forwards the answer. */
    private int userAnswers(boolean grant) {
        // Throws NullPointerException if nothing has been requested yet; every permission in the
        // request gets the same answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow app as well makes later permission checks see the grant, as a
            // real grant would.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        module.getNeurosdkActivityEventListener().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(1000);
        return request.requestCode;
    }

    /** The user comes back from the last screen opened for a result; answers its request code. */
    private int userReturns() {
        // Takes the next started-for-result intent off Robolectric's queue, so each call consumes
        // one screen; with none left it throws.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        module.getNeurosdkActivityEventListener().onActivityResult(requestCode, Activity.RESULT_OK, null);
        idle(1000);
        return requestCode;
    }

    @Test
    public void allPermissionsAreAskedInTurnThenTheEndIsReported() {
        // Bluetooth is on and these permissions are granted beforehand, so the chain asks only for
        // the rest.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES);
        assertEquals(1, answer(cb -> module.neuroRequestPermissions(cb)).get("resultCode"));
        // The first call answers 1 and opens request 112; each answer then leads on to the next
        // code.
        assertEquals(112, userAnswers(true));
        // Enables the app as a notification listener before the return from that screen, so the
        // module finds access granted.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                activity.getPackageName() + "/" + NotificationService.class.getName());
        assertEquals(113, userReturns());
        assertEquals(115, userAnswers(true));
        assertEquals(116, userAnswers(true));
        assertEquals(117, userAnswers(true));
        // No event is sent before the last request is answered.
        assertTrue(events.isEmpty());
        assertEquals(118, userAnswers(true));
        assertEquals(123, userAnswers(true));
        assertEquals(1, events("ON_REQUEST_END").size());
        assertEquals(0, events("ON_REQUEST_END").get(0).get("result"));

        events.clear();
        // A second run finds nothing to ask and only reports the end.
        assertEquals(0, answer(cb -> module.neuroRequestPermissions(cb)).get("resultCode"));
        assertEquals("[ON_REQUEST_END]", states().toString());
    }

    @Test
    public void aGroupAsksOnlyItsOwnAndARefusalIsNotAskedAgain() {
        assertEquals(1, answer(cb -> module.neuroCheckPermissionsGroup(NeurosdkPermissions.GROUP_CALLS, cb)).get("resultCode"));
        Map<String, Object> answer = answer(cb -> module.neuroRequestPermissionsGroup(NeurosdkPermissions.GROUP_CALLS, cb));
        assertEquals(0, answer.get("type"));
        // Refusing 116 does not stop the group, which goes on to 118; the end then reports result
        // 1.
        assertEquals(116, userAnswers(false));
        assertEquals(118, userAnswers(true));
        Map<String, Object> end = events("ON_REQUEST_GROUP_END").get(0);
        assertEquals(0, end.get("type"));
        assertEquals(1, end.get("result"));

        answer(cb -> module.neuroRequestPermissionsGroup(NeurosdkPermissions.GROUP_CALLS, cb));
        // The refused 116 is not requested again, so the last request is still 118.
        assertEquals(118, shadowOf(activity).getLastRequestedPermission().requestCode);

        // 8: the search's Bluetooth permissions; a refusal closes the group.
        Map<String, Object> ble = answer(cb -> module.neuroRequestPermissionsGroup(NeurosdkPermissions.GROUP_BLE, cb));
        assertEquals(8, ble.get("resultCode"));
        assertEquals(1, ble.get("result"));
        // Refusing the first Bluetooth request, 100, ends the group at once.
        assertEquals(100, userAnswers(false));
        assertEquals(8, events("ON_REQUEST_GROUP_END").get(1).get("type"));

        // 7: the firmware folder needs nothing on this SDK level; 9: location off opens its settings.
        assertEquals(0, answer(cb -> module.neuroCheckPermissionsGroup(NeurosdkPermissions.GROUP_FWARE, cb)).get("resultCode"));
        // With location off, the geo group answers 1 and opens the location source settings for a
        // result.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals(1, answer(cb -> module.neuroRequestPermissionsGroup(NeurosdkPermissions.GROUP_GEO, cb)).get("resultCode"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void settingsScreensOpenAndTheReturnIsReported() {
        // Each screen is started for a result with its own request code, and each return raises
        // one ON_RETURN_FROM_SETTINGS.
        assertEquals(0, answer(cb -> module.neuroShowAppSettings(cb)).get("resultCode"));
        assertEquals(119, userReturns());
        assertEquals(0, answer(cb -> module.neuroShowAppNotificationsSettings(cb)).get("resultCode"));
        assertEquals(122, userReturns());
        assertEquals(0, answer(cb -> module.neuroShowMediaAccessSettings(cb)).get("resultCode"));
        assertEquals(124, userReturns());
        assertEquals(3, events("ON_RETURN_FROM_SETTINGS").size());

        // The module's context reads this field, so it now gets no activity and the screen cannot
        // open.
        activity = null;
        assertEquals(1, answer(cb -> module.neuroShowAppSettings(cb)).get("resultCode"));
    }

    @Test
    public void theSearchAsksWhatItMissesAndResumes() {
        // Nothing is granted and Bluetooth is off, so the search answers 1 and starts asking.
        assertEquals(1, answer(cb -> module.neuroStartSearch(cb)).get("resultCode"));
        assertEquals(100, userAnswers(true));
        assertEquals(101, userAnswers(true));
        assertEquals(105, userAnswers(true));
        assertEquals(106, userAnswers(true));
        // Bluetooth is switched on before the return from its screen, so the search can then
        // start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(103, userReturns());
        // The client reports its two bands at 500 and 1000 ms.
        idle(2000);
        // Each resume that asks for something more is told as an error 1, "asked".
        assertEquals(4, events("ON_ERROR_START_SEARCH").size());
        assertEquals(1, events("ON_ERROR_START_SEARCH").get(3).get("error"));
        // The four errors take indexes 0 to 3, followed by the search start and one find per band.
        assertEquals("[ON_START_SEARCH, ON_FOUND, ON_FOUND]", states().subList(4, 7).toString());
        assertEquals(0, answer(cb -> module.neuroStopSearch(cb)).get("resultCode"));
        assertEquals("ON_STOP_SEARCH", states().get(7));
    }

    @Test
    public void aRefusedPermissionOrBluetoothEndsTheSearch() {
        answer(cb -> module.neuroStartSearch(cb));
        userAnswers(false);
        Map<String, Object> error = events("ON_ERROR_START_SEARCH").get(0);
        assertEquals(2, error.get("result"));
        assertEquals(3, error.get("error"));
        // A later start answers result 3, until the denied flag is cleared below.
        assertEquals(3, answer(cb -> module.neuroStartSearch(cb)).get("result"));

        events.clear();
        // Clearing the flag and granting every permission leaves only Bluetooth to ask for; it was
        // never switched on in this test.
        NeurosdkPermissions.bPermissionBleAccessCourseLocationDenied = false;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES);
        answer(cb -> module.neuroStartSearch(cb));
        assertEquals(103, userReturns());
        error = events("ON_ERROR_START_SEARCH").get(0);
        // Returning from the Bluetooth screen with Bluetooth still off gives error 2.
        assertEquals(2, error.get("error"));
    }
}

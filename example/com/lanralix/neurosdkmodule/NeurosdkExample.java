package com.lanralix.neurosdkmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host app's part, run on Robolectric as the Android host: it joins the module, forwards
 * results and lifecycle, and plays the user, who grants what is asked and turns Bluetooth on. It
 * searches, connects to a band found, prints its device info and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class NeurosdkExample {
    private Activity activity;
    private NeurosdkModule module;
    private String foundMac = null;
    private ShadowActivity.PermissionsRequest lastRequest = null;
    private final NeuroCallbackValue print = params -> System.out.println("callback: " + params);

    @Test
    public void run() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = NeurosdkModule.getInstance(new NeurosdkContext() {
            @Override
            public Activity getCurrentActivity() {
                return activity;
            }

            @Override
            public Context getApplicationContext() {
                return activity.getApplicationContext();
            }
        });
        module.addEventListener(params -> {
            System.out.println("event: " + params);
            if ("ON_FOUND".equals(params.get("state")) && foundMac == null) {
                foundMac = (String) params.get("device");
            }
        });
        module.getNeurosdkLifecycleEventListener().onHostResume();
        module.neuroGetPlatformInfo(print);

        module.neuroStartSearch(print);
        for (int i = 0; i < 10 && foundMac == null; i++) {
            userAnswers();
            wait(2000);
        }
        module.neuroConnectDevice(foundMac, print);
        wait(1000);
        module.neuroGetDeviceInfo(print);
        module.neuroDisconnect(print);
        wait(1000);

        module.getNeurosdkLifecycleEventListener().onHostPause();
        module.getNeurosdkLifecycleEventListener().onHostDestroy();
    }

    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The user grants the permissions asked for, turns Bluetooth on when asked, and the host forwards each answer. */
    private void userAnswers() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            lastRequest = request;
            System.out.println("user: grants " + Arrays.toString(request.requestedPermissions));
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            module.getNeurosdkActivityEventListener().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The permission dialog itself is answered above.
        if (screen != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(screen.intent.getAction())) {
            System.out.println("user: answers " + screen.intent.getAction());
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(screen.intent.getAction())) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            }
            module.getNeurosdkActivityEventListener().onActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        }
    }
}

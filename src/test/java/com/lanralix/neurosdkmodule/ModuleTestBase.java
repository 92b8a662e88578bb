/*
 * Sets up each test as a host app would. It resets the static permission flags and the SDK
 * singletons, builds a Robolectric activity, then creates a module whose context hands out that
 * activity and records every event it emits. Helpers advance the paused main looper, where the
 * client runs its timed work, and filter the recorded events by their "state" key.
 */
package com.lanralix.neurosdkmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.ota.FwareSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Joins the module as a host app does, with a fresh module, SDK client and band state for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    /**
     * These match the addresses of the client's two bands, so connect finds them in range.
     */
    static final String BAND_A = "C4:7F:51:0A:12:01";
    static final String BAND_B = "C4:7F:51:0A:12:02";

    Activity activity;
    NeurosdkModule module;
    /**
     * Copy-on-write lets tests iterate the list while the module appends to it, without a
     * ConcurrentModificationException.
     */
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    @Before
    public void startModule() throws Exception {
        // The denial flags are public statics that outlive a test in the same JVM, so each is
        // reset; setBoolean throws if such a field is not a static boolean.
        for (Field field : NeurosdkPermissions.class.getFields()) {
            if (field.getName().startsWith("bPermission")) {
                field.setBoolean(null, false);
            }
        }
        clearStatic(NBLEClient.class, "instance");
        clearStatic(FwareSettings.class, "instance");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        restartModule();
    }

    /** A new start of the module, as after the app is started again: the old receivers are gone. */
    void restartModule() throws Exception {
        // Otherwise the previous module's receivers would still get broadcasts.
        shadowOf(activity.getApplication()).clearRegisteredReceivers();
        // The client singleton is not cleared, so a band connected before a restart stays
        // selected.
        clearStatic(NeurosdkModule.class, "instance");
        clearStatic(NeurosdkBLESearch.class, "INSTANCE");
        module = NeurosdkModule.getInstance(new NeurosdkContext() {
            @Override
            public Activity getCurrentActivity() {
                // The field is read at each call, so a test that sets activity to null leaves the
                // module without an activity.
                return activity;
            }

            @Override
            public Context getApplicationContext() {
                return activity.getApplicationContext();
            }
        });
        module.addEventListener(events::add);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Moves the main looper's clock forward and runs every task due by then, such as the client's
     * postAtTime work.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Makes a call and answers the last map its callback got within a second. */
    static Map<String, Object> answer(Consumer<NeuroCallbackValue> call) {
        List<Map<String, Object>> answers = new ArrayList<>();
        call.accept(answers::add);
        idle(1000);
        // Returns null when the callback never ran, so a .get on the result then throws.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Map<String, Object> event : events) {
            states.add((String) event.get("state"));
        }
        return states;
    }

    List<Map<String, Object>> events(String state) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (state.equals(event.get("state"))) {
                found.add(event);
            }
        }
        return found;
    }

    void connect(String mac) {
        // Demo mode lets the client connect without a radio; it answers after 300 ms, inside the
        // one-second idle.
        module.neuroSetDemoMode(true);
        module.neuroConnectDevice(mac, null);
        idle(1000);
    }
}

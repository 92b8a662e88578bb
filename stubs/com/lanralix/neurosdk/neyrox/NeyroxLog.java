/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.neyrox;

import android.util.Log;

/** The SDK's log: written to android.util.Log only while enabled. */
public class NeyroxLog {
    public static final String TAG = "NeyroxLog";
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        NeyroxLog.enabled = enabled;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }
}

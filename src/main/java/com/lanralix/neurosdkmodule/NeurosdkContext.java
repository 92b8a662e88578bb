/*
 * Gives access to the current activity and the application context.
 */
package com.lanralix.neurosdkmodule;

import android.app.Activity;
import android.content.Context;

public interface NeurosdkContext {
    Activity getCurrentActivity();

    Context getApplicationContext();
}

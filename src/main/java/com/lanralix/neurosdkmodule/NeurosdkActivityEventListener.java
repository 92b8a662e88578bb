/*
 * Hooks that pass on an activity result and a permission-request outcome, each returning a
 * boolean.
 */
package com.lanralix.neurosdkmodule;

import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public interface NeurosdkActivityEventListener {
    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent intent);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

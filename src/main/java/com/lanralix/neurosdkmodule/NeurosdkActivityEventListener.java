package com.lanralix.neurosdkmodule;

import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public interface NeurosdkActivityEventListener {
    boolean onActivityResult(int ConstsRequestCode, int resultCode, @Nullable Intent intent);

    boolean onRequestPermissionsResult(int ConstsRequestCode, String[] permissions, int[] grantResults);
}

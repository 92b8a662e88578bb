package com.lanralix.neurosdkmodule;

public interface NeurosdkLifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}

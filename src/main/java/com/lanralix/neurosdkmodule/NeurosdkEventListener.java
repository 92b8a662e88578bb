package com.lanralix.neurosdkmodule;

import java.util.Map;

public interface NeurosdkEventListener {
    void onEvent(Map<String, Object> params);
}

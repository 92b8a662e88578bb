/*
 * Callback that receives one result as a map of named values.
 */
package com.lanralix.neurosdkmodule;

import java.util.Map;

public interface NeuroCallbackValue
{
    public void callback(Map<String, Object> params);
}

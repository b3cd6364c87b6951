/*
 * Receives one answer as text; the bridge passes null when the value is missing or JSON null.
 */
package com.evvemex.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}

/*
 * Contract for a Java handler that the page calls by name; the handler replies through the
 * callback it is given.
 */
package com.evvemex.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}

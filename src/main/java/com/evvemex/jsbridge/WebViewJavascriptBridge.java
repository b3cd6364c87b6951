/*
 * Contract for sending string data to the page, optionally awaiting a response callback.
 */
package com.evvemex.jsbridge;

public interface WebViewJavascriptBridge {
	public void send(String data);
	public void send(String data, CallBackFunction responseCallback);
}

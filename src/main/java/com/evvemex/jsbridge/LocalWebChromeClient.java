/*
 * Plain class, not a WebChromeClient, whose methods mirror WebChromeClient callbacks and default
 * to doing nothing. Subclasses override only what they need.
 */
package com.evvemex.jsbridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class LocalWebChromeClient {

    public void onProgressChanged(WebView webview, int newProgress){}

    public void onReceivedTitle(WebView webview, String title){}

    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams){}

    /**
     * Single-Uri file chooser form, as opposed to the Uri array form above.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture){}

}

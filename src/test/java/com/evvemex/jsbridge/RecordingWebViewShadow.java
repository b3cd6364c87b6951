package com.evvemex.jsbridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only WebView shadow that keeps every script given to evaluateJavascript (ShadowWebView keeps
 * only the last). Tests use it with @Config(shadows = RecordingWebViewShadow.class).
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {

    private final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Every evaluated script, oldest first. */
    public List<String> getEvaluated() {
        return evaluated;
    }
}

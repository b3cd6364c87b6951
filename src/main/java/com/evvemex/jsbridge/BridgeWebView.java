/*
 * Carries messages both ways between Java and the loaded page. Calls from the page arrive through
 * the injected native object and move to the main thread before receive handles them. receive
 * either completes a pending Java callback matched by responseId, or runs the named handler
 * (falling back to a DefaultHandler) with an answer function that replies under the page's
 * callbackId. Calls from Java go through dispatch, which stores the callback under a generated id
 * and evaluates a call into the page script. The callbacks map and the id counter are used only on
 * the main thread.
 */
package com.evvemex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvemex.jsbridge.handler.DefaultHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * WebView with the JavaScript bridge. The page calls Java through the object added as
 * "WebViewJavascriptBridgeNative" (send(messageJson)); Java answers and calls the page through
 * WebViewJavascriptBridge._handleMessageFromNative(messageJson), defined by the asset
 * WebViewJavascriptBridge.js that is injected when each page finishes loading.
 * Messages: {"handlerName", "data", "callbackId"} for calls, {"responseId", "responseData"} for answers.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BridgeWebView extends WebView implements WebViewJavascriptBridge {

    /**
     * Asset file name of the page-side bridge script; script() reads it once and caches the text.
     */
    private static final String SCRIPT = "WebViewJavascriptBridge.js";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handlers keyed by name; registering the same name again replaces the earlier handler.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /** Callbacks of Java -> page calls by callbackId; touched on the main thread only. */
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    /**
     * Counter behind the java_cb_ ids. It is incremented only inside dispatch's main-thread
     * runnable, so ids stay unique without locking.
     */
    private long uniqueId;
    /**
     * Cached text of the script asset; null until the first page finishes loading.
     */
    private String script;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // JavaScript must be on, or neither the injected native object nor the evaluated bridge
        // script can run.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new Object() {
            // Called on a background thread by the WebView: the message is handled on the main thread.
            @JavascriptInterface
            public void send(String messageJson) {
                mainHandler.post(() -> receive(messageJson));
            }
        }, "WebViewJavascriptBridgeNative");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injected again after every page load, because each navigation resets the page's
                // script globals and removes the bridge object defined by the asset.
                evaluateJavascript(script(), null);
            }
        });
    }

    private String script() {
        if (script == null) {
            try (InputStream in = getContext().getAssets().open(SCRIPT)) {
                // The \A delimiter matches only the start of the input, so next() returns the
                // whole stream as one token. An empty asset makes next() throw
                // NoSuchElementException.
                script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } catch (IOException e) {
                // A missing asset cannot be recovered from here, so it surfaces as an unchecked
                // exception out of onPageFinished.
                throw new IllegalStateException(e);
            }
        }
        return script;
    }

    /**
     * Each call installs a new chrome client and replaces the previous one.
     */
    public void addClient(final LocalWebChromeClient client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                client.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // Returning true tells the WebView the chooser is handled here, so the client is
                // responsible for invoking filePathCallback.
                return true;
            }

            // Hidden WebChromeClient method, called by older WebViews.
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                client.openFileChooser(valueCallback, acceptType, capture);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the handler the page registered under handlerName; its answer goes to callBack (may be null).
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        dispatch(handlerName, data, callBack);
    }

    @Override
    public void send(String data) {
        send(data, null);
    }

    /**
     * A message with no handler name: the page's default handler gets it.
     */
    @Override
    public void send(String data, CallBackFunction responseCallback) {
        dispatch(null, data, responseCallback);
    }

    /**
     * Runs the script and hands its value to returnCallback.
     */
    public void loadUrl(String jsUrl, CallBackFunction returnCallback) {
        // The WebView passes the script's result as JSON text; for example, a returned string
        // arrives with its surrounding quotes. A null returnCallback discards the result.
        evaluateJavascript(jsUrl, returnCallback == null ? null : returnCallback::onCallBack);
    }

    private void dispatch(String handlerName, String data, CallBackFunction callBack) {
        // All the work runs on the main thread, including the id counter and the callbacks map, so
        // callHandler and send may be called from any thread.
        mainHandler.post(() -> {
            Map<String, Object> message = new HashMap<>();
            if (handlerName != null) {
                message.put("handlerName", handlerName);
            }
            message.put("data", data);
            if (callBack != null) {
                // Pre-increment makes the first id java_cb_1. The entry stays in callbacks until
                // the page answers with this id as responseId.
                String callbackId = "java_cb_" + (++uniqueId);
                callbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
            // For example, data "x" with a callback gives a message object holding data "x" and
            // callbackId java_cb_1, which toPage wraps into a call to the page.
            evaluateJavascript(toPage(message), null);
        });
    }

    private static String toPage(Map<String, Object> message) {
        return "WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(new JSONObject(message).toString()) + ")";
    }

    private void receive(String messageJson) {
        JSONObject message;
        try {
            // Malformed JSON is logged and dropped, and the page gets no answer.
            message = new JSONObject(messageJson);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A message with responseId is the page's answer to an earlier dispatch, so it is never
        // passed to a handler.
        if (message.has("responseId")) {
            // remove makes each callback fire at most once; an unknown or repeated responseId is
            // ignored.
            CallBackFunction callBack = callbacks.remove(message.optString("responseId"));
            if (callBack != null) {
                // isNull is true both for a missing key and for JSON null, so either case reaches
                // the callback as null. Other values arrive as text through optString; for
                // example, 5 becomes "5".
                callBack.onCallBack(message.isNull("responseData") ? null : message.optString("responseData"));
            }
            return;
        }
        // Without a callbackId the page expects no answer, and the answer function below does
        // nothing.
        String callbackId = message.isNull("callbackId") ? null : message.optString("callbackId");
        // Every call of answer posts a response, so a handler that calls it twice sends two
        // responses under the same id.
        CallBackFunction answer = data -> {
            if (callbackId != null) {
                Map<String, Object> response = new HashMap<>();
                response.put("responseId", callbackId);
                response.put("responseData", data);
                // Handlers may answer from any thread.
                mainHandler.post(() -> evaluateJavascript(toPage(response), null));
            }
        };
        // optString returns an empty string when handlerName is missing. A message with no name or
        // an unregistered name therefore falls back to DefaultHandler, unless a handler is
        // registered under the empty name.
        BridgeHandler handler = handlers.get(message.optString("handlerName"));
        if (handler == null) {
            // A new DefaultHandler is created for each unmatched message.
            handler = new DefaultHandler(getContext());
        }
        handler.handler(message.isNull("data") ? null : message.optString("data"), answer);
    }
}

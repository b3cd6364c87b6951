package com.evvemex.jsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives a BridgeWebView the way a page does: through the "WebViewJavascriptBridgeNative" object
 * (page -> Java) and the WebViewJavascriptBridge._handleMessageFromNative(...) scripts Java evaluates
 * (Java -> page). Tests that use it run with @Config(shadows = RecordingWebViewShadow.class), which
 * records every evaluated script. Waits idle the main looper (handlers answer there) for up to 10 s.
 */
public final class BridgeTestSupport {

    private static final String PREFIX = "WebViewJavascriptBridge._handleMessageFromNative(";
    private static int ids;

    private BridgeTestSupport() {
    }

    /** The BridgeWebView inside a WebViewContainer. */
    public static BridgeWebView bridgeOf(WebViewContainer container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BridgeWebView) {
                return (BridgeWebView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no BridgeWebView in the container");
    }

    /** Sends a message as the page's script does: WebViewJavascriptBridgeNative.send(messageJson). */
    public static void pageSend(BridgeWebView web, String messageJson) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative");
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, messageJson);
    }

    /**
     * A page's callHandler(handlerName, dataJson, responseCallback): returns the responseData Java
     * sends back for it, or null when none comes within 10 s.
     */
    public static String call(BridgeWebView web, String handlerName, String dataJson) throws Exception {
        String callbackId = "test_cb_" + (++ids);
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", dataJson);
        message.put("callbackId", callbackId);
        pageSend(web, message.toString());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject m : messages(web)) {
                if (callbackId.equals(m.optString("responseId"))) {
                    return m.isNull("responseData") ? null : m.optString("responseData");
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * The last call Java made to the page's handler handlerName ({"handlerName","data","callbackId"}),
     * waiting up to 10 s for one; null when none came.
     */
    public static JSONObject pageCall(BridgeWebView web, String handlerName) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> all = messages(web);
            for (int i = all.size() - 1; i >= 0; i--) {
                if (handlerName.equals(all.get(i).optString("handlerName"))) {
                    return all.get(i);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Answers the last call to the page's handler handlerName with responseData, as the page's
     * responseCallback does, and returns that call (null when none came).
     */
    public static JSONObject pageAnswer(BridgeWebView web, String handlerName, String responseData) throws Exception {
        JSONObject call = pageCall(web, handlerName);
        if (call != null && call.has("callbackId")) {
            JSONObject response = new JSONObject();
            response.put("responseId", call.getString("callbackId"));
            response.put("responseData", responseData);
            pageSend(web, response.toString());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return call;
    }

    /** Every message Java has sent to the page so far, oldest first. */
    public static List<JSONObject> messages(BridgeWebView web) throws Exception {
        RecordingWebViewShadow shadow = Shadow.extract(web);
        List<JSONObject> result = new ArrayList<>();
        for (String script : new ArrayList<>(shadow.getEvaluated())) {
            if (script.startsWith(PREFIX) && script.endsWith(")")) {
                String quoted = script.substring(PREFIX.length(), script.length() - 1);
                result.add(new JSONObject((String) new JSONTokener(quoted).nextValue()));
            }
        }
        return result;
    }
}

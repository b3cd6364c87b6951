/*
 * Starts a WeChat OAuth authorisation request from the fields platform, scope and state, then
 * waits for the code to come back asynchronously. The pending reply is kept in a static Consumer.
 * Code elsewhere fetches it through getCallback and calls it with the authorisation code.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.JsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class LoginHandler extends BaseHandler {
    /**
     * Static, so only one login can be pending at a time; a new call replaces any earlier,
     * unanswered callback.
     */
    private static Consumer<Object> callback;

    public LoginHandler(Context context) {
        super(context);
    }

    private final String PLATFORM_WECHAT = "Wechat";

    @Override
    public void handler(String data, final CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();

        String platform = jsonObject.get("platform").getAsString();
        String scope = jsonObject.get("scope").getAsString();
        String state = jsonObject.get("state").getAsString();

        // Set before the platform switch, so it is already in place when the authorisation result
        // comes back.
        callback = new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Map<String, Object> map = new HashMap<>();
                map.put("code", o);
                function.onCallBack(getResult(map));
                // Cleared after the first delivery so a later result cannot reach this page's
                // callback a second time.
                callback = null;
            }
        };
        switch (platform) {
            case PLATFORM_WECHAT:
                SendAuth.Req req = new SendAuth.Req();
                req.scope = scope;
                req.state = state;
                // The app is registered with JsBridge.WeChatAppKey before sendReq.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(getContext(), JsBridge.WeChatAppKey, false);
                wxapi.registerApp(JsBridge.WeChatAppKey);
                wxapi.sendReq(req);
                break;
            default:
                // An unknown platform clears the pending callback at once, because no
                // authorisation result will ever arrive for it.
                callback = null;
                function.onCallBack(getResult(CODE_BAD_REQUEST, "未知平台"));
                break;
        }
    }

    public static Consumer<Object> getCallback() {
        return callback;
    }
}

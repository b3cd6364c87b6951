/*
 * Process-wide setup for the bridge. `init` stores the page URL and both keys in static fields for
 * other code to read. It starts push with the push key, then registers the app with the WeChat
 * SDK. The WeChat registration is repeated whenever the refresh broadcast arrives.
 */
package com.evvemex.jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.push.PushManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class JsBridge {
    public static String url;
    public static String BaiDuPushAppKey = "";
    public static String WeChatAppKey = "";

    /**
     * Call this once before anything reads the static fields, because their values start empty or
     * null.
     */
    public static void init(final Context context, String url, String baiDuPushAppKey, final String weChatAppKey) {
        JsBridge.BaiDuPushAppKey = baiDuPushAppKey;
        JsBridge.WeChatAppKey = weChatAppKey;
        JsBridge.url = url;
        PushManager.startWork(context, baiDuPushAppKey);

        // The third argument turns on the SDK's signature check.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, weChatAppKey, true);
        api.registerApp(weChatAppKey);
        // The receiver captures `api` and the key, so every refresh broadcast re-registers with
        // the same key.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(weChatAppKey);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }
}

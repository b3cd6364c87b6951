/*
 * Receives WeChat's reply to a pay request and hands it to PaymentHandler's current callback as a
 * map of platform, code and message, then closes. The intent reaches onResp through handleIntent
 * in onCreate, and again in onNewIntent after setIntent swaps in the new intent.
 */
package com.evvemex.jsbridge.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.handler.PaymentHandler;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat sends its answer to a pay request here. The result goes to PaymentHandler's callback as
 * platform, code (WeChat's errCode) and message; then this page closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, JsBridge.WeChatAppKey, false).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WXAPIFactory.createWXAPI(this, JsBridge.WeChatAppKey, false).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay replies are passed on; any other reply type just closes the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Consumer<Map<String, Object>> callback = PaymentHandler.getCallback();
            if (callback != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("platform", PaymentHandler.PLATFORM_WECHAT);
                // code is WeChat's errCode as is, not mapped to Constant.Result values the way
                // share replies are in WXEntryActivity.
                map.put("code", resp.errCode);
                map.put("message", resp.errStr);
                try {
                    // A throwing callback is only logged, so finish() still runs.
                    callback.accept(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        finish();
    }
}

/*
 * Starts a payment on one of two platforms chosen by platformType and delivers the outcome to the
 * page. For PLATFORM_WECHAT, a PayReq built from the request fields is sent and the reply waits in
 * a static Consumer. Code elsewhere fetches that Consumer through getCallback and calls it with a
 * result map. For PLATFORM_ALIPAY, PayTask.payV2 runs on an IO thread and its result map is
 * returned directly on the main thread.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.JsBridge;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class PaymentHandler extends BaseHandler {
    /**
     * These Integer constants are also compared against platformType in InstalledHandler.
     */
    public static final Integer PLATFORM_WECHAT = 0;
    public static final Integer PLATFORM_ALIPAY = 1;
    /**
     * Static, so only one pending payment callback exists; each call replaces the previous one.
     */
    private static Consumer<Map<String, Object>> callback;

    public PaymentHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
        // Assigned for every request before the platform is checked; the unknown-platform branch
        // clears it again.
        callback = new Consumer<Map<String, Object>>() {
            @Override
            public void accept(Map<String, Object> map) throws Exception {
                // Only maps whose platform entry equals PLATFORM_WECHAT produce a reply, but the
                // callback is cleared in either case.
                if (PLATFORM_WECHAT.equals(map.get("platform"))) {
                    // The code entry must be an Integer. 0 returns the map as success, and any
                    // other value returns CODE_ERROR with the map's message entry.
                    if ((Integer) map.get("code") == 0) {
                        function.onCallBack(getResult(map));
                    } else {
                        function.onCallBack(getResult(CODE_ERROR, (String) map.get("message"), map));
                    }
                }
                callback = null;
            }
        };
        int platformType = jsonObject.get("platformType").getAsInt();

        if (PLATFORM_WECHAT.equals(platformType)) {
            PayReq wx = new PayReq();
            wx.appId = JsBridge.WeChatAppKey;
            wx.partnerId = jsonObject.get("partnerid").getAsString();
            wx.prepayId = jsonObject.get("prepayid").getAsString();
            wx.packageValue = jsonObject.get("package").getAsString();
            wx.nonceStr = jsonObject.get("noncestr").getAsString();
            wx.timeStamp = jsonObject.get("timestamp").getAsString();
            wx.sign = jsonObject.get("sign").getAsString();

            IWXAPI wxapi = WXAPIFactory.createWXAPI(getContext(), JsBridge.WeChatAppKey, false);
            wxapi.sendReq(wx);
        } else if (PLATFORM_ALIPAY.equals(platformType)) {
            String orderInfo = jsonObject.get("orderInfo").getAsString();
            // payV2 blocks, so it runs on Schedulers.io(); the callback is invoked on the main
            // thread via observeOn.
            Observable.just(orderInfo).subscribeOn(Schedulers.io())
                    .map(s -> {
                        // The top activity is taken from BaseApp when the task runs.
                        PayTask payTask = new PayTask(BaseApp.getApp().getTopActivity());
                        return payTask.payV2(orderInfo, true);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            map -> {
                                // The result map is serialised to JSON and passed back as is, with
                                // no check of its status.
                                function.onCallBack(getResult(new Gson().toJson(map)));
                            },
                            throwable -> {
                                function.onCallBack(getResult(CODE_ERROR, throwable.getMessage()));
                            });
        } else {
            callback = null;
            function.onCallBack(getResult(CODE_BAD_REQUEST, "未知平台"));
        }
    }

    public static Consumer<Map<String, Object>> getCallback() {
        return callback;
    }
}

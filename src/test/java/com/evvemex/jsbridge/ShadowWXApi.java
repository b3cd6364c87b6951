package com.evvemex.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-only stand-in for the WeChat app. The SDK's IWXAPI implementation cannot be shadowed
 * (Robolectric 4.18.1 instruments its obfuscated constructor into a VerifyError), so createWXAPI
 * hands out an IWXAPI that is installed, records registrations and requests, and hands WeChat's
 * answer (a Resp written with toBundle into the intent's extras) to the handler as the SDK does.
 */
@Implements(WXAPIFactory.class)
public class ShadowWXApi {

    public static final List<String> registered = new ArrayList<>();
    public static final List<BaseReq> sent = new ArrayList<>();

    public static void reset() {
        registered.clear();
        sent.clear();
    }

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "registerApp":
                            return registered.add((String) args[0]);
                        case "sendReq":
                            return sent.add((BaseReq) args[0]);
                        case "handleIntent":
                            BaseResp resp = resp(((Intent) args[0]).getExtras());
                            if (resp != null) {
                                ((IWXAPIEventHandler) args[1]).onResp(resp);
                            }
                            return resp != null;
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
    }

    private static BaseResp resp(Bundle b) {
        switch (b.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                return new SendAuth.Resp(b);
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                return new SendMessageToWX.Resp(b);
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                return new PayResp(b);
            default:
                return null;
        }
    }
}

/*
 * Receives WeChat's replies to login and share requests and routes them back to the code that
 * asked. Both onCreate and onNewIntent hand the current intent to the WeChat API, which calls
 * onResp. onResp sends an auth reply's code to LoginHandler's current callback. It sends a share
 * reply's outcome to the callback that WeChat.SHARE_CALLBACKS holds under the reply's transaction,
 * then finishes the activity.
 */
package com.evvemex.jsbridge.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.handler.LoginHandler;
import com.evvemex.jsbridge.share.Constant;
import com.evvemex.jsbridge.share.WeChat;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

/**
 * WeChat sends its answers to login and share requests here. The auth code goes to LoginHandler's
 * callback, a share result to the callback registered under its transaction; then this page closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, JsBridge.WeChatAppKey, false).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent() on the next line returns the new reply, not
        // the intent that started the activity.
        setIntent(intent);
        WXAPIFactory.createWXAPI(this, JsBridge.WeChatAppKey, false).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        try {
            if (resp instanceof SendAuth.Resp) {
                Consumer<Object> callback = LoginHandler.getCallback();
                if (callback != null) {
                    callback.accept(((SendAuth.Resp) resp).code);
                }
            } else if (resp instanceof SendMessageToWX.Resp) {
                // Uses remove, not get, so each share callback fires at most once and answered
                // transactions leave the map; an unknown transaction finds nothing and is ignored.
                Consumer<Integer> callback = WeChat.SHARE_CALLBACKS.remove(resp.transaction);
                if (callback != null) {
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        callback.accept(Constant.Result.OK);
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        callback.accept(Constant.Result.CANCELED);
                    } else {
                        callback.accept(Constant.Result.ERROR);
                    }
                }
            }
        } catch (Exception e) {
            // A callback that throws is only logged, so finish() below still runs.
            e.printStackTrace();
        }
        // Reached for every reply, including types that match neither branch, so this activity
        // closes after each one.
        finish();
    }
}

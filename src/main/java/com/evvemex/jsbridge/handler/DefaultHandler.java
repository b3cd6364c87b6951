/*
 * Fallback handler that answers every call with CODE_NOT_FOUND and an error message and does
 * nothing else.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;

/**
 * 默认处理类
 */
public class DefaultHandler extends BaseHandler {

    public DefaultHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // A null function makes the call a no-op.
        if (function != null) {
            function.onCallBack(getResult(BaseHandler.CODE_NOT_FOUND, "接口未找到"));
        }
    }
}
